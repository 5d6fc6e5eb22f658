/*
 * Probes by reflection for the hidden platform classes, methods and fields the plugin framework
 * relies on, and returns false at the first one that is missing.
 */
package letv.plugin.framework.core;

/**
 * 检查平台是否提供插件框架反射使用的类和成员
 */
public class FrameworkSupportVerifier {
	private static final String[][] REQUIRED_FIELDS = { { "android.app.ContextImpl", "mPackageInfo" },
			{ "android.content.ContextWrapper", "mBase" }, { "android.app.Activity", "mInstrumentation" },
			{ "android.app.Activity", "mApplication" }, { "android.app.Service", "mApplication" } };

	public static boolean verifyFrameworkSupport() {
		try {
			Class.forName("android.app.ActivityThread").getMethod("currentActivityThread");
			Class.forName("android.app.LoadedApk").getMethod("makeApplication", boolean.class, android.app.Instrumentation.class);
			for (String[] field : REQUIRED_FIELDS) {
				// getDeclaredField looks only at the named class and not its superclasses, so each
				// field must be declared exactly there.
				Class.forName(field[0]).getDeclaredField(field[1]);
			}
			return true;
		} catch (Throwable e) {
			// Any Throwable counts as unsupported, including missing classes, methods or fields
			// and linkage errors.
			return false;
		}
	}
}
