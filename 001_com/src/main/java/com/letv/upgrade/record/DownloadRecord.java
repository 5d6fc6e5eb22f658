/*
 * ORMLite-mapped row of the download_record table describing one upgrade package download: the
 * upgrade response fields, a version code, the file name and local path, and progress counters.
 * Every annotated field becomes a column named after the field. Values are stored as given, with
 * no checks between the size and percentage fields, so they are only as consistent as the code
 * that writes them.
 */
package com.letv.upgrade.record;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 升级包下载记录，保存在upgrade.sqlite中
 */
@DatabaseTable(tableName = "download_record")
public class DownloadRecord {
	/**
	 * Primary key marked id = true rather than generatedId, so ORMLite does not assign it; the
	 * caller must set it before saving, and two records with the same id map to one row.
	 */
	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private int versionCode;
	@DatabaseField
	private String status;
	@DatabaseField
	private String message;
	@DatabaseField
	private String terminalUuid;
	@DatabaseField
	private String description;
	@DatabaseField
	private String publishTime;
	@DatabaseField
	private String versionUrl;
	@DatabaseField
	private String fileName;
	@DatabaseField
	private String versionName;
	/**
	 * Kept as a separate column from status; this class gives neither of them a fixed set of
	 * values.
	 */
	@DatabaseField
	private String state;
	@DatabaseField
	private String local_path;
	/**
	 * Byte counts are long, so packages larger than Integer.MAX_VALUE bytes fit without overflow.
	 */
	@DatabaseField
	private long downloaded_size;
	/**
	 * Stored alongside the sizes rather than derived from them, e.g. 50 would correspond to
	 * 5,000,000 of 10,000,000 bytes; nothing here recomputes it.
	 */
	@DatabaseField
	private int downloaded_percentage;
	@DatabaseField
	private long total_size;
	/**
	 * Kept as text, in whatever format the writer uses.
	 */
	@DatabaseField
	private String downloaded_time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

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

	public String getVersionUrl() {
		return versionUrl;
	}

	public void setVersionUrl(String versionUrl) {
		this.versionUrl = versionUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getLocal_path() {
		return local_path;
	}

	public void setLocal_path(String local_path) {
		this.local_path = local_path;
	}

	public long getDownloaded_size() {
		return downloaded_size;
	}

	public void setDownloaded_size(long downloaded_size) {
		this.downloaded_size = downloaded_size;
	}

	public int getDownloaded_percentage() {
		return downloaded_percentage;
	}

	public void setDownloaded_percentage(int downloaded_percentage) {
		this.downloaded_percentage = downloaded_percentage;
	}

	public long getTotal_size() {
		return total_size;
	}

	public void setTotal_size(long total_size) {
		this.total_size = total_size;
	}

	public String getDownloaded_time() {
		return downloaded_time;
	}

	public void setDownloaded_time(String downloaded_time) {
		this.downloaded_time = downloaded_time;
	}

	/**
	 * Lists every column in declaration order, which is handy for logging a whole row.
	 */
	@Override
	public String toString() {
		return "DownloadRecord[" + "id=" + id + ", " + "versionCode=" + versionCode + ", " + "status=" + status + ", " + "message=" + message + ", " + "terminalUuid=" + terminalUuid + ", " + "description=" + description + ", " + "publishTime=" + publishTime + ", " + "versionUrl=" + versionUrl + ", " + "fileName=" + fileName + ", " + "versionName=" + versionName + ", " + "state=" + state + ", " + "local_path=" + local_path + ", " + "downloaded_size=" + downloaded_size + ", " + "downloaded_percentage=" + downloaded_percentage + ", " + "total_size=" + total_size + ", " + "downloaded_time=" + downloaded_time + "]";
	}
}
