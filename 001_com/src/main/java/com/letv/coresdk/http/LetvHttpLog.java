/*
 * Writes messages under the LetvHttp tag only while LetvHttpConstant.isDebug is true, and turns a
 * null message into the text "null" so that null never reaches android.util.Log.
 */
package com.letv.coresdk.http;

import android.util.Log;

public final class LetvHttpLog {
	public static void d(String message) {
		if (LetvHttpConstant.isDebug) {
			if (message == null) {
				message = "null";
			}
			Log.d(LetvHttpConstant.LOG, message);
		}
	}

	public static void i(String message) {
		if (LetvHttpConstant.isDebug) {
			if (message == null) {
				message = "null";
			}
			Log.i(LetvHttpConstant.LOG, message);
		}
	}

	public static void e(String message) {
		if (LetvHttpConstant.isDebug) {
			if (message == null) {
				message = "null";
			}
			Log.e(LetvHttpConstant.LOG, message);
		}
	}
}
