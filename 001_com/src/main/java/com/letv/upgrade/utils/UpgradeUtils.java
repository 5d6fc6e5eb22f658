package com.letv.upgrade.utils;

import com.letv.core.StringUtils;
import com.letv.core.SystemUtil;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpgradeUtils {
	private final static char CHAR_SEPARATOR = '_';
	private final static char CHAR_PADDING = '0';
	private final static int STR_LENGTH = 4;

	/**
	 * 升级更新时，版本号比较方法（按"."分段，数字段按数值比较）
	 * 
	 * @param version1
	 *            {@link String} 例如：3.0.0 or 2.0.8
	 * @param version2
	 *            {@link String} 例如：3.0.0 or 2.0.8
	 * @return version1 > version2 时为正数，相等时为 0，version1 < version2 时为负数
	 */
	public static int compareVersion(String version1, String version2) {
		// Parts made of digits compare by value, so "10.0.0" is above "9.0.0"; other parts compare
		// as text, and with equal leading parts the longer version is the higher.
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		for (int i = 0; i < parts1.length && i < parts2.length; i++) {
			int result = parts1[i].matches("\\d+") && parts2[i].matches("\\d+")
					? new BigInteger(parts1[i]).compareTo(new BigInteger(parts2[i])) : parts1[i].compareTo(parts2[i]);
			if (result != 0) {
				return result;
			}
		}
		return parts1.length - parts2.length;
	}

	/**
	 * 获取格式化后的时间字符串:yyyy-MM-dd HH:mm:ss
	 */
	public static String timeToStr(Date date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return df.format(date);
	}

	/**
	 * 获取终端标识码（MAC地址）
	 */
	public static String getTerminalIdentifyCode() {
		return SystemUtil.getMacAddress();
	}

	/**
	 * 获取客户端标识
	 * 
	 * @param tBrand
	 *            终端品牌，总长度不能超过4个字符，否则截取后4位
	 * @param tSeries
	 *            终端系列，总长度不能超过4个字符，否则截取后4位
	 * @param tUnique
	 *            终端唯一标识码，总长度不能超过4个字符，否则截取后4位
	 */
	public static String getClientUUID(String tBrand, String tSeries, String tUnique) {
		// Each part is normalised to exactly 4 chars before hashing, so "AB", "CDEFGH", "1" gives
		// "AB00" + "EFGH" + "1000". Returns null if hashing throws. A null part throws in
		// getFixedLengthStr before the try can help.
		String uuid = null;
		try {
			uuid = StringUtils.md5Helper(getFixedLengthStr(tBrand, STR_LENGTH, CHAR_PADDING)
					+ getFixedLengthStr(tSeries, STR_LENGTH, CHAR_PADDING)
					+ getFixedLengthStr(tUnique, STR_LENGTH, CHAR_PADDING));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uuid;
	}

	/**
	 * 获取终端标识
	 * 
	 * @param tBrand
	 *            终端品牌
	 * @param tSeries
	 *            终端系列
	 * @param tUnique
	 *            终端唯一标识码
	 */
	public static String getTerminalUUID(String tBrand, String tSeries, String tUnique) {
		String uuid = null;
		try {
			// A null part is written as the text "null" rather than failing. Returns null only if
			// hashing throws.
			uuid = StringUtils.md5Helper(tBrand + CHAR_SEPARATOR + tSeries + CHAR_SEPARATOR + tUnique);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uuid;
	}

	/**
	 * 达到指定的长度，多余部分删除，较少部分补充,<b>注：从后向前达到指定的长度，例如：12345678，若达到4，这结果为5678</b>
	 */
	private static String getFixedLengthStr(String str, int length, char padding) {
		// Pads on the right with the padding char. For example, "12" at length 4 becomes "1200". A
		// null str throws an exception.
		int strLength = str.length();
		if (strLength >= length) {
			str = str.substring(strLength - length, strLength);
		} else {
			for (int i = strLength; i < length; i++) {
				str += padding;
			}
		}
		return str;
	}
}
