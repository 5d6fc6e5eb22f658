/*
 * Shuts down the async HTTP pool, the cache-writing pool and the domain manager's pool in one
 * call.
 */
package com.letv.coresdk.http;

import com.letv.coresdk.async.HttpAsyncThreadPool;
import com.letv.coresdk.http.cache.CacheThreadPool;
import com.letv.coresdk.utils.DomainManagerController;

public class HttpPoolManager {
	public static void shutDownPool() {
		HttpAsyncThreadPool.shutdownPool();
		CacheThreadPool.shutdownPool();
		DomainManagerController.getInstance().shutdownPool();
	}
}
