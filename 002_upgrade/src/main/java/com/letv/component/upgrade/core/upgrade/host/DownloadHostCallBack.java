/*
 * Single-method callback interface that each download task in this package stores from its
 * constructor.
 */
package com.letv.component.upgrade.core.upgrade.host;

public interface DownloadHostCallBack {
	
	public void startRelatedAppDownload();
}
