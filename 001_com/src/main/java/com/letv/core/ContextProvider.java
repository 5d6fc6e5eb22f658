/*
 * Holds one application Context for the process. The first non-null context passed wins and later
 * calls change nothing; getApplicationContext returns null before any init.
 */
package com.letv.core;

import android.content.Context;

/**
 * 保存应用的Context，供没有Context参数的类使用
 */
public class ContextProvider {
	private static Context sContext;

	public static synchronized void initIfNotInited(Context context) {
		if (sContext == null && context != null) {
			sContext = context.getApplicationContext();
		}
	}

	public static Context getApplicationContext() {
		return sContext;
	}
}
