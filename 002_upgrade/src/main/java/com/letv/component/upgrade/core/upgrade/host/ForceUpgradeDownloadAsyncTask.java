/*
 * Downloads a new APK for a forced upgrade while a modal progress dialog covers the activity, then
 * hands the file to the system installer. onPreExecute shows the dialog. doInBackground streams
 * the URL into path/appName and keeps progress as a percent. onProgressUpdate forwards increases
 * to the handler, and onPostExecute treats a progress of exactly 100 as success. The handler runs
 * on the thread that built the task; it updates or dismisses the dialog and reports status codes
 * through UpgradeCallBack. state is static, so every instance shares it.
 */
package com.letv.component.upgrade.core.upgrade.host;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.letv.component.core.async.LetvAsyncTask;
import com.letv.component.upgrade.core.upgrade.UpgradeCallBack;
import com.letv.component.upgrade.utils.ResourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Force Upgrade host asynchronous tasks
 *
 */
public class ForceUpgradeDownloadAsyncTask extends LetvAsyncTask<Integer, Void>{
	
	/**
	 * Request code given to startActivityForResult when the installer is launched.
	 */
	public static final int SETUP_STATE = 100;
	
	/**
	 * These values serve both as handler message codes and as values of the static state.
	 */
	public static final int RUNNING = 0;
	public static final int FINISH = 1;
	public static final int WAIT = 2;
	/**
	 * Static, so it holds the last transition of whichever instance wrote it last: doInBackground
	 * sets RUNNING, onPostExecute sets FINISH, and the WAIT message resets it.
	 */
	public static int state = WAIT;
	/**
	 * Counted as bytes already read when progress is computed, although the file is always
	 * rewritten from its start.
	 */
	public int startPosition = 0;
	/**
	 * Written on the worker thread and read by onProgressUpdate, onPostExecute and the handler.
	 */
	public int progress;
	private int oldProgress;
	private Activity activity;
	
	private String url;
	private String appName = "LetvAndroidChient.apk";
	private String path;
	/**
	 * Volatile because close() clears it from another thread while the download loop checks it
	 * before every read.
	 */
	private volatile boolean flag = true;

	private String newV;
	private ProgressDialog mProgressDialog = null;
	
	private DownloadHostCallBack callback;
	public static int networkState;
	private UpgradeCallBack upgradeCallBack;
	private int checkType;
	
	/**
	 * Built without a Looper argument, so messages are handled on the thread that constructed the
	 * task.
	 */
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case RUNNING:
				mProgressDialog.setProgress(progress);
				break;
			case FINISH:
				mProgressDialog.dismiss();
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				String type = "application/vnd.android.package-archive";
				File f = new File(path + "/" + appName);
				intent.setDataAndType(Uri.fromFile(f), type);
				// SETUP_STATE comes back to the activity with the installer's result.
				activity.startActivityForResult(intent, SETUP_STATE);
				// Reports a finished download as (1, 200); the WAIT branch reports (1, 400).
				upgradeCallBack.setUpgradeType(1, 200);
				break;
			case WAIT:
				upgradeCallBack.setUpgradeType(1, 400);
				state = WAIT;
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * @param activity	 activity object
	 * @param url		update address
	 * @param newV		update versioning
	 * @param callback	 callback object
	 * @param path		New Version of the file storage path
	 * @throws UpdataAppException	 UpdataApp custom exceptions
	 */
	public ForceUpgradeDownloadAsyncTask(Activity activity, String url, String newV,
			DownloadHostCallBack callback, String path,UpgradeCallBack callBack, int checkType,int dType)
			throws UpdataAppException {
		// Only url and activity are checked; a null or empty path is allowed and resolved in
		// doInBackground.
		if (url == null || url.length() <= 0 || activity == null) {
			throw new UpdataAppException();
		}
		this.url = url;
		this.newV = newV;
		this.activity = activity;
		
		this.callback = callback;
		this.path = path;
		this.upgradeCallBack = callBack;
		this.checkType = checkType;
	}
	
	@Override
	protected Void doInBackground() {
		
		state = RUNNING;
		URL downloadUrl = null;
		HttpURLConnection con = null;
		InputStream is = null;
		FileOutputStream fos = null;
		
		// A null or empty path falls back to the package-named folder on external storage when it
		// is mounted, otherwise to the app's private "updata" directory opened world-readable.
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
			
			// This is -1 when the server sends no length; that case is settled at end of stream.
			fileLength = con.getContentLength();
			is = con.getInputStream();
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			File apkFile = new File(path + File.separator + appName);
			// An earlier file of the same name is deleted so writing starts empty. If a directory
			// has that name, opening the stream throws, and the catch leaves progress below 100.
			if(apkFile!=null && apkFile.exists()){
				if(apkFile.isFile()){
					apkFile.delete();
				}
			}
			//From the start point has begun freshly downloads
			fos = new FileOutputStream(apkFile);
			byte[] buffer = new byte[1024 * 10];
			int readLength = 0;
			int totalReadLength = startPosition;
			while (flag) {
				
				// Publishes before every read; onProgressUpdate drops repeats.
				publishProgress(progress);
				readLength = is.read(buffer);
				// With a known length, progress keeps its last computed value here, so a response
				// shorter than fileLength ends below 100 and is reported as WAIT.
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
				// Example: fileLength 204800 with 51200 bytes read gives 25.
				progress = (int) (totalReadLength * 100.0F / fileLength);
				// An exact byte match ends the loop at 100 without waiting for end of stream.
				if (totalReadLength == fileLength) {
					progress = 100;
					publishProgress(progress);
					break;
				}
			}
			
			is.close();
			fos.close();
			con.disconnect();
			
		} catch (Exception e) {
			
			// Failures are only logged; onPostExecute chooses FINISH or WAIT from whatever
			// progress was reached.
			e.printStackTrace();
		}
		return null;
	
	}
	
	/**
	 * Stops the loop before its next read, so the task ends below 100 unless it had already
	 * completed.
	 */
	public void close() {
		flag = false;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		super.onPostExecute(result);
		// Exactly 100 is the only success condition.
		if (progress == 100) {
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
			// Set here, not in the handler, so state reads FINISH before the queued message is
			// handled.
			state = FINISH;
		} else {
			
			handler.sendEmptyMessage(WAIT);
		}

	}
	
	
	@Override
	protected void onPreExecute() {
		
		//Pop upgrade progress dialog
		super.onPreExecute();
	    // The back key and outside touches cannot close the dialog; max 100 matches the percent
	    // scale of progress.
	    mProgressDialog = new ProgressDialog(activity);
	    mProgressDialog.setCancelable(false);
	    mProgressDialog.setCanceledOnTouchOutside(false);
	    mProgressDialog.setTitle(ResourceUtil.getStringId(activity, "upgrade_dialog_default_title"));
	    mProgressDialog.setIcon(ResourceUtil.getDrawableId(activity, "upgrade_dialog_icon"));
	    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    mProgressDialog.setMax(100);
	    mProgressDialog.setMessage(activity.getApplicationContext()
	    		.getString(ResourceUtil.getStringId(activity, "upgrade_updatedownload_asynctask")));
	    mProgressDialog.show();
	
	}
	
	@Override
	protected void onProgressUpdate(Integer...values) {
		// Ignores values and reads the field; only a strictly larger percent reaches the handler.
		if(progress > oldProgress){
			oldProgress = progress;
			handler.sendEmptyMessage(RUNNING);
		}
		super.onProgressUpdate(values);
	}

	public static class UpdataAppException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Replaced by a fixed one-line message, so no stack trace is printed.
	 */
	@Override
	public void printStackTrace() {
		System.err.println("Updata fail , parameters not initialized");
		}
	}	
}
