/*
 * Static holder of the upgrade check and log URLs plus pcode and appkey; pcode and appkey are null
 * until their setters run.
 */
package com.letv.component.upgrade.utils;

import android.content.Context;

/**
 * 升级接口地址及应用的pcode、appkey
 */
public class UpgradeHttpApi {
	private static final String UPGRADE_BASE_URL = "http://upgrade.component.example/upgrade/check";
	private static final String UPGRADE_LOG_URL = "http://log.component.example/upgrade/log";

	private static String pcode;
	private static String appkey;

	public static String getPcode() {
		return pcode;
	}

	public static void setPcode(String pcode) {
		UpgradeHttpApi.pcode = pcode;
	}

	public static String getAppkey() {
		return appkey;
	}

	public static void setAppkey(String appkey) {
		UpgradeHttpApi.appkey = appkey;
	}

	/**
	 * Both URL getters return the fixed constants whatever context is passed.
	 */
	public static String getUPGRADE_BASE_URL(Context context) {
		return UPGRADE_BASE_URL;
	}

	public static String getUPGRADE_LOG_URL(Context context) {
		return UPGRADE_LOG_URL;
	}
}
