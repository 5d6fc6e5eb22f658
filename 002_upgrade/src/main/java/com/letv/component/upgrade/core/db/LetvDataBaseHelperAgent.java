/*
 * Provides the database name, version and create and upgrade steps for the upgrade tables through
 * the IDatabaseHelperAgent interface, which UpgradeDbInitialUtil passes to LetvDatebase. Creation
 * builds the downloads table and then the parts table. An upgrade drops both tables and builds
 * them again.
 */
package com.letv.component.upgrade.core.db;

import android.database.sqlite.SQLiteDatabase;

import com.letv.component.core.database.IDatabaseHelperAgent;
import com.letv.component.utils.DebugLog;

public class LetvDataBaseHelperAgent implements IDatabaseHelperAgent {
    public static final String AUTHORITY = "com.letv.component.upgrade";
    public static final int DATABASE_VERSION = 1;
    public static String DATABASE_NAME = "letv_upgrade.db";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The downloads table is created first because the parts table declares a foreign key to
        // it.
        db.execSQL(DownloadDatabase.DownloadsTable.TABLE_CREATE);
        DebugLog.log("LepaiDatebaseHelperAgent", "创建DownloadsTable表成功");
        db.execSQL(DownloadDatabase.ThreadsTable.TABLE_CREATE);
        DebugLog.log("LepaiDatebaseHelperAgent", "创建ThreadsTable表成功");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
    }

    @Override
    public String getDBName() {
        return DATABASE_NAME;
    }

    @Override
    public SQLiteDatabase.CursorFactory getCurorFactory() {
        return null;
    }

    @Override
    public int getDBVersion() {
        return DATABASE_VERSION;
    }

    /**
     * Drops both tables and recreates them, so all stored download and part rows are lost on any
     * version change.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DownloadDatabase.DownloadsTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DownloadDatabase.ThreadsTable.TABLE_NAME);
        onCreate(db);
    }

    @Override
    public String getDBPath() {
        return null;
    }

}
