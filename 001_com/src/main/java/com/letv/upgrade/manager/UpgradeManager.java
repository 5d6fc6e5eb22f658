/*
 * Public entry point of the upgrade SDK: asks a server, through an asynchronous provider, whether
 * a newer package exists and hands mandatory or voluntary upgrades to DownloadManager, while
 * reading and cleaning download records through DownloadRecordManager. The single instance must be
 * built with getInstance(Context), which initializes ContextProvider before the field initializers
 * fetch the download and record managers. Once downloads finish, getUpgradedPackages lists the
 * finished package paths and notifyInstallCompleted removes them; notifyAppTerminated releases all
 * downloads. Download directories and space margins live in static Config fields shared across the
 * process.
 */
package com.letv.upgrade.manager;

import android.content.Context;

import com.letv.core.ContextProvider;
import com.letv.core.Logger;
import com.letv.coresdk.async.LetvHttpAsyncRequest;
import com.letv.upgrade.entity.UpgradeInfo;
import com.letv.upgrade.entity.UpgradeQuery;
import com.letv.upgrade.listener.DownloadListener;
import com.letv.upgrade.provider.IProvider;
import com.letv.upgrade.provider.MobileUpgradeInfoProvider;
import com.letv.upgrade.provider.UpgradeInfoProvider;
import com.letv.upgrade.record.DownloadRecord;
import com.letv.upgrade.status.DownloadStatus;
import com.letv.upgrade.utils.FileUtils;
import com.letv.upgrade.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpgradeManager {

    private static volatile UpgradeManager sManager;

    private final DownloadManager mDownloadManager = DownloadManager.getInstance();
    private final DownloadRecordManager mDownloadRecordManager = DownloadRecordManager
            .getInstance();
    /**
     * Status codes compared with UpgradeInfo.getStatus(); only "5" and "6" start a download.
     */
    private static final String UPGRADE_MANDATORY = "5"; // 强制更新状态码
    private static final String UPGRADE_VOLUNTARY = "6";// 建议更新状态码
    private static final String UPGRADE_UNNECESSARY = "7";// 不需要更新状态码
    private final Logger mLogger;

    /**
     * Because this runs only when the singleton is first built, records in states other than
     * COMPLETED or PAUSED_BY_USER are cleared once per process.
     */
    private UpgradeManager() {
        mDownloadRecordManager.cleanDownloadRecordsAndFiles();
        mLogger = new Logger(getClass().getSimpleName());
    }

    /**
     * Record lookups pass straight through to DownloadRecordManager and match by id alone,
     * ignoring versionCode.
     */
    public boolean isRecordExistQuietly(int id) {
        return mDownloadRecordManager.isRecordExistQuietly(id);
    }

    public DownloadRecord queryRecordQuietly(int id) {
        return mDownloadRecordManager.queryRecordQuietly(id);
    }

    /**
     * Forwards to DownloadManager with the caller's file name and listener, unlike
     * upgradePackages, which passes no listener.
     */
    public void startDownload(UpgradeInfo createRecord, String createLocal_path,
            DownloadListener listener) {
        mDownloadManager.startDownload(createRecord, createLocal_path, listener);
    }

    public boolean deleteRecordAndFileQuietly() {
        return mDownloadRecordManager.deleteRecordAndFileQuietly();
    }

    /**
     * Get instance of UpgradeManager Class
     * 
     * @param mContext
     * @return UpgradeManager SDK Main Control Class
     */
    public static UpgradeManager getInstance(Context mContext) {
        // ContextProvider must be initialized before new UpgradeManager(), because the field
        // initializers call DownloadRecordManager.getInstance, whose constructor reads the
        // application context. The context argument is used only on the first call.
        if (sManager == null) {
            synchronized (UpgradeManager.class) {
                if (sManager == null) {
                    ContextProvider.initIfNotInited(mContext);
                    sManager = new UpgradeManager();
                }
            }
        }
        return sManager;
    }

    /**
     * Requests upgrade info for the first query and starts downloading the package
     * when an upgrade is mandatory or voluntary.
     * 
     * @param queryList only the first UpgradeQuery is used;
     * @param terminalType terminal brand;
     * @param terminalSeries terminal series;
     */
    public void upgradePackages(List<UpgradeQuery> queryList, String terminalType,
            String terminalSeries) {
        if (queryList != null && queryList.size() != 0) {

            mLogger.i("UPGRADE API CALLED : upgradePackages(), argument UpgradeQuery query is "
                    + queryList.get(0).toString());

            // Only the first query is used; later elements of the list are ignored.
            final UpgradeQuery query = queryList.get(0);

            // The anonymous subclass receives the server answer in onGettingResult after
            // request(), with args[0] expected to be an UpgradeInfo.
            UpgradeInfoProvider provider = new UpgradeInfoProvider(query, terminalType,
                    terminalSeries) {

                @Override
                public void onGettingResult(int code, String msg, String errorCode,
                        Object... args) {
                    if (args == null || args.length < 1) {
                        return;
                    }

                    UpgradeInfo upgradeInfo = (UpgradeInfo) args[0];
                    if (upgradeInfo == null) {
                        UpgradeManager.this.mLogger.i("UPGRADE API IN PROCESS : upgradePackages(), get upgradeInfo is NULL");
                    } else {
                        UpgradeManager.this.mLogger.i("UPGRADE API IN PROCESS : upgradePackages(), get upgradeInfo is "
                                + upgradeInfo.toString());
                    }

                    // A download starts only on a successful request with status "5" or "6"; a
                    // status of "7" or a failed request does nothing. The file is named after the
                    // query with .apk appended, so a query named app gives app.apk, and no
                    // listener is attached.
                    if (code == LetvHttpAsyncRequest.CODE_SUCCESS) {
                        if (upgradeInfo != null
                                && (upgradeInfo.getStatus().equals(UPGRADE_MANDATORY) || upgradeInfo
                                        .getStatus().equals(UPGRADE_VOLUNTARY))) {
                            // 文件名后缀为.apk
                            UpgradeManager.this.mDownloadManager.startDownload(upgradeInfo,
                                    query.getName() + ".apk", null);
                        }
                    }
                }
            };

            provider.request();
        } else {
            mLogger.i("UPGRADE API CALLED : upgradePackages(), argument UpgradeQuery query is null or size = 0");
        }
    }

    /**
     * Mobile variant of upgradePackages: the MobileUpgradeInfoProvider obtains the upgrade info
     * and the package is downloaded when an upgrade is mandatory or voluntary.
     * 
     * @param queryList only the first UpgradeQuery is used;
     * @param terminalType terminal brand;
     * @param terminalSeries terminal series;
     */
    public void upgradePackages4Mobile(List<UpgradeQuery> queryList, String terminalType,
            String terminalSeries) {
        if (queryList != null && queryList.size() != 0) {

            mLogger.i("UPGRADE API CALLED : upgradePackages(), argument UpgradeQuery query is "
                    + queryList.get(0).toString());

            final UpgradeQuery query = queryList.get(0);

            // Same flow as upgradePackages but through the mobile provider, and it logs when the
            // callback brings no parameters.
            IProvider provider = new MobileUpgradeInfoProvider(query, terminalType, terminalSeries) {

                @Override
                public void onGettingResult(int code, String msg, String errorCode,
                        Object... params) {
                    if (params != null && params.length >= 1) {
                        UpgradeInfo result = (UpgradeInfo) params[0];
                        if (result == null) {
                            UpgradeManager.this.mLogger.i("UPGRADE API IN PROCESS : upgradePackages(), get upgradeInfo is NULL");
                        } else {
                            UpgradeManager.this.mLogger.i("UPGRADE API IN PROCESS : upgradePackages(), get upgradeInfo is "
                                    + result.toString());
                        }

                        // Same decision as in upgradePackages: success plus status "5" or "6"
                        // starts a download without a listener, named after the query plus .apk.
                        if (code == LetvHttpAsyncRequest.CODE_SUCCESS) {
                            if (result != null) {
                                String status = result.getStatus();
                                if (status.equals(UPGRADE_MANDATORY)
                                        || status.equals(UPGRADE_VOLUNTARY)) {
                                    // 文件名后缀为.apk
                                    UpgradeManager.this.mDownloadManager.startDownload(result,
                                            query.getName() + ".apk", null);
                                }
                            }
                        }
                    } else {
                        UpgradeManager.this.mLogger.i("onGettingResult: NO params!!!");
                    }
                }
            };

            provider.request();
        } else {
            mLogger.i("UPGRADE API CALLED : upgradePackages(), argument UpgradeQuery query is null or size = 0");
        }
    }

    /**
     * Returns the local paths of completely downloaded upgrade packages whose files exist.
     * 
     * @return the file paths list, if nothing downloaded ,the list is empty and returned.
     */
    public List<String> getUpgradedPackages() {
        mLogger.i("UPGRADE API CALLED : getUpgradedPackages()");
        // Built before the query so the caller gets an empty list, never null, when the query
        // fails or nothing is finished.
        List<String> resultList = new ArrayList<String>();

        List<DownloadRecord> queryRecordAllQuietly = mDownloadRecordManager.queryRecordAllQuietly();
        if (queryRecordAllQuietly == null) {
            return resultList;
        }

        queryRecordAllQuietly = mDownloadRecordManager.queryRecordAllQuietly();
        for (final DownloadRecord record : queryRecordAllQuietly) {
            final File file = new File(record.getLocal_path());
            // A record counts only when its state is COMPLETED and the file at its local path
            // still exists, so finished packages whose files were removed are left out.
            if (record.getState().equals(DownloadStatus.COMPLETED.name()) && file.exists()) {
                resultList.add(record.getLocal_path());
            }
        }

        LogUtils.logList(mLogger, "UPGRADE API RETURNED : getUpgradedPackages()",
                resultList, "");

        return resultList;
    }

    /**
     * Deletes the files and records of completely downloaded packages after installation.
     */
    public void notifyInstallCompleted() {
        mLogger.i("UPGRADE API CALLED : notifyInstallCompleted()");
        List<DownloadRecord> queryRecordAllQuietly = mDownloadRecordManager.queryRecordAllQuietly();
        if (queryRecordAllQuietly == null) {
            return;
        }
        // A record is removed only when it is COMPLETED, its downloaded size equals its total size
        // and its file exists; the file goes first, then the row. Completed records whose file is
        // already missing keep their rows.
        for (final DownloadRecord record : queryRecordAllQuietly) {
            final File file = new File(record.getLocal_path());
            if (record.getState().equals(DownloadStatus.COMPLETED.name())) {
                if (record.getDownloaded_size() == record.getTotal_size() && file.exists()) {
                    // 删除已安装的升级包文件
                    FileUtils.deleteFile(file);

                    // 删除对应的下载记录
                    mDownloadRecordManager.deleteRecordQuietly(record);
                }
            }
        }
    }

    /**
     * Releases all downloads when the app terminates.
     */
    public void notifyAppTerminated() {
        mLogger.i("UPGRADE API CALLED : notifyAppTerminated()");
        // Delegates to DownloadManager to release every download.
        mDownloadManager.releaseDownloadAll();
    }

    /**
     * The following methods set and get the download directories and space margins.
     */

    public void setExternalDownloadDirPath(String path) {
        // Writes the shared static Config field, so the path applies to every caller in the
        // process from then on.
        Config.externalDownloadDirPath = path;
    }

    public static String getExternalDownloadDirPath() {
        return Config.externalDownloadDirPath;
    }

    public static void setInternalDownloadDirPath(String path) {
        Config.internalDownloadDirPath = path;
    }

    public static String getInternalDownloadDirPath() {
        return Config.internalDownloadDirPath;
    }

    public static int getExternalSpaceMargin() {
        return Config.externalSpaceMargin;
    }

    public static void setExternalSpaceMargin(int externalSpaceMargin) {
        Config.externalSpaceMargin = externalSpaceMargin;
    }

    public static int getInternalSpaceMargin() {
        return Config.internalSpaceMargin;
    }

    public static void setInternalSpaceMargin(int internalSpaceMargin) {
        Config.internalSpaceMargin = internalSpaceMargin;
    }

    /**
     * Process-wide settings held in static fields and changed through the setters above; the
     * defaults apply until a setter is called.
     */
    private static class Config {

        /**
         * 2097152 bytes is 2 × 1024 × 1024, that is 2 MiB.
         */
        private static final int DEFAULT_EXTERNAL_SPACE_MARGIN = 2097152; // 2M=2097152
        private static final int DEFAULT_INTERNAL_SPACE_MARGIN = 2097152; // 2M=2097152

        /**
         * External and internal downloads use the same default relative directory.
         */
        private static final String DEFAULT_EXTERNAL_DOWNLOAD_DIR_PATH = "/letv/download/";
        private static final String DEFAULT_INTERNAL_DOWNLOAD_DIR_PATH = "/letv/download/";

        static int externalSpaceMargin = DEFAULT_EXTERNAL_SPACE_MARGIN;
        static int internalSpaceMargin = DEFAULT_INTERNAL_SPACE_MARGIN;
        static String externalDownloadDirPath = DEFAULT_EXTERNAL_DOWNLOAD_DIR_PATH;
        static String internalDownloadDirPath = DEFAULT_INTERNAL_DOWNLOAD_DIR_PATH;

    }

}
