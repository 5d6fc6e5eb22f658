/*
 * Null-tolerant string helpers: maskNull, and an emptiness test that treats null as empty.
 */
package com.letv.component.feedback.utils;

public class StringUtils {
	/**
	 * null转为空串
	 */
	public static String maskNull(String str) {
		return str == null ? "" : str;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
