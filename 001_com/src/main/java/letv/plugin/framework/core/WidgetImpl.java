/*
 * Mutable Widget implementation filled through setters with what was read for an installed plugin;
 * several descriptive fields have setters only. start and stop delegate to WidgetManager's static
 * startWidgetAsync and stopWidget. The dex and lib directories are derived from dataDir: with
 * dataDir files/plugins_data/7 and separator '/', getDexDir returns files/plugins_data/7/dex/ and
 * getLibDir returns files/plugins_data/7/lib/.
 */
package letv.plugin.framework.core;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.io.File;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.core.manifest.WidgetLightManifest;

/**
 * WidgetInstaller从插件apk的meta-data中解析出的插件
 */
public class WidgetImpl implements Widget {
	private PackageInfo packageInfo;
	private String location;
	/**
	 * Holds one of the Widget.STATE_ constants once setState is called; before that it is 0.
	 */
	private int state;
	private String versionName;
	private int versionCode;
	private int widgetId;
	private String widgetActivator;
	private String name;
	private boolean letvDevicesSupported;
	private boolean otherDevicesSupported;
	private int minFramworkVersion;
	private int minAndroidVersion;
	private String dependentPackages;
	private String dataDir;
	private WidgetLightManifest lightManifest;

	/**
	 * 启动插件，完成后回调startListener
	 */
	public void start(Bundle extras, WidgetManager.WidgetStartLinstener startListener) {
		// Passes this widget, the extras and the listener to WidgetManager; the result is reported
		// through startListener.
		WidgetManager.startWidgetAsync(this, extras, startListener);
	}

	@Override
	public void stop() throws Exception {
		WidgetManager.stopWidget(this);
	}

	@Override
	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public void setPackageInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	@Override
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	@Override
	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	@Override
	public int getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	@Override
	public String getWidgetActivator() {
		return widgetActivator;
	}

	/**
	 * Sets the class name that getWidgetActivator returns.
	 */
	public void setWidgetActivitor(String widgetActivator) {
		this.widgetActivator = widgetActivator;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLetvDevicesSupported(boolean letvDevicesSupported) {
		this.letvDevicesSupported = letvDevicesSupported;
	}

	public void setOtherDevicesSupported(boolean otherDevicesSupported) {
		this.otherDevicesSupported = otherDevicesSupported;
	}

	public void setMinFramworkVersion(int minFramworkVersion) {
		this.minFramworkVersion = minFramworkVersion;
	}

	public void setMinAndroidVersion(int minAndroidVersion) {
		this.minAndroidVersion = minAndroidVersion;
	}

	public void setDependentPackages(String dependentPackages) {
		this.dependentPackages = dependentPackages;
	}

	/** 插件的数据目录：files/plugins_data/id */
	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}

	/** 插件dex优化目录 */
	public String getDexDir() {
		// If setDataDir was never called, string concatenation turns the null dataDir into the
		// text "null" at the start of the path.
		return dataDir + File.separator + "dex" + File.separator;
	}

	@Override
	public String getLibDir() {
		// Ends with a separator, as Widget.getLibDir documents.
		return dataDir + File.separator + "lib" + File.separator;
	}

	@Override
	public boolean hasLightManifest() {
		// True once setLightManifest has received a non-null manifest.
		return lightManifest != null;
	}

	public void setLightManifest(WidgetLightManifest lightManifest) {
		this.lightManifest = lightManifest;
	}
}
