/*
 * A Runnable that writes one URL's response string into the cache directory at mCachePath, using a
 * new HttpCache with a one-minute freshness window. It prints any exception instead of propagating
 * it.
 */
package com.letv.coresdk.http.cache;

/**
 * 缓存文件任务
 */
public class HttpCacheTask implements Runnable {
	private final String mUrl;
	private final String mCacheObject;
	private final String mCachePath;

	public HttpCacheTask(String url, String object, String path) {
		mUrl = url;
		mCacheObject = object;
		mCachePath = path;
	}

	@Override
	public void run() {
		try {
			HttpCache httpCache = new HttpCache(mCachePath, 1 * 60 * 1000L);
			httpCache.saveCache(mCacheObject, mUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
