/*
 * File helpers for whole-file reads, recursive size and deletion.
 */
package com.letv.coresdk.utils;

import java.io.File;
import java.io.FileInputStream;

public class FileUtils {
	/**
	 * 读取文件全部内容(UTF-8)，失败时返回null
	 */
	public static String readFile(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// Sized from the length at open time. The loop stops at end of file or when the buffer
			// is full, and only the bytes actually read are decoded, so a file that shrank still
			// reads correctly.
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			int len;
			while (off < data.length && (len = in.read(data, off, data.length - off)) != -1) {
				off += len;
			}
			return new String(data, 0, off, "UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			com.letv.core.IOUtils.closeStream(in);
		}
	}

	/**
	 * 文件或文件夹(递归)的大小
	 */
	public static long getFileSize(File file) throws Exception {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		// A folder that cannot be listed counts as 0 bytes instead of failing.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFileSize(f);
			}
		}
		return size;
	}

	public static void deleteFile(File file) {
		com.letv.upgrade.utils.FileUtils.deleteFile(file);
	}
}
