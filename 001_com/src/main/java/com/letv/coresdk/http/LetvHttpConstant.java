/*
 * Holds shared HTTP settings: WAP proxy hosts and port, timeouts, retry and redirect limits, the
 * log tag and a cache folder name. It also holds the mutable debug flags that LetvHttpHandler and
 * LetvHttpLog read on each call.
 */
package com.letv.coresdk.http;

public class LetvHttpConstant {
	// wap联网代理
	public static final String CM_WAP_PROXY = "10.0.0.172";
	public static final String CT_WAP_PROXY = "10.0.0.200";
	public static final int WAP_PROXY_PORT = 80;

	public static final int READ_TIMEOUT = 10000;
	public static final int CONNECT_TIMEOUT = 10000;

	public static final int RETRY_COUNT = 3;

	public final static int REDIRECT_COUNT = 3;

	public final static String LOG = "LetvHttp";

	public final static String cacheDir = "/httpcache/";

	/**
	 * Starts true, so logging and error-body reads happen until setDebug(false) is called.
	 */
	public static boolean isDebug = true;

	/**
	 * When true, the handler also logs each successful response body, but only while isDebug is
	 * on.
	 */
	public static boolean showSuccessLog = false;

	public static void setDebug(boolean debug) {
		isDebug = debug;
	}

	public interface NetConnectState {
		public final static int NET_CONNECT_FALSE = 1;// 网络不可用
		public final static int NET_CONNECT_SUCCEED = 2;// 成功
		public final static int NET_CONNECT_URL_IS_NULL = 3;// url 为空
	}

	public interface Timeout {
		public final static int READ_TIMEOUT = 10 * 1000;
		public final static int CONNECT_TIMEOUT = 10 * 1000;
	}

	public interface Method {
		public final static int GET = 100;
		public final static int POST = 101;
	}

}
