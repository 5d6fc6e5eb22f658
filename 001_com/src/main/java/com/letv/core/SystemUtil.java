/*
 * System helpers for network interface addresses, hidden system properties, the app's version code
 * and connectivity. Each reader swallows its exceptions and returns an empty string, 0 or false
 * instead.
 */
package com.letv.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.FileReader;

public class SystemUtil {
	/**
	 * Tried in this order; the first file whose first line is not blank wins.
	 */
	private static final String[] MAC_FILES = { "/sys/class/net/wlan0/address", "/sys/class/net/eth0/address" };

	/**
	 * 读取网卡MAC地址，读取不到时返回空串
	 */
	public static String getMacAddress() {
		for (String path : MAC_FILES) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(path));
				String mac = reader.readLine();
				if (!StringUtils.isBlank(mac)) {
					return mac.trim();
				}
			} catch (Exception e) {
				// 读下一个网卡
			} finally {
				IOUtils.closeStream(reader);
			}
		}
		return "";
	}

	/**
	 * 读取系统属性，不存在时返回空串
	 */
	public static String getSystemProperty(String key) {
		try {
			// SystemProperties is not public API, so it is reached by reflection. The empty second
			// argument is the default for unset keys, and a failed lookup also gives an empty
			// string.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Object value = c.getMethod("get", String.class, String.class).invoke(null, key, "");
			return value == null ? "" : (String) value;
		} catch (Exception e) {
			return "";
		}
	}

	public static int getVersionCode(Context context) {
		try {
			// Returns 0 when the package info cannot be read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Reports connected on any network type; no service or no active network gives false.
		return info != null && info.isConnected();
	}
}
