/*
 * Callback contract for one download's lifecycle, where each method receives the DownloadInfo
 * describing that download and the stop and error callbacks also carry an isStop flag.
 */
package com.letv.component.upgrade.core.service;

import com.letv.component.upgrade.bean.DownloadInfo;

public interface DownloadListener {

	void updateProgress(DownloadInfo downloadInfo);

	void finishDownload(DownloadInfo downloadInfo);

	void stopDownload(DownloadInfo downloadInfo, boolean isStop);

	void errorDownload(DownloadInfo downloadInfo, boolean isStop);

	void startDownload(DownloadInfo downloadInfo);

	void waitingDownload(DownloadInfo downloadInfo);
}
