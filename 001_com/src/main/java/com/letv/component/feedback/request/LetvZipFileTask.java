/*
 * Collects files under a directory, zips them into logFile.zip inside that same directory on a
 * background thread, and on success hands the archive to LetvUpLogTaskHttpPost for upload.
 * doInBackground runs buildList and then zipFile and reduces the outcome to "ok" or an empty
 * string. onPostExecute starts the upload only for "ok" with an archive under 20 MiB, and
 * otherwise tells the callback the file is too large.
 */
package com.letv.component.feedback.request;

import android.os.AsyncTask;
import android.util.Log;

import com.letv.component.feedback.mgr.FeedCallBack;
import com.letv.component.feedback.utils.FileUtils;
import com.letv.component.feedback.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LetvZipFileTask extends AsyncTask<String, Integer, String> {

	private static final String TAG = "LetvUpLogTask";
	private String path;
	private String type;
	private List<File> files;
	private File zipFile;
	private FeedCallBack feedCallBack;
	private String fbid;

	public LetvZipFileTask(String path, String fbid, String type,FeedCallBack callBack) {
		this.path = path;
		this.fbid = fbid;
		this.type = type;
		this.feedCallBack = callBack;
	}

	@Override
	protected String doInBackground(String... params) {
		// If listing fails, zipping is skipped; any exception thrown while zipping counts as
		// failure.
		boolean flag = buildList();
		try {
			if(flag){
				flag = zipFile();
			}
		} catch (Exception e) {
			flag = false;
		}
		if(flag){
			return "ok";
		}else{
			return "";
		}
	}
	
	private boolean buildList() {
		files = new ArrayList<File>();
		File fileParent = new File(path);
		if (!fileParent.exists()) {
			return false;
		}
		// Type "1" uses FileUtils.list with depth argument 1 and type "2" uses listAllFiles; any
		// other type leaves the list empty, so the task fails.
		if ("1".equals(type)) {
			FileUtils.list(fileParent, files, 1);
		} else if ("2".equals(type)) {
			FileUtils.listAllFiles(fileParent, files);
		}
		if (files.size() == 0) {
			return false;
		}
		return true;
	}

	private boolean zipFile() {
		if(files.isEmpty()){
			return false;
		}
		synchronized (this) {
			// The archive path is path/logFile.zip, and success is judged only by that file
			// existing afterwards.
			zipFile = new File(new File(path) + "/" + "logFile.zip");
			ZipUtils.zipFiles(files, zipFile);
		}
		if(zipFile != null && zipFile.exists()){
			return true;
		}else{
			return false;
		}
		
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG, "result=" + result);
		// An empty result means listing or zipping failed, and the callback is then never called.
		if("ok".equals(result)){
			// 20971520 bytes is 20 × 1024 × 1024, or 20 MiB; a null zipFile also takes the
			// too-large branch.
			if (zipFile != null && zipFile.length() < 20971520) {
				new LetvUpLogTaskHttpPost(zipFile, feedCallBack,fbid).execute();
			} else {
				if(feedCallBack != null){
					feedCallBack.response("文件过大,无法上传");
				}
			}
		}
	}

}
