/*
 * Context handed to a plugin. Its class loader, resources, assets and theme come from the plugin
 * apk, and everything else falls through ContextWrapper to the host context. Activity starts and
 * service start, stop and bind calls first go through toPluginIntent, which checks the target
 * against the components listed in the widget's PackageInfo. When a component matches and
 * HookInstaller reports the hook enabled, the intent is copied with the plugin class name and
 * widget id added. Activities then go to HostActivity and services to ServiceController. All other
 * intents, implicit ones included, go to the host unchanged.
 */
package letv.plugin.framework.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ComponentInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;

import letv.plugin.framework.activity.HostActivity;
import letv.plugin.framework.proxy.HookInstaller;
import letv.plugin.framework.service.host.ServiceController;

/**
 * 插件的Context：类加载器、资源为插件apk的，其余交给宿主Context；
 * 插件自身Service的启动、绑定交给ServiceController，插件自身Activity改由HostActivity启动
 */
public class WidgetContext extends ContextWrapper {
	/**
	 * These extra keys are read back by ServiceConnectionManager.getComponentName to rebuild the
	 * plugin's ComponentName.
	 */
	public static final String EXTRA_CLASS_NAME = "plugin_component_class_name";
	public static final String EXTRA_WIDGET_ID = "plugin_widget_id";

	private final Widget mWidget;
	private final ClassLoader mClassLoader;
	private final Resources mResources;
	private final Context mNestedAppContext;
	/**
	 * Created lazily by getTheme and then cached, so every later call returns the same Theme
	 * instance.
	 */
	private Resources.Theme mTheme;

	public WidgetContext(Context hostContext, Widget widget, ClassLoader classLoader, Resources resources, Context nestedAppContext) {
		super(hostContext);
		mWidget = widget;
		mClassLoader = classLoader;
		mResources = resources;
		mNestedAppContext = nestedAppContext;
	}

	public Widget getWidget() {
		return mWidget;
	}

	/** 插件包的ContextImpl */
	public Context getNestedAppContext() {
		return mNestedAppContext;
	}

	@Override
	public ClassLoader getClassLoader() {
		return mClassLoader;
	}

	@Override
	public Resources getResources() {
		return mResources;
	}

	@Override
	public AssetManager getAssets() {
		return mResources.getAssets();
	}

	@Override
	public Resources.Theme getTheme() {
		if (mTheme == null) {
			// The theme is built from the plugin's resources so that plugin style ids resolve,
			// then setTo copies in the host theme's attributes as the starting point.
			mTheme = mResources.newTheme();
			mTheme.setTo(getBaseContext().getTheme());
		}
		return mTheme;
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(toHostActivityIntent(intent));
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		super.startActivity(toHostActivityIntent(intent), options);
	}

	@Override
	public ComponentName startService(Intent service) {
		Intent pluginIntent = toPluginServiceIntent(service);
		// A null result means the target is not a plugin service of this widget or redirection is
		// off; the normal host startService then runs.
		return pluginIntent == null ? super.startService(service) : ServiceController.getInstance().startServiceForPlugin(pluginIntent);
	}

	@Override
	public boolean stopService(Intent service) {
		Intent pluginIntent = toPluginServiceIntent(service);
		return pluginIntent == null ? super.stopService(service) : ServiceController.getInstance().stopServiceForPlugin(pluginIntent);
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		Intent pluginIntent = toPluginServiceIntent(service);
		return pluginIntent == null ? super.bindService(service, conn, flags)
				: ServiceController.getInstance().bindServiceForPlugin(pluginIntent, conn, flags);
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		// The controller is asked first, and the host unbindService runs only when the controller
		// returns false. This keeps plugin bindings from reaching the system unbind.
		if (!ServiceController.getInstance().unbindAllServiceForPlugin(conn)) {
			super.unbindService(conn);
		}
	}

	/**
	 * 重定向开启且目标是本插件的Activity时，返回改为启动HostActivity、带插件类名和id的Intent，否则返回原Intent
	 */
	public Intent toHostActivityIntent(Intent intent) {
		Intent hostIntent = toPluginIntent(intent, mWidget.getPackageInfo().activities);
		// setClass swaps the component for HostActivity but keeps the action, data and the added
		// extras, so the plugin class name travels with the launch.
		return hostIntent == null ? intent : hostIntent.setClass(this, HostActivity.class);
	}

	private Intent toPluginServiceIntent(Intent intent) {
		return toPluginIntent(intent, mWidget.getPackageInfo().services);
	}

	/**
	 * 重定向开启且目标是本插件components中的组件时，返回带插件类名和id的Intent，否则返回null
	 */
	private Intent toPluginIntent(Intent intent, ComponentInfo[] components) {
		ComponentName component = intent.getComponent();
		// Only explicit intents are redirected. An implicit intent, a package with no declared
		// components of this kind, or redirection switched off all yield null.
		if (component == null || components == null || !HookInstaller.getInstance().isHookEnable()) {
			return null;
		}
		for (ComponentInfo info : components) {
			// Matching is by class name only; the package part of the component is ignored. For
			// example, component (host.pkg, com.plugin.Main) matches info.name com.plugin.Main,
			// while a short name such as .Main never matches.
			if (info.name.equals(component.getClassName())) {
				// The intent is copied so that the caller's intent does not gain the extras.
				Intent pluginIntent = new Intent(intent);
				pluginIntent.putExtra(EXTRA_CLASS_NAME, info.name);
				pluginIntent.putExtra(EXTRA_WIDGET_ID, mWidget.getWidgetId());
				return pluginIntent;
			}
		}
		return null;
	}
}
