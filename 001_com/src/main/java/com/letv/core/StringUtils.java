/*
 * String checks, MD5 of UTF-8 text, and UTF-8 URL encoding.
 */
package com.letv.core;

import java.net.URLEncoder;

public class StringUtils {
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * null、空串或"null"
	 */
	public static boolean equalsNull(String str) {
		// Matching ignores case, so "NULL" also counts.
		return str == null || str.length() == 0 || "null".equalsIgnoreCase(str);
	}

	public static String md5Helper(String str) throws Exception {
		return MD5Util.MD5(str.getBytes("UTF-8"));
	}

	/**
	 * URL编码(UTF-8)，null返回空串
	 */
	public static String encodeStr(String str) {
		if (str == null) {
			return "";
		}
		try {
			// Spaces become plus signs; example: "a b&c" becomes "a+b%26c". On failure the raw
			// string is returned.
			return URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}
}
