/*
 * Appends the runtime simple class name and the callback to the static calls list, so a
 * RemoteService entry reads "RemoteService bind". onBind always returns the one shared BINDER,
 * letting tests compare identity, and onStartCommand returns START_NOT_STICKY.
 */
package plugin;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The test plug-in's Service: records its lifecycle. */
public class DemoService extends Service {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static final Binder BINDER = new Binder();

	@Override
	public void onCreate() {
		calls.add(getClass().getSimpleName() + " create");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		calls.add(getClass().getSimpleName() + " start");
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		calls.add(getClass().getSimpleName() + " bind");
		return BINDER;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		calls.add(getClass().getSimpleName() + " unbind");
		// Returning false asks Android not to call onRebind on later binds.
		return false;
	}

	@Override
	public void onDestroy() {
		calls.add(getClass().getSimpleName() + " destroy");
	}
}
