/*
 * Debug logging gated by a static flag that starts true and is switched through setIsDebug.
 */
package com.letv.component.utils;

import android.util.Log;

/**
 * 调试日志，isDebug为false时不输出
 */
public class DebugLog {
	private static final String TAG = "DebugLog";
	private static boolean isDebug = true;

	public static void setIsDebug(boolean debug) {
		isDebug = debug;
	}

	public static boolean isDebug() {
		return isDebug;
	}

	public static void log(String msg) {
		log(TAG, msg);
	}

	public static void log(String tag, String msg) {
		if (isDebug) {
			// String.valueOf turns a null msg into the text "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void log(String tag, Throwable t) {
		if (isDebug) {
			Log.d(tag, "", t);
		}
	}
}
