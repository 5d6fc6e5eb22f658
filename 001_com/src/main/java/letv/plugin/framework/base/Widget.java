/*
 * Read-only view of an installed plugin. It exposes the package info, id, name, version, one of
 * the STATE_ constants, the apk location and native library directory, the activator class name,
 * and whether a light manifest was parsed. stop is the only action it offers.
 */
package letv.plugin.framework.base;

import android.content.pm.PackageInfo;

/**
 * 已安装的插件。状态：2已安装，8启动中，18启动失败，32运行中
 */
public interface Widget {
	int STATE_INSTALLED = 2;
	int STATE_STARTING = 8;
	int STATE_START_FAILED = 18;
	int STATE_RUNNING = 32;

	PackageInfo getPackageInfo();

	int getWidgetId();

	String getName();

	String getVersionName();

	int getVersionCode();

	int getState();

	void stop() throws Exception;

	/** 插件apk的路径 */
	String getLocation();

	/** 插件so库目录，以分隔符结尾 */
	String getLibDir();

	String getWidgetActivator();

	boolean hasLightManifest();
}
