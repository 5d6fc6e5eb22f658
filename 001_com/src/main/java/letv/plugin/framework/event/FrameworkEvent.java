/*
 * Immutable event carrying one framework type constant, the wrapped WidgetEvent when the type is
 * WIDGET_EVENT, and an optional exception. The shorter constructors leave the missing parts null.
 */
package letv.plugin.framework.event;

/**
 * 框架事件：1初始化中，2已就绪，8不支持，16插件事件(见getWidgetEvent)
 */
public class FrameworkEvent {
	public static final int INITIALIZING = 1;
	public static final int PREPARED = 2;
	public static final int UNSUPPORTED = 8;
	public static final int WIDGET_EVENT = 16;

	private final int type;
	private final WidgetEvent widgetEvent;
	private final Exception exception;

	public FrameworkEvent(int type) {
		this(type, null, null);
	}

	public FrameworkEvent(int type, WidgetEvent widgetEvent) {
		this(type, widgetEvent, null);
	}

	public FrameworkEvent(int type, WidgetEvent widgetEvent, Exception exception) {
		this.type = type;
		this.widgetEvent = widgetEvent;
		this.exception = exception;
	}

	public int getType() {
		return type;
	}

	public WidgetEvent getWidgetEvent() {
		return widgetEvent;
	}

	public Exception getException() {
		return exception;
	}
}
