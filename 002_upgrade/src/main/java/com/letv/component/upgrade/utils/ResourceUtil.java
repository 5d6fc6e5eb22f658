/*
 * Looks up resource ids by name in the app's own package, so no compile-time R references are
 * needed; each getter fixes the resource type.
 */
package com.letv.component.upgrade.utils;

import android.content.Context;

/**
 * 按名称查找应用包中的资源id，找不到时为0
 */
public class ResourceUtil {
	private static int getIdentifier(Context context, String name, String type) {
		// Names are plain, such as "title" with type "string", not "R.string.title".
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static int getAnimId(Context context, String name) {
		return getIdentifier(context, name, "anim");
	}
}
