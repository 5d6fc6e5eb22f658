/*
 * Downloads the host APK in the background and reports through a custom notification rather than a
 * dialog. The static downloadType, set by each constructor call, picks the mode. With 2, a
 * progress notification is posted from onPreExecute, and on success a finished notification
 * appears and LetvUtil.installApk is called. Any other value stays silent: on success it marks
 * UpgradeManager's host file as downloaded and asks it to check the upgrade dialog. An existing
 * file whose MD5 matches upgradeInfo is reused without downloading. onPostExecute needs both a
 * true result and progress 100 for FINISH; otherwise WAIT cancels the notification.
 */
package com.letv.component.upgrade.core.upgrade.host;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.letv.component.core.async.LetvAsyncTask;
import com.letv.component.upgrade.bean.UpgradeInfo;
import com.letv.component.feedback.datautils.DownLoadFunction;
import com.letv.component.upgrade.core.upgrade.UpgradeManager;
import com.letv.component.upgrade.core.upgrade.UpgradeSilenceCallBack;
import com.letv.component.upgrade.utils.LetvUtil;
import com.letv.component.upgrade.utils.RemoteDownloadUtil;
import com.letv.component.upgrade.utils.ResourceUtil;
import com.letv.component.upgrade.utils.RootUtil;
import com.letv.component.utils.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpgradeDownloadAsyncTask extends LetvAsyncTask<Integer, Boolean>{
	
	private static final String TAG = "UpgradeDownloadAsyncTask";
	
	/**
	 * Used both as handler message codes and as values of the static state.
	 */
	public static final int RUNNING = 0;
	public static final int FINISH = 1;
	public static final int WAIT = 2;
	
	/**
	 * Shared by the task and showHostNotification, so posting either one replaces the other.
	 */
	public static final int NOTIFICATION_ID = 2236;
	
	/**
	 * Static and shared by every instance; doInBackground sets RUNNING, onPostExecute FINISH, and
	 * the WAIT message resets it.
	 */
	public static int state = WAIT;
	/**
	 * Added to the bytes read when progress is computed; the file itself is always rewritten from
	 * its start.
	 */
	public int startPosition = 0;	
	public int progress;
	
	private int oldProgress;
	private Activity activity;
	
	private String url;
	/**
	 * Static so showHostNotification can name the same file without an instance.
	 */
	private static String appName = "LetvAndroidClient.apk";
	private String path;	
	
	/**
	 * Volatile because close() clears it from another thread while the loop checks it before each
	 * read.
	 */
	private volatile boolean flag = true;

	private String newVAppName;
	private String newVAppCNName;
	
	private NotificationManager notificationManager;
	private Notification notification;
	
	private DownloadHostCallBack callback;
	public static int networkState;
	private int checkType;
	private UpgradeInfo upgradeInfo;
	private int isSilentInstall;
	
	/**
	 * Overwritten by every constructor call; 2 selects the visible mode, and all instances read
	 * the latest value.
	 */
	public static int downloadType;
	
	/**
	 * Built without a Looper argument, so messages run on the thread that constructed the task.
	 */
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {			
			switch (msg.what) {
			// Redraws the bar and percent text from the progress field, then re-posts under the
			// same id to update the notification in place.
			case RUNNING:
				notification.contentView.setProgressBar(
						ResourceUtil.getId(activity, "upgrade_progress_value"), 
								100, 
								progress, 
								false);
				notification.contentView.setTextViewText(ResourceUtil.getId(activity, "upgrade_progress_text"), new StringBuilder().append(progress).append("%").toString());
				
				notificationManager.notify(NOTIFICATION_ID, notification);
				break;
			case FINISH:
				// Tapping the finished notification opens the downloaded APK with the
				// package-archive type; FLAG_ACTIVITY_NEW_TASK is added for a launch from outside
				// an activity.
				Intent intentNoti = new Intent();
				intentNoti.setAction("android.intent.action.VIEW");
				intentNoti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				String typeNoti = "application/vnd.android.package-archive";
				File fileNoti = new File(path +"/"+  appName);
				intentNoti.setDataAndType(Uri.fromFile(fileNoti), typeNoti);
				PendingIntent pendingIntent = PendingIntent.getActivity( activity,0,
						intentNoti,
									0);
				notification.contentIntent = pendingIntent;
				notification.icon = ResourceUtil.getDrawableId(activity, "upgrade_notification01");
				
				
				// Hides the progress rows and shows the app-name row that holds the install tip.
				notification.contentView.setViewVisibility(
						ResourceUtil.getId(activity, "upgrade_progress_text_ll"), View.GONE);
				notification.contentView.setViewVisibility(
						ResourceUtil.getId(activity, "upgrade_progressbar_ll"), View.GONE);
				notification.contentView.setViewVisibility(
						ResourceUtil.getId(activity, "upgrade_app_name_ll"), View.VISIBLE);
				
				if(2 == downloadType){
					notification.contentView.setTextViewText(
							ResourceUtil.getId(activity, "upgrade_install_tip"), 
							activity.getString(ResourceUtil.getStringId(activity, "upgrade_downloaded_tip")));
					// When silent install is requested and root is available, the tip says
					// installation is finishing silently.
					if(1 == isSilentInstall){
						if(RootUtil.hasRoot(activity)){
							notification.contentIntent = pendingIntent;
							notification.contentView.setTextViewText(
									ResourceUtil.getId(activity, "upgrade_install_tip"), 
									activity.getString(ResourceUtil.getStringId(activity, "upgrade_downloaded_finishing_slience")));
						}
					}
				}else{
					notification.contentView.setTextViewText(
							ResourceUtil.getId(activity, "upgrade_install_tip"), 
							activity.getString(ResourceUtil.getStringId(activity, "upgrade_silent_host_downloaded_tip")));
				}
				if(2 == downloadType){
					Log.i("checkShowUpgradeDialog", "NOT_FROM_SILENT");
					// Removes the remote-download notification before posting this one.
					notificationManager.cancel(RemoteDownloadUtil.NOTIFICATION_ID);
					notificationManager.notify(UpgradeDownloadAsyncTask.NOTIFICATION_ID, notification);
					// Prompt dialog boxes only when general download
					LetvUtil.installApk(activity, path + File.separator + appName, isSilentInstall, UpgradeManager.getInstance().getCallBack(), new UpgradeSilenceCallBack() {
						@Override
						public void updateNotification() {
							notification.contentIntent = null;						
							notification.contentView.setTextViewText(
								ResourceUtil.getId(activity, "upgrade_install_tip"), 
								activity.getString(ResourceUtil.getStringId(activity, "upgrade_downloaded_finishing_slience")));
						}
					});
				}else{
					// Silent mode posts nothing here: UpgradeManager is told the file exists and
					// decides whether to show its dialog.
					Log.i("checkShowUpgradeDialog", "SILENT");
					UpgradeManager.getInstance().isHostFileDownloaded = true;
					UpgradeManager.getInstance().checkShowUpgradeDialog();
					DebugLog.log("silent_notification", 
							new StringBuilder().append(notificationManager.hashCode())
							.append("|||").append(notification.hashCode()).toString());
				}
				break;
			case WAIT:
				DebugLog.log("silent_notification", "cancel");
				// Removes any progress notification and resets the shared state.
				notificationManager.cancel(NOTIFICATION_ID);
				state = WAIT;
				break;
			default:
				break;
			}
		}
	};
	/**
	 * @param activity	 activity object
	 * @param url   		 update address
	 * @param newV		 name of the new app
	 * @param callback	 callback object
	 * @param path		 New Version of the file storage path
	 * @param dType  direct download or silent download
	 * @throws UpdataAppException	 UpdataApp custom exceptions
	 */
	public UpgradeDownloadAsyncTask(Activity activity, String url, String newV,
			DownloadHostCallBack callback, String path,int checkType,int dType,UpgradeInfo upgradeInfo)
			throws UpdataAppException {
		// Only url and activity are checked; path may be null or empty and is resolved in
		// doInBackground.
		if (url == null || url.length() <= 0 || activity == null) {
			throw new UpdataAppException();
		}
		
		this.url = url;
		this.newVAppName = newV;
		this.activity = activity;
		
		notificationManager = (NotificationManager) 
				activity.getSystemService(Context.NOTIFICATION_SERVICE);		
		// contentView stays null until onPreExecute fills it, and the handler relies on it being
		// set.
		notification = new Notification();
		
		this.callback = callback;
		this.path = path;
		this.checkType = checkType;
		UpgradeDownloadAsyncTask.downloadType = dType;
		
		// upgradeInfo must be non-null: it is dereferenced here, and its MD5 is read in
		// doInBackground.
		this.newVAppCNName = upgradeInfo.getVerName();
		this.isSilentInstall = upgradeInfo.getIsSilentInstall();
		
		this.upgradeInfo = upgradeInfo;
	}
	
	@Override
	protected Boolean doInBackground() {
		
		state = RUNNING;
		URL downloadUrl = null;
		HttpURLConnection con = null;
		InputStream is = null;
		FileOutputStream fos = null;
		
		// A null or empty path falls back to the package-named folder on external storage when
		// mounted, otherwise to the private "updata" directory opened world-readable.
		if (null == path || "".equalsIgnoreCase(path)){
		    if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
		    	path = activity.getDir("updata", Context.MODE_WORLD_READABLE) .getPath();
		    }else{
		    	path = Environment.getExternalStorageDirectory().getPath();
			    path += File.separator +activity.getPackageName();
		    }
		}

		int fileLength = 0;
				
		try {
			//Connecting actually downloading file
			downloadUrl = new URL(url);
			con = (HttpURLConnection) downloadUrl.openConnection();
			con.setAllowUserInteraction(true);
			
			// -1 when the server sends no length; handled at end of stream.
			fileLength = con.getContentLength();
			
			is = con.getInputStream();
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			File apkFile = new File(path + File.separator + appName);
			boolean hostFileIsIntegrated = false;
			if(apkFile!=null&& apkFile.exists()){
				if(apkFile.isFile()){
				    // An existing regular file that matches upgradeInfo's MD5 is reused: progress
				    // becomes 100 and true is returned without reading the body, so onPostExecute
				    // goes straight to FINISH. A file that does not match is deleted below.
				    hostFileIsIntegrated = LetvUtil.checkFileIsIntegrated(upgradeInfo.getFileMd5(), apkFile);
				   
				    Log.i("checkShowUpgradeDialog", "hostFileIsIntegrated1="+hostFileIsIntegrated);
					if(hostFileIsIntegrated){
						Log.i("checkShowUpgradeDialog", "hostFileIsIntegrated2="+hostFileIsIntegrated);
						progress = 100;
						is.close();
						con.disconnect();
						return true;
					}
					apkFile.delete();
				}
				
				
			}
			Log.i("checkShowUpgradeDialog","upgradeInfo.getIsSilentDownload()=" + upgradeInfo.getIsSilentDownload());
			// For any checkType other than 1, the remote-download notification is removed before
			// writing.
			if(1 != checkType ){
				notificationManager.cancel(RemoteDownloadUtil.NOTIFICATION_ID);
			}
			fos = new FileOutputStream(apkFile);
			
			byte[] buffer = new byte[1024 * 1024];//初始化为1M缓存
			int readLength = 0;
			int totalReadLength = startPosition;
			while (flag) {
				
				// Publishes before every read; onProgressUpdate throttles the actual redraws.
				publishProgress(progress);
				readLength = is.read(buffer);
				// With a known length, progress keeps its last computed value here, so a short
				// response ends below 100 and leads to WAIT.
				if (readLength == -1) {
					// 服务器未给出文件长度时，读完即下载完成
					if (fileLength <= 0) {
						progress = 100;
					}
					publishProgress(progress);
					break;
				}
				fos.write(buffer, 0, readLength);
				totalReadLength += readLength;
				// Example: fileLength 10485760 with 2097152 bytes read gives 20.
				progress = (int) (totalReadLength * 100.0F / fileLength);
				// An exact byte match finishes at 100 without waiting for end of stream.
				if (totalReadLength == fileLength) {
					progress = 100;
					publishProgress(progress);
					break;
				}
			}
			
			is.close();
			fos.close();
			con.disconnect();
			// A file missing after writing counts as failure.
			if(!apkFile.exists()){
				return false;
			}
		} catch (Exception e) {
			// Any URL or I/O failure returns false, which sends WAIT.
			DebugLog.log("UpgradeDownloadAsyncTask", "host down error");
			e.printStackTrace();
			return false;
		}
		return true;
	
	}
	
	/**
	 * Stops the loop before its next read; the result is then true but progress stays below 100.
	 */
	public void close() {		
		flag = false;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {	
		super.onPostExecute(result);
		// Both conditions matter: a stop through close() returns true with progress below 100, and
		// a late failure returns false.
		if (progress == 100 && result) {
			//Modify the file permissions downloaded
			String[] command = {"chmod", "644", path + "/" + appName};
			// start() runs chmod 644 without waiting for it to exit.
			ProcessBuilder builder = new ProcessBuilder(command);
			try {
				builder.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			handler.sendEmptyMessage(FINISH);
			// Set here, so state reads FINISH before the queued message is handled.
			state = FINISH;
		} else {
			
			handler.sendEmptyMessage(WAIT);
		}

	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		Intent intent = new Intent();
		// The empty intent is a placeholder tap action until FINISH replaces it.
		PendingIntent pendingIntent = PendingIntent.getActivity( activity,0,intent,0);
		RemoteViews rv = new RemoteViews(activity.getPackageName(), ResourceUtil.getLayoutId(activity, "upgrade_notification_layout"));
		rv.setTextViewText(ResourceUtil.getId(activity, "upgrade_app_name"), newVAppCNName);
		rv.setTextViewText(ResourceUtil.getId(activity, "upgrade_app_name_end"), newVAppCNName);

		notification.contentView = rv;
		notification.contentIntent = pendingIntent;
		
		// Visible mode gets the animated icon, ticker text and progress rows; in silent mode the
		// notification is built but never posted here.
		if (2 == downloadType) {
			notification.icon = ResourceUtil.getAnimId(activity,"upgrade_notification_download");
			notification.tickerText = activity.getApplicationContext().getString(
							ResourceUtil.getStringId(activity,"upgrade_update_asynctask_downloading"));

			notification.contentView.setViewVisibility(
					ResourceUtil.getId(activity, "upgrade_app_name_ll"), View.GONE);
			notification.contentView.setViewVisibility(
					ResourceUtil.getId(activity, "upgrade_progress_text_ll"), View.VISIBLE);
			notification.contentView.setViewVisibility(
					ResourceUtil.getId(activity, "upgrade_progressbar_ll"), View.VISIBLE);
		}
		
		if(2 == downloadType){
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer...values) {
		if(2 == downloadType){
			// Redraws only on a rise of more than 2 points: with oldProgress 10, a progress of 12
			// is skipped and 13 sends RUNNING.
			if(null != notification && progress > oldProgress+2){
				oldProgress = progress;
				handler.sendEmptyMessage(RUNNING);
			}
		}
		// Logs every call, in both modes.
		DebugLog.log("host_silent_down", "主客户端静默下载进度"+progress+"%");
		super.onProgressUpdate(values);
	}
	
	/**
	 * Re-posts the stored notification under NOTIFICATION_ID, which FINISH's silent branch does
	 * not do itself; it only logs when either object is null.
	 */
	public void notifyNoti(){
		if(null != notificationManager && null != notification){
			notificationManager.notify(NOTIFICATION_ID, notification);
			DebugLog.log("silent_notification", 
					new StringBuilder().append("正常更新").append(notificationManager.hashCode())
					.append("|||").append(notification.hashCode()).toString());
		}else{
			DebugLog.log("silent_notification", "manager或noti为null");
		}
	}

	/**
	 * Thrown by the constructor when url or activity is missing; printStackTrace prints a fixed
	 * message instead of a trace.
	 */
	public static class UpdataAppException extends Exception {
		
		private static final long serialVersionUID = 1L;

		@Override
		public void printStackTrace() {
			System.err.println("Updata fail , parameters not initialized");
		}
	}
	
	/**
	 * Builds a finished-download notification without a task instance, after removing the
	 * remote-download notification.
	 */
	public static void showHostNotification(Context context,UpgradeInfo updateInfo ){		
		NotificationManager nm = (NotificationManager) 
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(RemoteDownloadUtil.NOTIFICATION_ID);
		Notification noti = new Notification();
	
		Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String type = "application/vnd.android.package-archive";
			// Points at appName inside DownLoadFunction's fileDir, not at a task's path.
			File f = new File(DownLoadFunction.getInstance(context).fileDir +"/"+  appName);
			intent.setDataAndType(Uri.fromFile(f), type);
			PendingIntent pendingIntent = PendingIntent.getActivity( context,0,intent,0);
			
			RemoteViews rv = new RemoteViews(context.getPackageName(), ResourceUtil.getLayoutId(context, "upgrade_notification_layout"));
			// Only the end name view gets upgradeInfo's version name, since only the finished
			// layout is shown.
			rv.setTextViewText(ResourceUtil.getId(context, "upgrade_app_name_end"), updateInfo.getVerName());
			
			noti.contentView = rv;
			noti.contentIntent = pendingIntent;
			noti.icon = ResourceUtil.getDrawableId(context, "upgrade_notification01");
			
			noti.contentView.setViewVisibility(
					ResourceUtil.getId(context, "upgrade_progress_text_ll"), View.GONE);
			noti.contentView.setViewVisibility(
					ResourceUtil.getId(context, "upgrade_progressbar_ll"), View.GONE);
			noti.contentView.setViewVisibility(
					ResourceUtil.getId(context, "upgrade_app_name_ll"), View.VISIBLE);
			
			noti.contentView.setTextViewText(
						ResourceUtil.getId(context, "upgrade_install_tip"), 
						context.getString(ResourceUtil.getStringId(context, "upgrade_silent_host_downloaded_tip")));
		
			// Same id as the task's notification, so this replaces whatever a task posted.
			nm.notify(	NOTIFICATION_ID, noti);
		
	}
	
}
