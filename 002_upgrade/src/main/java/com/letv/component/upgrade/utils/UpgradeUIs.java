/*
 * Shows the upgrade flow's user interface through static helpers: toasts, confirm dialogs, a
 * horizontal progress dialog and status-bar notifications that track a download and then offer the
 * APK for install. initNotification builds one shared Notification and stores the download type in
 * static fields. updateNotiProgress then changes that same Notification for state codes 11, 12 and
 * 13 and posts it again under NOTIFICATION_ID plus an offset. initDialog must run before
 * updateDialogProgress, which uses the static progress dialog it creates. showReleatedNotification
 * replaces the shared notification fields, so any later update changes the newest notification.
 */
package com.letv.component.upgrade.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.letv.component.upgrade.bean.DownloadInfo;
import com.letv.component.upgrade.bean.RelatedAppUpgradeInfo;
import com.letv.component.upgrade.bean.UpgradeInfo;
import com.letv.component.feedback.datautils.DownLoadFunction;
import com.letv.component.upgrade.core.upgrade.UpgradeManager;
import com.letv.component.upgrade.core.upgrade.UpgradeSilenceCallBack;
import com.letv.component.upgrade.core.widget.CommonDialog;
import com.letv.component.upgrade.core.widget.DefaultDialog;
import com.letv.component.utils.DebugLog;

import java.io.File;

public class UpgradeUIs {

    /**
     * Stored by initNotification alongside downloadType.
     */
    private static int checkType;
    /**
     * Set by initNotification; the value 2 selects the path that shows and posts progress
     * notifications, and it also picks which install tip text appears at state 13.
     */
    private static int downloadType;
    // 通知栏
    public static final int NOTIFICATION_ID = 2246;
    /**
     * Null until initNotification or showReleatedNotification runs; updateNotiProgress uses it
     * without a null check, so it must be called after one of them.
     */
    private static NotificationManager notificationManager;
    /**
     * One notification is shared by every call, so each update changes whatever notification was
     * built last.
     */
    private static Notification notification;
    // Dialog
    private static ProgressDialog mProgressDialog;
    // Toast
    private static Toast mToast;
    /**
     * Holds the newV passed to initNotification.
     */
    private static String appName;

    /**
     * 自定义Toast
     * 
     * @param context
     * @param txtId
     */
    public static void showToast(final Context context, final int txtId) {
        // Cancels the previous toast so a new message replaces it at once instead of waiting in
        // the queue behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, txtId, Toast.LENGTH_SHORT);
        mToast.setText(txtId);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Receives the code of the pressed button (200 or 201, as routed below) together with the
     * dialog that produced it.
     */
    public interface DialogClickListener {
        public void onClick(int which, Dialog dialog);
    }

    /**
     * Dialog
     * DialogClickListener yesListener：正确
     * DialogClickListener noListener：取消
     */
    public static void callDialogMsgPosNegCancel(Activity activity, UpgradeInfo upgradeInfo,
            final DialogClickListener yesListener, final DialogClickListener noListener, boolean cancelable,
            int dialogViewId, int commonDialogStyle, int dialogBootomStyle, String... dialogMsgId) {
        DebugLog.log("UpgradeUIs", "callDialogMsgPosNegCancel");
        Dialog upgradeDialog = null;
        // A null activity returns before any dialog is built.
        if (activity == null) {
            return;
        }
        // A non-zero layout id selects CommonDialog with that layout; zero falls back to
        // DefaultDialog, and then commonDialogStyle and dialogBootomStyle are not used.
        if (dialogViewId != 0) {
            upgradeDialog = new CommonDialog(activity, upgradeInfo, dialogViewId, commonDialogStyle, cancelable,
                    new com.letv.component.upgrade.core.widget.CommonDialog.CommonDialogListener() {
                        @Override
                        public void onClick(int which, Dialog dialog) {
                            switch (which) {
                            // Code 200 goes to yesListener and 201 to noListener; any other code
                            // is ignored. A listener must be non-null if its button can be
                            // pressed.
                            case 200:
                                yesListener.onClick(which, dialog);
                                break;
                            case 201:
                                noListener.onClick(which, dialog);
                                break;
                            default:
                                break;
                            }
                        }
                    });
            // The check comes after the dialog is built but before it is shown, so no window is
            // attached to an activity that is finishing or restricted.
            if (activity.isFinishing() || activity.isRestricted()) {
                return;
            }
            // This flag is set only on the custom-layout path; the DefaultDialog path leaves it
            // unchanged.
            UpgradeManager.getInstance().isUpgradeDialogShown = true;
            // A non-zero style anchors the dialog at the bottom of the screen and uses the style
            // as the window animation.
            if (dialogBootomStyle != 0) {
                Window window = upgradeDialog.getWindow();
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(dialogBootomStyle);
            }
            upgradeDialog.show();
        } else {
            DebugLog.log("UpgradeUIs", "new default dialog");
            upgradeDialog = new DefaultDialog(activity, upgradeInfo, cancelable, new DefaultDialog.DefaultDialogListener() {
                @Override
                public void onClick(int which, Dialog dialog) {
                    switch (which) {
                    case 200:
                        yesListener.onClick(which, dialog);
                        break;
                    case 201:
                        noListener.onClick(which, dialog);
                        break;
                    default:
                        break;
                    }
                }
            });
            if (activity.isFinishing() || activity.isRestricted()) {
                return;
            }
            DebugLog.log("UpgradeUIs", "show dialog");
            upgradeDialog.show();
        }
    }

    /**
     * 初始化Notification
     */
    public static void initNotification(Context context, String newV, int cType, int dType, Integer increaseNotiId,String appCNName) {
        checkType = cType;
        downloadType = dType;
        DebugLog.log("dev_tag", "fuzhile");
        appName = newV;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        Intent intent = new Intent();
        // Placeholder content intent; at state 13 updateNotiProgress replaces it with the install
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                ResourceUtil.getLayoutId(context, "upgrade_notification_layout"));
        // When appCNName is null, newV is shown as the app name in both text views.
        remoteViews.setTextViewText(ResourceUtil.getId(context, "upgrade_app_name"), appCNName == null ? newV : appCNName);
        remoteViews.setTextViewText(ResourceUtil.getId(context, "upgrade_app_name_end"), appCNName == null ? newV : appCNName);

        notification.contentView = remoteViews;
        notification.contentIntent = pendingIntent;
        // Only download type 2 gets the download icon, the ticker text and visible progress rows;
        // other types build the notification but never post it here.
        if (2 == downloadType) {
            notification.icon = ResourceUtil.getAnimId(context, "upgrade_notification_download");
            notification.tickerText = context.getApplicationContext().getString(
                    ResourceUtil.getStringId(context, "upgrade_update_asynctask_downloading"));
            notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_progress_text_ll"),
                    View.VISIBLE);
            notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_progressbar_ll"),
                    View.VISIBLE);
        }
        if (2 == downloadType) {
            // A null offset counts as 0, so the notification id becomes 2246.
            if (increaseNotiId == null) {
                increaseNotiId = 0;
            }
            notificationManager.notify(NOTIFICATION_ID + increaseNotiId, notification);
        }
    }

    /**
     * 更新通知栏下载信息
     * 
     * @param context
     * @param info
     * @param state
     */
    public static void updateNotiProgress(Context context, DownloadInfo info, int state, Integer increaseId,UpgradeInfo upgradeInfo) {
        // State 11 updates progress, 12 removes the notification, and 13 points the notification
        // at the finished APK and starts the install.
        switch (state) {
        case 11:
            notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_app_name_ll"), View.GONE);
            // This value is only logged; the notification uses its own progress value computed
            // below.
            int p = getProgress(info);
            DebugLog.log("releated_silent_down", "关联客户端静默下载进度" + p + "%");
            if (2 == downloadType) {
                int progress = getProgress(info);
                notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_progress_value"), View.VISIBLE);
                // The bar's maximum is 100, which matches the 0 to 100 percentage returned by
                // getProgress.
                notification.contentView.setProgressBar(ResourceUtil.getId(context, "upgrade_progress_value"), 100, progress, false);
                notification.contentView.setTextViewText(ResourceUtil.getId(context, "upgrade_progress_text"), progress + "%");
                if (increaseId == null) {
                    increaseId = 0;
                }
                notificationManager.notify(NOTIFICATION_ID + increaseId, notification);
            }
            break;
        case 12:
            if (increaseId == null) {
                increaseId = 0;
            }
            // The offset must match the one used when the notification was posted, or a different
            // id is cancelled.
            notificationManager.cancel(NOTIFICATION_ID + increaseId);
            break;
        case 13:
            // The file mode is changed before the intent exposes the file, so the installer can
            // read it.
            LetvUtil.changeFileMode(info.fileDir + "/" + info.fileName);
            Intent intentNoti = new Intent();
            intentNoti.setAction(Intent.ACTION_VIEW);
            intentNoti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String typeNoti = "application/vnd.android.package-archive";
            File file = new File(info.fileDir + "/" + info.fileName);
            // ACTION_VIEW with the Android package archive MIME type and a file URI hands the APK
            // to the activity that handles package installs.
            intentNoti.setDataAndType(Uri.fromFile(file), typeNoti);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentNoti, 0);

            // Tapping the notification now opens the install intent instead of the empty
            // placeholder.
            notification.contentIntent = pendingIntent;
            notification.icon = ResourceUtil.getDrawableId(context, "upgrade_notification01");
            // The progress rows are hidden and the app-name row is shown, so the notification
            // turns into an install prompt.
            notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_progress_text_ll"), View.GONE);
            notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_progressbar_ll"), View.GONE);
            notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_app_name_ll"), View.VISIBLE);
            if(2 == downloadType){
                notification.contentView.setTextViewText(ResourceUtil.getId(context, "upgrade_install_tip"), context.getString(ResourceUtil.getStringId(context, "upgrade_downloaded_tip")));
            }else{
                notification.contentView.setTextViewText(ResourceUtil.getId(context, "upgrade_install_tip"), context.getString(ResourceUtil.getStringId(context, "upgrade_silent_releated_downloaded_tip")));
            }
            if (2 == downloadType) {
                if (increaseId == null) {
                    increaseId = 0;
                }
                notificationManager.notify(NOTIFICATION_ID + increaseId, notification);
                // A final copy is needed so the anonymous callback can capture the resolved id.
                final Integer fincreaseId = increaseId;
                // Defaults to 0 when no upgradeInfo is given.
                int isSilentInstall = 0;
                if(upgradeInfo != null){
                    isSilentInstall = upgradeInfo.getIsSilentInstall();
                }
                LetvUtil.installApk(context, info.fileDir + File.separator + info.fileName, isSilentInstall, null, new UpgradeSilenceCallBack() {
                    @Override
                    public void updateNotification() {
                            // The callback rewrites the tip text and posts under the same id, so
                            // it replaces the notification rather than adding a second one.
                            notification.contentView.setTextViewText(ResourceUtil.getId(context, "upgrade_install_tip"), context.getString(ResourceUtil.getStringId(context, "upgrade_downloaded_finishing_slience")));
                            notificationManager.notify(NOTIFICATION_ID + fincreaseId,notification);
                    }} );

            }else{
                // For types other than 2, no notification is posted; the manager is told that the
                // related file is ready and re-checks whether to show its upgrade dialog.
                UpgradeManager.getInstance().isRelatedFileDownloaded = true;
                UpgradeManager.getInstance().checkShowUpgradeDialog();
            }
            break;
        default:
            break;
        }
    }

    /**
     * 初始化Dialog
     * 
     * @param context
     * @param newV
     */
    public static void initDialog(Context context, String newV) {
        // The context is cast to Activity, so passing a non-Activity context throws
        // ClassCastException.
        mProgressDialog = new ProgressDialog((Activity) context);
        // The dialog cannot be dismissed by Back or by an outside touch; only state 13 in
        // updateDialogProgress closes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setTitle(ResourceUtil.getStringId(context, "upgrade_dialog_default_title"));
        mProgressDialog.setIcon(ResourceUtil.getDrawableId(context, "upgrade_dialog_icon"));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        // The message resource is a format string filled with newV.
        mProgressDialog.setMessage(context.getResources().getString(
                ResourceUtil.getStringId(context, "upgrade_updatedownload_asynctask"), newV));
        mProgressDialog.show();
    }

    /**
     * 更新Dialog中下载信息
     * 
     * @param context
     * @param info
     * @param state
     */
    public static void updateDialogProgress(Context context, DownloadInfo info, int state) {
        switch (state) {
        case 11:
            int progress = getProgress(info);
            // Progress is set directly because the maximum was fixed at 100 in initDialog.
            mProgressDialog.setProgress(progress);
            break;
        case 13:
            // State 12 falls to the default case, so the dialog stays open unless state 13
            // arrives.
            mProgressDialog.dismiss();
            break;
        default:
            break;
        }
    }

    /**
     * Computes the percentage in long arithmetic so 100 times a large downloaded count cannot
     * overflow int. For example, downloaded 512 and total 2048 gives 51200 / 2048 = 25. A zero
     * total returns 0 instead of dividing by zero.
     */
    protected static int getProgress(DownloadInfo info) {
        int progress = 0;
        if (0 != info.total) {
            progress = (int) ((100L * info.downloaded) / info.total);
        }
        return progress;
    }

    /**
     * 显示Notification
     */
    public static void notifyNoti() {
        // Posts under the base id with no offset, so it only reaches a notification posted with
        // offset 0.
        if (notificationManager != null && notification != null) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * 取消Notification
     */
    public static void cancelNoti() {
        // Cancels only the base id; notifications posted with a non-zero offset stay visible.
        if (notificationManager != null && notification != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * 显示自定义notification
     * 
     * @param context
     * @param info
     *            静默安装的应用信息
     * @param increaseNotiId
     *            为使显示的多个notification的id不一样,故把id增加的方法
     */
    public static void showReleatedNotification(Context context, RelatedAppUpgradeInfo info, int increaseNotiId) {
        // Overwrites the shared manager and notification, so later calls to updateNotiProgress
        // change this notification instead of the download one.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        // The APK path is the DownLoadFunction download directory joined to the app name from
        // info.
        String filePath = DownLoadFunction.getInstance(context).fileDir + File.separator + info.getAppName();
        LetvUtil.changeFileMode(filePath);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String type = "application/vnd.android.package-archive";
        File file = new File(filePath);
        intent.setDataAndType(Uri.fromFile(file), type);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                ResourceUtil.getLayoutId(context, "upgrade_notification_layout"));
        // Only the trailing name view is set, here with the version name; the leading app-name
        // text keeps its layout default.
        remoteViews.setTextViewText(ResourceUtil.getId(context, "upgrade_app_name_end"), info.getVerName());

        notification.contentView = remoteViews;
        notification.contentIntent = pendingIntent;
        notification.icon = ResourceUtil.getDrawableId(context, "upgrade_notification01");
        notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_progress_text_ll"), View.GONE);
        notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_progressbar_ll"), View.GONE);
        notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_app_name_ll"), View.VISIBLE);
        notification.contentView.setTextViewText(ResourceUtil.getId(context, "upgrade_install_tip"), context.getString(ResourceUtil.getStringId(context, "upgrade_silent_releated_downloaded_tip")));
        // Adding increaseNotiId to the base id lets several related-app notifications be shown at
        // once without replacing each other.
        notificationManager.notify(NOTIFICATION_ID + increaseNotiId, notification);
    }

    /**
     * 版本信息提示语Dialog
     */
    public static void callDialogMsgPositiveButton(Activity activity, DialogInterface.OnClickListener yes) {
        // A null activity shows nothing.
        if (activity == null) {
            return;
        }
        // The current client version name is inserted into the message format string below.
        String versionName = LetvUtil.getClientVersionName(activity);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(ResourceUtil.getStringId(activity, "upgrade_dialog_default_title")))
                        .setIcon(ResourceUtil.getDrawableId(activity, "upgrade_dialog_icon"))
                        .setMessage(
                                activity.getResources().getString(
                                        ResourceUtil.getStringId(activity, "upgrade_dialog_default_msg"), versionName))
                        .setPositiveButton(ResourceUtil.getStringId(activity, "upgrade_dialog_default_ok"), yes);
        Dialog dialog = builder.create();
        // The dialog is built first, but it is not shown if the activity is finishing or
        // restricted.
        if (activity.isFinishing() || activity.isRestricted()) {
            return;
        }
        dialog.show();
    }

}
