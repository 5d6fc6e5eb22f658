package com.android.letvmanager;

/**
 * Stand-in for the device's system API (com.android.letvmanager.LetvManager), which only exists
 * on the vendor's firmware. Each answer is read from a JVM system property set by the run
 * (letvmanager.model, letvmanager.dimensions, letvmanager.4k, letvmanager.devicekey,
 * letvmanager.uitype); an unset property throws, as the call does on a device without the API.
 */
public class LetvManager {

	private static String get(String key) {
		String value = System.getProperty("letvmanager." + key);
		if (value == null) {
			throw new UnsupportedOperationException("LetvManager." + key + " is not supported");
		}
		return value;
	}

	public static String getLetvModel() {
		return get("model");
	}

	public static String getLetvDimensions() {
		return get("dimensions");
	}

	public static boolean isLetv4K() {
		return Boolean.parseBoolean(get("4k"));
	}

	public static String getLetvDeviceKey() {
		return get("devicekey");
	}

	public static String getLetvUiType() {
		return get("uitype");
	}
}
