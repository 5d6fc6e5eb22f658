package com.letv.upgrade.status;

public enum DownloadStatus {

	/**
	 * 准备,还未开始下载
	 */
	READY,

	/**
	 * 未连接到网络
	 */
	NETWORK_ABSCENT,

	/**
	 * 存储空间不足
	 */
	SPACE_NOT_ENOUGH,

	/**
	 * URL不可用
	 */
	URL_INVALID,
	
	/**
	 * 服务器文件大小错误
	 */
	SERVER_FILE_SIZE_ERROR,
	
	/**
	 * 开始下载
	 */
	STARTED,
	
	/**
	 * 下载完成
	 */
	COMPLETED,
	
	/**
	 * 下载完成但MD5校验错误
	 */
	COMPLETED_MD5_ERROR,

	/**
	 * 错误导致暂停
	 */
	PAUSED_BY_ERROR,

	/**
	 * 用户手动停止
	 */
	PAUSED_BY_USER;

	/**
	 * Returns the constant name, so the text matches name() for logging or storage.
	 */
	@Override
	public String toString() {
		return name();
	}
}
