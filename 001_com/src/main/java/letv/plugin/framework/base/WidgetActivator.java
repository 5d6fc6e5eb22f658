/*
 * Plugin entry point. start receives the plugin's WidgetContext, with or without extras, and stop
 * receives it again for teardown.
 */
package letv.plugin.framework.base;

import android.os.Bundle;

/**
 * 插件入口，由插件实现，需有public无参构造方法
 */
public interface WidgetActivator {
	void start(WidgetContext context) throws Exception;

	void start(WidgetContext context, Bundle extras) throws Exception;

	void stop(WidgetContext context) throws Exception;
}
