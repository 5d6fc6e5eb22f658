/*
 * Download record whose state is kept as the enum ordinal. It can travel in Intents as a Parcel,
 * but parts and listener stay local and are not written.
 */
package com.letv.component.upgrade.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.letv.component.upgrade.core.service.DownloadListener;

/**
 * 关联应用的下载信息，可随广播传递
 */
public class DownloadInfo implements Parcelable {

	public enum DownloadState {
		TOSTART, STARTED, FINISHED, STOPPED, ERROR;

		public int toInt() {
			// Stored values are ordinals, so reordering or inserting constants changes the meaning
			// of saved values. fromInt throws ArrayIndexOutOfBoundsException for anything outside
			// 0 to 4.
			return ordinal();
		}

		public static DownloadState fromInt(int value) {
			return values()[value];
		}

		/**
		 * 与数据库中保存的toInt()一致，供按状态查询的SQL拼接
		 */
		@Override
		public String toString() {
			// For example, FINISHED gives "2".
			return String.valueOf(toInt());
		}
	}

	public long rowId;
	public String id;
	public String url;
	public String fileName;
	public String fileDir;
	public int threads;
	public long created;
	public long downloaded;
	public long total;
	public long elapsedTime;
	public long lastStarted;
	public DownloadState state;
	public PartInfo[] parts;
	public int installType;
	public DownloadListener listener;

	public DownloadInfo(long rowId, String id, String url, String fileName, String fileDir, int threads, long created,
			long downloaded, long total, long elapsedTime, int state, PartInfo[] parts, int installType) {
		this.rowId = rowId;
		this.id = id;
		this.url = url;
		this.fileName = fileName;
		this.fileDir = fileDir;
		this.threads = threads;
		this.created = created;
		this.downloaded = downloaded;
		this.total = total;
		this.elapsedTime = elapsedTime;
		this.state = DownloadState.fromInt(state);
		this.parts = parts;
		this.installType = installType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the reads in createFromParcel; state goes as its int and
		// installType goes last.
		dest.writeLong(rowId);
		dest.writeString(id);
		dest.writeString(url);
		dest.writeString(fileName);
		dest.writeString(fileDir);
		dest.writeInt(threads);
		dest.writeLong(created);
		dest.writeLong(downloaded);
		dest.writeLong(total);
		dest.writeLong(elapsedTime);
		dest.writeInt(state.toInt());
		dest.writeInt(installType);
	}

	public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
		@Override
		public DownloadInfo createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow the write order. parts
			// comes back null and listener stays unset.
			return new DownloadInfo(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(),
					in.readInt(), in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readInt(), null, in.readInt());
		}

		@Override
		public DownloadInfo[] newArray(int size) {
			return new DownloadInfo[size];
		}
	};
}
