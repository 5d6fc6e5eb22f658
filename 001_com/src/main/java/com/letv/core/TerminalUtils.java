/*
 * Reads the broadcast id system property as an int. An unset property comes back empty, fails to
 * parse and gives 0.
 */
package com.letv.core;

public class TerminalUtils {
	private static final String BROADCAST_ID = "ro.letv.broadcastid";

	/**
	 * 品牌号，取自系统属性，未设置时为0
	 */
	public static int getBroadcastId() {
		try {
			return Integer.parseInt(SystemUtil.getSystemProperty(BROADCAST_ID));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
