/*
 * Static controller for a plugin framework. init checks that the device supports the framework. It
 * then uses one background thread to install plugins, either from assets on the first run or from
 * upgrades plus the private folder. Next it drops id conflicts, installs the hook and moves to
 * INITIALIZED before broadcasting PREPARED. startWidgetAsync stops the running widget and hands
 * the launch to a WidgetLauncher. The launcher's callback stores the loaded context and reports to
 * the one pending start listener. All state is static, and exit resets it to INVALID_STATE so init
 * can run again.
 */
package letv.plugin.framework.core;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Bundle;

import com.letv.upgrade.entity.UpgradeQuery;
import com.letv.upgrade.manager.UpgradeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetActivator;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.event.FrameworkEvent;
import letv.plugin.framework.event.WidgetEvent;
import letv.plugin.framework.listener.FrameworkEventListener;
import letv.plugin.framework.log.Logger;
import letv.plugin.framework.proxy.HookInstaller;
import letv.plugin.framework.service.host.ServiceController;
import letv.plugin.framework.utils.SharedPreferencesManager;
import letv.plugin.framework.utils.StringUtils;
import letv.plugin.framework.utils.ThreadUtils;

public final class WidgetManager {

    /**
     * INVALID_STATE lasts until init runs. UNSPPORTED is set when the support check fails.
     * INITIALIZING covers the background install, and INITIALIZED is set in afterWidgetInstalled.
     */
    public enum WidgetManagerState {
        INVALID_STATE,
        UNSPPORTED,
        INITIALIZING,
        INITIALIZED
    }
	
	/**
	 * 标记是否已经安装assets中的插件
	 */
	private static final String KEY_ASSETS_PLUGINS_INSTALLED = "assets_plugins_installed";
	
	private static final Logger mLogger = new Logger("WidgetManager");
	private static Context mHostAppContext = null;
	/**
	 * Both background installers replace this reference rather than filling it, and
	 * getInstalledWidgets hands out the live list. A caller holding the old list will not see the
	 * replacement.
	 */
	private static List<Widget> mInstalledWidgets = new ArrayList<Widget>();
	private static WidgetInstaller mWidgetInstaller;
	/**
	 * Copy-on-write, so a listener can add or remove listeners while it is being notified without
	 * a ConcurrentModificationException.
	 */
	private static List<FrameworkEventListener> mFrameworkListeners = new CopyOnWriteArrayList<FrameworkEventListener>();
	/**
	 * Keyed by the widget id as a string, so widget 12 is stored under "12". Both getWidgetContext
	 * overloads rely on this key form.
	 */
	private static HashMap<String, WidgetContext> mLoadedWidgetContexts = new HashMap<String, WidgetContext>();
	private static WidgetContext mCurrentWidgetContext;
	private static Widget mCurrentRunningWidget;
	/**
	 * Holds only one pending start callback, and each startWidgetAsync call overwrites it.
	 */
	private static WidgetStartLinstener sStartListener;
	private static ActivityThread sActivityThread;

	/**
	 * One callback is shared by every launch. The state becomes RUNNING or START_FAILED only after
	 * the matching event has been broadcast.
	 */
	private static final WidgetLauncher.WidgetLaunchListener sLaunchListener = new WidgetLauncher.WidgetLaunchListener() {

		@Override
		public void onLaunchSuccess(final Widget widget, final WidgetContext context) {
			mCurrentWidgetContext = context;
			mLoadedWidgetContexts.put(String.valueOf(widget.getWidgetId()), context);
			notifyFrameworkListeners(new FrameworkEvent(FrameworkEvent.WIDGET_EVENT,
					new WidgetEvent(WidgetEvent.STARTED, widget)));
			((WidgetImpl) widget).setState(Widget.STATE_RUNNING);

			// A null argument tells the start listener that the launch succeeded.
			if (sStartListener != null) sStartListener.onStartFinished(null);
		}

		@Override
		public void onLaunchFailure(final Widget widget, final Exception e) {
			mLogger.e("WidgesManager startWidget error! widget id = " + widget.getWidgetId() + ", widgetName = "
					+ widget.getName() + ", widget version = " + widget.getVersionName());
			notifyFrameworkListeners(new FrameworkEvent(FrameworkEvent.WIDGET_EVENT,
					new WidgetEvent(WidgetEvent.START_FAILED, widget), e));
			((WidgetImpl) widget).setState(Widget.STATE_START_FAILED);

			if (sStartListener != null) sStartListener.onStartFinished(e);
		}
	};

	private static WidgetManagerState mState = WidgetManagerState.INVALID_STATE;

	private static String sTerminalBrand;

	private static String sTerminalSeries;

	public static interface WidgetStartLinstener {
		public void onStartFinished(Exception e);
	}

	private WidgetManager(Context c) {
	}

	public static void init(Context context) {
		// The default brand and the empty series end up only in the upgrade queries sent by
		// checkWidgetUpgrade.
		init(context, "letv", "");
	}

	public static void init(Context context, String terminalBrand, String terminalSeries) {
		// A repeated init never reinitializes. If setup is already finished, it re-sends PREPARED
		// so late listeners still get it. During INITIALIZING nothing is sent, because
		// afterWidgetInstalled will send PREPARED itself.
		if (mState != WidgetManagerState.INVALID_STATE) {
			mLogger.e("WidgetsManager Duplicate initialization!!!");
			if(mState == WidgetManagerState.INITIALIZED){
				notifyWidgetManagerPrepared();
			}
			return;
		}
		sTerminalBrand = terminalBrand;
		sTerminalSeries = terminalSeries;
		mState = WidgetManagerState.INITIALIZING;
		notifyFrameworkListeners(new FrameworkEvent(FrameworkEvent.INITIALIZING));
		ContextProvider.init(context);
		// Must come before the flag is read below and before the assets installer writes it.
		SharedPreferencesManager.createInstance(context);
		mInstalledWidgets.clear();

		// 校验设备是否支持插件框架
		if (!FrameworkSupportVerifier.verifyFrameworkSupport()) {
			// mHostAppContext stays unset here. Because the state is no longer INVALID_STATE,
			// later init calls return early without rechecking support.
			notifyFrameworkListeners(new FrameworkEvent(FrameworkEvent.UNSUPPORTED));
			mState = WidgetManagerState.UNSPPORTED;
			return;
		}

		mHostAppContext = context;
		sActivityThread = ActivityThread.currentActivityThread();
		mWidgetInstaller = new WidgetInstaller(context);
		// The flag is false on the first run, which selects the assets install. That install sets
		// the flag to true afterwards.
		if (SharedPreferencesManager.getBoolean(KEY_ASSETS_PLUGINS_INSTALLED, false)) {
			installUpgradedWidgets();
		} else {
			installAssetsWidgets();
		}
	}

	public static ActivityThread currentActivityThread() {
		return sActivityThread;
	}

	/**
	 * Returns whether the upgrade query was sent. The result is false until the background install
	 * has finished.
	 */
	public static boolean upgradeWidget() {
		if (mState == WidgetManagerState.INITIALIZED) {
			checkWidgetUpgrade();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * recycle also clears the listener list, so listeners must register again before a fresh init.
	 */
	public static void exit() {
		ServiceController.getInstance().destroyServiceController();
		recycle();
	}

	private static void recycle() {
		if (mInstalledWidgets != null) mInstalledWidgets.clear();
		if (mFrameworkListeners != null) mFrameworkListeners.clear();
		if (mLoadedWidgetContexts != null) mLoadedWidgetContexts.clear();
		mWidgetInstaller = null;
		mCurrentRunningWidget = null;
		mCurrentWidgetContext = null;
		mHostAppContext = null;
		sStartListener = null;
		sActivityThread = null;
		mState = WidgetManagerState.INVALID_STATE;
	}

	private static void installAssetsWidgets() {
		mLogger.d("installAssetsWidgets");
		ThreadUtils.startRunInSingleThread(new Runnable() {
			@Override
			public void run() {
				mInstalledWidgets = mWidgetInstaller.installAssetsWidgets();
				// The flag is written only after the install returns. If the process dies before
				// that point, the next init installs the assets again.
				SharedPreferencesManager.putBoolean(KEY_ASSETS_PLUGINS_INSTALLED, true);
				afterWidgetInstalled();
			}
		});
	}

	private static void installUpgradedWidgets() {
		mLogger.d("installUpgradedWidgets");
		ThreadUtils.startRunInSingleThread(new Runnable() {
			@Override
			public void run() {
				// Upgrades are applied first so that the folder scan that follows picks up the
				// upgraded files.
				mWidgetInstaller.installUpgradedWidgets();
				mInstalledWidgets = mWidgetInstaller.loadPrivateFolderWidgets();
				afterWidgetInstalled();
			}
		});
	}

	/** 插件安装完成后的初始化操作，包括：校验冲突插件、安装hook并通知框架已就绪 **/
	private static void afterWidgetInstalled() {
		// Conflicts are removed before the state turns INITIALIZED. Because of that, upgradeWidget
		// only ever queries the surviving widgets.
		verifyInitialLoadedWidgets();
		mState = WidgetManagerState.INITIALIZED;
		UpgradeManager.getInstance(mHostAppContext).notifyInstallCompleted();
		// A hook failure is only printed, and PREPARED is still broadcast.
		try {
			HookInstaller.getInstance().installHook(mHostAppContext, null);
			HookInstaller.getInstance().setHookEnable(true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		notifyWidgetManagerPrepared();
	}

	public static WidgetManagerState getCurrentState() {
		return mState;
	}

	/**
	 * 验证新加载返回给外部包含的widgets是否有id冲突
	 */
	private static void verifyInitialLoadedWidgets() {
		List<Widget> conflictWidgets = new ArrayList<Widget>();
		// Compares every pair of widgets. For each pair with the same id, the one with the lower
		// version code loses, and on a tie the later one (wj) loses. Example: index 0 has id 5 at
		// version 3 and index 2 has id 5 at version 4, so index 0 is removed.
		for (int i = 0; i < mInstalledWidgets.size() - 1; i++) {
			for (int j = i + 1; j < mInstalledWidgets.size(); j++) {
				Widget wi = mInstalledWidgets.get(i);
				Widget wj = mInstalledWidgets.get(j);
				if (wi.getWidgetId() == wj.getWidgetId()) {
					if (wi.getVersionCode() >= wj.getVersionCode()) {
						conflictWidgets.add(wj);
					} else {
						conflictWidgets.add(wi);
					}
				}
			}
		}
		removeConflictWidgets(conflictWidgets);
	}

	private static void removeConflictWidgets(List<Widget> conflictWidgets) {
		try {
			File widgetApkFile;
			for (Widget widget : conflictWidgets) {
				// Each loser is removed from the list and its APK file at getLocation is deleted.
				// An exception stops the rest of the loop and is only logged.
				mInstalledWidgets.remove(widget);
				widgetApkFile = new File(widget.getLocation());
				widgetApkFile.delete();
			}
		} catch (Exception e) {
			mLogger.e("WidgetsManager removeConflictWidgets error");
			e.printStackTrace();
		}
	}

	private static void notifyWidgetManagerPrepared() {
		FrameworkEvent event = new FrameworkEvent(FrameworkEvent.PREPARED);
		notifyFrameworkListeners(event);
	}

	private static void notifyFrameworkListeners(FrameworkEvent event) {
		// Listeners run synchronously on the caller's thread. During init that is the background
		// install thread.
		for (FrameworkEventListener listener : mFrameworkListeners) {
			listener.onFrameworkEvent(event);
		}
	}

	public static List<Widget> getInstalledWidgets() {
		return mInstalledWidgets;
	}

	public static Context getHostAppContext() {
		return mHostAppContext;
	}

	/**
	 * Linear scan that returns the first widget with a matching id, or null.
	 */
	public static Widget getWidget(int id) {
		for (Widget widget : mInstalledWidgets) {
			if (widget.getWidgetId() == id) return widget;
		}
		return null;
	}

	/**
	 * A null package name returns null without scanning.
	 */
	public static Widget getWidget(String packageName) {
		if (packageName != null) {
			for (Widget widget : mInstalledWidgets) {
				if (packageName.equals(widget.getPackageInfo().packageName)) return widget;
			}
		}
		return null;
	}

	public static void addFrameworkEventListener(FrameworkEventListener listener) {
		// Registering the same listener twice (by equals) has no effect.
		if (!mFrameworkListeners.contains(listener)) {
			mFrameworkListeners.add(listener);
		}
	}

	public static void removeFrameworkEventListener(FrameworkEventListener listener) {
		mFrameworkListeners.remove(listener);
	}

	/**
	 * Returns silently when either argument is null, so no callback fires.
	 */
	static void startWidgetAsync(Widget widget, Bundle extras, WidgetStartLinstener startListener) {
		if (widget == null || startListener == null) {
			return;
		}
		if (mCurrentRunningWidget != null) {
			// 当前插件正在启动中；另一个插件此时不能启动
			if (mCurrentRunningWidget.getState() == Widget.STATE_STARTING) {
				// Asking again for the widget already launching reports success with null straight
				// away, before its launch ends. A different widget gets an IllegalStateException.
				startListener.onStartFinished(mCurrentRunningWidget == widget ? null
						: new IllegalStateException("widget " + mCurrentRunningWidget.getWidgetId() + " is launching"));
				return;
			}
			// 当前插件处于运行状态，先停止
			if (mCurrentRunningWidget.getState() == Widget.STATE_RUNNING) {
				// A failure to stop is only logged, and the new start still goes ahead.
				try {
					mCurrentRunningWidget.stop();
				} catch (Exception e) {
					mLogger.e("WidgetsManager startWidget exception, when trying to stop current running widget");
					e.printStackTrace();
				}
			}
		}

		notifyFrameworkListeners(new FrameworkEvent(FrameworkEvent.WIDGET_EVENT,
				new WidgetEvent(WidgetEvent.STARTING, widget)));
		// Set before the launch begins, so any start request made meanwhile sees STATE_STARTING
		// and is turned away.
		mCurrentRunningWidget = widget;
		sStartListener = startListener;
		((WidgetImpl) widget).setState(Widget.STATE_STARTING);
		WidgetLauncher launcher = new WidgetLauncher(sLaunchListener);
		// The outcome arrives through sLaunchListener.
		launcher.doAsyncLaunch(mHostAppContext, widget, extras);
	}

	/**
	 * Broadcasts STOPPING, then either STOPPED or STOP_FAILED. On failure the exception is
	 * rethrown to the caller after the event is sent.
	 */
	static void stopWidget(Widget widget) throws Exception {
		if (widget == null) {
			return;
		}
		notifyFrameworkListeners(new FrameworkEvent(FrameworkEvent.WIDGET_EVENT,
				new WidgetEvent(WidgetEvent.STOPPING, widget)));
		try {
			stopWidgetActivator(widget);
		} catch (Exception e) {
			mLogger.e("WidgesManager stopWidget error! widget id = " + widget.getWidgetId() + ", widgetName = "
					+ widget.getName() + ", widget version = " + widget.getVersionName());
			e.printStackTrace();
			notifyFrameworkListeners(new FrameworkEvent(FrameworkEvent.WIDGET_EVENT,
					new WidgetEvent(WidgetEvent.STOP_FAILED, widget), e));
			throw e;
		}
		notifyFrameworkListeners(new FrameworkEvent(FrameworkEvent.WIDGET_EVENT,
				new WidgetEvent(WidgetEvent.STOPPED, widget)));
	}

	private static void stopWidgetActivator(Widget widget) throws Exception {
		String activator = widget.getWidgetActivator();
		if (!StringUtils.equalsNull(activator)) {
			// The activator is loaded through the class loader of mCurrentWidgetContext, the most
			// recently launched context, not one looked up by this widget's id. A new instance is
			// built with its no-arg constructor.
			Class<?> activatorClazz = mCurrentWidgetContext.getClassLoader().loadClass(activator);
			WidgetActivator widgetActivator = (WidgetActivator) activatorClazz.newInstance();
			widgetActivator.stop(mCurrentWidgetContext);
		}
	}

	/**
	 * Turns the int id into the string key used by mLoadedWidgetContexts.
	 */
	public static WidgetContext getWidgetContext(int widgetId) {
		return mLoadedWidgetContexts.get(String.valueOf(widgetId));
	}

	public static WidgetContext getWidgetContext(String widgetId) {
		return mLoadedWidgetContexts.get(widgetId);
	}

	public static WidgetContext getCurrentWidgetContext() {
		return mCurrentWidgetContext;
	}

	public static Widget getCurrentRunningWidget() {
		return mCurrentRunningWidget;
	}

	/**
	 * Builds one name and version query per installed widget and sends them with the brand and
	 * series stored by init.
	 */
	private static void checkWidgetUpgrade() {
		List<UpgradeQuery> queries = new ArrayList<UpgradeQuery>();
		UpgradeQuery q = null;
		for (Widget w : mInstalledWidgets) {
			q = new UpgradeQuery();
			q.setName(w.getName());
			q.setVersion(w.getVersionName());
			queries.add(q);
		}
		UpgradeManager.getInstance(mHostAppContext).upgradePackages4Mobile(queries, sTerminalBrand, sTerminalSeries);
	}

	/**
	 * Relies on mHostAppContext, which is null after exit or on an unsupported device.
	 */
	public static void notifyAppTerminated() {
		UpgradeManager.getInstance(mHostAppContext).notifyAppTerminated();
	}

}
