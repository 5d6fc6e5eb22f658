/*
 * Tests of the coresdk HTTP stack against StandInServer. LetvHttpClient is checked for redirects,
 * POST encoding, gzip and its error codes. UpgradeInfoRequest is checked for parsing, a
 * main-thread callback and a repeat served from the cache, and G3DownloadUrlsRequest for failover
 * across its address pool. HttpCache is checked directly on its files. setUp starts the server and
 * initializes ContextProvider before each test.
 */
package com.letv.coresdk;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.letv.core.CommonResponse;
import com.letv.core.http.HttpUrlBuilder;
import com.letv.coresdk.async.TaskCallBack;
import com.letv.coresdk.http.bean.LetvDataHull;
import com.letv.coresdk.http.cache.CacheThreadPool;
import com.letv.coresdk.http.cache.HttpCache;
import com.letv.coresdk.http.cache.HttpCacheTask;
import com.letv.coresdk.http.impl.LetvBaseParameter;
import com.letv.coresdk.http.impl.LetvHttpBaseUrlBuilder;
import com.letv.coresdk.http.impl.LetvHttpClient;
import com.letv.upgrade.http.model.UpgradeModel;
import com.letv.upgrade.http.parameter.UpgradeParameter;
import com.letv.upgrade.http.request.G3DownloadUrlsRequest;
import com.letv.upgrade.http.request.UpgradeInfoRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StandInServer;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpCoreTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		com.letv.core.ContextProvider.initIfNotInited(context);
	}

	/**
	 * LetvBaseParameter is created through an empty anonymous subclass and holds one key and
	 * value.
	 */
	private static LetvBaseParameter param(String key, String value) {
		LetvBaseParameter p = new LetvBaseParameter() {
		};
		p.put(key, value);
		return p;
	}

	@Test
	public void clientGetsPostsFollowsRedirectsAndUnzips() throws Exception {
		StandInServer.files.put("/gzip/data", "zipped text".getBytes("UTF-8"));
		LetvHttpClient client = new LetvHttpClient();
		// Allows up to three redirect hops.
		client.setRedirectCount(3);
		String target = "http://packages.example/echo";
		// the client's own redirect handling, not the JDK's
		java.net.HttpURLConnection.setFollowRedirects(false);
		LetvDataHull get;
		LetvDataHull moved;
		try {
			// The echo reply is the method, the raw body and the parsed parameters. A GET
			// redirected to echo?a=1 has an empty body, hence the two spaces in "GET  {a=1}".
			get = client.requestData(new HttpUrlBuilder("http://packages.example/", "redirect", param("to", target + "?a=1"),
					LetvHttpBaseUrlBuilder.Type.GET), null, 5000, 5000, false, null, null);
			// The POST is redirected as well and still arrives at echo as a POST that carries its
			// original to= body.
			moved = client.requestData(new HttpUrlBuilder("http://packages.example/", "redirect", param("to", target),
					LetvHttpBaseUrlBuilder.Type.POST), null, 5000, 5000, false, null, null);
		} finally {
			// Restored in finally so other tests keep the JDK's default of following redirects.
			java.net.HttpURLConnection.setFollowRedirects(true);
		}
		assertTrue(get.sourceData, get.sourceData.startsWith("GET  {a=1}"));
		assertTrue(moved.sourceData, moved.sourceData.startsWith("POST to="));
		// The value "x y" is form-encoded as x+y in the body and decoded back to "x y" in the
		// parameter map.
		LetvDataHull post = client.requestData(new HttpUrlBuilder("http://packages.example/", "echo", param("b", "x y"),
				LetvHttpBaseUrlBuilder.Type.POST), null, 5000, 5000, false, null, null);
		assertEquals("POST b=x+y {b=x y}", post.sourceData);
		// The true argument enables gzip, and the reply comes back decoded as "zipped text".
		LetvDataHull gzip = client.requestData(new HttpUrlBuilder("http://packages.example/", "gzip/data", null,
				LetvHttpBaseUrlBuilder.Type.GET), null, 5000, 5000, true, null, null);
		assertEquals("zipped text", gzip.sourceData);
		assertEquals(8194, gzip.requestType);
	}

	@Test
	public void clientReportsErrors() {
		LetvHttpClient client = new LetvHttpClient();
		// A null builder gives dataType 260, and a request type of 0 gives 261.
		assertEquals(260, client.requestData(null, null, 1000, 1000, false, null, null).dataType);
		assertEquals(261, client.requestData(new HttpUrlBuilder("http://packages.example/", "echo", null, 0), null, 1000, 1000,
				false, null, null).dataType);
		LetvDataHull refused = client.requestData(new HttpUrlBuilder("http://127.0.0.2/", "x", null, LetvHttpBaseUrlBuilder.Type.GET),
				null, 1000, 1000, false, null, null);
		assertEquals(258, refused.dataType);
		assertNull(refused.sourceData);
		// A path the server does not have also ends with 258.
		LetvDataHull missing = client.requestData(new HttpUrlBuilder("http://packages.example/", "none", null,
				LetvHttpBaseUrlBuilder.Type.GET), null, 1000, 1000, false, null, null);
		assertEquals(258, missing.dataType);
	}

	@Test
	public void asyncRequestParsesAndCallsBackOnMainThreadThenServesFromCache() throws Exception {
		// The server answers a query for player with version 2.0 and status 6.
		StandInServer.packages.put("player", new String[] { "2.0", "6" });
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		TaskCallBack callBack = new TaskCallBack() {
			@Override
			public void callback(int code, String msg, String errorCode, Object object) {
				result.set(new Object[] { code, object, Thread.currentThread() });
			}
		};
		LetvBaseParameter p = new UpgradeParameter("letv", "x1", "player", "1.0").combineParams();
		// The true argument lets the request use the cache, which the second call below depends
		// on.
		new UpgradeInfoRequest(context, callBack).execute(p, true);
		Wait.until(() -> result.get() != null);
		assertEquals(1000, result.get()[0]);
		// The callback runs on the main looper's thread, not on the worker.
		assertEquals(android.os.Looper.getMainLooper().getThread(), result.get()[2]);
		@SuppressWarnings("unchecked")
		UpgradeModel model = ((CommonResponse<UpgradeModel>) result.get()[1]).getData();
		assertEquals("6", model.getStatus());
		assertEquals("http://packages.example/player-2.0.apk", model.getVersionUrl());

		// The cache write runs on CacheThreadPool, so the test waits for one task to complete
		// before repeating the request.
		Wait.until(() -> CacheThreadPool.getThreadPoolInstance().getCompletedTaskCount() > 0);
		result.set(null);
		new UpgradeInfoRequest(context, callBack).execute(p, true);
		Wait.until(() -> result.get() != null);
		assertEquals(1000, result.get()[0]);
		// One hit at terminal-upgrade.example in total shows that the second reply came from the
		// cache.
		assertEquals(1, StandInServer.count("terminal-upgrade.example"));
	}

	@Test
	public void asyncRequestFailsOverToTheNextAddressOfItsPool() throws Exception {
		StandInServer.files.put("/pkg/a.apk", new byte[] { 1 });
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		LetvBaseParameter p = param("format", "1");
		new G3DownloadUrlsRequest(context, new TaskCallBack() {
			@Override
			public void callback(int code, String msg, String errorCode, Object object) {
				result.set(new Object[] { code, object });
			}
		}, "http://127.0.0.2/", "http://127.0.0.2/pkg/a.apk", "127.0.0.3;127.0.0.1", true).execute(p, false);
		Wait.until(() -> result.get() != null);
		// Code 0 with a result string that parseG3Urls turns into mirror URLs, the first on
		// mirror1.
		assertEquals(0, result.get()[0]);
		assertEquals("http://mirror1.packages.example/pkg/a.apk",
				com.letv.upgrade.utils.FileUtils.parseG3Urls((String) result.get()[1], null).get(0));
		assertEquals("127.0.0.1", com.letv.coresdk.utils.DomainManagerController.getInstance().getManager("http://127.0.0.2/")
				.getFirstAvailableDomain());
	}

	@Test
	public void cacheSavesReadsExpiresAndDeletes() throws Exception {
		String dir = context.getCacheDir().getPath() + "/httpcache/";
		new HttpCacheTask("http://a/1", "{\"v\":1}", dir).run();
		// The cache lifetime is 60 s.
		HttpCache cache = new HttpCache(dir, 60 * 1000L);
		assertEquals("{\"v\":1}", cache.readCache("http://a/1"));
		assertTrue(!cache.getCacheIsOverdue("http://a/1"));
		File file = new File(dir, com.letv.coresdk.utils.HttpMD5Utils.toMd5("http://a/1"));
		// Backdated by 2 minutes, past the 60 s limit, so readCache returns null and the entry
		// counts as overdue.
		file.setLastModified(System.currentTimeMillis() - 2 * 60 * 1000L);
		assertNull(cache.readCache("http://a/1"));
		assertTrue(cache.getCacheIsOverdue("http://a/1"));
		cache.deleteFileByCacheTime("http://a/1");
		assertTrue(!file.exists());
		cache.saveCache("{\"v\":2}", "http://a/2");
		cache.deleteCache("http://a/2");
		assertNull(cache.readCache("http://a/2"));
		// The shared pool is shut down after the last cache check.
		com.letv.coresdk.http.HttpPoolManager.shutDownPool();
	}
}
