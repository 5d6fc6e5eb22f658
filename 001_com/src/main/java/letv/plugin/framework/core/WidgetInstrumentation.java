/*
 * Instrumentation wrapper that passes every intent through WidgetContext.toHostActivityIntent
 * before delegating the start to the wrapped instrumentation.
 */
package letv.plugin.framework.core;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import letv.plugin.framework.base.WidgetContext;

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
		// Only the intent is replaced and every other argument passes through unchanged. An intent
		// that is not for one of this plugin's activities, or that arrives while redirection is
		// off, comes back from toHostActivityIntent unchanged.
		return mBase.execStartActivity(who, contextThread, token, target, mWidgetContext.toHostActivityIntent(intent), requestCode, options);
	}
}
