/*
 * LetvDatebase builds its shared SQLiteOpenHelper from these values and forwards that helper's
 * create, open and upgrade callbacks here.
 */
package com.letv.component.core.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库的名称、版本、建表及升级，由使用方提供
 */
public interface IDatabaseHelperAgent {
	void onCreate(SQLiteDatabase db);

	void onOpen(SQLiteDatabase db);

	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	String getDBName();

	SQLiteDatabase.CursorFactory getCurorFactory();

	int getDBVersion();

	/** 数据库所在目录，null时使用应用默认目录 */
	String getDBPath();
}
