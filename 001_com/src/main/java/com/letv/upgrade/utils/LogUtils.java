/*
 * Logging and date helpers. One writes a list between a prefix and a suffix as a single info line;
 * the other formats the current time with a pattern the caller supplies.
 */
package com.letv.upgrade.utils;

import com.letv.core.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogUtils {
	/**
	 * 打印出一个列表。</br></br>
	 * 格式如下：</br></br>
	 * 【prefixStr】 [list] 【suffixStr】</br></br>
	 * 列表元素间的默认分割符为 ", " </br></br>
	 * 实现上，其内容可能是较为耗时的，
	 * 因此应尽量在debug模式或mLogger支持开关的条件下才使用
	 */
	public static void logList(Logger mLogger, String prefixStr, List list, String suffixStr) {
		if(mLogger == null){
			return;
		}
		if (prefixStr == null) {
			prefixStr = "";
		}
		if (suffixStr == null) {
			suffixStr = "";
		}
		if (list == null) {
			mLogger.i(prefixStr + " " + "null" + " " + suffixStr);
			return;
		}
		// For example, prefix "urls:", list [a, b] and a null suffix give "urls: [a, b] " with a
		// trailing space.
		mLogger.i(prefixStr + " " + list.toString() + " " + suffixStr);
	}

	/**
	 * 根据指定的模板格式化当前日期
	 */
	public static String dateFormat(String template) {
		SimpleDateFormat df = new SimpleDateFormat(template, Locale.getDefault());
		return df.format(new Date());
	}
}
