/*
 * Checks the upgrade component's HTTP requests against StandInServer, along with its preference
 * helpers. Each request runs asynchronously and reports through one shared TaskCallBack, which
 * stores the exception code and data; tests wait until a result is set and reset it to null before
 * the next request. The query parameters the server received are read back with lastParams to
 * check what was sent. The last test needs no server and only round-trips values through
 * UpgradePreferenceUtil.
 */
package com.letv.component.upgrade;

import android.content.Context;

import com.letv.component.core.async.TaskCallBack;
import com.letv.component.upgrade.bean.UpgradeInfo;
import com.letv.component.upgrade.core.upgrade.HttpUpgradeErrorLogRequest;
import com.letv.component.upgrade.core.upgrade.HttpUpgradeNormalLogRequest;
import com.letv.component.upgrade.core.upgrade.HttpUpgradeRequest;
import com.letv.component.upgrade.utils.UpgradePreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StandInServer;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UpgradeRequestTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds {exception, data} from the latest callback; null means no callback has arrived yet.
	 */
	private final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
	private final TaskCallBack callBack = new TaskCallBack() {
		@Override
		public void callback(int exception, String errorMsg, Object data) {
			result.set(new Object[] { exception, data });
		}
	};

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
	}

	@Test
	public void upgradeCheckCallsBackWithTheServedInfo() throws Exception {
		byte[] apk = "apk v2".getBytes("UTF-8");
		StandInServer.files.put("/app-2.0.apk", apk);
		// For key1 the server offers version 2.0 at /app-2.0.apk with uptype 2 and name V2.
		StandInServer.components.put("key1", new String[] { "2.0", "/app-2.0.apk", "2", "V2" });
		new HttpUpgradeRequest(context, callBack).execute("pcode1", "key1");
		Wait.until(() -> result.get() != null);
		// A served answer must give exception code 0.
		assertEquals(0, result.get()[0]);
		UpgradeInfo info = (UpgradeInfo) result.get()[1];
		assertEquals("2.0", info.getVersion());
		assertEquals(1, info.getUpgrade());
		assertEquals(2, info.getUptype());
		assertEquals("V2", info.getVerName());
		assertEquals(StandInServer.PACKAGES + "/app-2.0.apk", info.getUpurl());
		// The reported md5 must be that of the served bytes.
		assertEquals(StandInServer.md5(apk), info.getFileMd5());
		Map<String, String> sent = StandInServer.lastParams("upgrade.component.example");
		assertEquals("pcode1", sent.get("pcode"));
		// appversion 1.0 is the version sent for the test app.
		assertEquals("1.0", sent.get("appversion"));

		result.set(null);
		// An unknown appkey still gives code 0 but delivers null data.
		new HttpUpgradeRequest(context, callBack).execute("pcode1", "unknown");
		Wait.until(() -> result.get() != null);
		assertEquals(0, result.get()[0]);
		assertNull(result.get()[1]);
	}

	@Test
	public void logRequestsSendTheirFieldsAsAQuery() throws Exception {
		// The fourth argument is sent as err and the third as p3, while cid is sent as a dash.
		new HttpUpgradeErrorLogRequest(context, callBack).execute("p1", "p2", "p3", "E101", "2.0");
		Wait.until(() -> result.get() != null);
		Map<String, String> error = StandInServer.lastParams("log.component.example");
		assertEquals("E101", error.get("err"));
		assertEquals("p3", error.get("p3"));
		assertEquals("-", error.get("cid"));

		result.set(null);
		// Here pcode arrives as an empty string.
		new HttpUpgradeNormalLogRequest(context, callBack).execute("p1", "p2", "p3", "home", "2.0", "act", null);
		Wait.until(() -> result.get() != null);
		Map<String, String> normal = StandInServer.lastParams("log.component.example");
		assertEquals("act", normal.get("acode"));
		assertEquals("", normal.get("pcode"));
		assertEquals(context.getPackageName(), normal.get("pn"));
		// ap arrives URL-encoded; decoded, it joins fl, wz (the fourth argument, home), and the
		// app and sdk versions.
		assertEquals("fl=sj&wz=home&app=1.0&sdk=1.0", URLDecoder.decode(normal.get("ap"), "UTF-8"));
	}

	@Test
	public void preferencesRoundTrip() {
		// Cleared first so the count starts at 0 whatever earlier tests left; two adds then give
		// 2.
		UpgradePreferenceUtil.clearUpgradeRepeatNum(context);
		UpgradePreferenceUtil.addUpgradeRepeatNum(context);
		UpgradePreferenceUtil.addUpgradeRepeatNum(context);
		assertEquals(2, UpgradePreferenceUtil.getUpgradeRepeatNum(context));
		UpgradePreferenceUtil.clearUpgradeRepeatNum(context);
		assertEquals(0, UpgradePreferenceUtil.getUpgradeRepeatNum(context));

		UpgradePreferenceUtil.setUpgradeLastRemoteDownValue(1234L, context);
		assertEquals(1234L, UpgradePreferenceUtil.getUpgradeLastRemoteDownValue(context));
		UpgradePreferenceUtil.setUpgradeInitTime(5678L, context);
		assertEquals(5678L, UpgradePreferenceUtil.getUpgradeInitTime(context));

		UpgradeInfo info = new UpgradeInfo();
		info.setPromptInterval(3);
		// The next-run time is the base plus promptInterval hours: 1000 + 3 * 3600000 = 10801000
		// ms.
		UpgradePreferenceUtil.setUpgradeThisRemoteDownValue(info, context, "desc_02", 1000L);
		assertEquals(1000L + 3 * 3600 * 1000L, UpgradePreferenceUtil.getUpgradeThisRemoteDownValue(context));
		// With null info, DEFAULT_INTERVAL is added instead.
		UpgradePreferenceUtil.setUpgradeThisRemoteDownValue(null, context, "desc_02", 1000L);
		assertEquals(1000L + UpgradePreferenceUtil.DEFAULT_INTERVAL, UpgradePreferenceUtil.getUpgradeThisRemoteDownValue(context));
	}
}
