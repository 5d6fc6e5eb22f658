/*
 * Reads the plugin's compiled AndroidManifest.xml through the WidgetContext's assets with a pull
 * parser. It collects the package name and the activity and service class names into a
 * WidgetLightManifest.
 */
package letv.plugin.framework.core.manifest;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import letv.plugin.framework.base.WidgetContext;

/**
 * 从插件的资源中读取AndroidManifest.xml
 */
public class ManifestParser {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/**
	 * 解析失败时返回已读到的部分
	 */
	public static WidgetLightManifest parse(WidgetContext context) {
		WidgetLightManifest manifest = new WidgetLightManifest();
		XmlResourceParser parser = null;
		try {
			parser = context.getAssets().openXmlResourceParser("AndroidManifest.xml");
			// The loop walks every event until END_DOCUMENT and reacts only to start tags, so
			// nesting depth does not matter.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if ("manifest".equals(tag)) {
					manifest.packageName = parser.getAttributeValue(null, "package");
				} else if ("activity".equals(tag)) {
					// Relative names are expanded with packageName, so they resolve correctly only
					// because the manifest tag is read before its children.
					manifest.activities.add(fullName(manifest, parser.getAttributeValue(ANDROID_NS, "name")));
				} else if ("service".equals(tag)) {
					manifest.services.add(fullName(manifest, parser.getAttributeValue(ANDROID_NS, "name")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the parser whether the loop ends normally or by
			// exception.
			if (parser != null) {
				parser.close();
			}
		}
		return manifest;
	}

	private static String fullName(WidgetLightManifest manifest, String name) {
		// For example, package com.a with name .Main gives com.a.Main, while a name without a
		// leading dot, such as com.b.Svc, or a null name is returned as is.
		return name != null && name.startsWith(".") ? manifest.packageName + name : name;
	}
}
