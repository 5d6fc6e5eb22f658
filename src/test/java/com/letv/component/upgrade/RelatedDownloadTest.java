/*
 * Exercises the related-app download path under Robolectric: FileDownloader fetches an APK from
 * StandInServer in byte-range parts, writes it into a per-test folder and records its state
 * through DownloadDBUtil. Progress reaches the test as integer codes posted to one main-looper
 * Handler, either through the UpgradeDownloadReceiver registered in setUp or directly through
 * DownloadListenerImpl, and tests block on those codes with Wait.until. setUp starts the server,
 * marks external storage mounted, builds the database and empties it, so no saved row leaks from
 * one test into the next. Other tests cover parsing related apps from a JSON answer and the
 * notification helper in UpgradeUIs.
 */
package com.letv.component.upgrade;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.letv.component.upgrade.bean.DownloadInfo;
import com.letv.component.upgrade.bean.RelatedAppUpgradeInfo;
import com.letv.component.upgrade.core.db.DownloadDBUtil;
import com.letv.component.upgrade.core.db.UpgradeDbInitialUtil;
import com.letv.component.upgrade.core.service.DownloadListenerImpl;
import com.letv.component.upgrade.core.service.task.FileDownloader;
import com.letv.component.upgrade.core.upgrade.UpgradeDownloadReceiver;
import com.letv.component.upgrade.core.upgrade.UpgradeInfoParser;
import com.letv.component.upgrade.utils.UpgradeUIs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import stubs.StandInServer;
import testutil.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RelatedDownloadTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Codes from msg.what in arrival order, kept in a synchronized list because the waiting test
	 * code reads it while the handler appends to it.
	 */
	private final List<Integer> messages = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Bound to the main looper, so codes only land in the list when that looper runs; tests with
	 * nothing else driving it call idle() explicitly.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};
	private File folder;
	private DownloadDBUtil db;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The schema is initialised before DownloadDBUtil is built, and then every row is deleted,
		// so checks such as the null unfinished list start from an empty table.
		new UpgradeDbInitialUtil().initDB(context);
		db = new DownloadDBUtil(context);
		db.deleteAll();
		// Target directory for every DownloadInfo built by info(); finished files are read back
		// from it as the id followed by .apk.
		folder = new File(context.getFilesDir(), "related");
		// Broadcasts on this action are forwarded to the shared handler; the broadcast test
		// depends on this registration.
		context.registerReceiver(new UpgradeDownloadReceiver(handler), new IntentFilter("com.letv.android.client.appupgrade.download.list"));
	}

	/**
	 * Only the id and the server path vary; every other constructor argument is fixed, and the
	 * record starts in state TOSTART.
	 */
	private DownloadInfo info(String id, String path) {
		return new DownloadInfo(0, id, StandInServer.PACKAGES + path, id + ".apk", folder.getPath(), 3, System.currentTimeMillis(), 0, 0, 0,
				DownloadInfo.DownloadState.TOSTART.toInt(), null, 0);
	}

	@Test
	public void relatedAppDownloadsInPartsAndIsSaved() throws Exception {
		// The seeded Random yields the same 393220 bytes, and so the same md5, on every run; the
		// last byte index is 393219, where the last saved part must end.
		byte[] apk = new byte[393220];
		new Random(5).nextBytes(apk);
		StandInServer.files.put("/slow/rel-1.apk", apk);
		DownloadInfo info = info("rel1", "/slow/rel-1.apk");
		new FileDownloader(info, context).execute();
		// Code 13 is what DownloadListenerImpl.finishDownload posts, as the listener test below
		// shows.
		Wait.until(() -> messages.contains(13));
		assertEquals(DownloadInfo.DownloadState.FINISHED, info.state);
		// Equal md5 values for the served and written bytes show the parts were joined in order,
		// with no gap or overlap.
		assertEquals(StandInServer.md5(apk), StandInServer.md5(Files.readAllBytes(new File(folder, "rel1.apk").toPath())));
		// Five GETs for this path are expected in all, so subtracting two must leave three.
		assertEquals(3, StandInServer.count("GET packages.example/slow/rel-1.apk") - 2);

		DownloadInfo saved = db.getDownloadInfo("rel1");
		assertEquals(DownloadInfo.DownloadState.FINISHED, saved.state);
		assertEquals(saved.total, saved.downloaded);
		// The three parts must tile the file: the first starts at 0, the second starts right after
		// the first ends, and the third ends at 393219, the last index of the 393220-byte file.
		assertEquals(3, saved.parts.length);
		assertEquals(0, saved.parts[0].firstByte);
		assertEquals(saved.parts[0].lastByte + 1, saved.parts[1].firstByte);
		assertEquals(393219, saved.parts[2].lastByte);
		// With the only record finished, the unfinished query returns null rather than an empty
		// list.
		assertNull(db.getAllUnFinishedDownloadInfo());
		assertEquals("rel1", db.getAllFinishedDownloadInfo().get(0).id);
		// Deleting by id removes the row, so the next lookup returns null.
		db.deleteDownloadById("rel1");
		assertNull(db.getDownloadInfo("rel1"));
	}

	@Test
	public void parsedRelatedAppsReadBack() throws Exception {
		// Builds two entries, a and b, each with URL <name>.apk, package com.<name>, version
		// <name>1 and md5 <name>md5.
		JSONArray related = new JSONArray();
		for (String name : new String[] { "a", "b" }) {
			related.put(new JSONObject().put("upurl", "http://packages.example/" + name + ".apk").put("pkgname", "com." + name)
					.put("version", name + "1").put("filemd5", name + "md5"));
		}
		// upgrade is 1 in the data object, and the related apps list sits beside it.
		JSONObject answer = new JSONObject().put("data", new JSONObject().put("upgrade", 1).put("relatedapps", related));
		List<RelatedAppUpgradeInfo> apps = new UpgradeInfoParser().parse(answer).getNeedUpgradeList();
		assertEquals(2, apps.size());
		for (RelatedAppUpgradeInfo app : apps) {
			// substring(4) strips the com. prefix, e.g. com.b gives b, to rebuild the expected
			// fields.
			String name = app.getPackageName().substring(4);
			assertEquals(Arrays.asList("http://packages.example/" + name + ".apk", name + "1", name + "md5"),
					Arrays.asList(app.getDownloadUrl(), app.getVersion(), app.getRelatedFileMd5()));
		}
		// The second parsed app is com.b, so the list keeps the JSON array order.
		assertEquals("com.b", apps.get(1).getPackageName());
	}

	@Test
	public void aServerWithoutRangeSupportEndsInError() throws Exception {
		// Following the test name, this path is served without range support; the body is 5000
		// zero bytes.
		StandInServer.files.put("/norange/rel-2.apk", new byte[5000]);
		DownloadInfo info = info("rel2", "/norange/rel-2.apk");
		new FileDownloader(info, context).execute();
		// 12 is the code the listener posts for both stop and error.
		Wait.until(() -> messages.contains(12));
		assertEquals(DownloadInfo.DownloadState.ERROR, info.state);
		// A first download that fails leaves no database row for its id.
		assertNull(db.getDownloadInfo("rel2"));
	}

	@Test
	public void cancellingStopsTheDownload() throws Exception {
		// 3 MiB, so cancelling soon after the first bytes arrive leaves downloaded below total.
		StandInServer.files.put("/slow/rel-3.apk", new byte[3 * 1024 * 1024]);
		DownloadInfo info = info("rel3", "/slow/rel-3.apk");
		FileDownloader downloader = new FileDownloader(info, context);
		downloader.execute();
		// Cancel only once some bytes are counted, so a partial, saved record exists.
		Wait.until(() -> info.downloaded > 0);
		downloader.doCancelled(true);
		Wait.until(() -> messages.contains(12));
		assertEquals(DownloadInfo.DownloadState.STOPPED, info.state);
		assertTrue(info.downloaded < info.total);
		// Unlike the error case, a stopped download keeps its row.
		assertNotNull(db.getDownloadInfo("rel3"));

		// resumed after the file is gone from the server: the parts give up and the download stops
		StandInServer.files.remove("/slow/rel-3.apk");
		// The same DownloadInfo, with its saved progress, goes to a new downloader; the test waits
		// on the task status because it checks no new message code.
		FileDownloader resumed = new FileDownloader(info, context);
		resumed.execute();
		Wait.until(() -> resumed.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(DownloadInfo.DownloadState.STOPPED, info.state);
	}

	@Test
	public void broadcastsAndListenerMessagesUseTheSameCodes() throws Exception {
		DownloadInfo info = info("rel4", "/x.apk");
		// Seven broadcast types yield six codes, so not every type posts its own message.
		for (int type : new int[] { 0, 1, 2, 3, 6, 8, 5 }) {
			context.sendBroadcast(new Intent("com.letv.android.client.appupgrade.download.list").putExtra("type", type).putExtra("info", info));
		}
		// Broadcast delivery and handler messages both queue on the main looper, which idle()
		// drains before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(11, 13, 15, 12, 14, 14), messages);

		messages.clear();
		// Direct listener calls give one code per event: progress 11, finish 13, start 15, stop
		// 12, error 12, waiting 14.
		DownloadListenerImpl listener = new DownloadListenerImpl(handler);
		listener.updateProgress(info);
		listener.finishDownload(info);
		listener.startDownload(info);
		listener.stopDownload(info, true);
		listener.errorDownload(info, true);
		listener.waitingDownload(info);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(11, 13, 15, 12, 12, 14), messages);
	}

	@Test
	public void progressNotificationShowsAndFinishes() throws Exception {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// After this call a notification exists under NOTIFICATION_ID + 1.
		UpgradeUIs.initNotification(context, "rel5", 0, 2, 1, "Related");
		assertNotNull(shadowOf(nm).getNotification(UpgradeUIs.NOTIFICATION_ID + 1));
		DownloadInfo info = info("rel5", "/x.apk");
		info.total = 200;
		info.downloaded = 100;
		UpgradeUIs.updateNotiProgress(context, info, 11, 1, null);
		// With code 13 the helper starts an activity whose data is the file URI of the id's .apk
		// in the folder.
		UpgradeUIs.updateNotiProgress(context, info, 13, 1, null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(android.net.Uri.fromFile(new File(folder, "rel5.apk")), install.getData());
		// Code 12 removes the notification.
		UpgradeUIs.updateNotiProgress(context, info, 12, 1, null);
		assertNull(shadowOf(nm).getNotification(UpgradeUIs.NOTIFICATION_ID + 1));
	}
}
