/*
 * Runs feedback commands that arrive as start intents and records speed-test results.
 * onStartCommand takes one branch per intent. A "close" extra stops the GetRequestUrl session and
 * the service. cmdType "0" zips the log folder for upload when uploadLog is 1 and fbId is set. Any
 * other cmdType runs a speed test: cmdUrl is downloaded on a worker thread and read as an m3u8 or
 * xml node list, then one TestSpeedTask per node is started from the main thread. Each outcome
 * goes to the shared list and is appended to cmd_result.txt.
 */
package com.letv.component.feedback.cmd;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.letv.component.feedback.Constants;
import com.letv.component.feedback.bean.M3u8Data;
import com.letv.component.feedback.bean.XmlData;
import com.letv.component.feedback.datautils.GetM3u8Data;
import com.letv.component.feedback.datautils.GetXmlData;
import com.letv.component.feedback.request.GetRequestUrl;
import com.letv.component.feedback.request.LetvZipFileTask;
import com.letv.component.feedback.utils.TestSpeedListener;
import com.letv.component.feedback.utils.TestSpeedTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 执行GetRequestUrl定时下发的反馈指令："close"结束会话；cmdType "0"定时上传日志；
 * 其它指令读取cmdUrl的节点列表(xml或m3u8)并逐个测速，结果保存在list中并写入日志目录
 */
public class FeedbackCmd extends Service {
	private static final String TAG = "FeedbackCmd";

	/** 指令执行结果，每行：cmdId 节点名 地址 速度 */
	public static List<String> list = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Bound to the main looper; runCmd uses it to start the speed tasks on the main thread once
	 * the download has finished on its own thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}
		// Read as a raw Object, so only a String extra equal to "0" takes the upload branch; an
		// Integer 0 falls through to runCmd.
		Object cmdType = intent.getExtras() == null ? null : intent.getExtras().get("cmdType");
		// Checked first, so an intent that carries both close and a cmdType only closes.
		if (intent.hasExtra("close")) {
			Log.i(TAG, "close");
			GetRequestUrl.getInstance().StopFeedback();
			GetRequestUrl.getInstance().updataEndtime();
			stopSelf();
		} else if ("0".equals(cmdType)) {
			if (GetRequestUrl.uploadLog == 1 && GetRequestUrl.fbId != null) {
				new LetvZipFileTask(Constants.getLogDir(this), GetRequestUrl.fbId.toString(), "1", null).execute();
			}
		} else if (cmdType != null) {
			// A missing cmdId becomes 0. A missing cmdUrl makes readNodes fail and return no
			// nodes, so nothing is tested.
			runCmd(intent.getLongExtra("cmdId", 0), intent.getStringExtra("cmdUrl"));
		}
		return START_NOT_STICKY;
	}

	private void runCmd(final long cmdId, final String cmdUrl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The network read stays off the main thread; the node list is final so the posted
				// runnable can use it.
				final List<String[]> nodes = readNodes(cmdUrl);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (String[] node : nodes) {
							testSpeed(cmdId, node[0], node[1]);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 读取节点列表，返回{名称, 地址}；以#EXTM3U开头的按m3u8解析，否则按xml解析
	 */
	private List<String[]> readNodes(String cmdUrl) {
		List<String[]> nodes = new ArrayList<String[]>();
		try {
			// The whole body is buffered so it can first be sniffed as text and then parsed from a
			// fresh stream.
			InputStream in = new URL(cmdUrl).openStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			byte[] data = bos.toByteArray();
			// Leading whitespace is ignored, so a body that starts with a newline and then #EXTM3U
			// is still read as m3u8.
			if (new String(data, "UTF-8").trim().startsWith("#EXTM3U")) {
				for (M3u8Data m : new GetM3u8Data().getDatas(new ByteArrayInputStream(data))) {
					nodes.add(new String[] { "m3u8", m.getUrl() });
				}
			} else {
				for (XmlData x : new GetXmlData().getDatas(new ByteArrayInputStream(data))) {
					nodes.add(new String[] { x.getName(), x.getUrl() });
				}
			}
		} catch (Exception e) {
			// Any failure, including a null or malformed cmdUrl, is only logged. The list comes
			// back empty, because nodes are added only after parsing has returned.
			Log.i(TAG, "read cmdUrl failed: " + e);
		}
		return nodes;
	}

	private void testSpeed(final long cmdId, final String name, final String url) {
		new TestSpeedTask(new TestSpeedListener() {
			@Override
			public void onFinish(String value, Long speed) {
				// The line joins cmdId, name, url and the reported value with spaces. Example:
				// cmdId 7, name m3u8, url U and value v give "7 m3u8 U v". The speed argument is
				// not recorded.
				saveResult(cmdId + " " + name + " " + url + " " + value);
			}

			@Override
			public void onTestSpeedStart() {
			}

			@Override
			public void onTestError(Throwable e) {
				// Errors keep the same layout, with the word error in place of the value.
				saveResult(cmdId + " " + name + " " + url + " error");
			}
		}, url, cmdId).execute();
	}

	private void saveResult(String line) {
		// Added to the list before the file write, so a failed write still leaves the result in
		// memory.
		list.add(line);
		try {
			// Opened in append mode for each line, so the file accumulates across commands and
			// service restarts.
			FileWriter writer = new FileWriter(new File(Constants.getLogDir(this), "cmd_result.txt"), true);
			writer.write(line + "\n");
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
