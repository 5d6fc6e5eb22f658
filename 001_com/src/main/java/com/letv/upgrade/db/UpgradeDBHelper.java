/*
 * ORMLite SQLite helper for the upgrade.sqlite database, which holds the DownloadRecord table. One
 * static helper is shared, and a counter tracks its users: each getHelper adds one and each close
 * removes one. The real close happens only when the count falls to zero. At schema version 2, an
 * upgrade drops and recreates the table, so stored download records are lost.
 */
package com.letv.upgrade.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.letv.upgrade.record.DownloadRecord;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class UpgradeDBHelper extends OrmLiteSqliteOpenHelper {

    /** 数据库名称 */
    private static final String DB_NAME = "upgrade.sqlite";
    /** 数据库版本号 */
    private static final int DB_VERSION = 2;
    private static UpgradeDBHelper helper = null;
    /** DAO对象 */
    private static Dao<DownloadRecord, Integer> downloadRecordDao = null;
    /** 连接计数 */
    private final static AtomicInteger usageCounter = new AtomicInteger(0);

    public UpgradeDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /** 获取Helper实例 */
    public static synchronized UpgradeDBHelper getHelper(Context context) {
        // Only the first caller's context builds the helper; contexts passed later are ignored
        // until close resets helper to null.
        if (helper == null) {
            helper = new UpgradeDBHelper(context);
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    /** 
     * 创建数据表 <br/>
     * 
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // onCreate cannot throw the checked SQLException, so it is wrapped in a
            // RuntimeException.
            TableUtils.createTable(connectionSource, DownloadRecord.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVer, int newVer) {
        try {
            // The true argument ignores errors during the drop, so a missing table does not stop
            // the recreate that follows.
            TableUtils.dropTable(connectionSource, DownloadRecord.class, true);
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<DownloadRecord, Integer> getDownloadRecordDao() throws SQLException {

        // Caches the DAO in a static field on first use; close clears it, so a reopened helper
        // fetches a new DAO.
        return null == downloadRecordDao ? downloadRecordDao = getDao(DownloadRecord.class) : downloadRecordDao;

    }

    /** 关闭数据库 */
    @Override
    public void close() {
        // The database is really closed only when the count returns to 0. Extra close calls push
        // the count below 0, so it never reaches 0 again. getHelper holds the same lock, so a
        // helper it hands out is not closed meanwhile.
        synchronized (UpgradeDBHelper.class) {
            if (0 == usageCounter.decrementAndGet()) {
                super.close();
                // Clearing helper makes the next getHelper build a new instance instead of
                // returning the closed one.
                downloadRecordDao = null;
                helper = null;
            }
        }
    }

}
