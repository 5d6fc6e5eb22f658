/*
 * Runs a scheduled upgrade check and background download. onStart falls back to rescheduling while
 * the stored next-download time is still ahead; otherwise it asks the upgrade server for version
 * info with pcode and appkey. upgradeCallback then stops, offers an already-downloaded package, or
 * starts a DownloadTask, and it fills upgradeInfo, fileMd5, upUrl and newVAppCNName for the task
 * and handler to read. A failed download posts a retry to handler 30 seconds later, limited by a
 * stored repeat count. Each finished path ends in setNext, which records the run time, arms the
 * next alarm and stops the service.
 */
package com.letv.component.upgrade.core.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.letv.component.core.async.LetvHttpAsyncRequest;
import com.letv.component.core.async.TaskCallBack;
import com.letv.component.feedback.datautils.DownLoadFunction;
import com.letv.component.upgrade.bean.UpgradeInfo;
import com.letv.component.upgrade.core.upgrade.HttpUpgradeRequest;
import com.letv.component.upgrade.utils.LetvUtil;
import com.letv.component.upgrade.utils.RemoteDownloadUtil;
import com.letv.component.upgrade.utils.RootUtil;
import com.letv.component.upgrade.utils.UpgradeHttpApi;
import com.letv.component.upgrade.utils.UpgradePreferenceUtil;
import com.letv.component.utils.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteDownloadTaskService extends Service {
    public String TAG = "RemoteDownloadTaskService";
    /**
     * Fixed file name inside path. The callback, the task and onPostExecute each build path +
     * separator + appName, so they all refer to the same file.
     */
    public static String appName = "LetvAndroidClient_Remote.apk";
    private String upUrl;
    /**
     * Starting value of the byte counter in the copy loop. With 0 the counter equals the bytes
     * written, and that total is compared with the content length.
     */
    public int startPosition = 0; // 开始位置
    private boolean flag = true;
    private UpgradeInfo upgradeInfo;
    /**
     * Download directory taken from the DownLoadFunction config in onStart. It stays null until
     * then, so DownloadTask can only work after onStart has set it.
     */
    private String path;
    private String pcode;
    private String appkey;
    private String fileMd5;
    private String newVAppCNName;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        DebugLog.setIsDebug(true);
        Log.i(TAG, "onCreate");
        // The repeat count is cleared on create and on destroy, so the retries counted by handler
        // start from zero for each service instance.
        UpgradePreferenceUtil.clearUpgradeRepeatNum(this);
    }

    @Override
    public void onDestroy() {
        DebugLog.log(TAG + "onDestroy");
        UpgradePreferenceUtil.clearUpgradeRepeatNum(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {

        // start and end are the last and next remote-download times in milliseconds, read from
        // preferences. Only end decides whether this run proceeds; start is just logged.
        long start = UpgradePreferenceUtil.getUpgradeLastRemoteDownValue(this);
        long end = UpgradePreferenceUtil.getUpgradeThisRemoteDownValue(this);
        long currentTimeMillis = System.currentTimeMillis();

        DebugLog.log(TAG, "onStart=1,start=" + LetvUtil.unixTimeToDate(start) + ",currentTimeMillis="
                + LetvUtil.unixTimeToDate(currentTimeMillis) + ",end=" + LetvUtil.unixTimeToDate(end));
        // 尚未到下次下载时间，重新设置触发
        if (currentTimeMillis < end) {
            // Example: if end is two hours ahead, the alarm is re-armed for end and the service
            // stops without contacting the server.
            RemoteDownloadUtil.setNextDownloadTrigger(this, end);
            stopSelf();
            return;
        }
        DebugLog.log(TAG, "onStart=2");
        // Without a configured download location there is nowhere to save the package, so the run
        // returns here and no next trigger is armed on this path.
        if (DownLoadFunction.getInstance(this).getDownLoadConfig() != null
                && DownLoadFunction.getInstance(this).getDownLoadConfig().downloadLocation != null) {
            path = DownLoadFunction.getInstance(this).getDownLoadConfig().downloadLocation;
        } else {
            DebugLog.log(TAG, "getDownLoadConfig=null");
            return;
        }
        pcode = UpgradeHttpApi.getPcode();
        appkey = UpgradeHttpApi.getAppkey();
        // Both values are sent with the upgrade request. A null or empty one ends the run here,
        // again without arming a next trigger.
        if (pcode == null || appkey == null || pcode.equals("") || appkey.equals("")) {
            DebugLog.log(TAG, "pcode或者appkey为空");
            return;
        }
        // The request runs asynchronously, and its result arrives in upgradeCallback.
        HttpUpgradeRequest upgradeRequest = new HttpUpgradeRequest(this, upgradeCallback);
        upgradeRequest.execute(pcode, appkey);

    }

    /**
     * Both branches do the same steps. They store currentTimeMillis as the last run, let
     * UpgradePreferenceUtil derive the next run from upgradeInfo (which may be null here), arm the
     * alarm for that stored value and stop the service.
     */
    private void setNext(long currentTimeMillis, boolean isRunningForeground) {
        if (upgradeInfo == null) {
            UpgradePreferenceUtil.setUpgradeLastRemoteDownValue(currentTimeMillis, this);
            UpgradePreferenceUtil.setUpgradeThisRemoteDownValue(upgradeInfo, this, "desc_02", currentTimeMillis);
            RemoteDownloadUtil.setNextDownloadTrigger(this, UpgradePreferenceUtil.getUpgradeThisRemoteDownValue(this));
            stopSelf();
            return;
        }
        UpgradePreferenceUtil.setUpgradeLastRemoteDownValue(currentTimeMillis, this);
        UpgradePreferenceUtil.setUpgradeThisRemoteDownValue(upgradeInfo, this, "desc_02", currentTimeMillis);
        RemoteDownloadUtil.setNextDownloadTrigger(this, UpgradePreferenceUtil.getUpgradeThisRemoteDownValue(this));
        stopSelf();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long currentTimeMillis = System.currentTimeMillis();
            if (msg.what == 0) {
                DebugLog.log(TAG, "handleMessage=" + UpgradePreferenceUtil.getUpgradeRepeatNum(RemoteDownloadTaskService.this));
                // Example trace: the first download fails, the count goes from 0 to 1 and a second
                // attempt runs. After the sixth failed attempt the count is 5, so it is reset and
                // setNext ends the cycle. That makes six attempts in all, spaced 30 seconds apart.
                if (UpgradePreferenceUtil.getUpgradeRepeatNum(RemoteDownloadTaskService.this) >= 5L) {
                    DebugLog.log(TAG, "handleMessage=stopdown");
                    UpgradePreferenceUtil.clearUpgradeRepeatNum(RemoteDownloadTaskService.this);
                    setNext(currentTimeMillis, true);
                    return;
                }
                UpgradePreferenceUtil.addUpgradeRepeatNum(RemoteDownloadTaskService.this);

                DebugLog.log(TAG, "handleMessage=" + upgradeInfo);
                if (upgradeInfo != null) {
                    // Retries reuse upUrl, path and fileMd5 left by the callback, so nothing is
                    // fetched again from the upgrade server.
                    new DownloadTask().execute();
                }
            }

        }

    };

    /**
     * Handles the server reply. Each early exit (error, no data, no upgrade, forced upgrade)
     * reschedules through setNext instead of downloading.
     */
    private TaskCallBack upgradeCallback = new TaskCallBack() {

        @Override
        public void callback(int exception, String errorMsg, Object data) {
            long currentTimeMillis = System.currentTimeMillis();

            DebugLog.log(TAG, "upgradeCallback1=" + exception);
            if (exception != LetvHttpAsyncRequest.SUCCESS) {
                setNext(currentTimeMillis, true);
                return;
            }
            DebugLog.log(TAG, "upgradeCallback2=" + exception);
            if (data == null) {
                setNext(currentTimeMillis, true);
                return;
            }
            DebugLog.log(TAG, "upgradeCallback3=" + exception);
            upgradeInfo = (UpgradeInfo) data;
            if (upgradeInfo == null) {
                setNext(currentTimeMillis, true);
                return;
            }
            DebugLog.log(TAG, "getUpgrade=" + upgradeInfo.getUpgrade());
            fileMd5 = upgradeInfo.getFileMd5();
            // 当前已经是最新版本不用升级
            if (1 != upgradeInfo.getUpgrade()) {
                setNext(currentTimeMillis, true);
                DebugLog.log(TAG, "当前已经是最新版本不用升级");
                return;
            }

            // 强制升级不进行通知栏通知
            if (1 == upgradeInfo.getUptype()) {
                DebugLog.log(TAG, "强制升级不进行通知栏通知操作");
                setNext(currentTimeMillis, true);
                return;
            }
            newVAppCNName = upgradeInfo.getVerName();

            // If a file with the expected MD5 is already at path/appName, installation is offered
            // from it and no download runs.
            final File file = new File(path + File.separator + appName);

            if (file != null && file.isFile() && file.exists()) {
                boolean checkFileIsIntegrated = LetvUtil.checkFileIsIntegrated(fileMd5, file);
                // 文件存在，则弹出提示
                if (checkFileIsIntegrated) {
                    DebugLog.log(TAG, "文件已经存在");
                    boolean isRunningForeground = false;
                    RemoteDownloadUtil.notifyInstall(RemoteDownloadTaskService.this, file, newVAppCNName, upgradeInfo,
                            currentTimeMillis, isRunningForeground);
                    setNext(currentTimeMillis, isRunningForeground);
                    return;
                }
            }
            upUrl = upgradeInfo.getUpurl();
            DebugLog.log(TAG, "upUrl=" + upUrl);
            // upUrl must be set before the task starts, because doInBackground ignores its
            // arguments and reads this field instead.
            new DownloadTask().execute();
        }
    };

    @SuppressLint("HandlerLeak")
    public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... sUrl) {
            DebugLog.log(TAG, " start execute doInBackground ");

            try {
                URL url = null;
                File fl = new File(path);
                // Creates the download directory, including any missing parents, before the file
                // is opened.
                if (!fl.exists()) {
                    fl.mkdirs();
                }
                url = new URL(upUrl);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setAllowUserInteraction(true);
                int length = con.getContentLength();
                InputStream is = con.getInputStream();
                FileOutputStream fos = null;

                File file = new File(path + File.separator + appName);

                // An intact earlier file counts as success without reading the stream. A file with
                // the wrong MD5 is deleted, so the download starts fresh.
                if (file != null && file.isFile() && file.exists()) {
                    boolean checkFileIsIntegrated = LetvUtil.checkFileIsIntegrated(fileMd5, file);
                    // 如果存在
                    if (checkFileIsIntegrated) {
                        is.close();
                        con.disconnect();
                        return true;
                    }
                    DebugLog.log(TAG, " file delete ");
                    file.delete();// 删除文件
                }

                // Downloading proceeds only on a connected Wi-Fi network. Otherwise false is
                // returned, which leads to the 30-second retry path.
                if (!LetvUtil.isConnect(RemoteDownloadTaskService.this) || !LetvUtil.isWifi(RemoteDownloadTaskService.this)) {
                    DebugLog.log(TAG, " upgrade isConnect = not isWifi or not connect ");
                    is.close();
                    con.disconnect();
                    return false;
                }
                // Output stream
                fos = new FileOutputStream(file);
                // 1 MiB buffer. Each read may return fewer bytes, and ch holds the count actually
                // read and written.
                byte[] buf = new byte[1024 * 1024];
                int ch = 0;
                int curSize = startPosition;
                DebugLog.log(TAG, " file start downloading ");

                //如果没有停止 且还还读到文件末尾
                while (flag) {
                    if ((ch = is.read(buf)) != -1) {
                        fos.write(buf, 0, ch);
                    } else {
                        break;
                    }

                    curSize += ch;
                    // getContentLength gives -1 when the server sends no length, and then only end
                    // of stream stops the loop. For example, with a length of 3,145,728 the loop
                    // stops once the reads add up to 3,145,728 bytes.
                    if (curSize == length) {
                        break;
                    }

                }
                DebugLog.log(TAG, "curSize=" + curSize);
                DebugLog.log(TAG, "length=" + length);

                is.close();
                fos.close();
                con.disconnect();

                if (!file.exists()) {
                    return false;
                }
                // The final MD5 check catches truncated or altered downloads. A mismatch returns
                // false and triggers a retry.
                boolean checkFileIsIntegrated = LetvUtil.checkFileIsIntegrated(upgradeInfo.getFileMd5(), file);
                if (!checkFileIsIntegrated) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                // Any I/O or URL error is logged and falls through to false, which is handled like
                // any other failed attempt.
                DebugLog.log(TAG, "Exception=" + e.getMessage());
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean downloadSucess) {
            //下载失败，稍后重试
            if (!downloadSucess) {
                // handler acts only on what 0. The repeat count kept there limits how many times
                // this retry chain runs.
                DebugLog.log(TAG, "sendMessageDelayed=30000");
                Message msg = Message.obtain();
                msg.what = 0;
                handler.sendMessageDelayed(msg, 30000L);
                return;
            }

            // Success resets the retry counter, so a later cycle gets its full set of retries.
            UpgradePreferenceUtil.clearUpgradeRepeatNum(RemoteDownloadTaskService.this);
            String filePath = path + File.separator + appName;
            DebugLog.log(TAG, "filePath=" + filePath);
            LetvUtil.changeFileMode(filePath);
            File file = new File(filePath);
            long currentTimeMillis = System.currentTimeMillis();
            // 非静默安装（或未 root）时通知安装
            if (upgradeInfo.getIsSilentInstall() != UpgradeInfo.SILENT_INSTALL || !RootUtil.isRoot()) {
                // Installation is offered when the server did not ask for silent install or the
                // device is not rooted. For a silent install on a rooted device, no notification
                // is shown here.
                if (file != null && file.isFile() && file.exists()) {
                    // notification 提示
                    RemoteDownloadUtil.notifyInstall(RemoteDownloadTaskService.this, file, newVAppCNName, upgradeInfo,
                            currentTimeMillis, false);
                }
            }
            // setNext runs whether or not a notification was shown, which ends this cycle.
            setNext(currentTimeMillis, false);
        }

        @Override
        protected void onCancelled() {
        }

    }
}
