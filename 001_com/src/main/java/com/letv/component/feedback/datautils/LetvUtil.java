/*
 * Collects device identity values for feedback: OS version, brand, model, screen resolution and
 * identifiers. Each identifier reader catches its own failures and falls back to another source or
 * to an empty string.
 */
package com.letv.component.feedback.datautils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.letv.core.DevicesUtils;
import com.letv.core.SystemUtil;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 设备信息
 */
public class LetvUtil {
	public static String getOSVersionName() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 设备Id：IMEI，读取不到时为MAC地址的MD5；都没有时返回空串
	 */
	public static String generateDeviceId(Context context) {
		try {
			// Only a RuntimeException from DevicesUtils is caught; it yields an empty string.
			return DevicesUtils.getIEMI(context);
		} catch (RuntimeException e) {
			return "";
		}
	}

	public static String getBrandName() {
		return Build.BRAND;
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}

	/**
	 * WiFi网卡的MAC地址，读取不到时用系统网卡文件中的地址
	 */
	public static String getMacAddress(Context context) {
		try {
			// A missing service, null connection info or null MAC all end at the file-based
			// fallback below.
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null && info.getMacAddress() != null) {
				return info.getMacAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// SystemUtil tries the wlan0 address file, then the eth0 one, and returns an empty string
		// if neither has a value.
		return SystemUtil.getMacAddress();
	}

	/**
	 * 有线网卡MAC地址，没有时返回空串
	 */
	public static String getEthMAC() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));
			// Only the first line is read; an absent file and an empty file both give an empty
			// string.
			String mac = reader.readLine();
			return mac == null ? "" : mac.trim();
		} catch (Exception e) {
			return "";
		} finally {
			com.letv.core.IOUtils.closeStream(reader);
		}
	}

	/**
	 * 屏幕分辨率，格式：宽*高
	 */
	public static String getResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Example: a 1920 by 1080 display gives "1920*1080".
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing TelephonyManager, a missing permission or a null id all yield an empty
			// string.
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}
}
