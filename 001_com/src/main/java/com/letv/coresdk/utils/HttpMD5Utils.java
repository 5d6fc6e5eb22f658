/*
 * Returns MD5Util.MD5 of the string's UTF-8 bytes; if that call throws, it falls back to the
 * decimal String.hashCode of the string.
 */
package com.letv.coresdk.utils;

import com.letv.core.MD5Util;

public class HttpMD5Utils {
	public static String toMd5(String str) {
		try {
			return MD5Util.MD5(str.getBytes("UTF-8"));
		} catch (Exception e) {
			return String.valueOf(str.hashCode());
		}
	}
}
