/*
 * Relays a notification tap: onStart broadcasts the com.letv.upgrade.notifyClick action, starts
 * the activity Intent carried in the realIntent extra, then stops itself; binding is not
 * supported.
 */
package com.letv.component.upgrade.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class HService extends Service {

    private static final String TAG = "HService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onDestroy");

        Intent intent2 = new Intent("com.letv.upgrade.notifyClick");
        sendBroadcast(intent2);

        // The start intent must carry a Parcelable Intent under realIntent, and startActivity is
        // handed whatever it holds.
        Intent intent3 = (Intent) intent.getParcelableExtra("realIntent");
        startActivity(intent3);
        stopSelf();
    }

}
