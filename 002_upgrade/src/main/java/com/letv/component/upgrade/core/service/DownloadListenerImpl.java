/*
 * Turns each download callback into an Android Message whose obj is the DownloadInfo and whose
 * what is a fixed code, then sends it to the handler given at construction. Progress, stop,
 * finish, waiting and start use 11, 12, 13, 14 and 15, error shares 12 with stop, and isStop is
 * never passed on.
 */
package com.letv.component.upgrade.core.service;

import android.os.Handler;
import android.os.Message;

import com.letv.component.upgrade.bean.DownloadInfo;

public class DownloadListenerImpl implements DownloadListener {

	private Handler handler;

	public DownloadListenerImpl(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void updateProgress(DownloadInfo downloadInfo) {
		sendMsg(downloadInfo, 11);

	}

	@Override
	public void stopDownload(DownloadInfo downloadInfo, boolean isStop) {
		sendMsg(downloadInfo, 12);

	}

	@Override
	public void startDownload(DownloadInfo downloadInfo) {
		sendMsg(downloadInfo, 15);
	}

	@Override
	public void finishDownload(DownloadInfo downloadInfo) {
		sendMsg(downloadInfo, 13);

	}

	@Override
	public void errorDownload(DownloadInfo downloadInfo, boolean isStop) {
		sendMsg(downloadInfo, 12);
	}

	@Override
	public void waitingDownload(DownloadInfo downloadInfo) {
		sendMsg(downloadInfo, 14);
	}

	// Forwards the download state to the handler as the message code
	public void sendMsg(DownloadInfo downloadInfo, int action) {
		Message msg = Message.obtain();
		msg.obj = downloadInfo;
		msg.what = action;
		// With a null handler the message is obtained but dropped without being sent.
		if (handler == null) {
			return;
		}
		handler.sendMessage(msg);
	}
}
