/*
 * isRoot only checks three su locations; hasRoot also runs su and accepts exit code 0.
 */
package com.letv.component.upgrade.utils;

import android.content.Context;

import java.io.File;

/**
 * 判断设备是否已root
 */
public class RootUtil {
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su" };

	/** 系统中存在su */
	public static boolean isRoot() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/** 本应用可以取得root权限：su存在且能执行 */
	public static boolean hasRoot(Context context) {
		if (!isRoot()) {
			return false;
		}
		try {
			// Blocks until su exits; any exception, a missing binary included, gives false.
			Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", "id" });
			return process.waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}
}
