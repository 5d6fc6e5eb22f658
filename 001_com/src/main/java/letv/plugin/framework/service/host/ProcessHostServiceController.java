/*
 * Forwards plugin service start, stop, bind and unbind requests to a host service running in a
 * separate process. Each request travels as a Message carrying the request intent's extras, sent
 * through a Messenger. While no remote Messenger exists, messages wait in a queue, and a start or
 * bind made in that state starts and binds the host service. onServiceConnected then sends a
 * register message carrying the local Messenger and drains the queue in order. Replies arrive on
 * ResultHandler, which hands the connection code and returned binder to the
 * ServiceConnectionManager. destroyProcessHostService resets the binding, the queue and the
 * recorded connections.
 */
package letv.plugin.framework.service.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.log.Logger;
import letv.plugin.framework.service.ServiceConnectionManager;

/**
 * 对以独立进程启动的host service的相关处理
 *
 */
class ProcessHostServiceController implements IController {

    private final Logger mLogger = new Logger("HostServiceSeparateProcessController");

    private static final String SERVICE_CONNECTION_CODE = "connection_code_key";

    /**
     * Set when the host service connects and cleared on disconnect or destroy; whether it is null
     * decides if a command is sent at once or queued.
     */
    private Messenger remoteMessenger = null;
    /**
     * Holds commands issued while remoteMessenger is null, in issue order; drained in
     * onServiceConnected and cleared on destroy.
     */
    private final ConcurrentLinkedQueue<Message> pendingSendList = new ConcurrentLinkedQueue<Message>();
    /**
     * Takes the result of bindService and is set again on connection; gates the unbind and stop in
     * destroyProcessHostService.
     */
    private volatile boolean isBound;
    /**
     * Passed to the remote side as replyTo in the register message, so replies are delivered to
     * ResultHandler.
     */
    private final Messenger localMessenger = new Messenger(new ResultHandler());

    private final ServiceConnectionManager connectionManager;

    /**
     * Rebuilds an Intent from the reply's extras, reads the connection code and the binder stored
     * under msgKeyIBinder, and passes all three to the connection manager. The code is the one
     * bindPluginService put into the bind message under the same key.
     */
    private class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            Intent intent = new Intent();
            intent.putExtras(bundle);
            String connectionCode = bundle.getString(SERVICE_CONNECTION_CODE);
            IBinder iBinder = msg.getData().getIBinder("msgKeyIBinder");
            connectionManager.invokeServiceConnected(connectionCode, intent, iBinder);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			mLogger.d("on service connected");
			// From here on callers send directly instead of queuing.
			remoteMessenger = new Messenger(iBinder);
			isBound = true;

			// 注册命令，附带本地Messenger以接收回传结果
			Message registerMsg = Message
					.obtain(null, 100);
			registerMsg.replyTo = localMessenger;
			try {
				remoteMessenger.send(registerMsg);
			} catch (RemoteException e) {
				mLogger.e("向远端Service发送注册命令时错误！");
				e.printStackTrace();
			}

			// The register message goes out before the queue is drained, so the remote side has
			// the reply Messenger before any queued bind is delivered. Queued commands then go out
			// in issue order; a failed send is logged and that message is dropped.
			while (!pendingSendList.isEmpty()) {
				Message msg = pendingSendList.poll();
				try {
					remoteMessenger.send(msg);
				} catch (RemoteException e) {
					mLogger.e("向远端Service发送普通命令时错误！");
					e.printStackTrace();
				}
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			// Queued messages are kept; the next start or bind finds remoteMessenger null and
			// starts the host service again.
			remoteMessenger = null;
			isBound = false;// TODO 是否也应该清除一些connectionCode之类的内容呢？
			mLogger.d("onServiceDisconnected");
		}
	};
	
    ProcessHostServiceController() {
        connectionManager = new ServiceConnectionManager();
    }

    @Override
    public ComponentName startPluginService(Intent pluginIntent) {
        // Only the extras reach the other process; the Intent's action, data and component are not
        // sent.
        Bundle pluginExtras = pluginIntent.getExtras();
        Message msg = Message.obtain((Handler) null, 1, 0, 0);
        msg.setData(pluginExtras);

        // When not connected, the command is queued and the ComponentName returned by startService
        // is used instead of the one built below.
        if (remoteMessenger == null) {
            pendingSendList.offer(msg);
            return startProcessHostService();
        } else {
            try {
                remoteMessenger.send(msg);
            } catch (RemoteException e) {
                mLogger.e("向远端Service发送START_SERVICE命令时错误！");
                e.printStackTrace();
            }
        }

        // Built locally without waiting for the remote side, and returned even if the send failed.
        // For example, class a.b.S in a widget whose package is a.b gives ComponentName(a.b,
        // a.b.S).
        final String className = pluginExtras.getString("plugin_component_class_name");
        final int widgetId = pluginExtras.getInt("plugin_widget_id");
        final String pluginPackageName = WidgetManager.getWidget(widgetId).getPackageInfo().packageName;

        return new ComponentName(pluginPackageName, className);
    }

    @Override
    public boolean stopPluginService(Intent pluginIntent) {
        Bundle pluginExtras = pluginIntent.getExtras();
        Message msg = Message.obtain((Handler) null, 2, 0, 0);
        msg.setData(pluginExtras);

        // A queued stop returns true without starting the host process; it only goes out once a
        // later start or bind connects it.
        if (remoteMessenger == null) {
            pendingSendList.offer(msg);
            return true;
        } else {
            try {
                remoteMessenger.send(msg);
            } catch (RemoteException e) {
                mLogger.e("向远端Service发送STOP_SERVICE命令时错误！");
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean bindPluginService(Intent pluginIntent, ServiceConnection conn, int flags) {

        // 记住本次绑定，方便后面的unbind操作
        connectionManager.recordConnection(pluginIntent, conn);
        Bundle pluginExtras = pluginIntent.getExtras();
        Message msg = Message.obtain((Handler) null, 3, 0, 0);

        // The connection code added to the extras is what ResultHandler later reads from the
        // reply, to route the binder back to this connection.
        pluginExtras.putString(SERVICE_CONNECTION_CODE, connectionManager.obtainServiceConnectionCode(conn));
        msg.setData(pluginExtras);

        if (remoteMessenger == null) {
            pendingSendList.offer(msg);
            // Unlike start, the result of startProcessHostService is ignored; true is returned
            // once the bind is queued.
            startProcessHostService();
        } else {
            try {
                remoteMessenger.send(msg);
            } catch (RemoteException e) {
                mLogger.e("向远端Service发送BIND_SERVICE命令时错误！");
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean unbindPluginService(ServiceConnection conn) {

        // 在本地解除绑定的connection
        // 可能是一对多的关系，所以结果可能对于多条intent
        List<Intent> intents = connectionManager.unrecordConnection(conn);

        // 如果已经不存在任何connection了，那么说明没有对应之前的代码没有bind过
        if (intents == null || intents.isEmpty()) {
            return false;
        }

        // Sends one unbind message per intent recorded for this connection, each carrying that
        // intent's extras.
        for (Intent itemIntent : intents) {
            Message msg = Message.obtain((Handler) null, 4, 0, 0);
            msg.setData(itemIntent.getExtras());

            // Unbinds issued while disconnected are queued but do not start the host service.
            if (remoteMessenger == null) {
                pendingSendList.offer(msg);
            } else {
                try {
                    remoteMessenger.send(msg);
                } catch (RemoteException e) {
                    mLogger.e("向远端Service发送UNBIND_SERVICE命令时错误！");
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    public void destroyProcessHostService() {
        // 销毁进程绑定
        final Context hostContext = WidgetManager.getHostAppContext();
        // Unbinding and stopping only happen once bound (from the bind call on); the queue, the
        // messenger and recorded connections are cleared either way, so queued commands are
        // discarded and the next start or bind launches the host process again.
        if (isBound) {
        	mLogger.d("unbindService============");
            hostContext.unbindService(serviceConnection);
            final Intent processServiceIntent = new Intent(hostContext, HostServiceSeparateProcess.class);
            hostContext.stopService(processServiceIntent);

            isBound = false;
        }
        remoteMessenger = null;
        pendingSendList.clear();
        connectionManager.clearConnection();
    }

    /**
     * Called each time a start or bind finds no remote Messenger, so several calls before the
     * connection arrives each issue startService and bindService. isBound takes bindService's
     * result; a refused bind makes destroyProcessHostService skip the unbind and stop.
     */
    private ComponentName startProcessHostService() {

        mLogger.d("startProcessHostService>>>>>>> task>> " + pendingSendList.size());

        final Context hostContext = WidgetManager.getHostAppContext();
        final Intent intent = new Intent(hostContext, HostServiceSeparateProcess.class);

        final ComponentName componentName = hostContext.startService(intent);
        isBound = hostContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return componentName;
    }
}
