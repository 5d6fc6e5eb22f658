/*
 * Close helper used in finally blocks across these modules, so a failed close never replaces the
 * method's own result.
 */
package com.letv.core;

import java.io.Closeable;

public class IOUtils {
	/**
	 * 关闭流，null及关闭时的异常均忽略
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
