/*
 * Hashes bytes with MD5 and renders digests as lowercase hex.
 */
package com.letv.core;

import java.io.IOException;
import java.security.MessageDigest;

public class MD5Util {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * 计算数据的MD5，返回32位小写十六进制字符串
	 */
	public static String MD5(byte[] data) throws IOException {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			// Any digest failure is rethrown as IOException, so callers handle a single checked
			// type.
			throw new IOException(e);
		}
	}

	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xf undoes sign extension; example: byte 0xAB gives index 10, then 11,
			// so the output is "ab".
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return sb.toString();
	}
}
