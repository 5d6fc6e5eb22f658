/*
 * Holds the upgrade component version as a mutable static string.
 */
package com.letv.component.upgrade.utils;

public class AppUpgradeConstants {
	/** 升级组件版本 */
	public static String sdkVersion = "1.0";
}
