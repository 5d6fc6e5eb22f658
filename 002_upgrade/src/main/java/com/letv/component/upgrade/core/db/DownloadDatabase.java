/*
 * Defines the names, create statements and ContentValues mapping for the two upgrade tables: one
 * for download records and one for the byte-range parts of each download. Both populateValues
 * helpers leave out _id, so an insert gets an autoincrement key and an update keeps the existing
 * one. The parts table refers to a download through its _id, so a download row must exist, with
 * its id known, before its parts are written. Numeric fields are mostly declared as text, and the
 * readers parse them back. A single eagerly created instance is handed out, and the latest context
 * passed in is kept.
 */
package com.letv.component.upgrade.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.letv.component.upgrade.bean.DownloadInfo;
import com.letv.component.upgrade.bean.PartInfo;

public class DownloadDatabase {

    /**
     * Used to build each table's CONTENT_URI when the nested classes are first loaded.
     */
    public static String AUTHORITY = "letvappupgrade";
    private static Context mContext;
    public static final String DATABASE_NAME = "letv_upgrade.db";
    public static final int DATABASE_VERSION = 1;
    /**
     * Created when the class loads; getInstance never builds another one.
     */
    private static DownloadDatabase instance = new DownloadDatabase();

    /**
     * Each call overwrites the stored context with the one passed in and returns the same shared
     * object.
     */
    public static DownloadDatabase getInstance(Context context) {
        mContext = context;
        return instance;
    }

    /**
     * One row per byte range of a download, linked to its parent through download_id.
     */
    public static final class ThreadsTable {
        public static final String TABLE_NAME = "upgrade_section_info";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + TABLE_NAME);

        public static final String KEY_ROWID = "_id";
        public static final String KEY_FIRST_BYTE = "first_byte";
        public static final String KEY_LAST_BYTE = "last_byte";
        public static final String KEY_DOWNLOADED = "downloaded";
        public static final String KEY_DOWNLOAD_ROWID = "download_id";

        public static final String[] columns = new String[]{
                KEY_ROWID, KEY_FIRST_BYTE, KEY_LAST_BYTE, KEY_DOWNLOADED,
                KEY_DOWNLOAD_ROWID};

        /**
         * The byte offsets and counts are stored in text columns, and readers turn them back into
         * longs with Long.parseLong. The foreign key needs the downloads table to exist first, and
         * the create order in LetvDataBaseHelperAgent follows that.
         */
        public static final String TABLE_CREATE = //
                "create table " + TABLE_NAME + "(" + KEY_ROWID
                        + " integer primary key autoincrement, " + KEY_FIRST_BYTE
                        + " text not null, " + KEY_LAST_BYTE + " text not null, "
                        + KEY_DOWNLOADED + " text not null, "
                        + KEY_DOWNLOAD_ROWID + " integer not null, "
                        + "FOREIGN KEY(" + KEY_DOWNLOAD_ROWID + ") REFERENCES "
                        + DownloadsTable.TABLE_NAME + "(" + DownloadsTable.KEY_ROWID
                        + ")" + ");";

        /**
         * All three numbers are written as strings, and the parent key is taken from
         * downloadInfo.rowId.
         */
        public static void populateValues(ContentValues values,
                                          PartInfo info, DownloadInfo downloadInfo) {
            values.put(KEY_DOWNLOADED, String.valueOf(info.downloaded));
            values.put(KEY_FIRST_BYTE, String.valueOf(info.firstByte));
            values.put(KEY_LAST_BYTE, String.valueOf(info.lastByte));
            values.put(KEY_DOWNLOAD_ROWID, downloadInfo.rowId);
        }

    }

    /**
     * One row per download. The _id is assigned automatically, and the external id column is what
     * lookups and deletes search on.
     */
    public static final class DownloadsTable {
        public static final String TABLE_NAME = "upgrade_apkinfo";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + TABLE_NAME);

        public static final String KEY_ROWID = "_id";
        public static final String KEY_ID = "id";
        public static final String KEY_URL = "url";
        public static final String KEY_FILE_DIR = "directory";
        public static final String KEY_FILE_NAME = "name";
        public static final String KEY_CREATED = "created";
        public static final String KEY_ELAPSED_TIME = "elapsed_time";
        public static final String KEY_DOWNLOADED = "downloaded";
        public static final String KEY_TOTAL = "total";
        public static final String KEY_THREADS = "threads";
        public static final String KEY_STATE = "state";
        public static final String KEY_INSTALL_TYPE = "install_type";

        public static final String[] columns = new String[]{KEY_ROWID, KEY_ID,
                KEY_URL, KEY_FILE_DIR, KEY_FILE_NAME, KEY_CREATED,
                KEY_ELAPSED_TIME, KEY_DOWNLOADED, KEY_TOTAL, KEY_THREADS,
                KEY_STATE, KEY_INSTALL_TYPE};

        /**
         * The columns up to elapsed_time are not null, so inserting a record with a null id, url,
         * directory, name, created or elapsed time fails. downloaded and total may be null, while
         * threads, state and install_type are int columns.
         */
        public static final String TABLE_CREATE = //
                "create table " + TABLE_NAME + "(" + KEY_ROWID
                        + " integer primary key autoincrement, " + KEY_ID
                        + " text not null, " + KEY_URL + " text not null, "
                        + KEY_FILE_DIR + " text not null, " + KEY_FILE_NAME
                        + " text not null, " + KEY_CREATED + " text not null, "
                        + KEY_ELAPSED_TIME + " text not null, " + KEY_DOWNLOADED
                        + " text," + KEY_TOTAL + " text," + KEY_THREADS + " int," + KEY_STATE
                        + " int," + KEY_INSTALL_TYPE + " int);";

        /**
         * The values are put with their Java types, and SQLite converts them according to each
         * column's declared type. The state is stored as its toInt value, so it must not be null.
         */
        public static void populateValues(ContentValues values,
                                          DownloadInfo info) {
            values.put(KEY_ID, info.id);
            values.put(KEY_URL, info.url);
            values.put(KEY_FILE_DIR, info.fileDir);
            values.put(KEY_FILE_NAME, info.fileName);
            values.put(KEY_CREATED, info.created);
            values.put(KEY_ELAPSED_TIME, info.elapsedTime);
            values.put(KEY_DOWNLOADED, info.downloaded);
            values.put(KEY_TOTAL, info.total);
            values.put(KEY_THREADS, info.threads);
            values.put(KEY_STATE, info.state.toInt());
            values.put(KEY_INSTALL_TYPE, info.installType);
        }
    }

}
