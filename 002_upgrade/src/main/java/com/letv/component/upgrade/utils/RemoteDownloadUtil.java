/*
 * Schedules the background download task and posts the install prompt once an upgrade package is
 * ready. setNextDownloadTrigger either starts the task service at once or arms a wakeup alarm for
 * a later wall-clock time, replacing any alarm it set earlier. notifyInstall logs timing values
 * and then calls the private builder. The builder broadcasts an install event, replaces the
 * download notification with an install notification, and routes the tap through HService.
 * initRemoteDownLoadService stores the product code and key on UpgradeHttpApi before it starts the
 * download service with the extra "init".
 */
package com.letv.component.upgrade.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.letv.component.upgrade.bean.UpgradeInfo;
import com.letv.component.upgrade.core.service.HService;
import com.letv.component.upgrade.core.service.RemoteDownloadService;
import com.letv.component.upgrade.core.service.RemoteDownloadTaskService;
import com.letv.component.upgrade.core.upgrade.host.UpgradeDownloadAsyncTask;
import com.letv.component.utils.DebugLog;

import java.io.File;

public class RemoteDownloadUtil {

    /**
     * The install notification is posted under this id; it is public and not final, so other code
     * can change it before a notification is posted.
     */
    public static int NOTIFICATION_ID = 222666;
    /**
     * Thirty seconds in milliseconds: 30 * 1000 = 30000.
     */
    public static final long PerDownMillis = 30 * 1000;
    public static final long MaxDownNum = 5;

    /**
     * @category 设置下次下载的触发时间
     * @param context
     * @param time
     */
    public static void setNextDownloadTrigger(Context context, long time) {
        // The fixed request code 10 makes every call build an equal pending intent, so the cancel
        // below removes the alarm that a previous call armed.
        int ALARM_ID = 10;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(context, ALARM_ID, new Intent(context, RemoteDownloadTaskService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first leaves at most one alarm for the task service armed from here, even
        // when this call goes on to start the service directly.
        am.cancel(pi);
        long currentTimeMillis = System.currentTimeMillis();
        // 如果没有设置时间或者时间已过，立即启动服务
        if (time == 0 || time < currentTimeMillis) {
            DebugLog.log("RemoteDownloadTaskService", "startService=RemoteDownloadTaskService");
            Intent intent = new Intent(context, RemoteDownloadTaskService.class);
            context.startService(intent);
        } else {
            DebugLog.log("RemoteDownloadTaskService", "set next alarm =" + LetvUtil.unixTimeToDate(time));
            // RTC_WAKEUP uses the same wall clock as the currentTimeMillis comparison above and
            // wakes the device when the alarm fires.
            am.set(AlarmManager.RTC_WAKEUP, time, pi);
        }
    }

    /**
     * @category 通知栏提醒安装
     * @param context
     * @param realAPKFile
     */
    private static void executeNotifyInstall(Context context, File realAPKFile, String newVAppCNName, UpgradeInfo upgradeInfo, long currentTimeMillis) {
        final String TAG = "RemoteDownloadTaskService";
        DebugLog.log(TAG, " 进行通知栏提醒 ");
        // 发送广播
        Intent completeIntent = new Intent("com.letv.upgrade.notifyInstall");
        // Receivers registered for this action are told the package is ready before the
        // notification is built and posted.
        context.sendBroadcast(completeIntent);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the host download's notification before posting the install notification under
        // NOTIFICATION_ID.
        nm.cancel(UpgradeDownloadAsyncTask.NOTIFICATION_ID);
        Notification notification = new Notification();
        // Layout, view, drawable and string ids come from ResourceUtil, which takes resource names
        // rather than R constants.
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), ResourceUtil.getLayoutId(context, "upgrade_notification_layout"));
        remoteViews.setTextViewText(ResourceUtil.getId(context, "upgrade_app_name_end"), newVAppCNName);
        remoteViews.setTextViewText(ResourceUtil.getId(context, "upgrade_install_tip"), upgradeInfo.getSilentNotice());
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final String type = "application/vnd.android.package-archive";
        // A view intent with the package-archive MIME type on the APK file URI opens the system
        // installer for that file.
        notificationIntent.setDataAndType(Uri.fromFile(realAPKFile), type);
        // The install intent travels as an extra to HService, and the notification starts that
        // service, so a tap reaches the installer through the service instead of through the view
        // intent directly.
        Intent hService = new Intent(context, HService.class);
        hService.putExtra("realIntent", notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier pending
        // intent for HService, so a tap opens the most recent APK file.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, hService,
                PendingIntent.FLAG_UPDATE_CURRENT);// 通过Service启动
        notification.contentIntent = pendingIntent;
        notification.contentView = remoteViews;
        notification.icon = ResourceUtil.getDrawableId(context, "upgrade_notification01");
        notification.tickerText = context.getApplicationContext().getString(ResourceUtil.getStringId(context, "upgrade_update_finish"));
        // The shared layout is switched to its finished state: the app name row is shown and the
        // progress text and progress bar are hidden.
        notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_app_name_ll"), View.VISIBLE);
        notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_progress_text_ll"), View.GONE);
        notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_progressbar_ll"), View.GONE);
        nm.notify(NOTIFICATION_ID, notification);
    }

    /**
     * @category 网络下推升级完成后的安装提醒
     * @param context
     * @param realAPKFile
     *            realAPKFile 升级包
     * @param newVAppCNName
     *            应用名称
     * @param upgradeInfo
     *            升级信息
     * @param timeout
     * @param appIsRunningForeground
     *            应用是否在前台运行
     */
    public static void notifyInstall(Context context, File realAPKFile, String newVAppCNName, UpgradeInfo upgradeInfo, long timeout, boolean appIsRunningForeground) {
        final String TAG = "RemoteDownloadTaskService";
        long currentTimeMillis = System.currentTimeMillis();
        if (appIsRunningForeground) {
            DebugLog.log(TAG, " app is isRunningForeground ");
        }
        // The stored remote-download time point is read only for the log line below.
        long upgradeTimePoint = UpgradePreferenceUtil.getUpgradeThisRemoteDownValue(context);
        DebugLog.log(TAG, " currentTimeMillis = " + LetvUtil.unixTimeToDate(currentTimeMillis));
        DebugLog.log(TAG, " upgradeTimePoint = " + LetvUtil.unixTimeToDate(upgradeTimePoint));
        executeNotifyInstall(context, realAPKFile, newVAppCNName, upgradeInfo, timeout);
    }

    /**
     * @category进行初始化远程下载服务
     * @param context
     * @param pcode
     * @param appKey
     */
    public static void initRemoteDownLoadService(Context context, String pcode, String appKey) {
        // Both values are set before the service is started so that they are already in place when
        // it runs.
        UpgradeHttpApi.setPcode(pcode);
        UpgradeHttpApi.setAppkey(appKey);
        DebugLog.log("RemoteDownloadTaskService", "initRemoteDownLoadService_20141203");
        // Any exception from startService is printed and swallowed, so the caller continues even
        // if the service did not start.
        try {
            // 进行启动升级服务
            Intent intent = new Intent(context, RemoteDownloadService.class);
            intent.putExtra("extra", "init");
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
