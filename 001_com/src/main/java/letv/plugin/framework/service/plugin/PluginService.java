/*
 * Keeps one PluginService per plugin service class name in a map the caller owns: obtain creates
 * and registers an entry on first use, stop removes it outright, and unbind removes it only when
 * isLastUnbind is true and isStarted is false. The widget id in the intent selects the widget
 * whose location, widget object and WidgetContext come from WidgetManager.
 */
package letv.plugin.framework.service.plugin;

import android.content.Intent;

import java.util.Map;

import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.core.WidgetManager;

/**
 * 在宿主Service中运行的插件Service，插件及其WidgetContext取自WidgetManager
 */
public class PluginService extends AbsPluginService {

	public PluginService(String serviceClassName, int widgetId) {
		super(serviceClassName, widgetId, WidgetManager.getWidget(widgetId).getLocation());
	}

	@Override
	protected void initRequiredComponents() {
		mWidget = WidgetManager.getWidget(widgetId);
		mWidgetContext = WidgetManager.getWidgetContext(widgetId);
	}

	/**
	 * 取出或新建pluginIntent所指的插件Service
	 */
	public static PluginService obtain(Map<String, PluginService> services, Intent pluginIntent) {
		String className = pluginIntent.getStringExtra(WidgetContext.EXTRA_CLASS_NAME);
		PluginService service = services.get(className);
		if (service == null) {
			// A missing widget id extra gives -1, which reaches WidgetManager unchanged.
			service = new PluginService(className, pluginIntent.getIntExtra(WidgetContext.EXTRA_WIDGET_ID, -1));
			services.put(className, service);
		}
		return service;
	}

	/**
	 * 停止pluginIntent所指的插件Service并移出
	 */
	public static boolean stop(Map<String, PluginService> services, Intent pluginIntent) {
		PluginService service = services.remove(pluginIntent.getStringExtra(WidgetContext.EXTRA_CLASS_NAME));
		// The entry is removed first, so it is gone from the map even when stopPluginService
		// returns false.
		return service != null && service.stopPluginService();
	}

	/**
	 * 解除pluginIntent的绑定，最后一个绑定解除且未被start时移出
	 */
	public static void unbind(Map<String, PluginService> services, Intent pluginIntent) {
		String className = pluginIntent.getStringExtra(WidgetContext.EXTRA_CLASS_NAME);
		PluginService service = services.get(className);
		if (service != null) {
			service.unbindPluginService(pluginIntent);
			if (service.isLastUnbind() && !service.isStarted()) {
				services.remove(className);
			}
		}
	}
}
