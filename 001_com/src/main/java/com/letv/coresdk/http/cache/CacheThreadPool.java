/*
 * Provides a lazily built shared executor for cache writes, with three core threads, five maximum,
 * an unbounded queue and a 3 s idle keep-alive. shutdownPool stops it and clears the field, so the
 * next getThreadPoolInstance builds a new one.
 */
package com.letv.coresdk.http.cache;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 缓存数据线程池
 */
public class CacheThreadPool {
	private final static int SIZE = 3;
	private final static int MAX_SIZE = 5;
	private static ThreadPoolExecutor mPool;

	public static ThreadPoolExecutor getThreadPoolInstance() {
		if (mPool == null) {
			synchronized (CacheThreadPool.class) {
				if (mPool == null) {
					mPool = new ThreadPoolExecutor(SIZE, MAX_SIZE, 3,
							TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
				}

			}
		}
		return mPool;
	}

	public static void shutdownPool() {
		if (mPool != null) {
			mPool.shutdown();
			mPool = null;
		}
	}
}
