/*
 * Stores the application context of whatever context is passed to init in a static field.
 */
package letv.plugin.framework.core;

import android.content.Context;

/**
 * 插件框架使用的宿主应用Context
 */
public class ContextProvider {
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}
}
