/*
 * Installs plugin APKs into the app's private files/plugins folder and turns each one into a
 * Widget by reading its package meta-data. Installing from assets wipes that folder, copies every
 * file under assets/plugins into it, parses each file and extracts its native libraries. Loading
 * the private folder instead parses the APKs already there and deletes any file that is not a
 * valid widget. installUpgradedWidgets only copies downloaded packages into the same folder, where
 * loadPrivateFolderWidgets would pick them up. parseWidgetInfo empties each widget's dex and lib
 * directories, and the library step then refills the lib directory.
 */
package letv.plugin.framework.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;

import com.letv.upgrade.manager.UpgradeManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.log.Logger;
import letv.plugin.framework.utils.IOUtils;
import letv.plugin.framework.utils.StringUtils;

/**
 * 从assets及升级包安装widget
 */
final class WidgetInstaller {
    /**
     * loadPrivateFolderWidgets keeps only files whose last dot-separated part matches this,
     * ignoring case.
     */
    private static final String WIDGET_FILE_EXTENSION = "apk";
    /**
     * Native libraries are taken only from entries shaped lib/<abi>/lib*.so, checked with this and
     * the two constants below.
     */
    private static final String APK_LIB = "lib";

    private static final String LIB_PREFIX = "lib";
    private static final String LIB_SUFFIX = ".so";

    /**
     * An APK counts as a widget only if its meta-data has this key; the value is read as an int
     * and also names the widget's data folder.
     */
    private static final String WIDGET_INFO_KEY_ID = "widgetId";

    private static final String WIDGET_INFO_KEY_NAME = "widgetName";
    private static final String WIDGET_INFO_KEY_ACTIVATOR = "widgetActivator";
    private static final String WIDGET_INFO_KEY_SUPPROT_LETV_DEVICE = "supportLetvDevice";
    private static final String WIDGET_INFO_KEY_SUPPROT_OTHER_DEVICE = "supportOtherDevice";
    private static final String WIDGET_INFO_KEY_MIN_FRAMEWORK_VERSION = "minFrameworkVersion";
    private static final String WIDGET_INFO_KEY_MIN_ANDROID_VERSION = "minAndroidVersion";
    private static final String WIDGET_INFO_KEY_DEPENDENT_PACKAGES = "dependentPackages";

    private final Logger mLogger = new Logger(WidgetInstaller.class.getSimpleName());
    private final Context mContext;

    WidgetInstaller(Context context) {
        mContext = context;
    }

    /*
     * 安装assets目录下插件
     */
    public List<Widget> installAssetsWidgets() {
        mLogger.d("installAssetsWidgets start");

        // 安装前清空插件安装目录
        clearInstallFolder();

        AssetManager am = mContext.getAssets();

        List<Widget> installedWidgets = new ArrayList<Widget>();
        // Stays null if listing fails, and then an empty list is returned.
        String[] assetsWidgetsFiles = null;
        try {
            assetsWidgetsFiles = am.list("plugins");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetsWidgetsFiles != null) {
            for (int i = 0; i < assetsWidgetsFiles.length; i++) {
                InputStream is = null;
                try {
                    is = mContext.getAssets().open("plugins" + File.separator + assetsWidgetsFiles[i]);
                    // copy closes the stream; the finally block still covers the case where open
                    // or copy throws first.
                    Widget widget = installWidget(is, assetsWidgetsFiles[i]);
                    // 不合法的插件不加入列表
                    if (widget != null) {
                        installedWidgets.add(widget);
                        // Runs after parseWidgetInfo has recreated an empty lib directory for this
                        // widget.
                        installSoLibInWidgetApk(widget);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeStream(is);
                }
            }
        }

        mLogger.d("installAssetsWidgets end");

        return installedWidgets;
    }

    /**
     * Copies native libraries for the device ABI out of the widget APK. Entries for CPU_ABI always
     * win, CPU_ABI2 entries are copied only while no primary entry has been seen yet, and other
     * ABIs are ignored. So entry order matters: with armeabi-v7a primary and armeabi secondary, an
     * armeabi/libx.so listed first is copied and later overwritten, while one listed afterwards is
     * skipped. Any exception stops the scan but keeps the files already copied.
     */
    private void installSoLibInWidgetApk(Widget widget) {
        ZipFile zipFile = null;
        try {
            String apkPath = widget.getLocation();
            zipFile = new ZipFile(new File(apkPath));
            String cpuAbi = Build.CPU_ABI;
            String cpuAbi2 = Build.CPU_ABI2;
            boolean hasPrimaryAbi = false;

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry != null && !entry.isDirectory()) {
                    String fileName = entry.getName();
                    // For example lib/armeabi/libfoo.so splits into [lib, armeabi, libfoo.so]; the
                    // length check below rejects deeper or shallower paths.
                    String[] filePathAndName = fileName.split(File.separator);
                    if (filePathAndName != null
                            && filePathAndName[0].equals(APK_LIB)
                            && filePathAndName.length == 3
                            && filePathAndName[2].startsWith(LIB_PREFIX)
                            && filePathAndName[2].endsWith(LIB_SUFFIX)) {
                        if (filePathAndName[1].equals(cpuAbi)) {
                            hasPrimaryAbi = true;
                        } else if (filePathAndName[1].equals(cpuAbi2)) {
                            if( hasPrimaryAbi){
                                continue;
                            }
                        } else {
                            continue;
                        }
                        InputStream is = zipFile.getInputStream(entry);
                        // The file name is appended straight to getLibDir, so libraries land flat
                        // in that directory; copy closes the entry stream.
                        copy(is, new File(widget.getLibDir() + filePathAndName[2]));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeStream(zipFile);
        }
    }

    /**
     * 加载应用私有目录files/plugins下的所有widget
     */
    public List<Widget> loadPrivateFolderWidgets() {
        mLogger.d("loadPrivateFolderWidgets start");

        List<Widget> installedWidgets = new ArrayList<Widget>();
        File file = new File(getWidgetInstallDir());
        // getWidgetInstallDir has just created the folder if it was missing.
        if (file.isDirectory() && file.exists()) {

            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0)
                return installedWidgets;

            for (File childFile : childFiles) {
                String fileName = childFile.getName();
                if (!fileName.contains(".")) {
                    //不合法
                    delete(childFile);
                } else {
                    // For example "a.b.APK" gives last part "APK", which the case-insensitive
                    // compare accepts.
                    String[] nameParts = fileName.split("\\.");
                    if (!nameParts[nameParts.length - 1].equalsIgnoreCase(WIDGET_FILE_EXTENSION)) {
                        //不合法
                        delete(childFile);
                    } else {
                        Widget widget = parseWidgetInfo(childFile.getPath());
                        if (widget == null) {
                            delete(childFile);
                        } else {
                            installSoLibInWidgetApk(widget);
                            installedWidgets.add(widget);
                        }
                    }
                }
            }
        }

        mLogger.d("loadPrivateFolderWidgets end");

        return installedWidgets;
    }

    /**
     * Returns files/<dirName>/ with a trailing separator and creates the folder when missing;
     * callers append file names directly to this path.
     */
    private String getWidgetDir(String dirName) {
        String path = mContext.getFilesDir() + File.separator + dirName + File.separator;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    private String getWidgetInstallDir() {
        return getWidgetDir("plugins");
    }

    public String getWidgetUpgradeDownloadDir() {
        return getWidgetDir("upgrade");
    }

    /**
     * Removes the plugins folder itself as well; installWidget recreates it before copying.
     */
    private void clearInstallFolder() {
        File file = new File(getWidgetInstallDir());
        delete(file);
    }

    /**
     * Depth-first delete: children go before their directory because a non-empty directory cannot
     * be deleted. A missing path does nothing, and failed deletes are not reported.
     */
    private void delete(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            file.delete();
        }

    }

    /**
     * 在应用私有目录files/plugins下安装widget
     */
    private Widget installWidget(InputStream is, String targetWidgetName) {

        // A null stream yields null, which the caller skips.
        if (is == null) {
            return null;
        }

        File installDir = new File(getWidgetInstallDir());
        installDir.mkdirs();

        try {
            // The asset's file name is kept, and an existing file of that name is overwritten.
            File installedFile = new File(getWidgetInstallDir() + targetWidgetName);
            copy(is, installedFile);
            return parseWidgetInfo(installedFile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns null for an empty path, missing meta-data, a missing widgetId, or any exception,
     * such as a null PackageInfo when the archive cannot be parsed. The optional keys leave the
     * widget's defaults untouched when absent.
     */
    Widget parseWidgetInfo(String widgetPath) {

        if (StringUtils.equalsNull(widgetPath)) {
            return null;
        }

        try {
            PackageInfo widgetPackageInfo = mContext.getPackageManager().getPackageArchiveInfo(
                    widgetPath, 16799);

            Bundle widgetInfo = widgetPackageInfo.applicationInfo.metaData;
            if (widgetInfo == null) {
                mLogger.e("WidgetInstaller parseWidgetInfo error!!! widget info meta data is null!!!");
                return null;
            }

            // 根据id判断是否合法的widget
            if (!widgetInfo.containsKey(WIDGET_INFO_KEY_ID)) {
                mLogger.e("WidgetInstaller parseWidgetInfo error!!! widget id is invalid!!!");
                return null;
            }

            WidgetImpl widget = new WidgetImpl();
            widget.setPackageInfo(widgetPackageInfo);
            widget.setLocation(widgetPath);
            widget.setState(Widget.STATE_INSTALLED);
            widget.setVersionName(widgetPackageInfo.versionName);
            widget.setVersionCode(widgetPackageInfo.versionCode);

            widget.setWidgetId(widgetInfo.getInt(WIDGET_INFO_KEY_ID));
            if (widgetInfo.containsKey(WIDGET_INFO_KEY_ACTIVATOR)) {
                widget.setWidgetActivitor(widgetInfo.getString(WIDGET_INFO_KEY_ACTIVATOR));
            }
            if (widgetInfo.containsKey(WIDGET_INFO_KEY_NAME)) {
                widget.setName(widgetInfo.getString(WIDGET_INFO_KEY_NAME));
            }
            if (widgetInfo.containsKey(WIDGET_INFO_KEY_SUPPROT_LETV_DEVICE)) {
                widget.setLetvDevicesSupported(widgetInfo.getBoolean(WIDGET_INFO_KEY_SUPPROT_LETV_DEVICE));
            }
            if (widgetInfo.containsKey(WIDGET_INFO_KEY_SUPPROT_OTHER_DEVICE)) {
                widget.setOtherDevicesSupported(widgetInfo.getBoolean(WIDGET_INFO_KEY_SUPPROT_OTHER_DEVICE));
            }
            if (widgetInfo.containsKey(WIDGET_INFO_KEY_MIN_FRAMEWORK_VERSION)) {
                widget.setMinFramworkVersion(widgetInfo.getInt(WIDGET_INFO_KEY_MIN_FRAMEWORK_VERSION));
            }
            if (widgetInfo.containsKey(WIDGET_INFO_KEY_MIN_ANDROID_VERSION)) {
                widget.setMinAndroidVersion(widgetInfo.getInt(WIDGET_INFO_KEY_MIN_ANDROID_VERSION));
            }
            if (widgetInfo.containsKey(WIDGET_INFO_KEY_DEPENDENT_PACKAGES)) {
                widget.setDependentPackages(widgetInfo.getString(WIDGET_INFO_KEY_DEPENDENT_PACKAGES));
            }

            // For example widgetId 12 gives <files>/plugins_data/12.
            widget.setDataDir(mContext.getFilesDir().getAbsolutePath()
                    + File.separator + "plugins_data"
                    + File.separator + String.valueOf(widget.getWidgetId()));

            // Both directories are emptied and recreated on every parse, so nothing from an
            // earlier copy of the widget survives.
            String dexDir = widget.getDexDir();
            File dir = new File(dexDir);
            if (dir.exists()) {
                delete(dir);
            }
            dir.mkdirs();

            String libDir = widget.getLibDir();
            dir = new File(libDir);
            if (dir.exists()) {
                delete(dir);
            }

            dir.mkdirs();

            return widget;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 拷贝输入流中的内容到文件中
     */
    private void copy(InputStream is, File outputFile) throws IOException {

        OutputStream os = null;

        try {
            outputFile.createNewFile();
            os = new BufferedOutputStream(new FileOutputStream(outputFile), 4 * 1024);
            byte[] b = new byte[4 * 1024];
            int len = 0;

            while ((len = is.read(b)) != -1) {
                os.write(b, 0, len);
            }
        } finally {
            IOUtils.closeStream(is);
            IOUtils.closeStream(os);
        }
    }

    /**
     * 安装插件升级包
     */
    public void installUpgradedWidgets() {
        // Only copies files; nothing is parsed here. Each file keeps its name, so it replaces an
        // installed APK of the same name.
        List<String> downloadedPackagesPath = UpgradeManager.getInstance(mContext).getUpgradedPackages();
        mLogger.d("Plugin's upgrade apks which are already downloaded, to install: " + downloadedPackagesPath);
        for (String pkgFilePath : downloadedPackagesPath) {
            File pkgFile = new File(pkgFilePath);

            IOUtils.copyFile(pkgFilePath, getWidgetInstallDir() + pkgFile.getName());
        }
    }

}
