/*
 * File copying plus stream closing, with closing handed to the core IOUtils.
 */
package letv.plugin.framework.utils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
	public static void closeStream(Closeable stream) {
		com.letv.core.IOUtils.closeStream(stream);
	}

	/**
	 * 复制文件，失败时只打印异常
	 */
	public static void copyFile(String from, String to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			// Copies in 8 KB chunks, writing only the len bytes each read returned.
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (Exception e) {
			// A failure such as a missing source is only printed, so the caller gets no signal and
			// the target may be partial or absent; finally still closes both streams.
			e.printStackTrace();
		} finally {
			closeStream(in);
			closeStream(out);
		}
	}
}
