/*
 * Serializable holder of one related app's upgrade data: version, download URL, package and
 * display names, silent download and install flags, title, expected file MD5, version name and a
 * selection flag.
 */
package com.letv.component.upgrade.bean;

import java.io.Serializable;

/**
 * 需要随主应用一起升级的关联应用
 */
public class RelatedAppUpgradeInfo implements Serializable {
	/**
	 * A fixed value, so serialized copies stay readable while the fields remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String version;
	private String downloadUrl;
	private String packageName;
	private String appName;
	/**
	 * Both silence flags are ints, not booleans, and the accessors pass them through unchanged.
	 */
	private int isDownloadSilent;
	private int isInstallSlient;
	private String relatedTitle;
	/**
	 * MD5 as text; LetvUtil.checkFileIsIntegrated compares such a value with a file's digest,
	 * ignoring case.
	 */
	private String relatedFileMd5;
	private String verName;
	/**
	 * A plain boolean that is false until set.
	 */
	private boolean select;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getIsDownloadSilent() {
		return isDownloadSilent;
	}

	public void setIsDownloadSilent(int isDownloadSilent) {
		this.isDownloadSilent = isDownloadSilent;
	}

	public int getIsInstallSlient() {
		return isInstallSlient;
	}

	public void setIsInstallSlient(int isInstallSlient) {
		this.isInstallSlient = isInstallSlient;
	}

	public String getRelatedTitle() {
		return relatedTitle;
	}

	public void setRelatedTitle(String relatedTitle) {
		this.relatedTitle = relatedTitle;
	}

	public String getRelatedFileMd5() {
		return relatedFileMd5;
	}

	public void setRelatedFileMd5(String relatedFileMd5) {
		this.relatedFileMd5 = relatedFileMd5;
	}

	public String getVerName() {
		return verName;
	}

	public void setVerName(String verName) {
		this.verName = verName;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
