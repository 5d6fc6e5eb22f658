/*
 * Hosts plugin services in a separate process and is driven through the Messenger that onBind
 * returns. Each message's data Bundle holds the plugin intent extras, and a bind reply sends back
 * that same Bundle together with the binder. Services stay in mServices until a stop command or
 * onDestroy stops them.
 */
package letv.plugin.framework.service.host;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import letv.plugin.framework.service.plugin.PluginService;

/**
 * 在独立进程中承载插件Service，以Messenger接收命令：100注册回传Messenger，1启动，2停止，
 * 3绑定(回传connection_code_key和msgKeyIBinder)，4解绑
 */
public class HostServiceSeparateProcess extends Service {
	private static final String TAG = "HostServiceSeparateProcess";

	private final Map<String, PluginService> mServices = new HashMap<String, PluginService>();
	private Messenger mReplyMessenger;
	private int mStartId;

	/**
	 * A Handler created without a Looper uses the current thread's looper, here the main thread
	 * that builds the Service, so commands are handled one at a time in arrival order.
	 */
	private final Messenger mMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				mReplyMessenger = msg.replyTo;
				return;
			}
			// The rebuilt Intent holds only the message's extras; no action or component is sent
			// across processes.
			Intent pluginIntent = new Intent().putExtras(msg.getData());
			switch (msg.what) {
			case 1:
				// Start ids count up from 1 across all start commands in this process.
				PluginService.obtain(mServices, pluginIntent).startPluginService(pluginIntent, 0, ++mStartId);
				break;
			case 2:
				PluginService.stop(mServices, pluginIntent);
				break;
			case 3:
				IBinder binder = PluginService.obtain(mServices, pluginIntent).bindPluginService(pluginIntent);
				reply(msg.getData(), binder);
				break;
			case 4:
				PluginService.unbind(mServices, pluginIntent);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	});

	/**
	 * 回传绑定命令的数据(插件extra与connection_code_key)以及binder
	 */
	private void reply(Bundle bindData, IBinder binder) {
		// A bind reply is sent only if a 100 message has registered a Messenger; otherwise the
		// binder is not delivered.
		if (mReplyMessenger == null) {
			return;
		}
		Message reply = Message.obtain();
		// The request Bundle is copied so the reply carries back whatever connection code the
		// client sent, which lets the client match the binder to its connection.
		Bundle data = new Bundle(bindData);
		data.putBinder("msgKeyIBinder", binder);
		reply.setData(data);
		try {
			mReplyMessenger.send(reply);
		} catch (RemoteException e) {
			Log.e(TAG, "reply bind failed", e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// Every hosted plugin service is stopped before the map is cleared and the Service is
		// destroyed.
		for (PluginService service : mServices.values()) {
			service.stopPluginService();
		}
		mServices.clear();
		super.onDestroy();
	}
}
