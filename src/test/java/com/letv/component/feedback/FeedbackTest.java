/*
 * Robolectric tests of the feedback component against StandInServer, which serves registered byte
 * files, holds command lists keyed by appId for the init answer, and records request parameters
 * and uploads. They cover session start, the FeedbackCmd alarms it schedules and their
 * cancellation, node measurement by the command service, log folder zipping and upload, speed
 * tests, node and playlist parsing, APN proxy detection and the download configuration.
 */
package com.letv.component.feedback;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.letv.component.feedback.bean.M3u8Data;
import com.letv.component.feedback.bean.XmlData;
import com.letv.component.feedback.cmd.FeedbackCmd;
import com.letv.component.feedback.datautils.AppDownloadConfiguration;
import com.letv.component.feedback.datautils.DownLoadFunction;
import com.letv.component.feedback.datautils.GetM3u8Data;
import com.letv.component.feedback.datautils.GetXmlData;
import com.letv.component.feedback.mgr.FeedCallBack;
import com.letv.component.feedback.request.GetRequestUrl;
import com.letv.component.feedback.request.LetvZipFileTask;
import com.letv.component.feedback.utils.ApnChecker;
import com.letv.component.feedback.utils.TestSpeedListener;
import com.letv.component.feedback.utils.TestSpeedTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.StandInServer;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	/**
	 * Two nodes pointing at the /speed1 and /speed2 files registered in setUp. The second is
	 * marked gone="1", yet the command service test still expects it to be measured.
	 */
	private static final String NODES_XML = "<nodes><node name=\"bj\" gone=\"0\">http://nodes.example/speed1</node>"
			+ "<node name=\"sh\" gone=\"1\">http://nodes.example/speed2</node></nodes>";
	private final Context context = RuntimeEnvironment.getApplication();
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// The node list is served at /nodes.xml; the two speed files are zero-filled, 4096 and
		// 2048 bytes.
		StandInServer.files.put("/nodes.xml", NODES_XML.getBytes("UTF-8"));
		StandInServer.files.put("/speed1", new byte[4096]);
		StandInServer.files.put("/speed2", new byte[2048]);
		// each test has a fresh application, so the session singleton starts anew
		for (String name : new String[] { "instance", "mIntents", "endIntents" }) {
			// getDeclaredField throws NoSuchFieldException if any of these three names changes in
			// GetRequestUrl, so setUp would fail before every test.
			java.lang.reflect.Field field = GetRequestUrl.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * Only upType, appId, filepath and the callback vary; every other startFeedback argument is a
	 * fixed value.
	 */
	private static void start(String upType, String appId, String filepath, FeedCallBack callBack, Context context) {
		GetRequestUrl.getInstance().startFeedback(upType, appId, "1", "5.0", "rom", "u1", "name", "1", "1", "b1", "b2", "b3", "b4",
				"b5", "n1", "n2", "n3", "n4", "n5", "content", "man", "way", "ext", "wifi", "gps", filepath, callBack, context);
	}

	private List<Intent> feedbackAlarms() {
		List<Intent> intents = new ArrayList<Intent>();
		// Keeps only alarms whose saved intent targets FeedbackCmd, so alarms from other
		// components do not change the counts.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (FeedbackCmd.class.getName().equals(intent.getComponent().getClassName())) {
				intents.add(intent);
			}
		}
		return intents;
	}

	private static JSONArray commands() throws Exception {
		// Two commands: id 7 with type 2 and the node-list URL, and id 8 with type 1 and no URL.
		return new JSONArray().put(new JSONObject().put("cmdId", 7).put("cmdType", 2).put("upType", 1).put("cmdUrl", "http://nodes.example/nodes.xml"))
				.put(new JSONObject().put("cmdId", 8).put("cmdType", 1).put("upType", 1));
	}

	@Test
	public void startSchedulesCommandsUploadAndEndThenStopCancelsThem() throws Exception {
		StandInServer.feedbackCommands.put("app1", commands());
		start("1", "app1", null, null, context);
		// The session is expected to register exactly three FeedbackCmd alarms; Wait.until polls
		// until it has.
		Wait.until(() -> feedbackAlarms().size() == 3);

		// The init request carries the device model and the appId; upPeriod and uploadLog are
		// statics that GetRequestUrl fills from the answer.
		assertEquals(android.os.Build.MODEL, StandInServer.lastParams("/fb/init").get("devModel"));
		assertEquals("app1", StandInServer.lastParams("/fb/init").get("appId"));
		assertEquals(60, GetRequestUrl.upPeriod);
		assertEquals(1, GetRequestUrl.uploadLog);
		List<Intent> scheduled = feedbackAlarms();
		boolean upload = false, command = false, end = false;
		for (Intent intent : scheduled) {
			// The upload alarm is identified by a cmdType extra equal to the string "0"; reading
			// it through getExtras().get means a value that is not a string simply fails to match.
			upload |= "0".equals(intent.getExtras().get("cmdType"));
			command |= intent.getLongExtra("cmdId", 0) == 7 && "http://nodes.example/nodes.xml".equals(intent.getStringExtra("cmdUrl"));
			// The end alarm carries close="1".
			end |= "1".equals(intent.getStringExtra("close"));
		}
		assertTrue(upload && command && end);

		// After stopping and updating the end time, exactly one FeedbackCmd alarm is expected to
		// remain.
		GetRequestUrl.getInstance().StopFeedback();
		GetRequestUrl.getInstance().updataEndtime();
		assertEquals(1, feedbackAlarms().size());
	}

	@Test
	public void unparseableAnswerSchedulesNothing() throws Exception {
		// No commands are registered for "broken", and the test expects an answer that cannot be
		// parsed.
		start("1", "broken", null, null, context);
		Wait.until(() -> StandInServer.count("/fb/init") == 1);
		// The sleep lets the background request finish, and idling the main looper runs whatever
		// it posted; only then is it checked that nothing was scheduled.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(feedbackAlarms().isEmpty());
	}

	@Test
	public void commandServiceMeasuresTheNodesAndWritesTheResults() throws Exception {
		// list is static, so clearing it keeps entries from earlier tests out of the count.
		FeedbackCmd.list.clear();
		// Here cmdId goes as a long and cmdType as an int, unlike the string cmdType of the upload
		// intent.
		Intent intent = new Intent(context, FeedbackCmd.class).putExtra("cmdId", 7L).putExtra("upType", 1).putExtra("cmdType", 2)
				.putExtra("cmdUrl", "http://nodes.example/nodes.xml");
		Robolectric.buildService(FeedbackCmd.class, intent).create().startCommand(0, 1);
		// Two entries, one per node, so the gone="1" node is measured too; each entry starts with
		// cmdId, node name and URL, followed by a measured value.
		Wait.until(() -> FeedbackCmd.list.size() == 2);
		assertTrue(FeedbackCmd.list.get(0), FeedbackCmd.list.get(0).startsWith("7 bj http://nodes.example/speed1 "));
		// The same lines must also be written to cmd_result.txt in the log directory.
		String written = new String(java.nio.file.Files.readAllBytes(new File(Constants.getLogDir(context), "cmd_result.txt").toPath()));
		assertTrue(written.contains("7 sh http://nodes.example/speed2"));
	}

	@Test
	public void uploadCommandZipsTheLogFolderForTheSessionAndCloseEndsIt() throws Exception {
		StandInServer.feedbackCommands.put("app2", commands());
		start("1", "app2", null, null, context);
		Wait.until(() -> feedbackAlarms().size() == 3);
		// A file placed in the log directory must appear as an app.log entry in the zip uploaded
		// under the session's fbId.
		FileOutputStream log = new FileOutputStream(new File(Constants.getLogDir(context), "app.log"));
		log.write("log line".getBytes("UTF-8"));
		log.close();

		Robolectric.buildService(FeedbackCmd.class, new Intent(context, FeedbackCmd.class).putExtra("cmdType", "0")).create().startCommand(0, 1);
		// fbId is read after the session starts, so it names this session's upload.
		String fbId = GetRequestUrl.fbId.toString();
		Wait.until(() -> StandInServer.uploads.containsKey(fbId));
		assertTrue(zipEntries(StandInServer.uploads.get(fbId)).contains("app.log"));

		// A close intent with start id 2 ends the session, leaving one FeedbackCmd alarm, as after
		// StopFeedback.
		Robolectric.buildService(FeedbackCmd.class, new Intent(context, FeedbackCmd.class).putExtra("close", "1")).create().startCommand(0, 2);
		assertEquals(1, feedbackAlarms().size());
	}

	private static List<String> zipEntries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<String>();
		// Entry names are paths inside the archive, such as sub/a.log, collected in stream order.
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			names.add(e.getName());
		}
		return names;
	}

	@Test
	public void logFolderUploadReportsTheServerCodeOnce() throws Exception {
		File folder = new File(context.getFilesDir(), "logs");
		FileOutputStream out = null;
		// Three files in nested folders, each holding its own relative name as its content.
		for (String name : new String[] { "sub/a.log", "2024-06-01/player.log", "2024-06-02/player.log" }) {
			new File(folder, name).getParentFile().mkdirs();
			out = new FileOutputStream(new File(folder, name));
			out.write(name.getBytes());
			out.close();
		}
		final List<String> answers = new ArrayList<String>();
		FeedCallBack callBack = new FeedCallBack() {
			@Override
			public void response(String result) {
				answers.add(result);
			}
		};
		// Folder path, upload id 4242 and type "2"; after a further 200 ms and a looper idle, the
		// callback must have seen the server's "200" exactly once.
		new LetvZipFileTask(folder.getPath(), "4242", "2", callBack).execute();
		Wait.until(() -> answers.size() == 1);
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("200", answers.get(0));
		assertEquals(1, answers.size());
		List<String> entries = zipEntries(StandInServer.uploads.get("4242"));
		java.util.Collections.sort(entries);
		// Entries keep their paths relative to the folder; they are sorted here so the comparison
		// does not depend on zip order.
		assertEquals(java.util.Arrays.asList("2024-06-01/player.log", "2024-06-02/player.log", "sub/a.log"), entries);
		assertFalse(new File(folder, "logFile.zip").exists());

		// A folder that does not exist must produce no callback at all.
		new LetvZipFileTask(new File(context.getFilesDir(), "none").getPath(), "4243", "2", callBack).execute();
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());

		File big = new File(context.getFilesDir(), "big");
		big.mkdirs();
		// 21 * 1024 * 1024 = 22,020,096 bytes of seeded random data. It hardly compresses, so the
		// zip stays too large to upload, and the seed makes every run identical.
		byte[] noise = new byte[21 * 1024 * 1024];
		new Random(1).nextBytes(noise);
		out = new FileOutputStream(new File(big, "noise.bin"));
		out.write(noise);
		out.close();
		new LetvZipFileTask(big.getPath(), "4244", "2", callBack).execute();
		Wait.until(() -> answers.size() == 2);
		// The size refusal arrives as message text through the same callback, and nothing is
		// stored under 4244.
		assertEquals("文件过大,无法上传", answers.get(1));
		assertFalse(StandInServer.uploads.containsKey("4244"));
	}

	@Test
	public void speedTestReportsBytesPerMsOrAnError() throws Exception {
		StandInServer.files.put("/speed", new byte[600 * 1024]);
		final AtomicReference<Object> result = new AtomicReference<Object>();
		final List<String> calls = new ArrayList<String>();
		TestSpeedListener listener = new TestSpeedListener() {
			@Override
			public void onFinish(String value, Long speed) {
				result.set(value + "/" + speed);
			}

			@Override
			public void onTestSpeedStart() {
				calls.add("start");
			}

			@Override
			public void onTestError(Throwable e) {
				result.set(e);
			}
		};
		// onTestSpeedStart must already have run when execute returns, as the assertion right
		// after it shows.
		new TestSpeedTask(listener, "http://nodes.example/speed", 5L).execute();
		assertEquals(1, calls.size());
		Wait.until(() -> result.get() != null);
		// On success the value is digits, a slash and 5: the number passed to the task comes back
		// as speed.
		assertTrue(String.valueOf(result.get()), String.valueOf(result.get()).matches("\\d+/5"));

		result.set(null);
		// A path the server does not serve must reach onTestError instead of onFinish.
		new TestSpeedTask(listener, "http://nodes.example/missing", 5L).execute();
		Wait.until(() -> result.get() != null);
		assertTrue(result.get() instanceof Throwable);
	}

	@Test
	public void nodeListsAreParsed() throws Exception {
		// Each node yields its name and gone attributes, with its text as the URL.
		List<XmlData> xml = new GetXmlData().getDatas(new ByteArrayInputStream(NODES_XML.getBytes("UTF-8")));
		assertEquals(2, xml.size());
		assertEquals("sh", xml.get(1).getName());
		assertEquals("1", xml.get(1).getGone());
		assertEquals("http://nodes.example/speed2", xml.get(1).getUrl());
		// Lines starting with # are not returned, which leaves the two segment URLs.
		List<M3u8Data> m3u8 = new GetM3u8Data().getDatas(new ByteArrayInputStream(
				"#EXTM3U\n#EXTINF:10,\nhttp://nodes.example/a.ts\nhttp://nodes.example/b.ts\n".getBytes("UTF-8")));
		assertEquals(2, m3u8.size());
		assertEquals("http://nodes.example/b.ts", m3u8.get(1).getUrl());
	}

	/** the carrier's preferred-APN table */
	public static class ApnProvider extends ContentProvider {
		/**
		 * Every query answers with this single row, its values matched to the requested projection
		 * columns by position.
		 */
		static String[] row;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void wapApnGetsTheCarrierProxyAndWifiNone() {
		// Registers the provider under the telephony authority so APN lookups read row.
		Robolectric.setupContentProvider(ApnProvider.class, "telephony");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// On a mobile connection, a proxy host and port in the APN row give an HTTP proxy to that
		// host and port; a blank host and port give null.
		ApnProvider.row = new String[] { "China Mobile", "cmwap", "10.0.0.172", "80" };
		assertEquals(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.172", 80)), ApnChecker.getProxy(context));
		ApnProvider.row = new String[] { "China Mobile", "cmwap", "", "" };
		assertNull(ApnChecker.getProxy(context));

		// On wifi no proxy is returned, even with the same APN row.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ApnProvider.row = new String[] { "China Mobile", "cmwap", "10.0.0.172", "80" };
		assertNull(ApnChecker.getProxy(context));
	}

	@Test
	public void downloadConfigurationIsReadBack() {
		AppDownloadConfiguration config = new AppDownloadConfiguration();
		config.downloadLocation = "/sdcard/letv/apk";
		// getInstance is expected to return the same object each time, so fileDir and
		// getDownLoadConfig both reflect the configuration just passed in.
		DownLoadFunction.getInstance(context).initDownLoadConfig(config);
		assertEquals("/sdcard/letv/apk", DownLoadFunction.getInstance(context).fileDir);
		assertEquals("/sdcard/letv/apk", DownLoadFunction.getInstance(context).getDownLoadConfig().downloadLocation);
	}
}
