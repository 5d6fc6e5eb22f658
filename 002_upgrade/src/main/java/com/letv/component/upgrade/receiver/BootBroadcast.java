/*
 * After the device finishes booting, schedules a one-shot wakeup alarm that starts the remote
 * download service with the extra "boot" attached.
 */
package com.letv.component.upgrade.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.letv.component.upgrade.core.service.RemoteDownloadService;
import com.letv.component.utils.DebugLog;

// 开机启动服务
public class BootBroadcast extends BroadcastReceiver {
    
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("RemoteDownloadUtil", intent.getAction());
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            DebugLog.log("RemoteDownloadUtil", "ACTION_BOOT_COMPLETED");
            // 通过定时任务立即启动检测服务
            Intent sevice = new Intent(context, RemoteDownloadService.class);
            sevice.putExtra("extra", "boot");
            // FLAG_CANCEL_CURRENT drops any earlier pending intent for this service with request
            // code 0, so only this boot start stays pending.
            PendingIntent sender = PendingIntent.getService(context, 0, sevice,
                PendingIntent.FLAG_CANCEL_CURRENT);
            // The trigger is the current elapsed-realtime value, so the alarm is due at once;
            // ELAPSED_REALTIME_WAKEUP measures time since boot and wakes the device.
            long firstime = SystemClock.elapsedRealtime();
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            
            // 进行设置定时任务
             am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, sender);
        }
        
    }
    
}
