/*
 * Packs a set of files into one zip archive. Entries are named relative to the archive's folder,
 * and the archive is deleted if anything fails.
 */
package com.letv.component.feedback.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	/**
	 * 把files压缩为zipFile，每个文件以相对zipFile所在目录的路径为条目；失败时删除不完整的zipFile
	 */
	public static void zipFiles(Collection<File> files, File zipFile) {
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			byte[] buf = new byte[8192];
			// Example: archive /d/a.zip and file /d/logs/x.txt give the entry logs/x.txt, while a
			// file outside /d keeps its absolute path.
			URI root = zipFile.getAbsoluteFile().getParentFile().toURI();
			for (File f : files) {
				// Skips the archive itself, so listing its own folder does not zip the file being
				// written.
				if (f.equals(zipFile)) {
					continue;
				}
				out.putNextEntry(new ZipEntry(root.relativize(f.getAbsoluteFile().toURI()).getPath()));
				InputStream in = new FileInputStream(f);
				try {
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					in.close();
				}
				out.closeEntry();
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as an unreadable file or a duplicate entry name, closes the stream
			// and removes the partial archive.
			com.letv.core.IOUtils.closeStream(out);
			zipFile.delete();
		}
	}
}
