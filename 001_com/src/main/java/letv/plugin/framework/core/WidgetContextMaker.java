/*
 * Builds a WidgetContext for an installed plugin in three steps. First, a DexClassLoader over the
 * plugin apk with the host class loader as parent. Second, Resources backed by an AssetManager
 * pointed at the apk, using the host's display metrics and configuration. Third, a ContextImpl
 * created from a LoadedApk whose class loader and resources fields are overwritten with those two.
 * It uses hidden platform APIs, and any reflection failure propagates to the caller as an
 * exception.
 */
package letv.plugin.framework.core;

import android.app.ActivityThread;
import android.app.LoadedApk;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.CompatibilityInfo;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import dalvik.system.DexClassLoader;
import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetContext;

/**
 * 生成插件的WidgetContext：插件apk的类加载器(父加载器为宿主的)和资源，
 * 以及插件包的ContextImpl(其mPackageInfo为插件的LoadedApk)
 */
public class WidgetContextMaker {

	public static WidgetContext makeWidgetContext(Widget widget, Context hostContext) throws Exception {
		// The cast requires a WidgetImpl because the dex output directory comes from getDexDir;
		// any other Widget throws ClassCastException.
		WidgetImpl impl = (WidgetImpl) widget;
		// With the host loader as parent, classes visible to the host resolve there first, so
		// shared types are the same classes in host and plugin.
		ClassLoader classLoader = new DexClassLoader(widget.getLocation(), impl.getDexDir(), widget.getLibDir(),
				hostContext.getClassLoader());

		AssetManager assets = AssetManager.class.newInstance();
		// addAssetPath is hidden, so it is called reflectively to add the plugin apk to a new
		// AssetManager.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, widget.getLocation());
		Resources hostResources = hostContext.getResources();
		Resources resources = new Resources(assets, hostResources.getDisplayMetrics(), hostResources.getConfiguration());

		// The ApplicationInfo is copied and repointed at the apk and lib directory, so the
		// widget's own PackageInfo is left unchanged.
		ApplicationInfo appInfo = new ApplicationInfo(widget.getPackageInfo().applicationInfo);
		appInfo.sourceDir = widget.getLocation();
		appInfo.publicSourceDir = widget.getLocation();
		appInfo.nativeLibraryDir = widget.getLibDir();
		ActivityThread thread = ActivityThread.currentActivityThread();
		LoadedApk loadedApk = new LoadedApk(thread, appInfo, CompatibilityInfo.DEFAULT_COMPATIBILITY_INFO, hostContext.getClassLoader(),
				false, true, false);
		// These two fields are overwritten so that the LoadedApk, and the ContextImpl made from
		// it, use the plugin loader and resources rather than ones it would build itself.
		setField(LoadedApk.class, loadedApk, "mClassLoader", classLoader);
		setField(LoadedApk.class, loadedApk, "mResources", resources);

		Method createAppContext = Class.forName("android.app.ContextImpl").getDeclaredMethod("createAppContext", ActivityThread.class,
				LoadedApk.class);
		createAppContext.setAccessible(true);
		// createAppContext is static, hence the null receiver.
		Context nestedAppContext = (Context) createAppContext.invoke(null, thread, loadedApk);
		return new WidgetContext(hostContext, widget, classLoader, resources, nestedAppContext);
	}

	private static void setField(Class<?> clazz, Object target, String name, Object value) throws Exception {
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
