/*
 * Plain bean for the data part of the upgrade response: seven string fields, each with a getter
 * and setter, and a toString that lists them in declaration order. Nothing is checked or
 * converted; an unset field stays null and prints as "null". UpgradeInfo extends it with a local
 * record id.
 */
package com.letv.upgrade.http.model;

/**
 * 升级接口返回的data部分
 */
public class UpgradeModel {
	/**
	 * Status and every other field are kept as received text, so checks against them must use
	 * string equality, not numeric comparison.
	 */
	private String status;
	private String message;
	private String terminalUuid;
	private String description;
	private String publishTime;
	private String versionName;
	private String versionUrl;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTerminalUuid() {
		return terminalUuid;
	}

	public void setTerminalUuid(String terminalUuid) {
		this.terminalUuid = terminalUuid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getVersionUrl() {
		return versionUrl;
	}

	public void setVersionUrl(String versionUrl) {
		this.versionUrl = versionUrl;
	}

	@Override
	public String toString() {
		return "UpgradeModel[" + "status=" + status + ", " + "message=" + message + ", " + "terminalUuid=" + terminalUuid + ", " + "description=" + description + ", " + "publishTime=" + publishTime + ", " + "versionName=" + versionName + ", " + "versionUrl=" + versionUrl + "]";
	}
}
