/*
 * Process-wide singleton acting as the switch for plugin component redirection. isHookEnable is
 * true only after installHook has stored an application context and setHookEnable(true) has been
 * called, in either order.
 */
package letv.plugin.framework.proxy;

import android.content.Context;

/**
 * 宿主进程中的插件组件重定向：installHook记下宿主Context，之后WidgetContext与
 * WidgetInstrumentation把插件的Activity、Service转交给HostActivity与ServiceController；
 * setHookEnable(false)关闭重定向
 */
public class HookInstaller {
	private static final HookInstaller sInstance = new HookInstaller();

	private Context mHostContext;
	/**
	 * Defaults to false, so redirection stays off until it is enabled explicitly.
	 */
	private boolean mEnable;

	public static HookInstaller getInstance() {
		return sInstance;
	}

	public void installHook(Context hostContext, Object unused) {
		mHostContext = hostContext.getApplicationContext();
	}

	public void setHookEnable(boolean enable) {
		mEnable = enable;
	}

	/** 已安装且开启 */
	public boolean isHookEnable() {
		return mHostContext != null && mEnable;
	}
}
