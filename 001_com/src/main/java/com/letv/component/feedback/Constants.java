/*
 * Resolves the feedback log folder under the app's internal files directory and creates it on
 * first use. FeedbackCmd uses it for log zipping and for speed-test results.
 */
package com.letv.component.feedback;

import android.content.Context;

import java.io.File;

public class Constants {
	/** 日志目录名 */
	public static final String LOG_DIR = "feedback_log";

	/**
	 * 反馈日志目录：应用files目录下的feedback_log，不存在时创建
	 */
	public static String getLogDir(Context context) {
		File dir = new File(context.getFilesDir(), LOG_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath();
	}
}
