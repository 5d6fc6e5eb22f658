/*
 * Thin wrapper over android.util.Log; String.valueOf makes a null message log as the text null.
 */
package com.letv.core;

import android.util.Log;

/**
 * 日志工具，每个实例带一个TAG
 */
public class Logger {
	private final String mTag;

	public Logger(String tag) {
		mTag = tag;
	}

	public void i(String msg) {
		Log.i(mTag, String.valueOf(msg));
	}

	public void d(String msg) {
		Log.d(mTag, String.valueOf(msg));
	}

	public void e(String msg) {
		Log.e(mTag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
