/*
 * Arms the wake-up alarm that later starts RemoteDownloadTaskService. A start with the string
 * extra init cancels a matching earlier alarm and sets a new one at the stored init time, moving
 * that time forward when it has already passed. Any other start, including a null intent, hands
 * the stored next-download time to RemoteDownloadUtil.setNextDownloadTrigger instead.
 */
package com.letv.component.upgrade.core.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.letv.component.upgrade.utils.LetvUtil;
import com.letv.component.upgrade.utils.RemoteDownloadUtil;
import com.letv.component.upgrade.utils.UpgradePreferenceUtil;
import com.letv.component.utils.DebugLog;

public class RemoteDownloadService extends Service {
    private String TAG = "RemoteDownloadTaskService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        DebugLog.log(TAG + "onCreate");
    }

    @Override
    public void onDestroy() {
        DebugLog.log(TAG + "onDestroy");
    }

    @Override
    public void onStart(Intent intent, int startId) {

        String extra = null;

        if (intent != null && intent.hasExtra("extra")) {
            extra = intent.getStringExtra("extra");
        }
        DebugLog.log(TAG, "onStart=" + extra);
        DebugLog.log("RemoteDownloadTaskService", "remoteTriggertime ="
                + LetvUtil.unixTimeToDate(UpgradePreferenceUtil.getUpgradeThisRemoteDownValue(this)));

        // "init" 时取消已有的闹钟并重新设置触发时间
        if (extra != null && extra.equals("init")) {

            long initTime = UpgradePreferenceUtil.getUpgradeInitTime(this);
            long currentTimeMillis = System.currentTimeMillis();
            // The PendingIntent is identified by this requestCode together with the target
            // component, so cancel removes an earlier alarm only when it was set with a matching
            // PendingIntent.
            int requestCode = 100109;
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent i = new Intent(this, RemoteDownloadTaskService.class);
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, i,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pendingIntent);
            DebugLog.log("RemoteDownloadTaskService", "cancel requestCode=" + requestCode);
            // A past init time is pushed five minutes ahead and saved: now 1,000,000 ms with init
            // 900,000 ms gives 1,300,000 ms. A future init time is used unchanged.
            if (currentTimeMillis > initTime) {
                initTime = currentTimeMillis + 300000L;
                UpgradePreferenceUtil.setUpgradeInitTime(initTime, this);
            }
            DebugLog.log("RemoteDownloadTaskService", "init setNextDownloadTrigger =" + LetvUtil.unixTimeToDate(initTime));
            // RTC_WAKEUP fires at the wall-clock time initTime and wakes the device if it is
            // asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, initTime, pendingIntent);
        } else {
            RemoteDownloadUtil.setNextDownloadTrigger(this, UpgradePreferenceUtil.getUpgradeThisRemoteDownValue(this));
        }
    }
}
