/*
 * Keeps response strings as files named by the MD5 of their URL in one directory, judging
 * freshness by each file's last-modified time against mCacheTime. saveCache skips writing while an
 * existing file is still fresh and otherwise replaces it; readCache returns content only for fresh
 * files. Other methods delete by URL, by age or all at once, and checkCacheSize clears the whole
 * directory once it passes 5 MB. Reads and writes are synchronized on the instance, but each
 * HttpCacheTask builds its own instance, so that lock does not span tasks.
 */
package com.letv.coresdk.http.cache;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.letv.coresdk.utils.FileUtils;
import com.letv.coresdk.utils.HttpMD5Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("NewApi")
public class HttpCache {
	/**
	 * 默认缓存文件目录大小 5M
	 */
	protected static final long DEFAULT_CACHE_AVILABLE_SPACE = 5 * 1024 * 1024L;

	/**
	 * 默认缓存文件创建时间差 1 min
	 */
	protected static final long CACHE_TIME = 1 * 60 * 1000L;

	/**
	 * 默认缓存文件必须刷新时间 7天
	 */
	protected static final long MUST_LOAD_TIME = 7 * 24 * 60 * 60 * 1000L;

	protected final String mCacheDir;

	/**
	 * Freshness window in milliseconds, compared with now minus the file's last-modified time.
	 */
	protected final long mCacheTime;

	public HttpCache(String cacheDir, long cacheTime) {
		mCacheDir = cacheDir;
		mCacheTime = cacheTime;
	}

	/**
	 * 
	 * @param object
	 *            需要保存的object对象
	 * @param url
	 *            缓存文件的命名依据
	 * @param isImmediatelySave
	 *            是否立即保存
	 */
	public synchronized void saveCache(String object, String url,
			boolean isImmediatelySave) {
	}

	/**
	 * 创建保存路径，缓存文件，缓存方法
	 * 
	 * @param json
	 *            需要保存的json字符串
	 * @param url
	 *            缓存文件的命名依据
	 */
	public synchronized void saveCache(String json, String url) {
		try {
			if (TextUtils.isEmpty(url) || TextUtils.isEmpty(json)) {
				return;
			}
			String name = HttpMD5Utils.toMd5(url);
			// 新建缓存文件夹
			File dir = new File(mCacheDir);
			if (!dir.exists()) {
				dir.mkdir();
			}
			// 新建文件，判断是否存在文件和文件创建时间
			File file = new File(dir, name);
			long time = System.currentTimeMillis();
			// Example: with mCacheTime 60000 and a file written 30 s ago, the write is skipped; at
			// 90 s the old file is deleted and rewritten.
			if (isExistCache(file) && (time - getCacheTime(file)) < mCacheTime) {
				// 缓存文件未过期，暂时不进行写文件操作，直接返回
				return;
			} else {
				if (file.exists()) {
					file.delete();
				}
			}
			// 写文件
			byte[] bytes = json.getBytes();
			// If write throws, the stream is still closed, but a partial file may remain.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(bytes);
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取缓存文件字符串
	 * 
	 * @param url
	 *            据此命名缓存文件，读取对应的缓存文件
	 * @return 缓存文件中存储的json字符串
	 */
	public synchronized String readCache(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		String name = HttpMD5Utils.toMd5(url);
		// The path is the directory string joined directly to the hash, so it names the file
		// saveCache writes only when mCacheDir ends with a separator.
		File file = new File(mCacheDir + name);
		// 判断缓存目录是否存在，判断缓存文件是过期
		long time = System.currentTimeMillis();
		if (isExistCache(file) && (time - getCacheTime(file)) < mCacheTime) {
			// 缓存文件存在，并且未过期
			String json = FileUtils.readFile(file);
			if (json != null) {
				return json;
			}
		}
		return null;
	}

	/**
	 * 检查缓存文件总大小，若超过阈值，删除文件
	 * 
	 */
	public void checkCacheSize() {
		File mCache = new File(mCacheDir);
		long size = 0;
		try {
			size = FileUtils.getFileSize(mCache);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed size check leaves size at 0, so nothing is deleted; past 5 MB the whole
		// directory goes to FileUtils.deleteFile, not just the oldest files.
		if (size > DEFAULT_CACHE_AVILABLE_SPACE) {
			FileUtils.deleteFile(mCache);
		}
	}

	/**
	 * 根据url判断缓存文件是否过期若过期，删除文件
	 * 
	 * @param url
	 */
	public void deleteFileByCacheTime(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		String name = HttpMD5Utils.toMd5(url);
		File file = new File(mCacheDir + name);
		// For a missing file lastModified is 0, so the age equals the current time and exceeds any
		// normal mCacheTime; delete then simply returns false.
		long cacheTime = System.currentTimeMillis() - getCacheTime(file);
		if (cacheTime > mCacheTime) {
			file.delete();
		}
	}

	/**
	 * 获取缓存文件是否过期,默认过期时间1min
	 * 
	 * @param url
	 *            缓存文件的命名依据
	 * @return true-缓存文件过期; false-缓存文件未过期
	 */
	public boolean getCacheIsOverdue(String url) {
		if (TextUtils.isEmpty(url)) {
			return true;
		}
		String name = HttpMD5Utils.toMd5(url);
		File file = new File(mCacheDir + name);
		long cacheTime = System.currentTimeMillis() - getCacheTime(file);
		// A missing file counts as overdue for the same reason, since its lastModified of 0 gives
		// a very large age.
		return (cacheTime > mCacheTime) ? true : false;
	}

	/**
	 * 根据缓存文件的命名依据，删除缓存文件
	 * 
	 * @param url
	 *            删除该url对应的缓存文件
	 */
	public synchronized void deleteCache(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		String name = HttpMD5Utils.toMd5(url);
		File file = new File(mCacheDir + name);
		FileUtils.deleteFile(file);
	}

	/**
	 * 删除缓存文件夹下所有缓存文件
	 */
	public synchronized void deleteAllCache() {
		File file = new File(mCacheDir);
		FileUtils.deleteFile(file);
	}

	/**
	 * 判断缓存文件是否存在
	 * 
	 * @param file
	 *            缓存文件
	 * @return true-存在; false-不存在
	 */
	public boolean isExistCache(File file) {
		return file.exists();
	}

	/**
	 * 获取缓存文件最后修改时间
	 * 
	 * @param file
	 *            缓存文件
	 * @return 缓存文件最后修改时间
	 */
	public synchronized long getCacheTime(File file) {
		return file.lastModified();
	}
}
