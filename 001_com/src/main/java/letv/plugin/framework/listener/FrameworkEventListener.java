/*
 * Single-method callback through which FrameworkEvent notifications are delivered.
 */
package letv.plugin.framework.listener;

import letv.plugin.framework.event.FrameworkEvent;

public interface FrameworkEventListener {
	void onFrameworkEvent(FrameworkEvent event);
}
