/*
 * Keeps one shared download-settings object for the process: getInstance creates it once, and
 * initDownLoadConfig stores a configuration and copies its download location into fileDir.
 */
package com.letv.component.feedback.datautils;

import android.content.Context;

public class DownLoadFunction {
    private static final String TAG = DownLoadFunction.class.getSimpleName();

    private Context mContext;

    private static DownLoadFunction mInstance;

    // 是否绑定成功
    public boolean isBindSuccess;

    // 文件下载应用配置
    private AppDownloadConfiguration config;

    // 并发下载库中下载任务数量
    public int downLoadTaskCount;

    // 下载任务存放路径
    public String fileDir;

    // 单个任务下载线程数量
    public int downLoadThreadCount;

    private DownLoadFunction(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that only one instance is ever created; the context passed on later calls is
     * ignored, and the first one is kept.
     */
    public static synchronized DownLoadFunction getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new DownLoadFunction(context);
        }
        return mInstance;
    }

    public void initDownLoadConfig(AppDownloadConfiguration configuration) {
        this.config = configuration;
        initParams();
    }

    public AppDownloadConfiguration getDownLoadConfig() {
        return config;
    }

    /**
     * Requires config to have been set by initDownLoadConfig; calling this first dereferences a
     * null config.
     */
    public void initParams() {
        fileDir = config.downloadLocation;
    }

}
