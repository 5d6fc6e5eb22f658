/*
 * Immutable plugin lifecycle event pairing a type constant with the Widget it concerns. Each
 * constant is a distinct power of two, so types can also be combined and tested as bit masks.
 */
package letv.plugin.framework.event;

import letv.plugin.framework.base.Widget;

/**
 * 插件事件：256开始启动，512启动失败，1024已启动，16384开始停止，32768停止失败，65536已停止
 */
public class WidgetEvent {
	public static final int STARTING = 256;
	public static final int START_FAILED = 512;
	public static final int STARTED = 1024;
	public static final int STOPPING = 16384;
	public static final int STOP_FAILED = 32768;
	public static final int STOPPED = 65536;

	private final int type;
	private final Widget widget;

	public WidgetEvent(int type, Widget widget) {
		this.type = type;
		this.widget = widget;
	}

	public int getType() {
		return type;
	}

	public Widget getWidget() {
		return widget;
	}
}
