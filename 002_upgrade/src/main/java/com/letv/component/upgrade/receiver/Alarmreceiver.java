/*
 * Starts the remote download service when an alarm broadcast with the matching action arrives;
 * broadcasts with any other action are logged and do nothing else.
 */
package com.letv.component.upgrade.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.letv.component.upgrade.core.service.RemoteDownloadService;
import com.letv.component.utils.DebugLog;

// 收到定时广播后启动远程下载服务
public class Alarmreceiver extends BroadcastReceiver {
    
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("RemoteDownloadUtil", "recevier=" + intent.getAction());
        if (intent.getAction().equals("arui.alarm.action")) {
            // 启动关联的服务
            Intent serviceIntent = new Intent(context, RemoteDownloadService.class);
            // Each matching broadcast sends a new start request, which Android delivers to an
            // already running service instead of creating a second one.
            context.startService(serviceIntent);
        }
    }
    
}
