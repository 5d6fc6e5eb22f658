package letv.plugin.framework.log;

import android.util.Log;

/**
 * 插件框架日志
 */
public class Logger {
	private final String mTag;

	public Logger(String tag) {
		mTag = tag;
	}

	public void d(String msg) {
		Log.d(mTag, String.valueOf(msg));
	}

	public void i(String msg) {
		Log.i(mTag, String.valueOf(msg));
	}

	public void e(String msg) {
		Log.e(mTag, String.valueOf(msg));
	}
}
