/*
 * Process-wide singleton; the flags are public fields set by the host and read by
 * checkShowUpgradeDialog.
 */
package com.letv.component.upgrade.core.upgrade;

/**
 * 升级组件的状态：宿主应用通过setCallBack交给组件的回调，以及静默下载的完成标志
 */
public class UpgradeManager {
	/** 回调setUpgradeState的状态：静默下载均已完成，可以弹出升级对话框 */
	public static final int STATE_SHOW_UPGRADE_DIALOG = 1;

	private static UpgradeManager sInstance;

	/** 主应用安装包已静默下载完成 */
	public boolean isHostFileDownloaded;
	/** 关联应用已静默下载完成(没有关联应用时由宿主置为true) */
	public boolean isRelatedFileDownloaded;
	/** 升级对话框已经弹出 */
	public boolean isUpgradeDialogShown;

	private UpgradeCallBack callBack;

	public static synchronized UpgradeManager getInstance() {
		if (sInstance == null) {
			sInstance = new UpgradeManager();
		}
		return sInstance;
	}

	public UpgradeCallBack getCallBack() {
		return callBack;
	}

	public void setCallBack(UpgradeCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * 主应用和关联应用都已下载完成，且对话框尚未弹出时，通知回调可以弹出升级对话框
	 */
	public synchronized void checkShowUpgradeDialog() {
		// The method does not set isUpgradeDialogShown itself, so each call fires again until the
		// host sets it. A null callback makes the call do nothing.
		if (isHostFileDownloaded && isRelatedFileDownloaded && !isUpgradeDialogShown && callBack != null) {
			callBack.setUpgradeState(STATE_SHOW_UPGRADE_DIALOG);
		}
	}
}
