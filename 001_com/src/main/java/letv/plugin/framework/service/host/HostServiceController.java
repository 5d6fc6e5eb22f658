/*
 * Runs plugin services inside HostService in the host process. Each start or bind is wrapped in a
 * Runnable: if HostService exists it runs at once; otherwise it is queued and HostService is
 * started. initHostService, which must receive the created HostService, then runs the queue in
 * order. Plugin service instances live in mServices, bindings in a ServiceConnectionManager, and
 * destroyHostService stops them all and clears every structure.
 */
package letv.plugin.framework.service.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.service.ServiceConnectionManager;
import letv.plugin.framework.service.plugin.PluginService;

/**
 * 在宿主进程的HostService中运行插件Service；HostService创建之前的命令在其创建后执行
 */
class HostServiceController implements IController {
	private final Map<String, PluginService> mServices = new HashMap<String, PluginService>();
	private final List<Runnable> mPending = new ArrayList<Runnable>();
	private final ServiceConnectionManager mConnections = new ServiceConnectionManager();
	private HostService mHostService;
	/**
	 * Shared by all starts and pre-incremented, so the first start id is 1, the next 2, and so on.
	 */
	private int mStartId;

	void initHostService(HostService service) {
		mHostService = service;
		for (Runnable command : mPending) {
			command.run();
		}
		mPending.clear();
	}

	/**
	 * HostService已创建时立即执行，否则先启动HostService
	 */
	private void runOnHostService(Runnable command) {
		if (mHostService != null) {
			command.run();
		} else {
			// Each call made while HostService is absent queues its command and calls startService
			// again; the list keeps arrival order.
			mPending.add(command);
			Context hostContext = WidgetManager.getHostAppContext();
			hostContext.startService(new Intent(hostContext, HostService.class));
		}
	}

	@Override
	public ComponentName startPluginService(final Intent pluginIntent) {
		runOnHostService(new Runnable() {
			@Override
			public void run() {
				PluginService.obtain(mServices, pluginIntent).startPluginService(pluginIntent, 0, ++mStartId);
			}
		});
		// Returned straight from the intent's extras, before a queued start has run.
		return ServiceConnectionManager.getComponentName(pluginIntent);
	}

	@Override
	public boolean stopPluginService(Intent pluginIntent) {
		// Runs directly rather than through runOnHostService, so a stop is never queued.
		return PluginService.stop(mServices, pluginIntent);
	}

	@Override
	public boolean bindPluginService(final Intent pluginIntent, final ServiceConnection conn, int flags) {
		// The binding is recorded before the command runs, so unbindPluginService can find it even
		// while the bind is still queued.
		mConnections.recordConnection(pluginIntent, conn);
		runOnHostService(new Runnable() {
			@Override
			public void run() {
				IBinder binder = PluginService.obtain(mServices, pluginIntent).bindPluginService(pluginIntent);
				// The connection is called back in this process with the binder the plugin service
				// returned.
				conn.onServiceConnected(ServiceConnectionManager.getComponentName(pluginIntent), binder);
			}
		});
		// Returns true without waiting for a queued bind to run.
		return true;
	}

	@Override
	public boolean unbindPluginService(ServiceConnection conn) {
		List<Intent> intents = mConnections.unrecordConnection(conn);
		if (intents == null) {
			// False means this connection had no plugin binding here.
			return false;
		}
		for (Intent intent : intents) {
			PluginService.unbind(mServices, intent);
		}
		return true;
	}

	void destroyHostService() {
		// Plugin services are stopped first; bindings and queued commands are then dropped, so
		// nothing queued runs on a later HostService.
		for (PluginService service : mServices.values()) {
			service.stopPluginService();
		}
		mServices.clear();
		mConnections.clearConnection();
		mPending.clear();
		if (mHostService != null) {
			mHostService.stopSelf();
			// Clearing the reference makes the next command start HostService again.
			mHostService = null;
		}
	}
}
