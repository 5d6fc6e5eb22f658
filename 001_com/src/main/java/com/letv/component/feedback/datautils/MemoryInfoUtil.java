/*
 * Reports memory totals: installed RAM from /proc/meminfo in KB and SD card capacity in bytes. A
 * result of 0 means the value was unreadable or the card is unmounted.
 */
package com.letv.component.feedback.datautils;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;

public class MemoryInfoUtil {
	/**
	 * /proc/meminfo中的MemTotal(KB)，读取不到时返回0
	 */
	public static long getMemTotal() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					// Every non-digit character is removed; example: "MemTotal:   2048000 kB"
					// becomes 2048000.
					return Long.parseLong(line.replaceAll("\\D", ""));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			com.letv.core.IOUtils.closeStream(reader);
		}
		return 0;
	}

	/**
	 * SD卡总大小(byte)，未挂载时返回0
	 */
	public static long getSDCardMemory() {
		// Only the plain mounted state counts, so a card mounted read-only also reports 0.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}
}
