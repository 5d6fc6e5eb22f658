/*
 * Contract the host exposes for starting, stopping, binding and unbinding plugin services; each
 * call takes a plugin Intent or a ServiceConnection, like the Context service calls.
 */
package letv.plugin.framework.service.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * 插件Service的启动、停止、绑定、解绑
 */
interface IController {
	ComponentName startPluginService(Intent pluginIntent);

	boolean stopPluginService(Intent pluginIntent);

	boolean bindPluginService(Intent pluginIntent, ServiceConnection conn, int flags);

	boolean unbindPluginService(ServiceConnection conn);
}
