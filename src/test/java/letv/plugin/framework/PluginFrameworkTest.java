/*
 * Exercises the plug-in framework through WidgetManager's static API, with ShadowPluginLoadedApk
 * in place so the test plug-in's Application can be created. Each test starts from
 * StandInServer.start(), which clears what earlier runs registered, and from WidgetManager.exit().
 * init() then adds listener, which writes every event into events, and waits for event "2". Tests
 * assert the exact event order of install, upgrade, start, stop and a failed start, and
 * PluginFrameworkTestAccess reuses init and initAndStart for the activity and service tests.
 */
package letv.plugin.framework;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.core.WidgetImpl;
import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.event.FrameworkEvent;
import letv.plugin.framework.listener.FrameworkEventListener;
import plugin.DemoActivator;
import plugin.DemoApplication;
import stubs.StandInServer;
import testutil.ShadowPluginLoadedApk;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPluginLoadedApk.class)
public class PluginFrameworkTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because the listener may add to it while the test thread reads it; JUnit makes
	 * a new instance for each test, so each test gets a new list.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final FrameworkEventListener listener = new FrameworkEventListener() {
		@Override
		public void onFrameworkEvent(FrameworkEvent event) {
			// Records the type alone, or the type and the widget event type joined by a slash: 16
			// with 256 gives "16/256".
			events.add(event.getType() + (event.getWidgetEvent() == null ? "" : "/" + event.getWidgetEvent().getType()));
		}
	};

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		// WidgetManager and DemoActivator.calls are static, so whatever an earlier test left
		// behind is dropped here.
		WidgetManager.exit();
		DemoActivator.calls.clear();
	}

	/** init as a host app does it, until the framework is prepared */
	Widget init() throws Exception {
		WidgetManager.addFrameworkEventListener(listener);
		WidgetManager.init(context);
		// Wait.until runs the main looper until this holds, or throws AssertionError after 15
		// seconds.
		Wait.until(() -> events.contains("2"));
		return WidgetManager.getWidget(7);
	}

	/** init and start the test plug-in */
	static Widget initAndStart(PluginFrameworkTest test) throws Exception {
		Widget widget = test.init();
		final AtomicReference<Object> done = new AtomicReference<Object>();
		((WidgetImpl) widget).start(null, e -> done.set(e == null ? "ok" : e));
		Wait.until(() -> done.get() != null);
		assertEquals("ok", done.get());
		return widget;
	}

	@Test
	public void initInstallsTheAssetPluginsAndDropsTheOlderOfOneId() throws Exception {
		assertFalse(WidgetManager.upgradeWidget());
		// a listener that leaves on its first event; the others still get every event
		WidgetManager.addFrameworkEventListener(new FrameworkEventListener() {
			@Override
			public void onFrameworkEvent(FrameworkEvent event) {
				WidgetManager.removeFrameworkEventListener(this);
			}
		});
		Widget widget = init();
		assertEquals(Arrays.asList("1", "2"), events);
		assertEquals(WidgetManager.WidgetManagerState.INITIALIZED, WidgetManager.getCurrentState());
		assertEquals(1, WidgetManager.getInstalledWidgets().size());
		assertEquals("demo", widget.getName());
		assertEquals("2.0", widget.getVersionName());
		assertEquals("plugin.DemoActivator", widget.getWidgetActivator());
		assertEquals(Widget.STATE_INSTALLED, widget.getState());
		// Only the newer demo package is kept: demo-2.apk is under files/plugins and demo-1.apk is
		// not.
		File plugins = new File(context.getFilesDir(), "plugins");
		assertTrue(new File(plugins, "demo-2.apk").exists());
		assertFalse(new File(plugins, "demo-1.apk").exists());

		WidgetManager.exit();
		assertEquals(WidgetManager.WidgetManagerState.INVALID_STATE, WidgetManager.getCurrentState());
		assertTrue(WidgetManager.getInstalledWidgets().isEmpty());
	}

	@Test
	public void upgradeIsAskedForAndAppliedAtTheNextInit() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		InputStream in = context.getAssets().open("upgrade/demo-3.apk");
		ByteArrayOutputStream apk = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			apk.write(b);
		}
		// Offered because "3.0" compares greater than the reported "2.0"; the URL path
		// /demo-3.0.apk is the key the asset bytes are registered under.
		StandInServer.packages.put("demo", new String[] { "3.0", "6" });
		StandInServer.files.put("/demo-3.0.apk", apk.toByteArray());

		init();
		// After init, upgradeWidget returns true and queries the mobile upgrade host with the
		// installed name and version, both checked below; the test then waits for UpgradeManager
		// to report the download.
		assertTrue(WidgetManager.upgradeWidget());
		Wait.until(() -> !com.letv.upgrade.manager.UpgradeManager.getInstance(context).getUpgradedPackages().isEmpty());
		assertEquals("2.0", StandInServer.lastParams("mobile-upgrade.example").get("appVersion"));
		assertEquals("demo", StandInServer.lastParams("mobile-upgrade.example").get("terminalApplication"));

		WidgetManager.exit();
		// Without this, the "2" left from the first init would end the next init's wait at once.
		events.clear();
		// This init applies the downloaded package: widget 7 becomes 3.0, there is still one
		// installed widget, and UpgradeManager's list of upgraded packages is emptied.
		Widget upgraded = init();
		assertEquals("3.0", upgraded.getVersionName());
		assertEquals(1, WidgetManager.getInstalledWidgets().size());
		assertTrue(com.letv.upgrade.manager.UpgradeManager.getInstance(context).getUpgradedPackages().isEmpty());
		WidgetManager.notifyAppTerminated();
	}

	@Test
	public void startRunsTheActivatorAndStopStopsIt() throws Exception {
		Widget widget = init();
		final AtomicReference<Object> done = new AtomicReference<Object>();
		Bundle extras = new Bundle();
		extras.putString("page", "home");
		((WidgetImpl) widget).start(extras, e -> done.set(e == null ? "ok" : e));
		Wait.until(() -> done.get() != null);
		assertEquals("ok", done.get());
		assertEquals(Arrays.asList("1", "2", "16/256", "16/1024"), events);
		assertEquals(Widget.STATE_RUNNING, widget.getState());
		assertEquals(Arrays.asList("start home"), DemoActivator.calls);
		assertNotNull(WidgetManager.getWidgetContext(7).getNestedAppContext());
		assertEquals(widget, WidgetManager.getCurrentRunningWidget());

		// Checked without waiting: stop's two events and the activator's stop call are already
		// recorded when it returns.
		widget.stop();
		assertEquals(Arrays.asList("1", "2", "16/256", "16/1024", "16/16384", "16/65536"), events);
		assertEquals(Arrays.asList("start home", "stop"), DemoActivator.calls);

		// a second start keeps the plug-in's Application; another widget cannot start meanwhile
		int applications = DemoApplication.created;
		assertTrue(applications > 0);
		done.set(null);
		((WidgetImpl) widget).start(null, e -> done.set(e == null ? "ok" : e));
		// Widget 7's second start is still pending here, since its callback only comes during the
		// Wait below; so starting widget 8 fails at once with IllegalStateException.
		WidgetImpl other = new WidgetImpl();
		other.setWidgetId(8);
		other.start(null, e -> done.set(e));
		assertTrue(done.get() instanceof IllegalStateException);
		done.set(null);
		Wait.until(() -> done.get() != null);
		assertEquals("ok", done.get());
		// The count is unchanged, so the restart reused the plug-in's Application.
		assertEquals(applications, DemoApplication.created);
		assertEquals("start", DemoActivator.calls.get(DemoActivator.calls.size() - 1));
	}

	@Test
	public void anActivatorThatCannotLoadFailsTheStart() throws Exception {
		Widget widget = init();
		((WidgetImpl) widget).setWidgetActivitor("plugin.Missing");
		final AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// A separate flag ends the wait, because failure stays null on success and could not end
		// it alone.
		final AtomicReference<Boolean> done = new AtomicReference<Boolean>();
		((WidgetImpl) widget).start(null, e -> {
			failure.set(e);
			done.set(true);
		});
		Wait.until(() -> done.get() != null);
		assertTrue(failure.get() instanceof ClassNotFoundException);
		// The sequence ends with "16/512" where a successful start has "16/1024".
		assertEquals(Arrays.asList("1", "2", "16/256", "16/512"), events);
		assertEquals(Widget.STATE_START_FAILED, widget.getState());
	}
}
