package letv.plugin.framework;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.core.WidgetManager;
import stubs.StandInServer;

/** Brings the framework up with the test plug-in for the activity and service tests. */
public final class PluginFrameworkTestAccess {
	public static Widget init() throws Exception {
		StandInServer.start();
		WidgetManager.exit();
		// Repeats PluginFrameworkTest's setUp, which these callers don't run. A new instance
		// brings an empty event list.
		return new PluginFrameworkTest().init();
	}

	public static Widget initAndStart() throws Exception {
		StandInServer.start();
		WidgetManager.exit();
		return PluginFrameworkTest.initAndStart(new PluginFrameworkTest());
	}
}
