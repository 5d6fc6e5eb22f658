/*
 * One hook, updateNotification, taking no arguments and returning nothing.
 */
package com.letv.component.upgrade.core.upgrade;

public interface UpgradeSilenceCallBack {
	/**更新静默下载-通知栏进度。*/
	public void updateNotification();
}
