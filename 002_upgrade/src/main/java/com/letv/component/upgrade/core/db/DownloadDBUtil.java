/*
 * Stores upgrade downloads and their byte-range parts in two SQLite tables, using the database
 * getters inherited from LetvDatebase. Writes go through the populateValues helpers in
 * DownloadDatabase. updateDownloadAll tries an update keyed on each object's rowId and falls back
 * to an insert, which writes the new row id back into the object. The download must get its row id
 * before its parts are saved, because each part row carries that id as its parent key. The readers
 * rebuild DownloadInfo objects row by row, load their parts by row id and point each part back at
 * its parent. Errors are logged and turned into false, null or 0 rather than thrown.
 */
package com.letv.component.upgrade.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.letv.component.core.database.LetvDatebase;
import com.letv.component.upgrade.bean.DownloadInfo;
import com.letv.component.upgrade.bean.PartInfo;
import com.letv.component.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class DownloadDBUtil extends LetvDatebase {

    /**
     * The context argument is neither stored nor passed on; every query reaches the database
     * through the inherited getReadableDatabase and getWritableDatabase.
     */
    public DownloadDBUtil(Context context) {
    }

    /**
     * Log tag for the messages this class writes through DebugLog.
     */
    public static final String TAG = DownloadDBUtil.class.getSimpleName();

    /**
     * 向数据库添加下载的基本信息
     *
     * @param downloadInfo
     */
    public boolean insertDownload(DownloadInfo downloadInfo) {
        // A null record returns false before any database work.
        if (downloadInfo == null)
            return false;
        // A negative total is stored as 0, and the caller's object is changed too; for example,
        // total -1 is saved and kept as 0.
        if (downloadInfo.total < 0){
            downloadInfo.total =0;
        }
        ContentValues values = new ContentValues();
        DownloadDatabase.DownloadsTable.populateValues(values, downloadInfo);
        try {
            // The generated row id is written back into the object, so later updateDownload calls
            // can match on it and insertPart can use it as the parent key.
            long rowid = getWritableDatabase().insert(DownloadDatabase.DownloadsTable.TABLE_NAME, null, values);
            downloadInfo.rowId = rowid;
            return true;
        } catch (Exception e) {
            DebugLog.log(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * 向数据库添加下载的分段信息
     *
     * @param downloadInfo
     * @param partInfo
     */
    public boolean insertPart(DownloadInfo downloadInfo, PartInfo partInfo) {
        // populateValues reads downloadInfo.rowId as the download_id column, so the parent
        // download must already have its row id, for example from insertDownload.
        ContentValues values = new ContentValues();
        DownloadDatabase.ThreadsTable.populateValues(values, partInfo,
                downloadInfo);
        try {
            long rowid = getWritableDatabase().insert(DownloadDatabase.ThreadsTable.TABLE_NAME, null, values);
            // The new row id is kept on the part so the next updatePart for it hits this row
            // instead of inserting a duplicate.
            partInfo.rowId = rowid;
            return true;
        } catch (Exception e) {
            DebugLog.log(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * 根据ID删除该下载在本地数据库中的基本信息和分段信息
     *
     * @param VideoId
     */
    public void deleteDownloadById(String VideoId) {
        // First looks up the row by its external id to get the internal _id, which the part rows
        // reference.
        String sql = "select * from " + DownloadDatabase.DownloadsTable.TABLE_NAME + " where " + DownloadDatabase.DownloadsTable.KEY_ID + "=?";
        Cursor mCursor = null;

        try {
            mCursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(VideoId)});
            // Deletes only when exactly one row matches; with zero or several matches nothing is
            // removed.
            if (mCursor != null && mCursor.getCount() == 1) {
                mCursor.moveToFirst();
                String rowId = mCursor.getString(mCursor.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_ROWID));
                DebugLog.log(TAG, "deleteDownloadById: " + VideoId + "--" + rowId);
                if (null != rowId) {
                    // The download row is removed first, then every part row whose download_id
                    // equals the same _id.
                    sql = "delete from " + DownloadDatabase.DownloadsTable.TABLE_NAME + " where " + DownloadDatabase.DownloadsTable.KEY_ROWID + "='" + rowId + "'";
                    getWritableDatabase().execSQL(sql);

                    sql = "delete from " + DownloadDatabase.ThreadsTable.TABLE_NAME + " where " + DownloadDatabase.ThreadsTable.KEY_DOWNLOAD_ROWID + "='" + rowId + "'";
                    getWritableDatabase().execSQL(sql);
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the finally block still closes the cursor.
            DebugLog.log(TAG, e);
        } finally {
            closeCursor(mCursor);
        }
    }

    /**
     * Returns true when at least one row has this id; a failed query also yields false.
     */
    public boolean isExistById(String VideoId) {
        boolean isExist = false;
        Cursor mCursor = null;
        String sql;
        try {
            sql = "select * from " + DownloadDatabase.DownloadsTable.TABLE_NAME + " where " + DownloadDatabase.DownloadsTable.KEY_ID + "=?";
            mCursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(VideoId)});
            if (mCursor != null && mCursor.getCount() > 0) {
                isExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(mCursor);
        }
        return isExist;
    }

    /**
     * Tolerates null and cursors that are already closed, so each finally block can call it
     * whatever happened before.
     */
    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    /**
     * Returns 0 without reading the database.
     */
    public int fetchAllUnFinishDownloadNum() {
        return 0;
    }

    /**
     * Counts the rows whose state column equals the text of DownloadState.STARTED, using the
     * cursor row count; returns 0 when the query fails.
     */
    public int getDownloadingInfoNum() {
        int count = 0;
        Cursor c = null;
        String sql;
        try {
            sql = "select * from " + DownloadDatabase.DownloadsTable.TABLE_NAME + " where " + DownloadDatabase.DownloadsTable.KEY_STATE
                    + "='" + DownloadInfo.DownloadState.STARTED + "'";
            c = getReadableDatabase().rawQuery(sql, null);
            if (c != null)
                count = c.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }
        return count;
    }

    /**
     * 若下载信息和分段信息已经存在数据库，更新，否则向本地数据库插入
     *
     * @param downloadInfo
     */
    public void updateDownloadAll(DownloadInfo downloadInfo) {
        // Update first, keyed on rowId; if no row matched, the download is inserted instead. Its
        // parts are then saved the same way on either path.
        boolean updateSucess = updateDownload(downloadInfo);
        if (!updateSucess)
            insertDownload(downloadInfo);

        // A null parts array is skipped. Each part is first updated by its own rowId, and a part
        // with no matching row is inserted under the download's current rowId, which the step
        // above has just set if the download was new.
        if (downloadInfo.parts != null) {
            for (int i = 0; i < downloadInfo.parts.length; i++) {
                PartInfo partInfo = downloadInfo.parts[i];
                updateSucess = updatePart(partInfo, downloadInfo);
                if (!updateSucess) {
                    insertPart(downloadInfo, partInfo);
                }
            }
        }

    }

    /**
     * Rewrites every column of the row whose _id equals rowId, and returns true only when at least
     * one row changed, so a record that was never inserted gives false.
     */
    public boolean updateDownload(DownloadInfo downloadInfo) {
        if (downloadInfo == null)
            return false;
        ContentValues user = new ContentValues();
        // populateValues calls state.toInt(), so the state must be non-null; this call sits
        // outside the try block.
        DownloadDatabase.DownloadsTable.populateValues(user, downloadInfo);
        try {
            int update = getWritableDatabase().update(DownloadDatabase.DownloadsTable.TABLE_NAME, user,
                    DownloadDatabase.DownloadsTable.KEY_ROWID + "='" + downloadInfo.rowId + "'",
                    null);
            return update > 0 ? true : false;
        } catch (Exception e) {
            DebugLog.log("update():Excepiton=", e.getMessage());
        }
        return false;
    }

    /**
     * Same update rule as updateDownload, applied to the parts table and keyed on the part's own
     * rowId.
     */
    public boolean updatePart(PartInfo partInfo, DownloadInfo info) {
        ContentValues user = new ContentValues();
        DownloadDatabase.ThreadsTable.populateValues(user, partInfo, info);
        try {
            int update = getWritableDatabase().update(DownloadDatabase.ThreadsTable.TABLE_NAME, user,
                    DownloadDatabase.ThreadsTable.KEY_ROWID + "='" + partInfo.rowId + "'",
                    null);
            return update > 0 ? true : false;
        } catch (Exception e) {
            DebugLog.log("update():Excepiton=", e.getMessage());
        }
        return false;
    }

    /**
     * Builds only the first row that matches the id. Returns null when nothing matches or when any
     * step throws, including a failed number parse.
     */
    public DownloadInfo getDownloadInfo(String VideoId) {
        DownloadInfo retDownloadInfo = null;
        String where;
        Cursor c = null;
        String sql;
        try {
            where = " = ?";
            sql = "select * from " + DownloadDatabase.DownloadsTable.TABLE_NAME + " where " + DownloadDatabase.DownloadsTable.KEY_ID + where;
            c = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(VideoId)});
            if (c != null && c.getCount() > 0) {
                // Column positions are looked up by name once, so the code does not rely on the
                // column order of select *.
                int iRowId = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_ROWID);
                int iId = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_ID);
                int iUrl = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_URL);
                int iFileDir = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_FILE_DIR);
                int iFileName = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_FILE_NAME);
                int iCreated = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_CREATED);
                int iElapsedTime = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_ELAPSED_TIME);
                int iDownloaded = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_DOWNLOADED);
                int iTotal = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_TOTAL);
                int iThreads = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_THREADS);
                int iState = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_STATE);
                int iType = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_INSTALL_TYPE);

                c.moveToFirst();
                DownloadInfo downloadInfo;
                long RowId = c.getLong(iRowId);
                String Id = c.getString(iId);
                String URL = c.getString(iUrl);
                String FILENAME = c.getString(iFileName);
                String FileDir = c.getString(iFileDir);
                // Numbers come back as strings and are parsed; a null or non-numeric cell throws
                // NumberFormatException, and the method then returns null.
                Integer Threads = Integer.parseInt(c.getString(iThreads));
                long Created = Long.parseLong(c.getString(iCreated));
                long Downloaded = Long.parseLong(c.getString(iDownloaded));
                long Total = Long.parseLong(c.getString(iTotal));
                long ElapsedTime = Long.parseLong(c.getString(iElapsedTime));
                int State = Integer.parseInt(c.getString(iState));
                int installType = Integer.parseInt(c.getString(iType));
                // Parts are fetched with a second query keyed on this row's _id; the result is
                // null when the download has no part rows.
                PartInfo[] parts = loadPartsFromDB(RowId);
                downloadInfo = new DownloadInfo(RowId, Id, URL, FILENAME,
                        FileDir, Threads, Created, Downloaded, Total,
                        ElapsedTime, State, parts, installType);
                retDownloadInfo = downloadInfo;
                // Each loaded part is linked back to the DownloadInfo that now owns it.
                if (parts != null) {
                    for (int i = 0; i < parts.length; i++) {
                        PartInfo partInfo = parts[i];
                        partInfo.info = downloadInfo;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return retDownloadInfo;
    }

    /**
     * Reads every download row. The result is null, not an empty list, when the table is empty or
     * the query fails, and it can be an empty list when every row is complete.
     */
    public List<DownloadInfo> getAllDownloadInfo() {

        List<DownloadInfo> result = null;
        Cursor c = null;
        String sql;
        try {
            sql = "select * from " + DownloadDatabase.DownloadsTable.TABLE_NAME;
            c = getReadableDatabase().rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                int iRowId = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_ROWID);
                int iId = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_ID);
                int iUrl = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_URL);
                int iFileDir = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_FILE_DIR);
                int iFileName = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_FILE_NAME);
                int iCreated = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_CREATED);
                int iElapsedTime = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_ELAPSED_TIME);
                int iDownloaded = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_DOWNLOADED);
                int iTotal = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_TOTAL);
                int iThreads = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_THREADS);
                int iState = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_STATE);
                int iType = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_INSTALL_TYPE);
                result = new ArrayList<DownloadInfo>();
                c.moveToFirst();
                // One DownloadInfo is built per row, in cursor order, until the cursor moves past
                // the last row.
                while (!c.isAfterLast()) {
                    DownloadInfo downloadInfo;
                    long RowId = c.getLong(iRowId);
                    String Id = c.getString(iId);
                    String URL = c.getString(iUrl);
                    String FILENAME = c.getString(iFileName);
                    String FileDir = c.getString(iFileDir);
                    Integer Threads = Integer.parseInt(c.getString(iThreads));
                    long Created = Long.parseLong(c.getString(iCreated));
                    long Downloaded = Long.parseLong(c.getString(iDownloaded));
                    long Total = Long.parseLong(c.getString(iTotal));
                    long ElapsedTime = Long.parseLong(c.getString(iElapsedTime));
                    int State = Integer.parseInt(c.getString(iState));
                    int installType = Integer.parseInt(c.getString(iType));
                    PartInfo[] parts = loadPartsFromDB(RowId);
                    downloadInfo = new DownloadInfo(RowId, Id, URL, FILENAME,
                            FileDir, Threads, Created, Downloaded, Total,
                            ElapsedTime, State, parts, installType);
                    // Filter example: total 100 with downloaded 40 is kept, total 100 with
                    // downloaded 100 is dropped, and total 0 with downloaded 0 is kept, because a
                    // total of 0 or less never counts as complete.
                    if (parts != null) {
                        for (int i = 0; i < parts.length; i++) {
                            PartInfo partInfo = parts[i];
                            partInfo.info = downloadInfo;
                        }
                    }

                    // Completed downloads are left out of the result
                    if (downloadInfo.total != downloadInfo.downloaded || downloadInfo.total <= 0)
                        result.add(downloadInfo);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return result;
    }

    /**
     * Filters on state FINISHED, and keeps the rows whose whole file is downloaded.
     */
    public List<DownloadInfo> getAllFinishedDownloadInfo() {
        // Stays null when the query returns no rows or fails.
        List<DownloadInfo> result = null;
        Cursor c = null;
        String sql;
        try {
            // The state is compared with the text of DownloadState.FINISHED inside the SQL string,
            // and then the byte counts are checked again below.
            sql = "select * from " + DownloadDatabase.DownloadsTable.TABLE_NAME + " where " + DownloadDatabase.DownloadsTable.KEY_STATE
                    + " = '" + DownloadInfo.DownloadState.FINISHED + "'";
            c = getReadableDatabase().rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                int iRowId = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_ROWID);
                int iId = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_ID);
                int iUrl = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_URL);
                int iFileDir = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_FILE_DIR);
                int iFileName = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_FILE_NAME);
                int iCreated = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_CREATED);
                int iElapsedTime = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_ELAPSED_TIME);
                int iDownloaded = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_DOWNLOADED);
                int iTotal = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_TOTAL);
                int iThreads = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_THREADS);
                int iState = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_STATE);
                int iType = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_INSTALL_TYPE);
                result = new ArrayList<DownloadInfo>();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    DownloadInfo downloadInfo;
                    long RowId = c.getLong(iRowId);
                    String Id = c.getString(iId);
                    String URL = c.getString(iUrl);
                    String FILENAME = c.getString(iFileName);
                    String FileDir = c.getString(iFileDir);
                    Integer Threads = Integer.parseInt(c.getString(iThreads));
                    long Created = Long.parseLong(c.getString(iCreated));
                    long Downloaded = Long.parseLong(c.getString(iDownloaded));
                    long Total = Long.parseLong(c.getString(iTotal));
                    long ElapsedTime = Long.parseLong(c.getString(iElapsedTime));
                    int State = Integer.parseInt(c.getString(iState));
                    int installType = Integer.parseInt(c.getString(iType));
                    PartInfo[] parts = loadPartsFromDB(RowId);
                    downloadInfo = new DownloadInfo(RowId, Id, URL, FILENAME,
                            FileDir, Threads, Created, Downloaded, Total,
                            ElapsedTime, State, parts, installType);
                    if (parts != null) {
                        for (int i = 0; i < parts.length; i++) {
                            PartInfo partInfo = parts[i];
                            partInfo.info = downloadInfo;
                        }
                    }

                    // Keeps a row only if its byte counts are equal and its total is above 0; e.g.
                    // total 100 with downloaded 100 is kept.
                    if (downloadInfo.total == downloadInfo.downloaded && downloadInfo.total > 0)
                        result.add(downloadInfo);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return result;
    }

    /**
     * Selects the rows whose state is not FINISHED, then applies the same byte-count filter as
     * getAllDownloadInfo. For example, a row in another state with total 50 and downloaded 50 is
     * still dropped, and null is returned when no row matches.
     */
    public List<DownloadInfo> getAllUnFinishedDownloadInfo() {
        List<DownloadInfo> result = null;
        Cursor c = null;
        String sql;
        try {
            sql = "select * from " + DownloadDatabase.DownloadsTable.TABLE_NAME + " where " + DownloadDatabase.DownloadsTable.KEY_STATE
                    + " <> '" + DownloadInfo.DownloadState.FINISHED + "'";
            c = getReadableDatabase().rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                int iRowId = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_ROWID);
                int iId = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_ID);
                int iUrl = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_URL);
                int iFileDir = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_FILE_DIR);
                int iFileName = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_FILE_NAME);
                int iCreated = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_CREATED);
                int iElapsedTime = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_ELAPSED_TIME);
                int iDownloaded = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_DOWNLOADED);
                int iTotal = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_TOTAL);
                int iThreads = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_THREADS);
                int iState = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_STATE);
                int iType = c.getColumnIndex(DownloadDatabase.DownloadsTable.KEY_INSTALL_TYPE);

                result = new ArrayList<DownloadInfo>();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    DownloadInfo downloadInfo;
                    long RowId = c.getLong(iRowId);
                    String Id = c.getString(iId);
                    String URL = c.getString(iUrl);
                    String FILENAME = c.getString(iFileName);
                    String FileDir = c.getString(iFileDir);
                    Integer Threads = Integer.parseInt(c.getString(iThreads));
                    long Created = Long.parseLong(c.getString(iCreated));
                    long Downloaded = Long.parseLong(c.getString(iDownloaded));
                    long Total = Long.parseLong(c.getString(iTotal));
                    long ElapsedTime = Long.parseLong(c.getString(iElapsedTime));
                    int State = Integer.parseInt(c.getString(iState));
                    int installType = Integer.parseInt(c.getString(iType));
                    PartInfo[] parts = loadPartsFromDB(RowId);
                    downloadInfo = new DownloadInfo(RowId, Id, URL, FILENAME,
                            FileDir, Threads, Created, Downloaded, Total,
                            ElapsedTime, State, parts, installType);
                    if (parts != null) {
                        for (int i = 0; i < parts.length; i++) {
                            PartInfo partInfo = parts[i];
                            partInfo.info = downloadInfo;
                        }
                    }

                    if (downloadInfo.total != downloadInfo.downloaded || downloadInfo.total <= 0)
                        result.add(downloadInfo);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return result;
    }

    /**
     * Returns the part rows of one download as an array sized to the row count, in cursor order,
     * or null when there are none.
     */
    private PartInfo[] loadPartsFromDB(long downloadId) {
        Cursor c = null;
        PartInfo[] parts = null;
        String sql;
        try {
            // The parent id is compared as a quoted string with the integer download_id column.
            sql = "select * from " + DownloadDatabase.ThreadsTable.TABLE_NAME + " where " + DownloadDatabase.ThreadsTable.KEY_DOWNLOAD_ROWID + " = '" + downloadId + "'";
            c = getReadableDatabase().rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                int iRowId = c.getColumnIndex(DownloadDatabase.ThreadsTable.KEY_ROWID);
                int iFirstByte = c.getColumnIndex(DownloadDatabase.ThreadsTable.KEY_FIRST_BYTE);
                int iLastByte = c.getColumnIndex(DownloadDatabase.ThreadsTable.KEY_LAST_BYTE);
                int iDownloaded = c.getColumnIndex(DownloadDatabase.ThreadsTable.KEY_DOWNLOADED);
                parts = new PartInfo[c.getCount()];
                c.moveToFirst();
                for (int x = 0; x < parts.length; x++) {
                    PartInfo partInfo;
                    long RowId = c.getLong(iRowId);
                    long FirstByte = Long.parseLong(c.getString(iFirstByte));
                    long LastByte = Long.parseLong(c.getString(iLastByte));
                    long Downloaded = Long.parseLong(c.getString(iDownloaded));
                    partInfo = new PartInfo(RowId, downloadId, FirstByte,
                            LastByte, Downloaded, Downloaded < (LastByte - FirstByte));
                    parts[x] = partInfo;
                    c.moveToNext();
                }

            }
        } catch (Exception e) {
            // The array is created before the loop, so if a parse fails part-way, the array
            // returned still has null slots after the failed entry.
            DebugLog.log(TAG, "delete loadPartsFromDB");
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return parts;
    }

    /**
     * Clears both tables, downloads first. They run as two separate statements, so if the second
     * fails the first has already taken effect. Any exception is swallowed and the result is
     * false.
     */
    public boolean deleteAll() {
        try {
            String sql = "delete from " + DownloadDatabase.DownloadsTable.TABLE_NAME;
            getWritableDatabase().execSQL(sql);


            String sqlParts = "delete from " + DownloadDatabase.ThreadsTable.TABLE_NAME;
            getWritableDatabase().execSQL(sqlParts);
            return true;
        } catch (Exception e) {

        }
        return false;
    }

}
