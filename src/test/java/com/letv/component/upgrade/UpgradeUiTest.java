/*
 * Robolectric tests of the upgrade component's dialogs and download tasks. Dialogs built by
 * UpgradeUIs are fetched through ShadowDialog, their buttons are clicked, and the values passed to
 * the listeners are recorded. The related-app list adapter is checked to keep each row's checkbox
 * state when a row view is recycled. Download tests serve bytes from StandInServer and run
 * UpgradeDownloadAsyncTask or ForceUpgradeDownloadAsyncTask. They then poll with Wait.until for
 * the task's static state, or for strings that callBack appends to calls, and inspect the written
 * file and the install Intent that was started.
 */
package com.letv.component.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.letv.component.upgrade.bean.RelatedAppUpgradeInfo;
import com.letv.component.upgrade.bean.UpgradeInfo;
import com.letv.component.upgrade.core.upgrade.UpgradeCallBack;
import com.letv.component.upgrade.core.upgrade.UpgradeManager;
import com.letv.component.upgrade.core.upgrade.host.ForceUpgradeDownloadAsyncTask;
import com.letv.component.upgrade.core.upgrade.host.UpgradeDownloadAsyncTask;
import com.letv.component.upgrade.core.widget.CommonDialog;
import com.letv.component.upgrade.core.widget.DefaultDialog;
import com.letv.component.upgrade.utils.ResourceUtil;
import com.letv.component.upgrade.utils.UpgradeUIs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;
import testutil.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeUiTest {
	/**
	 * Rebuilt by setUp before each test; it is the context for every dialog and its files dir
	 * holds the downloads.
	 */
	private Activity activity;
	/**
	 * Log of callback events as "state N" or "type F S" strings; download tests poll it while the
	 * tasks append to it.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Only setUpgradeState and setUpgradeType leave a trace in calls; the other callbacks ignore
	 * their input.
	 */
	private final UpgradeCallBack callBack = new UpgradeCallBack() {
		@Override
		public void setUpgradeData(UpgradeInfo info) {
		}

		@Override
		public void setUpgradeState(int state) {
			calls.add("state " + state);
		}

		@Override
		public void setUpgradeType(int force, int sign) {
			calls.add("type " + force + " " + sign);
		}

		@Override
		public void setUpgradeDialog(int state, UpgradeInfo info) {
		}

		@Override
		public void upgradeData(UpgradeInfo data, int state, int id) {
		}

		@Override
		public void exitApp() {
		}
	};

	@Before
	public void setUp() throws Exception {
		// The server must be running before any download task or request in a test reaches it.
		StandInServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Fixed title, version name and a two-line description, so the dialog test can check that the
	 * newline survives; only uptype varies between callers.
	 */
	private static UpgradeInfo info(int uptype) {
		UpgradeInfo info = new UpgradeInfo();
		info.setTitle("Player 2.0");
		info.setDesc("faster\nsmaller");
		info.setUptype(uptype);
		info.setVerName("Player 2.0");
		return info;
	}

	/** the first view of the type under view, with the text if one is given */
	private static <T extends View> T find(View view, Class<T> type, String text) {
		// A non-null text is compared through a TextView cast, so a text should only be passed
		// with a TextView type. The search is depth-first in child order and returns the first
		// match, or null when nothing matches.
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return type.cast(view);
		}
		// The instanceof check sits in the loop condition, so a leaf view never enters the loop.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Button button(View view, String text) {
		return find(view, Button.class, text);
	}

	@Test
	public void dialogsShowTheInfoAndTheirButtonsReachTheListeners() {
		final List<Integer> clicks = new ArrayList<Integer>();
		// yes records which and no records its negation, so the sign in clicks shows which
		// listener fired.
		UpgradeUIs.DialogClickListener yes = (which, dialog) -> clicks.add(which);
		UpgradeUIs.DialogClickListener no = (which, dialog) -> clicks.add(-which);

		// The custom layout variant must produce a CommonDialog whose description view and cancel
		// label come from the resources.
		UpgradeUIs.callDialogMsgPosNegCancel(activity, info(2), yes, no, true,
				ResourceUtil.getLayoutId(activity, "upgrade_dialog_layout"), 0, 0);
		Dialog common = ShadowDialog.getLatestDialog();
		assertTrue(common instanceof CommonDialog);
		assertEquals("faster\nsmaller", ((TextView) common.findViewById(ResourceUtil.getId(activity, "upgrade_desc_tv"))).getText().toString());
		Button cancel = (Button) common.findViewById(ResourceUtil.getId(activity, "upgrade_cancel"));
		assertEquals(activity.getString(ResourceUtil.getStringId(activity, "upgrade_cancal")), cancel.getText().toString());
		// Confirm is clicked before cancel, so each dialog adds its pair in that order.
		common.findViewById(ResourceUtil.getId(activity, "upgrade_confirm")).performClick();
		cancel.performClick();

		// Layout 0 leads to the DefaultDialog fallback; its buttons are found by label because it
		// has no custom layout.
		UpgradeUIs.callDialogMsgPosNegCancel(activity, info(1), yes, no, false, 0, 0, 0);
		Dialog fallback = ShadowDialog.getLatestDialog();
		assertTrue(fallback instanceof DefaultDialog);
		View root = fallback.getWindow().getDecorView();
		button(root, activity.getString(ResourceUtil.getStringId(activity, "upgrade_now"))).performClick();
		button(root, activity.getString(ResourceUtil.getStringId(activity, "upgrade_exit"))).performClick();
		// Both dialogs give 200 to yes on confirm and 201 to no on cancel, which the negation
		// turns into -201.
		assertEquals(java.util.Arrays.asList(200, -201, 200, -201), clicks);

		// A DefaultDialog built with no listeners must still dismiss itself when upgrade_now is
		// clicked.
		DefaultDialog themed = new DefaultDialog(activity, 0);
		themed.show();
		button(themed.getWindow().getDecorView(), activity.getString(ResourceUtil.getStringId(activity, "upgrade_now"))).performClick();
		assertFalse(themed.isShowing());
	}

	@Test
	public void relatedAppRowsKeepEachAppsChoiceWhenReused() {
		// The same check runs with the custom layout and with layout 0, so both dialog variants
		// are covered.
		for (int layout : new int[] { ResourceUtil.getLayoutId(activity, "upgrade_dialog_layout"), 0 }) {
			UpgradeInfo info = info(2);
			ArrayList<RelatedAppUpgradeInfo> apps = new ArrayList<RelatedAppUpgradeInfo>();
			apps.add(new RelatedAppUpgradeInfo());
			apps.add(new RelatedAppUpgradeInfo());
			info.setNeedUpgradeList(apps);
			info.setRelatedcheck(1);
			// relatedcheck 1 with two related apps makes the dialog show a list; null listeners
			// are enough because no button is clicked.
			UpgradeUIs.callDialogMsgPosNegCancel(activity, info, null, null, true, layout, 0, 0);
			ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
			ListAdapter adapter = list.getAdapter();
			View row = adapter.getView(0, null, list);
			CheckBox box = find(row, CheckBox.class, null);
			box.setChecked(!box.isChecked());
			boolean chosen = box.isChecked();
			// Passing row as convertView reuses the same view for item 1, so the box must now show
			// item 1's isSelect and not the flipped value.
			adapter.getView(1, row, list);
			assertEquals(apps.get(1).isSelect(), box.isChecked());
			assertEquals(chosen, apps.get(0).isSelect());
			// Binding the recycled row back to item 0 must restore the choice from the model, not
			// from the view.
			adapter.getView(0, row, list);
			assertEquals(chosen, box.isChecked());
			// The adapter hands out the list's own objects.
			assertSame(apps.get(1), adapter.getItem(1));
		}
	}

	@Test
	public void versionMessageAndToast() {
		// With a null second argument the AlertDialog shows upgrade_dialog_default_msg formatted
		// with 1.0.
		UpgradeUIs.callDialogMsgPositiveButton(activity, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(ResourceUtil.getStringId(activity, "upgrade_dialog_default_msg"), "1.0"),
				shadowOf((android.app.AlertDialog) dialog).getMessage().toString());
		UpgradeUIs.showToast(activity, ResourceUtil.getStringId(activity, "upgrade_update_finish"));
		assertEquals(activity.getString(ResourceUtil.getStringId(activity, "upgrade_update_finish")), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hostDownloadShowsProgressThenOffersTheInstall() throws Exception {
		// 300000 bytes from a Random seeded with 3 give the same content on every run.
		byte[] apk = new byte[300000];
		new java.util.Random(3).nextBytes(apk);
		StandInServer.files.put("/host-2.0.apk", apk);
		File folder = new File(activity.getFilesDir(), "host");
		UpgradeInfo info = info(2);
		// The MD5 of the served bytes is placed in info.
		info.setFileMd5(StandInServer.md5(apk));
		UpgradeManager.getInstance().setCallBack(callBack);
		// state is static and outlives earlier tests, so it is reset to WAIT; otherwise the wait
		// for FINISH could pass at once.
		UpgradeDownloadAsyncTask.state = UpgradeDownloadAsyncTask.WAIT;
		new UpgradeDownloadAsyncTask(activity, StandInServer.PACKAGES + "/host-2.0.apk", "player", null, folder.getPath(), 0, 2, info).execute();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Checked straight after execute, so the progress notification is posted before the
		// background work finishes.
		assertTrue(shadowOf(nm).getNotification(UpgradeDownloadAsyncTask.NOTIFICATION_ID) != null);
		Wait.until(() -> UpgradeDownloadAsyncTask.state == UpgradeDownloadAsyncTask.FINISH);
		// The file name is fixed and does not come from the URL.
		File file = new File(folder, "LetvAndroidClient.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), install.getData());

		// the same file again: it is kept, not downloaded anew
		file.setLastModified(1000000L);
		new UpgradeDownloadAsyncTask(activity, StandInServer.PACKAGES + "/host-2.0.apk", "player", null, folder.getPath(), 0, 2, info).execute();
		// The second run also ends by starting the install activity, which is the signal that it
		// is done.
		Wait.until(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		assertEquals(1000000L, file.lastModified());
	}

	@Test
	public void silentHostDownloadLeadsToTheUpgradeDialogCallback() throws Exception {
		// 1000 zero bytes under /chunked/.
		StandInServer.files.put("/chunked/host-2.1.apk", new byte[1000]);
		UpgradeManager manager = UpgradeManager.getInstance();
		manager.setCallBack(callBack);
		// Only the host file is left pending and the dialog has not been shown, so a finished host
		// download should lead to the dialog state.
		manager.isHostFileDownloaded = false;
		manager.isRelatedFileDownloaded = true;
		manager.isUpgradeDialogShown = false;
		UpgradeInfo info = info(2);
		new UpgradeDownloadAsyncTask(activity, StandInServer.PACKAGES + "/chunked/host-2.1.apk", "player", null,
				new File(activity.getFilesDir(), "silent").getPath(), 0, 1, info).execute();
		// The test ends once callBack has received STATE_SHOW_UPGRADE_DIALOG; by then the manager
		// must mark the host file as downloaded.
		Wait.until(() -> calls.contains("state " + UpgradeManager.STATE_SHOW_UPGRADE_DIALOG));
		assertTrue(manager.isHostFileDownloaded);
	}

	@Test
	public void forceDownloadShowsItsDialogAndStartsTheInstallOrReportsTheFailure() throws Exception {
		byte[] apk = new byte[50000];
		StandInServer.files.put("/force-3.0.apk", apk);
		File folder = new File(activity.getFilesDir(), "force");
		// Unlike the host task, this one receives callBack directly instead of going through
		// UpgradeManager.
		new ForceUpgradeDownloadAsyncTask(activity, StandInServer.PACKAGES + "/force-3.0.apk", "3.0", null, folder.getPath(), callBack, 0, 2)
				.execute();
		// The ProgressDialog is checked straight after execute, before the download completes.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// A successful download is reported as setUpgradeType(1, 200), and the install is started
		// for a result with the saved file as data.
		Wait.until(() -> calls.contains("type 1 200"));
		Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(new File(folder, "LetvAndroidChient.apk")), install.getData());
		assertArrayEquals(apk, Files.readAllBytes(new File(folder, "LetvAndroidChient.apk").toPath()));

		// A path the server does not have must be reported as setUpgradeType(1, 400).
		new ForceUpgradeDownloadAsyncTask(activity, StandInServer.PACKAGES + "/missing.apk", "3.0", null, folder.getPath(), callBack, 0, 2)
				.execute();
		Wait.until(() -> calls.contains("type 1 400"));

		// a server that sends no length: the download is complete once the body has been read
		StandInServer.files.put("/chunked/force-3.1.apk", apk);
		// Cleared so that the "type 1 200" from the first run cannot satisfy the next wait.
		calls.clear();
		new ForceUpgradeDownloadAsyncTask(activity, StandInServer.PACKAGES + "/chunked/force-3.1.apk", "3.1", null, folder.getPath(), callBack, 0, 2)
				.execute();
		Wait.until(() -> calls.contains("type 1 200"));
	}
}
