/*
 * One byte range of a download; info links back to the owning DownloadInfo once set.
 */
package com.letv.component.upgrade.bean;

/**
 * 分段下载中的一段：[firstByte, lastByte]，downloaded为已下载字节数
 */
public class PartInfo {
	public long rowId;
	public long downloadRowId;
	public long firstByte;
	public long lastByte;
	/**
	 * volatile, so progress written by the downloading thread is visible to readers on other
	 * threads.
	 */
	public volatile long downloaded;
	public boolean cancelled;
	public DownloadInfo info;

	/**
	 * @param unfinished 该段尚未下载完
	 */
	public PartInfo(long rowId, long downloadRowId, long firstByte, long lastByte, long downloaded, boolean unfinished) {
		this.rowId = rowId;
		this.downloadRowId = downloadRowId;
		this.firstByte = firstByte;
		this.lastByte = lastByte;
		this.downloaded = downloaded;
	}
}
