/*
 * Collects regular files from a directory tree, with a limit on how deep it goes.
 */
package com.letv.component.feedback.utils;

import java.io.File;
import java.util.List;

public class FileUtils {
	/**
	 * 列出dir下的文件，并向下深入depth层子目录
	 */
	public static void list(File dir, List<File> out, int depth) {
		File[] files = dir.listFiles();
		// listFiles returns null for unreadable paths and for non-directories, so such a dir adds
		// nothing.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile()) {
				out.add(f);
			} else if (f.isDirectory() && depth > 0) {
				list(f, out, depth - 1);
			}
		}
	}

	/**
	 * 递归列出dir下全部文件
	 */
	public static void listAllFiles(File dir, List<File> out) {
		list(dir, out, Integer.MAX_VALUE);
	}
}
