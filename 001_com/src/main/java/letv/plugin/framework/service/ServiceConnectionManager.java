/*
 * Tracks plugin service bindings in two maps. One maps each ServiceConnection to the plugin
 * intents it bound; the other maps a string code to a connection, so a binder arriving from
 * another process can be routed to it. All map access is synchronized on the instance.
 */
package letv.plugin.framework.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.core.WidgetManager;

/**
 * 记录插件Service的绑定：每个ServiceConnection对应的Intent，以及跨进程回传时使用的连接码
 */
public class ServiceConnectionManager {
	private final Map<ServiceConnection, List<Intent>> mConnections = new HashMap<ServiceConnection, List<Intent>>();
	private final Map<String, ServiceConnection> mCodes = new HashMap<String, ServiceConnection>();

	public synchronized void recordConnection(Intent intent, ServiceConnection conn) {
		List<Intent> intents = mConnections.get(conn);
		if (intents == null) {
			intents = new ArrayList<Intent>();
			mConnections.put(conn, intents);
		}
		// Duplicates are kept: binding the same intent twice with one connection records it twice,
		// and unrecordConnection later returns both.
		intents.add(intent);
	}

	public synchronized String obtainServiceConnectionCode(ServiceConnection conn) {
		// The code is the decimal identity hash, so one connection always gets the same code and
		// registering it again just overwrites the entry.
		String code = String.valueOf(System.identityHashCode(conn));
		mCodes.put(code, conn);
		return code;
	}

	public synchronized List<Intent> unrecordConnection(ServiceConnection conn) {
		mCodes.values().remove(conn);
		// Returns null when the connection was never recorded, which HostServiceController turns
		// into false.
		return mConnections.remove(conn);
	}

	public synchronized void clearConnection() {
		mConnections.clear();
		mCodes.clear();
	}

	/**
	 * 把binder交给连接码对应的ServiceConnection
	 */
	public void invokeServiceConnected(String connectionCode, Intent intent, IBinder binder) {
		ServiceConnection conn;
		synchronized (this) {
			conn = mCodes.get(connectionCode);
		}
		// The lookup happens under the lock, but the callback runs after the lock is released, so
		// onServiceConnected executes without holding this manager's monitor; an unknown code is
		// ignored.
		if (conn != null) {
			conn.onServiceConnected(getComponentName(intent), binder);
		}
	}

	public static ComponentName getComponentName(Intent pluginIntent) {
		// A missing widget id defaults to -1, which is passed on to WidgetManager.getWidget.
		int widgetId = pluginIntent.getIntExtra(WidgetContext.EXTRA_WIDGET_ID, -1);
		return new ComponentName(WidgetManager.getWidget(widgetId).getPackageInfo().packageName,
				pluginIntent.getStringExtra(WidgetContext.EXTRA_CLASS_NAME));
	}
}
