/*
 * Checks that plug-in Services run inside host Services. WidgetContext calls for DemoService go to
 * HostService, and calls for RemoteService go to HostServiceSeparateProcess; the host then drives
 * the plug-in Service's lifecycle, as recorded in DemoService.calls. setUp brings up and starts
 * the test plug-in, takes widget 7's context and clears calls, and connection logs each connect as
 * the component's class name followed by its binder.
 */
package letv.plugin.framework.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.letv.component.upgrade.core.service.HService;

import letv.plugin.framework.PluginFrameworkTestAccess;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.service.host.HostService;
import letv.plugin.framework.service.host.HostServiceSeparateProcess;
import plugin.DemoService;
import plugin.RemoteService;
import testutil.ShadowPluginLoadedApk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPluginLoadedApk.class)
public class PluginServiceTest {
	private WidgetContext plugin;
	private final List<Object> connected = new ArrayList<Object>();
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			connected.add(name.getClassName());
			connected.add(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Before
	public void setUp() throws Exception {
		PluginFrameworkTestAccess.initAndStart();
		plugin = WidgetManager.getWidgetContext(7);
		DemoService.calls.clear();
	}

	@Test
	public void pluginServiceRunsInsideTheHostService() {
		Context host = RuntimeEnvironment.getApplication();
		// The returned name is the plug-in class, while the intent actually started, read next,
		// targets HostService.
		ComponentName started = plugin.startService(new Intent(plugin, DemoService.class));
		assertEquals(DemoService.class.getName(), started.getClassName());
		Intent hostService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(HostService.class.getName(), hostService.getComponent().getClassName());
		// Robolectric does not run started Services itself, so the test creates HostService and
		// delivers the start. That creates and starts DemoService and returns START_NOT_STICKY.
		assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(HostService.class, hostService).create().get().onStartCommand(hostService, 0, 1));
		assertEquals(Arrays.asList("DemoService create", "DemoService start"), DemoService.calls);

		// The connection fires during bindService, so connected can be read straight away.
		plugin.bindService(new Intent(plugin, DemoService.class), connection, Context.BIND_AUTO_CREATE);
		assertEquals(Arrays.asList(DemoService.class.getName(), DemoService.BINDER), connected);
		plugin.unbindService(connection);
		// started and bound, it outlives its last unbind until it is stopped
		assertEquals(Arrays.asList("DemoService create", "DemoService start", "DemoService bind", "DemoService unbind"), DemoService.calls);
		// The plug-in unbind is handled inside the framework, not passed to the host Context's
		// unbindService.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));
		plugin.stopService(new Intent(plugin, DemoService.class));
		// stopService then destroys it, as the fifth entry.
		assertEquals("DemoService destroy", DemoService.calls.get(4));

		// HService is not a plug-in class, so bind and unbind go straight to the host Context,
		// where the unbind is recorded.
		plugin.bindService(new Intent(plugin, HService.class), connection, Context.BIND_AUTO_CREATE);
		plugin.unbindService(connection);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));

		// A plain start followed by a stop also ends in destroy.
		plugin.startService(new Intent(plugin, DemoService.class));
		plugin.stopService(new Intent(plugin, DemoService.class));
		assertEquals("DemoService destroy", DemoService.calls.get(DemoService.calls.size() - 1));
		assertEquals(host, WidgetManager.getHostAppContext());
	}

	@Test
	public void separateProcessServiceIsDrivenByMessagesQueuedUntilItConnects() {
		// The remote host is created by hand, and its binder is handed to Robolectric, which
		// returns it to bindService for that component.
		HostServiceSeparateProcess remote = Robolectric.buildService(HostServiceSeparateProcess.class).create().get();
		IBinder binder = remote.onBind(new Intent());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), HostServiceSeparateProcess.class), binder);

		plugin.startService(new Intent(plugin, RemoteService.class));
		plugin.bindService(new Intent(plugin, RemoteService.class), connection, Context.BIND_AUTO_CREATE);
		// Start and bind are queued: nothing reaches the plug-in Service until the main looper
		// runs.
		assertEquals(0, DemoService.calls.size());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("RemoteService create", "RemoteService start", "RemoteService bind"), DemoService.calls);
		assertEquals(RemoteService.class.getName(), connected.get(0));
		// assertSame confirms the connection got the very DemoService.BINDER object.
		assertSame(DemoService.BINDER, connected.get(1));

		plugin.unbindService(connection);
		shadowOf(Looper.getMainLooper()).idle();
		// After the looper runs, the unbind is the fourth entry and nothing else has run.
		assertEquals(4, DemoService.calls.size());
		plugin.stopService(new Intent(plugin, RemoteService.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("RemoteService create", "RemoteService start", "RemoteService bind", "RemoteService unbind",
				"RemoteService destroy"), DemoService.calls);
		WidgetManager.exit();
	}
}
