/*
 * Helpers for URL paths and string arrays.
 */
package com.letv.core;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Utils {
	/**
	 * 从完整地址中去掉域名部分，得到相对的baseUrl；去不掉时返回路径部分
	 */
	public static String parseBaseUrl(String domain, String fullPath) {
		if (fullPath == null) {
			return null;
		}
		// Example: domain "D/" and full path "D/a/b" give "a/b".
		if (domain != null && fullPath.startsWith(domain)) {
			return fullPath.substring(domain.length());
		}
		try {
			String path = new URI(fullPath).getRawPath();
			return path.startsWith("/") ? path.substring(1) : path;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 返回打乱顺序后的新数组
	 */
	public static String[] getRandomStringArray(String[] array) {
		if (array == null) {
			return null;
		}
		// Copied into a new list, so the caller's array keeps its order.
		List<String> list = new ArrayList<String>(Arrays.asList(array));
		Collections.shuffle(list);
		return list.toArray(new String[list.size()]);
	}
}
