package com.letv.component.feedback.datautils;

/**
 * 文件下载配置
 */
public class AppDownloadConfiguration {
	/** 下载文件存放目录 */
	public String downloadLocation;
}
