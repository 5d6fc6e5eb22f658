/*
 * Keeps the download records of upgrade packages in a database through an ORMLite DAO, and deletes
 * the package files those records point at. A single lazily created instance obtains the DAO once
 * from UpgradeDBHelper, and every query, insert, update and delete goes through it. Methods ending
 * in Quietly catch the SQL exception and report failure as false or null, so callers test return
 * values instead of handling exceptions. The setters and getters that take an UpgradeInfo first
 * check that a record with the info's id exists, then load it by id, change one field and write it
 * back.
 */
package com.letv.upgrade.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.letv.core.ContextProvider;
import com.letv.upgrade.db.UpgradeDBHelper;
import com.letv.upgrade.entity.UpgradeInfo;
import com.letv.upgrade.record.DownloadRecord;
import com.letv.upgrade.status.DownloadStatus;
import com.letv.upgrade.utils.FileUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Package-private, so only classes in this package reach the records, and access goes through
 * getInstance.
 */
class DownloadRecordManager {

    /**
     * Volatile, so a reader outside the lock in getInstance never sees a manager whose
     * construction has not finished.
     */
    private static volatile DownloadRecordManager sManager;
    private final Context mContext;
    private UpgradeDBHelper dbHelper;
    private Dao<DownloadRecord, Integer> downloadRecordDao;

    // 对查询字段的描述
    private static final String QUERY_FIELD_ID = "id";
    private static final String QUERY_FIELD_VERSION_CODE = "versionCode";

    /**
     * Reads the application context from ContextProvider, so that provider must be initialized
     * before the first getInstance call; UpgradeManager.getInstance does this first.
     */
    private DownloadRecordManager() {
        mContext = ContextProvider.getApplicationContext();
        try {
            downloadRecordDao = getHelper(mContext).getDownloadRecordDao();
        } catch (SQLException e) {}
    }

    /**
     * Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from each building a
     * manager.
     */
    static DownloadRecordManager getInstance() {
        if (sManager == null) {
            synchronized (DownloadRecordManager.class) {
                if (sManager == null) {
                    sManager = new DownloadRecordManager();
                }
            }
        }
        return sManager;
    }

    /**
     * Creates the helper on first use and caches it in dbHelper; with a null context and no cached
     * helper it returns null.
     */
    private UpgradeDBHelper getHelper(Context context) {
        if (dbHelper == null && context != null) {
            dbHelper = UpgradeDBHelper.getHelper(context);
        }

        return dbHelper;
    }

    // 清理无效下载记录及相应的无效下载文件
    void cleanDownloadRecordsAndFiles() {
        // Only COMPLETED and PAUSED_BY_USER records survive; for example a record left in READY or
        // any other state loses both its file and its row. UpgradeManager runs this once when its
        // singleton is built. If the query fails, nothing is deleted.
        List<DownloadRecord> downloadRecords = queryRecordAllQuietly();
        if (downloadRecords == null) {
            return;
        }

        for (DownloadRecord record : downloadRecords) {
            if (!(record.getState().equals(DownloadStatus.COMPLETED.name())
                    || record.getState().equals(DownloadStatus.PAUSED_BY_USER.name()))) {
                // 若下载状态不是 COMPLETED 且不是 PAUSED_BY_USER，则删除下载记录及相应的下载文件
                deleteDestinationFile(record.getFileName());
                deleteRecordQuietly(record.getId());
            }
        }
    }

    // 只要 id 相同，不考虑 versionCode
    boolean isRecordExistQuietly(int id) {
        try {
            // Any exception, not just SQLException, yields false, so false means either no
            // matching row or a failed query.
            List<DownloadRecord> recordList = downloadRecordDao.queryForEq(QUERY_FIELD_ID, id);

            return listNotEmpty(recordList);
        } catch (Exception e) {
            return false;
        }
    }

    // 当 id 和 versionCode 都相同才认为是相同的下载记录
    boolean isRecordExistQuietly(int id, int versionCode) {
        try {
            // The Args query passes both values as bound arguments, and a row matches only when id
            // and versionCode are both equal, so a record with id 3 and versionCode 10 does not
            // match a query for id 3 and versionCode 11.
            Map<String, Object> fieldValues = new HashMap<String, Object>();
            // 设置查询字段
            fieldValues.put(QUERY_FIELD_ID, id);
            fieldValues.put(QUERY_FIELD_VERSION_CODE, versionCode);
            // 执行查询
            List<DownloadRecord> recordList = downloadRecordDao.queryForFieldValuesArgs(fieldValues);

            return listNotEmpty(recordList);
        } catch (Exception e) {
            return false;
        }
    }

    List<DownloadRecord> queryRecordAllQuietly() {
        try {
            // Returns null, not an empty list, when the query fails; callers check for null before
            // iterating.
            return downloadRecordDao.queryForAll();
        } catch (SQLException e) {
            return null;
        }
    }

    // 只要 id 相同，就认为是相同的下载记录，不考虑 versionCode，如果有多条记录，只返回第一条
    private DownloadRecord queryRecord(int id) throws SQLException {
        List<DownloadRecord> recordList = downloadRecordDao.queryForEq(QUERY_FIELD_ID, id);

        if (listNotEmpty(recordList)) {
            return recordList.get(0);
        } else {
            return null;
        }
    }

    // 只要 id 相同，就认为是相同的下载记录，不考虑 versionCode，如果有多条记录，只返回第一条
    DownloadRecord queryRecordQuietly(int id) {
        try {
            return queryRecord(id);
        } catch (SQLException e) {
            return null;
        }
    }

    // 当 id 和 versionCode 都相同才认为是相同的下载记录
    private DownloadRecord queryRecord(int id, int versionCode) throws SQLException {
        Map<String, Object> fieldValues = new HashMap<String, Object>();
        // 设置查询字段
        fieldValues.put(QUERY_FIELD_ID, id);
        fieldValues.put(QUERY_FIELD_VERSION_CODE, versionCode);
        // 执行查询
        List<DownloadRecord> recordList = downloadRecordDao.queryForFieldValuesArgs(fieldValues);

        if (listNotEmpty(recordList)) {
            return recordList.get(0);
        } else {
            return null;
        }
    }

    // 当 id 和 versionCode 都相同才认为是相同的下载记录，如果有多条记录，只返回第一条
    DownloadRecord queryRecordQuietly(int id, int versionCode) {
        try {
            return queryRecord(id, versionCode);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * True only when create reports exactly one inserted row; a zero count or a SQL exception both
     * give false.
     */
    boolean insertRecordQuietly(DownloadRecord record) {
        boolean isInsertSucess = true;

        try {
            int insertedRows = downloadRecordDao.create(record);

            if (insertedRows != 1) {
                isInsertSucess = false;
            }
        } catch (SQLException e) {
            isInsertSucess = false;
        }

        return isInsertSucess;
    }

    // 仅更新是否成功返回值，不考虑 update 方法的其它返回值
    private void updateRecord(DownloadRecord record) throws SQLException {
        downloadRecordDao.update(record);
    }

    // 仅更新是否成功返回值，不考虑 update 方法的其它返回值
    boolean updateRecordQuietly(DownloadRecord record) {
        boolean isUpdateSucess = true;

        try {
            updateRecord(record);
        } catch (SQLException e) {
            isUpdateSucess = false;
        }

        return isUpdateSucess;
    }

    // 判断传入的查询结果列表 recordList 是否有效，也即查询结果是否有效
    private boolean listNotEmpty(List<DownloadRecord> recordList) {
        if (null != recordList && recordList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A delete builder with no where clause removes every row of the download record table; the
     * package files are left on disk.
     */
    boolean deleteRecordAllQuietly() {
        boolean isDeleteSucess = true;

        try {
            downloadRecordDao.deleteBuilder().delete();
        } catch (SQLException e) {
            isDeleteSucess = false;
        }

        return isDeleteSucess;
    }

    /**
     * Deletes by primary key and returns true even when no row had that id, since only an
     * exception turns the result false.
     */
    boolean deleteRecordQuietly(int id) {
        boolean isDeleteSucess = true;

        try {
            downloadRecordDao.deleteById(id);
        } catch (SQLException e) {
            isDeleteSucess = false;
        }

        return isDeleteSucess;
    }

    boolean deleteRecordQuietly(DownloadRecord deleteRecord) {
        boolean isDeleteSucess = true;

        try {
            downloadRecordDao.delete(deleteRecord);
        } catch (SQLException e) {
            isDeleteSucess = false;
        }

        return isDeleteSucess;
    }

    // 释放数据库帮助类资源
    void close() {
        // dbHelper is only set by getHelper, so this does nothing if the helper was never
        // obtained.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Copies the server's upgrade info into a new, unsaved record in READY state with zero
     * progress and an empty local path, storing the given name as fileName. The caller must still
     * pass it to insertRecordQuietly to persist it.
     */
    DownloadRecord buildNewRecord(final UpgradeInfo createInfo, String createLocal_path) {
        final DownloadRecord createRecord = new DownloadRecord();
        createRecord.setId(createInfo.getId());
        createRecord.setStatus(createInfo.getStatus());
        createRecord.setMessage(createInfo.getMessage());
        createRecord.setTerminalUuid(createInfo.getTerminalUuid());
        createRecord.setDescription(createInfo.getDescription());
        createRecord.setPublishTime(createInfo.getPublishTime());
        createRecord.setVersionUrl(createInfo.getVersionUrl());
        createRecord.setFileName(createLocal_path);
        createRecord.setVersionName(createInfo.getVersionName());
        createRecord.setState(DownloadStatus.READY.name());
        createRecord.setLocal_path("");
        createRecord.setDownloaded_size(0);
        createRecord.setDownloaded_percentage(0);
        return createRecord;
    }

    /**
     * Returns false for a null info or when no record has its id, otherwise the result of the
     * update; only the state field changes.
     */
    boolean setRecordState(UpgradeInfo lastInfo, String statusToSet) {
        if (lastInfo == null) {
            return false;
        }
        boolean bRecordExists = isRecordExistQuietly(lastInfo.getId());

        if (bRecordExists) {
            DownloadRecord record = queryRecordQuietly(lastInfo.getId());
            record.setState(statusToSet);
            return updateRecordQuietly(record);
        } else {
            return false;
        }
    }

    /**
     * Deletes the files and rows of every stored record.
     */
    boolean deleteRecordAndFileQuietly() {
        List<DownloadRecord> queryRecordAllQuietly = queryRecordAllQuietly();

        if (queryRecordAllQuietly != null && queryRecordAllQuietly.size() != 0) {
            boolean allSuccess = true;

            for (DownloadRecord record : queryRecordAllQuietly) {
                // Every record and file is tried even after a failure; the result tells whether all
                // succeeded. An empty or null list returns true.
                allSuccess = deleteDestinationFile(record.getFileName()) && allSuccess;
                allSuccess = deleteRecordQuietly(record.getId()) && allSuccess;
            }
            return allSuccess;
        } else {
            return true;
        }
    }

    /**
     * The && short-circuits, so the row is deleted only when a file for the name was found and
     * deleted; otherwise the row stays and the result is false.
     */
    boolean deleteRecordAndFileQuietly(UpgradeInfo lastInfo, String lastLegalFileName) {
        if (lastInfo == null) {
            return false;
        }
        boolean bRecordExists = isRecordExistQuietly(lastInfo.getId());

        if (bRecordExists) {
            return deleteDestinationFile(lastInfo, lastLegalFileName)
                    && deleteRecordQuietly(lastInfo.getId());
        } else {
            return false;
        }
    }

    /**
     * Works like the no-argument version but over the given list; a null or empty list returns
     * true without touching anything.
     */
    boolean deleteRecordAndFileQuietly(List<DownloadRecord> toDeleteRecordList) {
        if (toDeleteRecordList != null && toDeleteRecordList.size() != 0) {
            boolean allSuccess = true;

            for (DownloadRecord record : toDeleteRecordList) {
                allSuccess = deleteDestinationFile(record.getFileName()) && allSuccess;
                allSuccess = deleteRecordQuietly(record.getId()) && allSuccess;
            }
            return allSuccess;
        } else {
            return true;
        }
    }

    /**
     * Stores the downloaded byte count and a whole percentage on the record with the info's id;
     * false for a null info or no such record.
     */
    boolean setRecordProgress(UpgradeInfo lastInfo, long downloaded_size, long totalSize) {
        if (lastInfo == null) {
            return false;
        }
        if (isRecordExistQuietly(lastInfo.getId())) {
            final DownloadRecord recordQuietly = queryRecordQuietly(lastInfo.getId());
            recordQuietly.setDownloaded_size(downloaded_size);
            // Computed in long arithmetic and then narrowed, for example 512000 of 2048000 bytes
            // gives 51200000 / 2048000 = 25; totalSize must be nonzero, as long division by zero
            // throws ArithmeticException.
            recordQuietly.setDownloaded_percentage((int) (downloaded_size * 100 / totalSize));
            return updateRecordQuietly(recordQuietly);
        } else {
            return false;
        }
    }

    /**
     * Returns 0 both for a null info and when no record exists, so 0 cannot tell a fresh download
     * from a missing record.
     */
    long getRecordProgress(UpgradeInfo lastInfo) {
        if (lastInfo == null) {
            return 0;
        }
        if (isRecordExistQuietly(lastInfo.getId())) {
            final DownloadRecord recordQuietly = queryRecordQuietly(lastInfo.getId());
            return recordQuietly.getDownloaded_size();
        } else {
            return 0;
        }
    }

    boolean setRecordURL(UpgradeInfo lastInfo, String url) {
        // The null test comes first in the && so getId is never called on a null info.
        if (lastInfo != null && isRecordExistQuietly(lastInfo.getId())) {
            final DownloadRecord recordQuietly = queryRecordQuietly(lastInfo.getId());
            recordQuietly.setVersionUrl(url);
            return updateRecordQuietly(recordQuietly);
        } else {
            return false;
        }
    }

    String getRecordURL(UpgradeInfo lastInfo) {
        // Null for a null info or a missing record.
        if (lastInfo != null && isRecordExistQuietly(lastInfo.getId())) {
            final DownloadRecord recordQuietly = queryRecordQuietly(lastInfo.getId());
            return recordQuietly.getVersionUrl();
        } else {
            return null;
        }
    }

    /**
     * Looks for the file in external download storage first and falls back to internal storage
     * only when FileUtils returns no external file; true means a file object was found and handed
     * to deleteFile, whatever deleteFile then did.
     */
    boolean deleteDestinationFile(final UpgradeInfo lastInfo, final String lastLegalFileName) {
        File destination = FileUtils.getExternalDownloadFile(lastLegalFileName);
        if (destination != null) {
            FileUtils.deleteFile(destination);
            return true;
        } else {
            destination = FileUtils.getInternalDownloadFile(lastLegalFileName);
            if (destination != null) {
                FileUtils.deleteFile(destination);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Same lookup as the two-argument version, keyed only by the file name.
     */
    boolean deleteDestinationFile(final String lastLegalFileName) {
        File destination = FileUtils.getExternalDownloadFile(lastLegalFileName);
        if (destination != null) {
            FileUtils.deleteFile(destination);
            return true;
        } else {
            destination = FileUtils.getInternalDownloadFile(lastLegalFileName);
            if (destination != null) {
                FileUtils.deleteFile(destination);
                return true;
            } else {
                return false;
            }
        }
    }

}
