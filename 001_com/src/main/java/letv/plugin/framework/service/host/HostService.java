/*
 * Empty host-process Service that hands itself to ServiceController when created. It is started
 * without being restarted by the system and binds nothing itself.
 */
package letv.plugin.framework.service.host;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 在宿主进程中承载插件Service的空壳Service
 */
public class HostService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		ServiceController.getInstance().initHostService(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 只有插件Service的启动、绑定才给它工作，不由系统自行重启
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
