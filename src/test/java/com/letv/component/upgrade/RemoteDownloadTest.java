/*
 * Drives the scheduled remote download of the app's own upgrade under Robolectric. setUp points
 * DownLoadFunction at a per-test folder, serves a version 3.0 APK for appkey key3 from
 * StandInServer, sets pcode and appkey on UpgradeHttpApi and reports a connected Wi-Fi network.
 * Scheduling runs from RemoteDownloadUtil through RemoteDownloadService, which sets an alarm for
 * RemoteDownloadTaskService. runDueTask clears the stored timing and starts that task service
 * directly; tests then inspect the written file, notifications, alarms and preference values. The
 * receivers and HService are checked for which intents start services, alarms or activities.
 */
package com.letv.component.upgrade;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.letv.component.feedback.datautils.AppDownloadConfiguration;
import com.letv.component.feedback.datautils.DownLoadFunction;
import com.letv.component.upgrade.core.service.HService;
import com.letv.component.upgrade.core.service.RemoteDownloadService;
import com.letv.component.upgrade.core.service.RemoteDownloadTaskService;
import com.letv.component.upgrade.receiver.Alarmreceiver;
import com.letv.component.upgrade.receiver.BootBroadcast;
import com.letv.component.upgrade.utils.RemoteDownloadUtil;
import com.letv.component.upgrade.utils.UpgradeHttpApi;
import com.letv.component.upgrade.utils.UpgradePreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.StandInServer;
import testutil.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteDownloadTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ShadowAlarmManager alarms;
	private File folder;
	/**
	 * Bytes served as the APK; the downloaded file must equal them byte for byte.
	 */
	private final byte[] apk = "remote apk v3".getBytes();

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		folder = new File(context.getFilesDir(), "remote");
		AppDownloadConfiguration config = new AppDownloadConfiguration();
		config.downloadLocation = folder.getPath();
		// downloadLocation sets where DownLoadFunction writes; the no-folder test replaces this
		// config with an empty one.
		DownLoadFunction.getInstance(context).initDownLoadConfig(config);
		StandInServer.files.put("/client-3.0.apk", apk);
		// For key3 the array holds version, APK path, uptype 2 and version name, the fields
		// UpgradeRequestTest reads back; the md5 test adds a fifth entry.
		StandInServer.components.put("key3", new String[] { "3.0", "/client-3.0.apk", "2", "Client 3" });
		UpgradeHttpApi.setPcode("pc3");
		UpgradeHttpApi.setAppkey("key3");
		network(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Replaces the active network with a connected one of the given ConnectivityManager type;
	 * setUp picks Wi-Fi and one test switches to mobile.
	 */
	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** the alarm set for the given service, or null */
	private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> service) {
		// Matches on the component class of each alarm's saved PendingIntent, so alarms for other
		// services are skipped and the first match is returned.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (service.getName().equals(intent.getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Zeroes the last remote-download time and removes the stored next-run time from the default
	 * preferences file, then creates the task service and delivers one start command.
	 */
	private void runDueTask() {
		UpgradePreferenceUtil.setUpgradeLastRemoteDownValue(0, context);
		context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit().remove("upgrade_this_remote_down").commit();
		Robolectric.buildService(RemoteDownloadTaskService.class, new Intent(context, RemoteDownloadTaskService.class)).create()
				.startCommand(0, 1);
	}

	@Test
	public void initSetsTheAlarmForTheTaskServiceAtLeastFiveMinutesAhead() {
		long before = System.currentTimeMillis();
		// init only starts RemoteDownloadService with extra init; no alarm exists until that
		// service handles the command.
		RemoteDownloadUtil.initRemoteDownLoadService(context, "pc3", "key3");
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RemoteDownloadService.class.getName(), started.getComponent().getClassName());
		assertEquals("init", started.getStringExtra("extra"));

		Robolectric.buildService(RemoteDownloadService.class, started).create().startCommand(0, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(RemoteDownloadTaskService.class);
		assertNotNull(alarm);
		// 300000 ms is five minutes after the time taken before init, and the same trigger time is
		// saved as the init time.
		assertTrue(alarm.triggerAtTime >= before + 300000L);
		assertEquals(alarm.triggerAtTime, UpgradePreferenceUtil.getUpgradeInitTime(context));
	}

	@Test
	public void dueRunOnWifiDownloadsChecksNotifiesAndSetsTheNextAlarm() throws Exception {
		runDueTask();
		// An active notification marks the end of the run.
		Wait.until(() -> ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getActiveNotifications().length > 0);
		File file = new File(folder, RemoteDownloadTaskService.appName);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping the notification targets HService, carrying the install intent nested as
		// realIntent, whose data is the downloaded file's URI.
		Intent tap = shadowOf(shadowOf(nm).getNotification(RemoteDownloadUtil.NOTIFICATION_ID).contentIntent).getSavedIntent();
		assertEquals(HService.class.getName(), tap.getComponent().getClassName());
		Intent install = tap.getParcelableExtra("realIntent");
		assertEquals(Uri.fromFile(file), install.getData());
		ShadowAlarmManager.ScheduledAlarm next = alarmFor(RemoteDownloadTaskService.class);
		// The next alarm fires at the stored next-run time, more than an hour (3600 * 1000 ms)
		// after now.
		assertEquals(UpgradePreferenceUtil.getUpgradeThisRemoteDownValue(context), next.triggerAtTime);
		assertTrue(next.triggerAtTime > System.currentTimeMillis() + 3600 * 1000L);
	}

	/**
	 * Shared by two failure cases: each wait step advances the main looper by 30 seconds so
	 * delayed work runs, until an alarm for the task service is set again. Then six requests must
	 * have reached the package host, the repeat counter is back at 0, the next-run time lies in
	 * the future and no notification is shown.
	 */
	private void retriesUntilTheNextTrigger() throws Exception {
		runDueTask();
		Wait.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			return alarmFor(RemoteDownloadTaskService.class) != null;
		});
		assertEquals(6, StandInServer.count("packages.example"));
		assertEquals(0, UpgradePreferenceUtil.getUpgradeRepeatNum(context));
		assertTrue(UpgradePreferenceUtil.getUpgradeThisRemoteDownValue(context) > System.currentTimeMillis());
		assertEquals(0, ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length);
	}

	@Test
	public void withoutWifiTheDownloadIsRetriedFiveTimes() throws Exception {
		// Mobile instead of Wi-Fi; no file may be written.
		network(ConnectivityManager.TYPE_MOBILE);
		retriesUntilTheNextTrigger();
		assertFalse(new File(folder, RemoteDownloadTaskService.appName).exists());
	}

	@Test
	public void aWrongMd5IsRetriedFiveTimes() throws Exception {
		// The fifth entry is an md5 that does not match the served bytes.
		StandInServer.components.put("key3", new String[] { "3.0", "/client-3.0.apk", "2", "Client 3", "00000000000000000000000000000000" });
		retriesUntilTheNextTrigger();
	}

	@Test
	public void noFolderOrNoPcodeStopsWithoutARequest() throws Exception {
		// Two runs: the first with an empty pcode, the second with pcode restored but a config
		// with no downloadLocation; neither may reach the server.
		UpgradeHttpApi.setPcode("");
		runDueTask();
		DownLoadFunction.getInstance(context).initDownLoadConfig(new AppDownloadConfiguration());
		UpgradeHttpApi.setPcode("pc3");
		runDueTask();
		// Sleeping and then idling gives any background work time to send a request before the
		// count is checked.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, StandInServer.requests.size());
	}

	@Test
	public void receiversStartTheServiceOnlyForTheirActions() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Alarmreceiver ignores other actions and starts RemoteDownloadService only for
		// arui.alarm.action.
		new Alarmreceiver().onReceive(context, new Intent("other.action"));
		assertNull(app.getNextStartedService());
		new Alarmreceiver().onReceive(context, new Intent("arui.alarm.action"));
		assertEquals(RemoteDownloadService.class.getName(), app.getNextStartedService().getComponent().getClassName());

		context.sendBroadcast(new Intent("other.action"));
		// A time-change intent handed straight to BootBroadcast sets no alarm, while a
		// boot-completed broadcast sets one whose intent carries extra boot.
		new BootBroadcast().onReceive(context, new Intent(Intent.ACTION_TIME_CHANGED));
		assertNull(alarmFor(RemoteDownloadService.class));
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm boot = alarmFor(RemoteDownloadService.class);
		assertEquals("boot", shadowOf(boot.operation).getSavedIntent().getStringExtra("extra"));
	}

	@Test
	public void hServiceStartsTheIntentItIsGiven() {
		// NEW_TASK is needed because the activity is started from a service context, not an
		// activity.
		Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///x.apk"), "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Robolectric.buildService(HService.class, new Intent(context, HService.class).putExtra("realIntent", install)).create()
				.startCommand(0, 1);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertEquals(install.getData(), app.getNextStartedActivity().getData());
		// Besides starting the activity, HService sends a notifyClick broadcast.
		assertEquals("com.letv.upgrade.notifyClick", app.getBroadcastIntents().get(0).getAction());
	}
}
