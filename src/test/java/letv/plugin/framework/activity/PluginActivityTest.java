/*
 * Checks how plug-in Activities are hosted. A start aimed at a plug-in Activity becomes an intent
 * for HostActivity that carries the class name in "plugin_component_class_name" and the widget id
 * in "plugin_widget_id", and HostActivity keeps the created plug-in Activity in mNestedActivity.
 * Tests cover starts from a plug-in Activity and from a WidgetContext, a host launched without the
 * extras, and HostActivityManager finishing older hosts for TaskActivity and TopActivity.
 */
package letv.plugin.framework.activity;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import letv.plugin.framework.PluginFrameworkTestAccess;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.core.WidgetManager;
import plugin.DemoActivity;
import plugin.TopActivity;
import testutil.ShadowPluginLoadedApk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPluginLoadedApk.class)
public class PluginActivityTest {

	/**
	 * Uses the same extras the framework puts on the intents checked in the first two tests.
	 */
	private static Intent hostIntent(String className) {
		return new Intent(RuntimeEnvironment.getApplication(), HostActivity.class).putExtra("plugin_component_class_name", className)
				.putExtra("plugin_widget_id", 7);
	}

	@Test
	public void pluginActivityStartsOtherPluginActivitiesThroughHostActivity() throws Exception {
		PluginFrameworkTestAccess.initAndStart();
		HostActivity host = Robolectric.buildActivity(HostActivity.class, hostIntent(DemoActivity.class.getName())).create().get();
		// Reached by reflection to check which Activity the host created.
		Field nested = HostActivity.class.getDeclaredField("mNestedActivity");
		nested.setAccessible(true);
		Activity plugin = (Activity) nested.get(host);
		assertTrue(plugin instanceof DemoActivity);

		// The intent's own extras travel with the rewritten intent; only the target changes to
		// HostActivity.
		plugin.startActivity(new Intent(plugin, TopActivity.class).putExtra("page", 2));
		// Robolectric records started Activities on the application's shadow instead of launching
		// them.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HostActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(TopActivity.class.getName(), started.getStringExtra("plugin_component_class_name"));
		assertEquals(7, started.getIntExtra("plugin_widget_id", -1));
		assertEquals(2, started.getIntExtra("page", 0));
	}

	@Test
	public void pluginContextOpensItsOwnActivitiesThroughHostActivity() throws Exception {
		PluginFrameworkTestAccess.initAndStart();
		WidgetContext context = WidgetManager.getWidgetContext(7);
		// NEW_TASK is set because the start comes from a Context that is not an Activity.
		context.startActivity(new Intent(context, DemoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HostActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(DemoActivity.class.getName(), started.getStringExtra("plugin_component_class_name"));
		assertEquals(7, started.getIntExtra("plugin_widget_id", -1));

		// TestHost is not a plug-in class, so this intent goes out unchanged and without plug-in
		// extras.
		context.startActivity(new Intent(context, TestHost.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TestHost.class.getName(), started.getComponent().getClassName());
		assertFalse(started.hasExtra("plugin_component_class_name"));
	}

	@Test
	public void hostActivityWithoutTheExtrasFinishes() {
		Activity host = Robolectric.buildActivity(HostActivity.class).create().get();
		assertTrue(host.isFinishing());
		// Must not throw, although the host finished without a nested Activity.
		host.onLowMemory();
	}

	/** a host whose nested class name is set, without loading a plug-in Activity */
	public static class TestHost extends AbsHostActivity {
	}

	/**
	 * TestHost loads nothing, so plug-in class names can be given as plain strings.
	 */
	private static TestHost host(String className) {
		return Robolectric.buildActivity(TestHost.class, hostIntent(className)).create().get();
	}

	@Test
	public void launchModesFinishTheOlderHost() throws Exception {
		PluginFrameworkTestAccess.init();
		TestHost task1 = host("plugin.TaskActivity");
		// Each host is registered with HostActivityManager by hand.
		HostActivityManager.onHostActivityCreated(7, task1, task1.getIntent());
		TestHost other = host(DemoActivity.class.getName());
		HostActivityManager.onHostActivityCreated(7, other, other.getIntent());
		TestHost task2 = host("plugin.TaskActivity");
		HostActivityManager.onHostActivityCreated(7, task2, task2.getIntent());
		// The second TaskActivity host finishes the first, even with another host created in
		// between; that other host is left running.
		assertTrue(task1.isFinishing());
		assertFalse(other.isFinishing());
		assertFalse(task2.isFinishing());

		TestHost top1 = host(TopActivity.class.getName());
		HostActivityManager.onHostActivityCreated(7, top1, top1.getIntent());
		TestHost top2 = host(TopActivity.class.getName());
		HostActivityManager.onHostActivityCreated(7, top2, top2.getIntent());
		// Likewise, a second TopActivity host finishes the earlier one.
		assertTrue(top1.isFinishing());
		assertFalse(top2.isFinishing());

		TestHost standard = host(DemoActivity.class.getName());
		HostActivityManager.onHostActivityCreated(7, standard, standard.getIntent());
		// A plain DemoActivity host finishes no earlier DemoActivity host.
		assertFalse(other.isFinishing());
	}
}
