package letv.plugin.framework.core;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;

import letv.plugin.framework.activity.HostActivity;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.proxy.HookInstaller;

/**
 * 插件Activity的Instrumentation：启动本插件的Activity时改为启动HostActivity，
 * 由它加载插件Activity(extra: plugin_component_class_name, plugin_widget_id)
 */
public class WidgetInstrumentation extends Instrumentation {
	private final Instrumentation mBase;
	private final WidgetContext mWidgetContext;

	public WidgetInstrumentation(Instrumentation base, WidgetContext widgetContext) {
		mBase = base;
		mWidgetContext = widgetContext;
	}

	public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target, Intent intent,
			int requestCode, Bundle options) {
		return mBase.execStartActivity(who, contextThread, token, target, toHostIntent(who, intent), requestCode, options);
	}

	private Intent toHostIntent(Context who, Intent intent) {
		ComponentName component = intent.getComponent();
		ActivityInfo[] activities = mWidgetContext.getWidget().getPackageInfo().activities;
		if (component == null || activities == null || !HookInstaller.getInstance().isHookEnable()) {
			return intent;
		}
		for (ActivityInfo info : activities) {
			if (info.name.equals(component.getClassName())) {
				Intent hostIntent = new Intent(intent);
				hostIntent.setClass(who, HostActivity.class);
				hostIntent.putExtra(WidgetContext.EXTRA_CLASS_NAME, info.name);
				hostIntent.putExtra(WidgetContext.EXTRA_WIDGET_ID, mWidgetContext.getWidget().getWidgetId());
				return hostIntent;
			}
		}
		return intent;
	}
}
