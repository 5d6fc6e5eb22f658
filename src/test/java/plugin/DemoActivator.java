/*
 * Records each framework call in the static calls list: "start" for the one-argument start, "start
 * " plus the page extra for the two-argument one, and "stop" for stop; tests clear it in setUp.
 */
package plugin;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import letv.plugin.framework.base.WidgetActivator;
import letv.plugin.framework.base.WidgetContext;

/** The test plug-in's activator: records what the framework calls. */
public class DemoActivator implements WidgetActivator {
	public static final List<String> calls = new ArrayList<String>();

	@Override
	public void start(WidgetContext context) {
		calls.add("start");
	}

	@Override
	public void start(WidgetContext context, Bundle extras) {
		calls.add("start " + extras.getString("page"));
	}

	@Override
	public void stop(WidgetContext context) {
		calls.add("stop");
	}
}
