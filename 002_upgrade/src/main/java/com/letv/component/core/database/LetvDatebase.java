/*
 * One static SQLiteOpenHelper serves every instance, and each initDatebase call replaces it. Until
 * one has been registered, the getters throw NullPointerException.
 */
package com.letv.component.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * 进程内共用的数据库：initDatebase注册IDatabaseHelperAgent后，子类通过
 * getReadableDatabase/getWritableDatabase访问
 */
public class LetvDatebase {
	private static SQLiteOpenHelper sHelper;

	public static synchronized void initDatebase(Context context, final IDatabaseHelperAgent agent) {
		// With a path, the name becomes the full file path: path /x/db and name a.db give
		// /x/db/a.db. Without a path, the plain name goes to the helper.
		String name = agent.getDBPath() == null ? agent.getDBName() : new File(agent.getDBPath(), agent.getDBName()).getPath();
		// The application context keeps the helper from holding on to a shorter-lived context.
		sHelper = new SQLiteOpenHelper(context.getApplicationContext(), name, agent.getCurorFactory(), agent.getDBVersion()) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				agent.onCreate(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				agent.onUpgrade(db, oldVersion, newVersion);
			}

			@Override
			public void onOpen(SQLiteDatabase db) {
				agent.onOpen(db);
			}
		};
	}

	public SQLiteDatabase getReadableDatabase() {
		return sHelper.getReadableDatabase();
	}

	public SQLiteDatabase getWritableDatabase() {
		return sHelper.getWritableDatabase();
	}
}
