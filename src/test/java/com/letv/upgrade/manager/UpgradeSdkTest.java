/*
 * Tests of the upgrade SDK's UpgradeManager and DownloadManager against StandInServer. setUp
 * mounts external storage, registers free space on both storages, takes the manager singleton and
 * deletes any record and file left by an earlier test, because record 0 persists between tests.
 * Each test starts a download or query, then polls record 0 or a DownloadListener event list until
 * COMPLETED or URL_INVALID, and compares the file bytes with what the server holds. paused()
 * plants a partly downloaded record so that resume and restart can be checked.
 */
package com.letv.upgrade.manager;

import android.content.Context;
import android.os.Environment;

import com.letv.upgrade.entity.UpgradeInfo;
import com.letv.upgrade.entity.UpgradeQuery;
import com.letv.upgrade.listener.DownloadListener;
import com.letv.upgrade.provider.G3URLProvider;
import com.letv.upgrade.record.DownloadRecord;
import com.letv.upgrade.status.DownloadStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StandInServer;
import testutil.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpgradeSdkTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private UpgradeManager manager;

	/**
	 * Byte i is (i*31 + seed) cut to a byte, for example 1, 32, 63 for seed 1, so different seeds
	 * give different files.
	 */
	static byte[] bytes(int size, int seed) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 31 + seed);
		}
		return data;
	}

	/** the device has 1 GiB free on both storages */
	static void storageWithSpace() {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 262144, 262144);
	}

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storageWithSpace();
		manager = UpgradeManager.getInstance(context);
		// Record 0 and its file would otherwise survive from the previous test and satisfy
		// completedRecord at once.
		manager.deleteRecordAndFileQuietly();
	}

	private static List<UpgradeQuery> query(String name, String version) {
		UpgradeQuery q = new UpgradeQuery();
		q.setName(name);
		q.setVersion(version);
		return Collections.singletonList(q);
	}

	private DownloadRecord completedRecord() throws Exception {
		// Polls record 0 until its state string equals COMPLETED.
		Wait.until(() -> {
			DownloadRecord r = manager.queryRecordQuietly(0);
			return r != null && DownloadStatus.COMPLETED.name().equals(r.getState());
		});
		return manager.queryRecordQuietly(0);
	}

	@Test
	public void upgradePackagesDownloadsANewerPackageToExternalStorage() throws Exception {
		byte[] apk = bytes(20000, 1);
		StandInServer.packages.put("player", new String[] { "2.0", "6" });
		StandInServer.files.put("/player-2.0.apk", apk);
		// The query asks for 1.0 while the server offers 2.0, so a download follows.
		manager.upgradePackages(query("player", "1.0"), "letv", "x1");

		DownloadRecord record = completedRecord();
		File file = new File(record.getLocal_path());
		assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertEquals(20000, record.getTotal_size());
		assertEquals(Collections.singletonList(file.getPath()), manager.getUpgradedPackages());
		assertEquals("player", StandInServer.lastParams("terminal-upgrade.example").get("terminalApplication"));

		// Once the install is reported, both the package file and its record are removed.
		manager.notifyInstallCompleted();
		assertFalse(file.exists());
		assertFalse(manager.isRecordExistQuietly(0));
	}

	@Test
	public void mobileUpgradeDownloadsToInternalStorageWhenNoCardIsMounted() throws Exception {
		// With no card mounted the package goes to the application cache dir instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		byte[] apk = bytes(5000, 2);
		StandInServer.packages.put("widget.one", new String[] { "1.2", "5" });
		StandInServer.files.put("/widget.one-1.2.apk", apk);
		manager.upgradePackages4Mobile(query("widget.one", "1.1"), "letv", "");

		File file = new File(completedRecord().getLocal_path());
		assertTrue(file.getPath().startsWith(com.letv.core.ContextProvider.getApplicationContext().getCacheDir().getPath()));
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// The mobile query is sent to its own host and carries the caller's version as appVersion.
		assertEquals("1.1", StandInServer.lastParams("mobile-upgrade.example").get("appVersion"));
	}

	@Test
	public void noUpgradeOrNoQueryDownloadsNothing() throws Exception {
		StandInServer.packages.put("player", new String[] { "2.0", "6" });
		// The same version as the server gives no download: one query and no request to
		// packages.example.
		manager.upgradePackages(query("player", "2.0"), "letv", "x1");
		Wait.until(() -> StandInServer.count("terminal-upgrade.example") == 1);
		// The sleep leaves time for a download to appear if one had been started.
		Thread.sleep(200);
		assertFalse(manager.isRecordExistQuietly(0));
		assertEquals(0, StandInServer.count("packages.example"));

		manager.upgradePackages(new ArrayList<UpgradeQuery>(), "letv", "x1");
		manager.upgradePackages4Mobile(null, "letv", "x1");
		Thread.sleep(200);
		// An empty list and a null query send nothing, so the single request from the first step
		// is still the only one.
		assertEquals(1, StandInServer.requests.size());
	}

	private static UpgradeInfo info(String version, String url) {
		UpgradeInfo info = new UpgradeInfo();
		info.setStatus("6");
		info.setVersionName(version);
		info.setVersionUrl(url);
		return info;
	}

	/** a record the user paused after the first 10000 bytes of content */
	private static void paused(UpgradeInfo info, byte[] content) throws Exception {
		DownloadRecordManager records = DownloadRecordManager.getInstance();
		DownloadRecord paused = records.buildNewRecord(info, "tool.apk");
		paused.setState(DownloadStatus.PAUSED_BY_USER.name());
		paused.setDownloaded_size(10000);
		paused.setTotal_size(30000);
		records.insertRecordQuietly(paused);
		FileOutputStream partial = new FileOutputStream(com.letv.upgrade.utils.FileUtils.getExternalDownloadFile("tool.apk"));
		partial.write(content, 0, 10000);
		partial.close();
	}

	private static DownloadListener recorder(final List<Object> events) {
		// Progress integers and status values go into one list in order; URL changes are not
		// recorded.
		return new DownloadListener() {
			@Override
			public void onProgressChanged(int i) {
				events.add(i);
			}

			@Override
			public void onStatusChanged(DownloadStatus status) {
				events.add(status);
			}

			@Override
			public void onURLChanged(String str) {
			}
		};
	}

	/** starts the download of info and waits until it is complete */
	private List<Object> completed(UpgradeInfo info) throws Exception {
		// Synchronized because the listener adds from the download thread while the test reads.
		final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
		manager.startDownload(info, "tool.apk", recorder(events));
		Wait.until(() -> events.contains(DownloadStatus.COMPLETED));
		return events;
	}

	private byte[] downloaded() throws Exception {
		return Files.readAllBytes(new File(manager.queryRecordQuietly(0).getLocal_path()).toPath());
	}

	@Test
	public void startDownloadReportsProgressAndResumesAPausedRecord() throws Exception {
		byte[] apk = bytes(30000, 3);
		StandInServer.files.put("/tool-3.0.apk", apk);
		UpgradeInfo info = info("3.0", StandInServer.PACKAGES + "/tool-3.0.apk");
		paused(info, apk);

		List<Object> events = completed(info);
		assertEquals(DownloadStatus.STARTED, events.get(0));
		assertEquals(100, events.get(events.size() - 2));
		// Resuming at 10000 of 30000 bytes starts progress above 33 (33.3%), and the event before
		// COMPLETED is 100.
		assertTrue((Integer) events.get(1) > 33);
		// The last request asks the server to continue from byte 10000.
		assertEquals("bytes=10000-", StandInServer.headers.get(StandInServer.requests.size() - 1).get("Range").get(0));
		assertArrayEquals(apk, downloaded());
	}

	@Test
	public void aNewerVersionOrAServerWithoutRangesDownloadsFromTheFirstByte() throws Exception {
		byte[] apk = bytes(30000, 4);
		StandInServer.files.put("/norange/tool-3.0.apk", apk);
		UpgradeInfo info = info("3.0", StandInServer.PACKAGES + "/norange/tool-3.0.apk");
		// From /norange/ the paused record must still end with the full 30000 bytes, as the file
		// and total size show.
		paused(info, apk);
		completed(info);
		assertArrayEquals(apk, downloaded());
		assertEquals(30000, manager.queryRecordQuietly(0).getTotal_size());

		// a record of version 9.0 paused, then 10.0 is offered
		manager.deleteRecordAndFileQuietly();
		// The paused record belongs to 9.0, so its 10000 bytes cannot be reused for 10.0 and the
		// request starts at bytes=0-.
		paused(info("9.0", StandInServer.PACKAGES + "/tool-9.0.apk"), bytes(30000, 5));
		StandInServer.files.put("/tool-10.0.apk", apk);
		completed(info("10.0", StandInServer.PACKAGES + "/tool-10.0.apk"));
		assertEquals("bytes=0-", StandInServer.headers.get(StandInServer.requests.size() - 1).get("Range").get(0));
		assertArrayEquals(apk, downloaded());
	}

	@Test
	public void aMirrorThatCannotConnectFallsBackToTheNext() throws Exception {
		byte[] apk = bytes(20000, 6);
		StandInServer.files.put("/tool-4.0.apk", apk);
		// Port 1 cannot be connected, so the first URL fails and the second one serves the file.
		UpgradeInfo info = info("4.0", "http://packages.example:1/tool-4.0.apk");
		final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
		DownloadManager.getInstance().startDownloadG3(info,
				Arrays.asList(info.getVersionUrl(), StandInServer.PACKAGES + "/tool-4.0.apk"), "tool.apk", recorder(events));
		Wait.until(() -> events.contains(DownloadStatus.COMPLETED));
		assertArrayEquals(apk, downloaded());
	}

	@Test
	public void badUrlGivesUrlInvalidAndRemovesTheRecord() throws Exception {
		final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
		// The server lacks the file, which gives URL_INVALID and removes the record.
		manager.startDownload(info("1.0", StandInServer.PACKAGES + "/missing.apk"), "missing.apk", recorder(events));
		Wait.until(() -> events.contains(DownloadStatus.URL_INVALID));
		assertFalse(manager.isRecordExistQuietly(0));
		assertNull(manager.queryRecordQuietly(0));
	}

	@Test
	public void foldersAndMarginsAreSettings() throws Exception {
		manager.setExternalDownloadDirPath("/other/dir/");
		UpgradeManager.setExternalSpaceMargin(1024);
		try {
			assertEquals(new File(Environment.getExternalStorageDirectory(), "/other/dir/"),
					com.letv.upgrade.utils.FileUtils.getExternalDownloadDir());
			// 262144 × 4096 = 1073741824 bytes free, minus the 1024 margin, gives 1073740800.
			assertEquals(262144L * 4096 - 1024, com.letv.upgrade.utils.FileUtils.getExternalStorageSpareSpace());
		} finally {
			// The folder and margin are shared settings, so the defaults are restored for later
			// tests.
			manager.setExternalDownloadDirPath("/letv/download/");
			UpgradeManager.setExternalSpaceMargin(2097152);
		}
		manager.notifyAppTerminated();
	}

	@Test
	public void mirrorProviderListsTheMirrorsElseThePackageUrl() throws Exception {
		StandInServer.files.put("/player-2.0.apk", new byte[] { 1 });
		final AtomicReference<Object> urls = new AtomicReference<Object>();
		// onGettingResult receives the URL list as result[0].
		G3URLProvider provider = new G3URLProvider(null, null, false, info("2.0", StandInServer.PACKAGES + "/player-2.0.apk")) {
			@Override
			public void onGettingResult(int code, String msg, String errorCode, Object... result) {
				urls.set(result[0]);
			}
		};
		provider.request();
		Wait.until(() -> urls.get() != null);
		// With mirror lookup on, the list holds the two mirror URLs of the package.
		assertEquals(Arrays.asList("http://mirror1.packages.example/player-2.0.apk", "http://mirror2.packages.example/player-2.0.apk"),
				urls.get());

		// With mirror lookup off, the provider falls back to a list holding only the package URL.
		StandInServer.mirrorLookup = false;
		urls.set(null);
		provider.request();
		Wait.until(() -> urls.get() != null);
		assertEquals(Collections.singletonList(StandInServer.PACKAGES + "/player-2.0.apk"), urls.get());
	}
}
