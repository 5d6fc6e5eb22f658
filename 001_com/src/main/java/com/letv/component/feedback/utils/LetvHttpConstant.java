/*
 * Shared constants for HTTP work: multipart boundary strings, WAP proxy hosts and port, timeouts,
 * retry and redirect counts, integer codes for methods and connection states, and a process-wide
 * debug switch.
 */
package com.letv.component.feedback.utils;

public class LetvHttpConstant {
	public static final String BOUNDARY = "7cd4a6d158c";
	/**
	 * Body delimiters: each part opens with "--" plus BOUNDARY and the body closes with "--"
	 * BOUNDARY "--", while the Content-Type header carries the bare BOUNDARY.
	 */
	public static final String MP_BOUNDARY = "--" + BOUNDARY;
	public static final String END_MP_BOUNDARY = "--" + BOUNDARY + "--";
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";

	public static final String CM_WAP_PROXY = "10.0.0.172";
	public static final String CT_WAP_PROXY = "10.0.0.200";
	public static final int WAP_PROXY_PORT = 80;
	public static final int READ_TIMEOUT = 10000;
	public static final int CONNECT_TIMEOUT = 10000;
	public static final int RETRY_COUNT = 3;
	public static final int REDIRECT_COUNT = 3;
	public static final String LOG = "LetvHttp";
	/**
	 * Static and mutable, so setDebug changes it for all code in the process.
	 */
	public static boolean isDebug = false;

	public interface Timeout {
		public static final int READ_TIMEOUT = 10000;
		public static final int CONNECT_TIMEOUT = 10000;
	}

	public interface Method {
		/**
		 * These method codes are plain integers, not HTTP verb strings.
		 */
		public static final int GET = 100;
		public static final int POST = 101;
	}

	public interface NetConnectState {
		public static final int NET_CONNECT_FALSE = 1;
		public static final int NET_CONNECT_SUCCEED = 2;
		public static final int NET_CONNECT_URL_IS_NULL = 3;
	}

	public static void setDebug(boolean debug) {
		isDebug = debug;
	}

}
