/*
 * Adds nothing to com.letv.core.Logger; it only passes the tag to the parent constructor.
 */
package letv.plugin.framework.log;

/**
 * 插件框架日志，与com.letv.core.Logger相同
 */
public class Logger extends com.letv.core.Logger {
	public Logger(String tag) {
		super(tag);
	}
}
