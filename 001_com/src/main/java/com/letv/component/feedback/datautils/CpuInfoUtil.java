/*
 * Reads basic hardware facts: the processor name from /proc/cpuinfo, the core count the VM sees,
 * and the total bytes of the data partition.
 */
package com.letv.component.feedback.datautils;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;

public class CpuInfoUtil {
	/**
	 * /proc/cpuinfo中的处理器名称(Hardware、model name或Processor)，读取不到时返回空串
	 */
	public static String getCpuInfo() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines with no colon, or that start with one, get an empty key and are skipped.
				// The first matching line wins; for example "Hardware\t: X" returns "X".
				int i = line.indexOf(':');
				String key = i > 0 ? line.substring(0, i).trim() : "";
				if (key.equals("Hardware") || key.equals("model name") || key.equals("Processor")) {
					return line.substring(i + 1).trim();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			com.letv.core.IOUtils.closeStream(reader);
		}
		return "";
	}

	public static int getNumCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * 内部存储总大小(byte)
	 */
	public static long getTotalInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Block count times block size, both as long, so a large partition does not overflow int.
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}
}
