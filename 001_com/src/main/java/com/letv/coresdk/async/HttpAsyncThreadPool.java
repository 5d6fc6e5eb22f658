/*
 * Lazily created shared pool for request work, with three fixed threads and an unbounded queue. At
 * most three requests run at once and the rest wait.
 */
package com.letv.coresdk.async;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步请求线程池
 */
public class HttpAsyncThreadPool {
	private final static int SIZE = 3;
	private static ThreadPoolExecutor mPool;

	public static synchronized ThreadPoolExecutor getThreadPoolInstance() {
		if (mPool == null) {
			mPool = new ThreadPoolExecutor(SIZE, SIZE, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		}
		return mPool;
	}

	public static synchronized void shutdownPool() {
		// shutdown lets queued work finish, and clearing the field makes the next
		// getThreadPoolInstance build a fresh pool.
		if (mPool != null) {
			mPool.shutdown();
			mPool = null;
		}
	}
}
