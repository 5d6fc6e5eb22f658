/*
 * Process-wide singleton that stores related-app downloads through DownloadDBUtil and turns
 * download events into broadcasts. newDownloadPart saves a download on first use before adding
 * each byte range. newListener returns callbacks that write the record back on finish, stop and
 * error, then broadcast the matching type code.
 */
package com.letv.component.upgrade.core.service;

import android.content.Context;
import android.content.Intent;

import com.letv.component.upgrade.bean.DownloadInfo;
import com.letv.component.upgrade.bean.PartInfo;
import com.letv.component.upgrade.core.db.DownloadDBUtil;

/**
 * 关联应用下载的保存与通知：下载信息存入DownloadDBUtil，状态以
 * "com.letv.android.client.appupgrade.download.list"广播发出(extra: type, info)
 */
public class DownloadManager {
	public static final String ACTION_DOWNLOAD = "com.letv.android.client.appupgrade.download.list";
	public static final int TYPE_PROGRESS = 0;
	public static final int TYPE_FINISH = 1;
	public static final int TYPE_START = 2;
	public static final int TYPE_STOP = 3;
	public static final int TYPE_WAITING = 6;

	private static DownloadManager sInstance;
	private final Context mContext;
	private final DownloadDBUtil mDBUtil;

	private DownloadManager(Context context) {
		// Keeps the application context; the context passed to later getInstance calls is ignored.
		mContext = context.getApplicationContext();
		mDBUtil = new DownloadDBUtil(mContext);
	}

	public static synchronized DownloadManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadManager(context);
		}
		return sInstance;
	}

	public void saveDownloadInfo(DownloadInfo info) {
		mDBUtil.updateDownloadAll(info);
	}

	public void removeDownload(String id) {
		mDBUtil.deleteDownloadById(id);
	}

	/**
	 * 新建并保存一个分段；下载信息尚未保存时先保存
	 */
	public PartInfo newDownloadPart(DownloadInfo info, long firstByte, long lastByte) {
		// A rowId of 0 or less marks an unsaved download; the part then takes info.rowId as it
		// stands after the insert.
		if (info.rowId <= 0) {
			mDBUtil.insertDownload(info);
		}
		// A new part starts with nothing downloaded and rowId 0.
		PartInfo part = new PartInfo(0, info.rowId, firstByte, lastByte, 0, true);
		part.info = info;
		mDBUtil.insertPart(info, part);
		return part;
	}

	public DownloadListener newListener() {
		return new DownloadListener() {
			@Override
			public void updateProgress(DownloadInfo downloadInfo) {
				send(downloadInfo, TYPE_PROGRESS);
			}

			@Override
			public void finishDownload(DownloadInfo downloadInfo) {
				saveDownloadInfo(downloadInfo);
				send(downloadInfo, TYPE_FINISH);
			}

			@Override
			public void stopDownload(DownloadInfo downloadInfo, boolean isStop) {
				saveDownloadInfo(downloadInfo);
				send(downloadInfo, TYPE_STOP);
			}

			@Override
			public void errorDownload(DownloadInfo downloadInfo, boolean isStop) {
				// 只更新已有的记录：地址错误时setStatus已删除该下载，不再写回
				mDBUtil.updateDownload(downloadInfo);
				// Errors go out as TYPE_STOP, the same code as a stop, so receivers cannot tell
				// the two apart by type.
				send(downloadInfo, TYPE_STOP);
			}

			@Override
			public void startDownload(DownloadInfo downloadInfo) {
				send(downloadInfo, TYPE_START);
			}

			@Override
			public void waitingDownload(DownloadInfo downloadInfo) {
				send(downloadInfo, TYPE_WAITING);
			}
		};
	}

	private void send(DownloadInfo info, int type) {
		Intent intent = new Intent(ACTION_DOWNLOAD);
		intent.putExtra("type", type);
		// info travels as a Parcelable, so receivers get it without parts and listener.
		intent.putExtra("info", info);
		mContext.sendBroadcast(intent);
	}
}
