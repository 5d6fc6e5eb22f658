/*
 * Runs one request in the background and reports it on the main thread. execute queues work on
 * HttpAsyncThreadPool: the subclass builds the address, doRequest serves it from cache or the
 * network, parseData turns the text into a bean, and onDataResponse forwards the outcome to the
 * TaskCallBack. On a network failure, requestData may retry through retryRequest, which swaps the
 * domain for the next IP from an HttpDomainManager. Subclasses enable this by overriding
 * isNeedIpPolling and getHttpDomainManager.
 */
package com.letv.coresdk.async;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.letv.coresdk.http.LetvHttpConstant;
import com.letv.coresdk.http.bean.LetvDataHull;
import com.letv.coresdk.http.bean.LetvHttpBaseBean;
import com.letv.coresdk.http.cache.CacheThreadPool;
import com.letv.coresdk.http.cache.HttpCache;
import com.letv.coresdk.http.cache.HttpCacheTask;
import com.letv.coresdk.http.impl.LetvBaseParameter;
import com.letv.coresdk.http.impl.LetvHttpBaseUrlBuilder;
import com.letv.coresdk.http.impl.LetvHttpClient;
import com.letv.coresdk.utils.ApnChecker;
import com.letv.coresdk.utils.HttpDomainManager;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 异步网络请求：在线程池中构建地址、请求、失败时轮询IP、解析，然后在主线程回调
 */
public abstract class LetvHttpAsyncRequest {
	/** 请求并解析成功时回调的code */
	public static final int CODE_SUCCESS = 1000;

	/**
	 * Main-looper handler shared by all requests, so every callback runs on the UI thread.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	protected Context context;
	protected TaskCallBack callBack;
	/** 当前轮询使用的IP */
	private String mPollingIp;

	public LetvHttpAsyncRequest(Context context, TaskCallBack callBack) {
		this.context = context;
		this.callBack = callBack;
	}

	public abstract LetvHttpBaseUrlBuilder getRequestUrl(LetvBaseParameter parameter);

	public abstract LetvHttpBaseBean<?> parseData(String sourceData) throws Exception;

	/**
	 * @param isCache 是否先读缓存，并缓存成功的结果
	 */
	public void execute(final LetvBaseParameter parameter, final boolean isCache) {
		HttpAsyncThreadPool.getThreadPoolInstance().execute(new Runnable() {
			@Override
			public void run() {
				// getRequestUrl runs on the pool thread, so subclasses must not touch views there.
				final LetvDataHull hull = doRequest(getRequestUrl(parameter), isCache);
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						onDataResponse(hull);
					}
				});
			}
		});
	}

	private LetvDataHull doRequest(LetvHttpBaseUrlBuilder builder, boolean isCache) {
		// The key is the built address plus the parameter string, so POST requests with different
		// bodies are cached apart; a null builder gives a null key.
		String cacheKey = builder == null ? null : builder.buildUrl() + builder.buildParameter();
		// Needs a non-null context, since the cache folder sits under its cache directory.
		String cacheDir = context.getCacheDir().getPath() + LetvHttpConstant.cacheDir;
		LetvDataHull hull = null;
		if (isCache) {
			String cached = new HttpCache(cacheDir, 60 * 1000L).readCache(cacheKey);
			// A cache hit skips the network but still goes through parseData below.
			if (cached != null) {
				hull = new LetvDataHull();
				hull.sourceData = cached;
				hull.dataType = LetvDataHull.DATA_SUCCESS;
			}
		}
		if (hull == null) {
			hull = requestData(builder);
			if (isCache && hull.dataType == LetvDataHull.DATA_SUCCESS) {
				// Queued on a separate pool before parsing, so the reply is cached whatever
				// parseData later decides.
				CacheThreadPool.getThreadPoolInstance().execute(new HttpCacheTask(cacheKey, hull.sourceData, cacheDir));
			}
		}
		if (hull.dataType == LetvDataHull.DATA_SUCCESS) {
			try {
				hull.dataEntity = parseData(hull.sourceData);
			} catch (Exception e) {
				// A parse error turns the result into PARSE_ERROR carrying the exception message,
				// which the callback then receives.
				hull.dataType = LetvDataHull.PARSE_ERROR;
				hull.message = e.getMessage();
			}
		}
		return hull;
	}

	/**
	 * 主线程中执行；解析成功时回调CODE_SUCCESS和解析结果，否则回调dataType
	 */
	public void onDataResponse(LetvDataHull hull) {
		if (callBack == null) {
			return;
		}
		// A success with no entity, from a parseData that returned null, reaches the callback as
		// code 259 with a null object.
		if (hull.dataType == LetvDataHull.DATA_SUCCESS && hull.dataEntity != null) {
			callBack.callback(CODE_SUCCESS, hull.message, "", hull.dataEntity);
		} else {
			callBack.callback(hull.dataType, hull.message, "", null);
		}
	}

	protected LetvDataHull requestData(LetvHttpBaseUrlBuilder urlBuilder) {
		LetvHttpClient client = new LetvHttpClient();
		client.setRedirectCount(getRedirectCount());
		LetvDataHull responseHull = client.requestData(urlBuilder, ApnChecker.getProxy(context), getReadTimeOut(), getConnectTimeOut(), isSupportGzip(), getHeader(), getCookies());
		// Any non-null body counts as success, whatever status the client reported.
		if (responseHull.sourceData != null) {
			responseHull.dataType = LetvDataHull.DATA_SUCCESS;
		}
		if (responseHull.dataType != LetvDataHull.DATA_SUCCESS) {
			// When the failed call was itself a polling retry, the manager is told that mPollingIp
			// failed so it can move past it.
			if (urlBuilder != null && urlBuilder.isChangeDomainRequest()) {
				onChangeDomainRequestFail(urlBuilder);
			}
			// Each retry calls requestData again, which can call retryRequest again. Retries go on
			// while requests fail and the manager keeps returning IPs.
			responseHull = retryRequest(responseHull, client.getResponseHeader(), urlBuilder);
		}
		return responseHull;
	}

	/**
	 * 需要轮询时，用域名管理器中的下一个IP替换域名重新请求，直到成功或IP用完
	 */
	protected LetvDataHull retryRequest(LetvDataHull hull, Map<String, List<String>> responseHeader, LetvHttpBaseUrlBuilder urlBuilder) {
		// With the defaults below, no polling happens and the failure is returned as is.
		if (urlBuilder == null || !isNeedIpPolling()) {
			return hull;
		}
		HttpDomainManager manager = getHttpDomainManager(urlBuilder);
		String ip = manager == null ? null : manager.getNextDomain();
		if (ip == null) {
			return hull;
		}
		try {
			URI source = new URI(urlBuilder.getSourceDomain());
			urlBuilder.domain = source.getScheme() + "://" + ip + (source.getRawPath() == null ? "" : source.getRawPath());
		} catch (Exception e) {
			return hull;
		}
		// Stored before the nested request, so a failure there can report this IP through
		// onChangeDomainRequestFail.
		mPollingIp = ip;
		urlBuilder.setChangeDomainRequest(true);
		LetvDataHull retryHull = requestData(urlBuilder);
		if (retryHull.dataType == LetvDataHull.DATA_SUCCESS) {
			// the address that answered, which a nested retry may have moved on to
			manager.setAvailableDomain(mPollingIp);
		}
		return retryHull;
	}

	protected void onChangeDomainRequestFail(LetvHttpBaseUrlBuilder urlBuilder) {
		HttpDomainManager manager = getHttpDomainManager(urlBuilder);
		if (manager != null) {
			manager.pointNextDomain(mPollingIp);
		}
	}

	protected boolean isNeedIpPolling() {
		return false;
	}

	protected HttpDomainManager getHttpDomainManager(LetvHttpBaseUrlBuilder urlBuilder) {
		return null;
	}

	/**
	 * This and the following getters supply the redirect, timeout, gzip, header and cookie
	 * settings; subclasses override them per request type.
	 */
	protected int getRedirectCount() {
		return LetvHttpConstant.REDIRECT_COUNT;
	}

	protected int getReadTimeOut() {
		return LetvHttpConstant.READ_TIMEOUT;
	}

	protected int getConnectTimeOut() {
		return LetvHttpConstant.CONNECT_TIMEOUT;
	}

	protected boolean isSupportGzip() {
		return true;
	}

	protected HashMap<String, String> getHeader() {
		return null;
	}

	protected String getCookies() {
		return null;
	}
}
