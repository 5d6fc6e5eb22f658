/*
 * Stores the upgrade repeat count and check times through PreferenceUtil; reads give zero for a
 * value never written.
 */
package com.letv.component.upgrade.utils;

import android.content.Context;

import com.letv.component.upgrade.bean.UpgradeInfo;

/**
 * 后台下载服务使用的设置项
 */
public class UpgradePreferenceUtil {
	private static final String KEY_REPEAT_NUM = "upgrade_repeat_num";
	private static final String KEY_LAST_REMOTE_DOWN = "upgrade_last_remote_down";
	private static final String KEY_THIS_REMOTE_DOWN = "upgrade_this_remote_down";
	private static final String KEY_INIT_TIME = "upgrade_init_time";
	/** 默认的检测间隔：一天 */
	public static final long DEFAULT_INTERVAL = 24 * 60 * 60 * 1000L;
	private static final long HOUR = 60 * 60 * 1000L;

	public static int getUpgradeRepeatNum(Context context) {
		return PreferenceUtil.getInt(KEY_REPEAT_NUM, 0, context);
	}

	public static void addUpgradeRepeatNum(Context context) {
		// Reads the stored count and writes it back plus one, so 0 becomes 1 on the first call.
		PreferenceUtil.putInt(KEY_REPEAT_NUM, getUpgradeRepeatNum(context) + 1, context);
	}

	public static void clearUpgradeRepeatNum(Context context) {
		PreferenceUtil.putInt(KEY_REPEAT_NUM, 0, context);
	}

	public static long getUpgradeLastRemoteDownValue(Context context) {
		return PreferenceUtil.getLong(KEY_LAST_REMOTE_DOWN, 0, context);
	}

	public static void setUpgradeLastRemoteDownValue(long time, Context context) {
		PreferenceUtil.putLong(KEY_LAST_REMOTE_DOWN, time, context);
	}

	public static long getUpgradeThisRemoteDownValue(Context context) {
		return PreferenceUtil.getLong(KEY_THIS_REMOTE_DOWN, 0, context);
	}

	/**
	 * 下次检测时间 = now + 升级信息的提示间隔(小时)，没有升级信息或间隔时为一天；
	 * 说明文字(desc)保存在key下
	 */
	public static void setUpgradeThisRemoteDownValue(UpgradeInfo info, Context context, String key, long now) {
		// For example, promptInterval 6 gives 6 * 3,600,000 = 21,600,000 ms. A null info, or an
		// interval of 0 or less, uses DEFAULT_INTERVAL, 86,400,000 ms.
		long interval = info != null && info.getPromptInterval() > 0 ? info.getPromptInterval() * HOUR : DEFAULT_INTERVAL;
		// Stores an absolute time in the same units as now, not the interval itself.
		PreferenceUtil.putLong(KEY_THIS_REMOTE_DOWN, now + interval, context);
		// A null info stores "" under key.
		PreferenceUtil.putString(key, info == null ? "" : info.getDesc(), context);
	}

	public static long getUpgradeInitTime(Context context) {
		return PreferenceUtil.getLong(KEY_INIT_TIME, 0, context);
	}

	public static void setUpgradeInitTime(long time, Context context) {
		PreferenceUtil.putLong(KEY_INIT_TIME, time, context);
	}
}
