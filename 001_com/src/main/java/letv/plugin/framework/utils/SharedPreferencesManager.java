/*
 * Static store for boolean settings; createInstance must run before any get or put, or
 * sPreferences is null and the call throws NullPointerException.
 */
package letv.plugin.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 插件框架的设置项，保存在"plugin_framework"中
 */
public class SharedPreferencesManager {
	private static SharedPreferences sPreferences;

	public static void createInstance(Context context) {
		sPreferences = context.getSharedPreferences("plugin_framework", Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return sPreferences.getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		// commit writes synchronously on the calling thread.
		sPreferences.edit().putBoolean(key, value).commit();
	}
}
