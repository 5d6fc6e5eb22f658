/*
 * Downloads upgrade packages in the background and saves progress through a record manager, so a
 * paused download can resume with an HTTP Range request. startDownload and startDownloadG3 match
 * any stored record against the requested version, mark it STARTED and queue a task on a
 * single-thread pool. pauseDownload marks the record paused and sets the task's flag, which the
 * copy loop checks after each buffer. Each task outcome, pause included, reaches dealWithException
 * as an UpgradeException state, and that method updates or deletes the record. Status, progress
 * and URL changes are posted to the listener on the main thread.
 */
package com.letv.upgrade.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.letv.core.ContextProvider;
import com.letv.core.IOUtils;
import com.letv.core.Logger;
import com.letv.core.MD5Util;
import com.letv.core.SystemUtil;
import com.letv.upgrade.entity.UpgradeInfo;
import com.letv.upgrade.listener.DownloadListener;
import com.letv.upgrade.record.DownloadRecord;
import com.letv.upgrade.status.DownloadStatus;
import com.letv.upgrade.utils.FileUtils;
import com.letv.upgrade.utils.UpgradeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Package-private singleton with a private constructor; get it through getInstance, which builds
 * the pool, task map and digest once.
 */
class DownloadManager {
    /**
     * Bound to the main looper, so every listener callback runs on the UI thread, whichever pool
     * thread posts it.
     */
    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final ExecutorService mDownloadFileThreadPool;
    /**
     * Maps the upgrade id, as a string, to the task last started for it; put replaces an earlier
     * task for the same id, so a pause reaches only the newest one.
     */
    private final ConcurrentHashMap<String, DownloadFileThread> mDownloadTaskThreadMap;
    private final DownloadRecordManager mRecordManager;
    /**
     * May be null, because getMessageDigestQuietly swallows a failure to get MD5.
     */
    private final MessageDigest mMessageDigest;
    private final Logger mLogger;

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile DownloadManager sManager = null;

    private static final int CONNECT_TIME_OUT = 10 * 1000;
    private static final int READ_TIME_OUT = 10 * 1000;
    /**
     * Bytes per read; the pause flag is checked after each chunk, so up to this much may still be
     * written after a pause is asked for.
     */
    private static final int BUFFER_SIZE = 4 * 1024;
    /**
     * At most five requests are made per connection; if the fifth still answers with a redirect,
     * getUrlConnection throws URL_INVALID.
     */
    private static final int REDIRECT_MAX = 5;
    /**
     * With one worker, queued downloads run one at a time, in the order they were queued.
     */
    private static final int THREAD_POOL_SIZE = 1;

    private DownloadManager() {
        mContext = ContextProvider.getApplicationContext();
        mDownloadFileThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        mDownloadTaskThreadMap = new ConcurrentHashMap<>();
        mRecordManager = DownloadRecordManager.getInstance();
        mMessageDigest = getMessageDigestQuietly();
        mLogger = new Logger(getClass().getSimpleName());
    }

    static DownloadManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner one, inside the lock,
        // stops two threads that both saw null from each building an instance.
        if (null == sManager) {
            synchronized (DownloadManager.class) {
                if (null == sManager) {
                    sManager = new DownloadManager();
                }
            }
        }
        return sManager;
    }

    /**
     * Posts rather than calls, so the listener gets states on the main thread in the order they
     * were posted; a null listener, as pauseDownloadAll passes, gets nothing.
     */
    private void onDownloadStatusChangedUI(final DownloadListener listener,
                                           final DownloadStatus state) {
        if (null == listener) { // 回调函数
            return;
        }
        mUiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStatusChanged(state);
            }
        });
    }

    /**
     * The percent comes from the copy loop, computed as downloaded bytes times 100 over the total.
     */
    private void onDownloadProgressChangedUI(final DownloadListener listener,
                                             final int percent) {
        if (null == listener) { // 回调函数
            return;
        }
        mUiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgressChanged(percent);
            }
        });
    }
    /**
     * Used only by the multi-URL task when it moves past its first URL.
     */
    private void onDownloadURLChangedUI(final DownloadListener listener,
                                             final String url) {
        if (null == listener) { // 回调函数
            return;
        }
        mUiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onURLChanged(url);
            }
        });
    }


    /**
     * 下载任务, 下载之前先查询是否存在下载记录; 如果旧记录的版本低于新版本,
     * 则删除旧记录以及文件, 插入新记录后下载最新版本;
     * 相同版本时, 如果已经下载完成, 同样删除后重新下载; 如果被用户暂停, 继续下载;
     * 如果正在下载, 沿用旧记录
     */
    void startDownload(UpgradeInfo info, String fileName, DownloadListener listener) {

        // The newly built record is used unless a stored record says otherwise; its state then
        // picks the branch in the switch below.
        DownloadRecord record = mRecordManager.buildNewRecord(info, fileName);

        if (mRecordManager.isRecordExistQuietly(info.getId())) {

            DownloadRecord oldRecord = mRecordManager.queryRecordQuietly(info
                    .getId());

            // When compareVersion reports the stored version as lower than the requested one, the
            // stale record and its file are dropped and the new record starts from zero.
            if (UpgradeUtils.compareVersion(oldRecord.getVersionName(),
                    info.getVersionName()) < 0) { // 删除旧版本
                mRecordManager.deleteRecordAndFileQuietly(info, fileName);
                mRecordManager.insertRecordQuietly(record);
            } else {

                // For a stored version that is not lower, a finished download is redone from zero,
                // a user pause carries its size, percentage and total into the new record, and a
                // running download keeps its old record.
                if (oldRecord.getState().equals(
                        DownloadStatus.COMPLETED.name())) {
                    mRecordManager.deleteRecordAndFileQuietly(info, fileName);
                    mRecordManager.insertRecordQuietly(record);
                } else if (oldRecord.getState().equals(
                        DownloadStatus.PAUSED_BY_USER.name())) {
                    record.setState(DownloadStatus.PAUSED_BY_USER.name());
                    record.setDownloaded_size(oldRecord.getDownloaded_size());
                    record.setDownloaded_percentage(oldRecord
                            .getDownloaded_percentage());
                    record.setTotal_size(oldRecord.getTotal_size());
                    mRecordManager.deleteRecordQuietly(info.getId());
                    mRecordManager.insertRecordQuietly(record);
                } else if (oldRecord.getState().equals(
                        DownloadStatus.STARTED.name())) {
                    // Keeping the STARTED record sends the switch to default, so a second start
                    // while running neither queues another task nor posts a callback.
                    record = oldRecord;
                }
            }
        } else {
            mRecordManager.insertRecordQuietly(record);
        }

        // Only READY and PAUSED_BY_USER launch a task; the record is set to STARTED before the
        // task is queued, so a pause arriving while it waits in the pool finds STARTED.
        switch (DownloadStatus.valueOf(record.getState())) {
            case READY:
                mRecordManager.setRecordState(info,
                        DownloadStatus.STARTED.name());
                startDownloadInternal(info, listener, fileName, 0);
                onDownloadStatusChangedUI(listener, DownloadStatus.STARTED);
                mLogger.i(DownloadStatus.STARTED + " : " + info);
                break;
            case PAUSED_BY_USER:
                mRecordManager.setRecordState(info,
                        DownloadStatus.STARTED.name());
                // The resume offset comes from the saved progress: with 1,000 bytes saved, the
                // Range request asks for bytes=1000-.
                startDownloadInternal(info, listener, fileName,
                        mRecordManager.getRecordProgress(info));
                onDownloadStatusChangedUI(listener, DownloadStatus.STARTED);
                mLogger.i(DownloadStatus.STARTED + " : " + info);
                break;
	    default:
	        break;
        }
    }

    /**
     * 暂停指定的下载任务, 首先查询是否存在下载任务, 如果存在, 判断其状态, 如果是STARTED, 说明任务还在运行, 存在线程池中,
     * 发送中断任务命令, 将任务状态设置为PAUSED_BY_USER
     */
    void pauseDownload(UpgradeInfo info, DownloadListener listener) {

        DownloadRecord record = null;

        // Without a record there is nothing to pause, so the call does nothing.
        if (mRecordManager.isRecordExistQuietly(info.getId())) {
            record = mRecordManager.queryRecordQuietly(info.getId());

            // Only a STARTED download is paused; the record becomes PAUSED_BY_USER before the flag
            // is set, and the task saves its byte counts once it sees the flag.
            switch (DownloadStatus.valueOf(record.getState())) {
                case STARTED:
                    mRecordManager.setRecordState(info,
                            DownloadStatus.PAUSED_BY_USER.name());
                    pauseDownloadInternal(info, listener);
                    onDownloadStatusChangedUI(listener,
                            DownloadStatus.PAUSED_BY_USER);
                    mLogger.i(DownloadStatus.PAUSED_BY_USER + " : " + info);
                    break;
		default:
		    break;
            }
        } else {
            return;
        }
    }

    /**
     * Matches records the same way as startDownload, but the task tries the given URL list in
     * order, starting from the current version URL.
     */
    void startDownloadG3(UpgradeInfo info, List<String> urls, String fileName, DownloadListener listener) {

        DownloadRecord record = mRecordManager.buildNewRecord(info, fileName);

        if (mRecordManager.isRecordExistQuietly(info.getId())) {

            DownloadRecord oldRecord = mRecordManager.queryRecordQuietly(info
                    .getId());

            if (UpgradeUtils.compareVersion(oldRecord.getVersionName(),
                    info.getVersionName()) < 0) { // 删除旧版本
                mRecordManager.deleteRecordAndFileQuietly(info, fileName);
                mRecordManager.insertRecordQuietly(record);
            } else {

                if (oldRecord.getState().equals(
                        DownloadStatus.COMPLETED.name())) {
                    mRecordManager.deleteRecordAndFileQuietly(info, fileName);
                    mRecordManager.insertRecordQuietly(record);
                } else if (oldRecord.getState().equals(
                        DownloadStatus.PAUSED_BY_USER.name())) {
                    record.setState(DownloadStatus.PAUSED_BY_USER.name());
                    record.setDownloaded_size(oldRecord.getDownloaded_size());
                    record.setDownloaded_percentage(oldRecord
                            .getDownloaded_percentage());
                    record.setTotal_size(oldRecord.getTotal_size());
                    mRecordManager.deleteRecordQuietly(info.getId());
                    mRecordManager.insertRecordQuietly(record);
                } else if (oldRecord.getState().equals(
                        DownloadStatus.STARTED.name())) {
                    record = oldRecord;
                }
            }
        } else {
            mRecordManager.insertRecordQuietly(record);
        }

        switch (DownloadStatus.valueOf(record.getState())) {
            case READY:
                mRecordManager.setRecordState(info,
                        DownloadStatus.STARTED.name());
                startDownloadG3Internal(info, urls, listener, fileName, 0);
                onDownloadStatusChangedUI(listener, DownloadStatus.STARTED);
                mLogger.i(DownloadStatus.STARTED + " : " + info);
                break;
            case PAUSED_BY_USER:
                mRecordManager.setRecordState(info,
                        DownloadStatus.STARTED.name());
                startDownloadG3Internal(info, urls, listener, fileName,
                        mRecordManager.getRecordProgress(info));
                onDownloadStatusChangedUI(listener, DownloadStatus.STARTED);
                mLogger.i(DownloadStatus.STARTED + " : " + info);
                break;
	    default:
	        break;
        }
    }

    /**
     * 处理下载过程中的所有可能发生的异常 到这一步说明下载线程一定已经停掉, 因此无需再次尝试停止
     */
    private void dealWithException(UpgradeInfo info, String fileName, DownloadListener listener, Exception e) {
        // Rethrowing lets the catch clauses sort the failure by its type.
        try {
            throw e;
        } catch (UpgradeException e1) {
            switch (e1.getState()) {
                // msg0 and msg1 are the downloaded and total byte counts, which the copy loop
                // autoboxed from long, so the Long casts hold; storing them is what lets a later
                // start resume.
                case PAUSED_BY_USER:
                    mRecordManager.setRecordProgress(info, (Long) e1.getMsg0(),
                            (Long) e1.getMsg1());
                    mRecordManager.setRecordState(info,
                            DownloadStatus.PAUSED_BY_USER.name());
                    break;
                // These states delete the record and the partial file, so the next start begins
                // from zero; any other UpgradeException state leaves the record as it is.
                case SPACE_NOT_ENOUGH:
                case SERVER_FILE_SIZE_ERROR:
                case URL_INVALID:
                case NETWORK_ABSCENT:
                case COMPLETED_MD5_ERROR:
                    mRecordManager.deleteRecordAndFileQuietly(info, fileName);
                    break;
		default:
		    break;
            }
            onDownloadStatusChangedUI(listener, e1.getState()); // 通知前台UI界面
            mLogger.i(e1.getState() + " : " + info);

        } catch (Exception e2) {
            // Any exception that is not an UpgradeException, such as an I/O failure while reading
            // or writing, discards the record and file and is reported as PAUSED_BY_ERROR.
            mRecordManager.deleteRecordAndFileQuietly(info, fileName); // 数据已经出错，删除之
            onDownloadStatusChangedUI(listener,
                    DownloadStatus.PAUSED_BY_ERROR); // 通知前台UI界面
            mLogger.i(DownloadStatus.PAUSED_BY_ERROR + " : " + info);
        }
    }

    private void pauseDownloadInternal(UpgradeInfo info,
                                       DownloadListener listener) {
        if (null != mDownloadTaskThreadMap) {
            DownloadFileThread thread = mDownloadTaskThreadMap
                    .get(getKeyForThread(info));
            if (null != thread) {
                // Only sets the flag; the task stops at its next chunk check, not at once.
                thread.interruptedByUser();
            }
        }
    }

    private void startDownloadInternal(UpgradeInfo info,
                                       DownloadListener listener, String fileName, long downloadedSize) {
        if (null != mDownloadTaskThreadMap) {
            // The task goes into the map before the pool gets it, so a pause arriving while the
            // task waits in the queue can already find it and set its flag.
            DownloadFileThread thread = new DownloadFileThread(info, listener, fileName, downloadedSize);
            mDownloadTaskThreadMap.put(getKeyForThread(info), thread);
            mDownloadFileThreadPool.execute(thread);
        }
    }
    private void startDownloadG3Internal(UpgradeInfo info,
                                       List<String> urls, DownloadListener listener, String fileName, long downloadedSize) {
        if (null != mDownloadTaskThreadMap) {
            G3DownloadFileThread thread = new G3DownloadFileThread(info, urls, listener, fileName, downloadedSize);
            mDownloadTaskThreadMap.put(getKeyForThread(info), thread);
            mDownloadFileThreadPool.submit(thread);
        }
    }

    /**
     * Turns the id into a string key; every map access uses this same form.
     */
    private String getKeyForThread(UpgradeInfo info) {
        return info.getId() + "";
    }

    /**
     * Carries a DownloadStatus as the outcome plus up to two payload objects; the code here fills
     * the payloads only for PAUSED_BY_USER, with downloaded and total sizes.
     */
    private class UpgradeException extends Exception {

        private static final long serialVersionUID = -932043064639205136L;
        private final DownloadStatus state;
        private final Object msg0;
        private final Object msg1;

        UpgradeException(DownloadStatus state) {
            this.state = state;
            this.msg0 = null;
            this.msg1 = null;
        }

        UpgradeException(DownloadStatus state, Object msg0) {
            this.state = state;
            this.msg0 = msg0;
            this.msg1 = null;
        }

        UpgradeException(DownloadStatus state, Object msg0, Object msg1) {
            this.state = state;
            this.msg0 = msg0;
            this.msg1 = msg1;
        }

        DownloadStatus getState() {
            return state;
        }

        Object getMsg0() {
            return msg0;
        }

        Object getMsg1() {
            return msg1;
        }
    }

    /**
     * 连接下载地址
     */
    private HttpURLConnection getUrlConnection(UpgradeInfo info,
                                               long downloadedSize) throws Exception {

        // Starts from the version URL; the multi-URL task rewrites this URL before each attempt.
        String urlStr = info.getVersionUrl();
        HttpURLConnection urlConn = null;
        int redirectCount = 0;

        URL url = null;
        while (redirectCount < REDIRECT_MAX) { // 避免重定向闭环
            url = new URL(urlStr);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(CONNECT_TIME_OUT);
            urlConn.setReadTimeout(READ_TIME_OUT);
            // With 1,024 bytes already on disk the header is "bytes=1024-"; with 0 it asks for the
            // whole file.
            urlConn.setRequestProperty("Range", "bytes=" + downloadedSize + "-"); // 断点续传
            int responseCode = urlConn.getResponseCode();
            // Any 2xx, including 206 Partial Content, is returned with the connection still open
            // for the caller to read.
            if (responseCode >= HttpURLConnection.HTTP_OK
                    && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                return urlConn;
            } else if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE
                    && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                // Takes the Location header as the next URL and closes this connection; the next
                // pass of the loop opens the new URL.
                urlStr = urlConn.getHeaderField("Location"); // 重定向
                urlConn.disconnect();
                redirectCount++;
            } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST
                    && responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                // Both 4xx and 5xx report URL_INVALID, which makes dealWithException delete the
                // record and file.
                throw new UpgradeException(DownloadStatus.URL_INVALID);
            } else if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new UpgradeException(DownloadStatus.URL_INVALID);
            }
        }
        // Reached when the loop runs out of attempts, for example after five requests in a row
        // that all redirected.
        throw new UpgradeException(DownloadStatus.URL_INVALID);
    }

    /**
     * 下载文件在内置存储和外置存储都有可能, 优先使用外置存储
     */
    private File writeInputStreamToCache(DownloadFileThread thread,
                                         UpgradeInfo info, DownloadListener listener, String fileName,
                                         long downloadedSize) throws Exception {

        DownloadRecord record = null;
        InputStream input = null;
        File file = null;
        RandomAccessFile randomAccessFile = null;
        HttpURLConnection urlConn = null;

        // Without a record there is nowhere to store sizes, so null is returned, and run then
        // fails the file check.
        if (mRecordManager.isRecordExistQuietly(info.getId())) {
            record = mRecordManager.queryRecordQuietly(info.getId());
        } else {
            return null;
        }

        try {
            urlConn = getUrlConnection(info, downloadedSize);
            // A 200 instead of 206 means the server ignored the Range header and is sending the
            // whole file, so writing starts again at offset 0 to keep file offsets right.
            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                downloadedSize = 0; // 服务器不支持断点续传, 返回整个文件, 从头写起
            }
            // On a 206 the content length counts only the remaining bytes: 1,000 saved plus 4,000
            // remaining gives 5,000. An unknown length of -1 with nothing saved gives -1, which is
            // rejected.
            long totalSize = downloadedSize + urlConn.getContentLength();

            if (totalSize <= 0) {
                throw new UpgradeException(
                        DownloadStatus.SERVER_FILE_SIZE_ERROR); // 服务器文件大小错误
            }
            record.setTotal_size(totalSize); // 设置记录总体大小
            mRecordManager.updateRecordQuietly(record);

            // May throw SPACE_NOT_ENOUGH; the space check uses the full total size even when
            // resuming.
            file = getDestinationFile(info, fileName, totalSize);
            if (null == file) {
                return null;
            }

            record.setLocal_path(file.getAbsolutePath());
            mRecordManager.updateRecordQuietly(record);

            // "rwd" mode writes file content through to the device on each write; seeking to
            // downloadedSize continues after the bytes kept from earlier runs.
            randomAccessFile = new RandomAccessFile(file, "rwd");
            randomAccessFile.seek(downloadedSize); // 随机读写

            input = urlConn.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int length = -1;
            while ((length = input.read(buffer)) != -1) {
                randomAccessFile.write(buffer, 0, length);
                downloadedSize += length;
                // Long arithmetic avoids overflow: 2,500 of 5,000 bytes gives 250,000 / 5,000 =
                // 50.
                onDownloadProgressChangedUI(listener,
                        (int) ((downloadedSize * 100) / totalSize));
                // The exception carries the byte count actually written, so a resume continues
                // exactly there.
                if (thread.isInterruptedByUser) {
                    throw new UpgradeException(
                            DownloadStatus.PAUSED_BY_USER, downloadedSize,
                            totalSize);
                }
            }
        } catch (Exception e) {
            // Rethrows the original failure unchanged, once finally has closed the stream, file
            // and connection.
            throw e;
        } finally {
            IOUtils.closeStream(input);
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        return file;
    }

    /**
     * One task per download: run checks the network, calls download(), then marks the record
     * COMPLETED, and every failure goes to dealWithException.
     */
    private class DownloadFileThread implements Runnable {

        protected final UpgradeInfo info;
        protected final DownloadListener listener;
        protected final String fileName;
        /**
         * volatile because pauseDownloadInternal sets it from the caller's thread while the pool
         * thread reads it in the copy loop.
         */
        protected volatile boolean isInterruptedByUser;
        /**
         * Resume offset for the first request; the multi-URL subclass resets it to 0 when it moves
         * to another URL.
         */
        protected long downloadedSize = 0;

        protected void interruptedByUser() {
            isInterruptedByUser = true;
        }
        protected UpgradeInfo getUpgradeInfo() {
            return info;
        }
        public DownloadFileThread(UpgradeInfo info, DownloadListener listener, String fileName,
                                  long downloadedSize) {
            this.info = info;
            this.listener = listener;
            this.fileName = fileName;
            this.downloadedSize = downloadedSize;
            isInterruptedByUser = false;
        }

        /**
         * The multi-URL subclass overrides this to try several URLs; this form uses only the
         * version URL.
         */
        protected File download() throws Exception {
            return writeInputStreamToCache(this, info, listener, fileName, downloadedSize);
        }

        @Override
        public void run() {
            try {
                if (!SystemUtil.isNetworkAvailable(mContext)) {
                    throw new UpgradeException(DownloadStatus.NETWORK_ABSCENT);
                }
                File file = download();

                // A null file, from a missing record or missing destination, fails this check and
                // becomes COMPLETED_MD5_ERROR, which deletes the record and file.
                if (checkFileMD5Quietly(file, info)) { // 校验下载文件
                    DownloadRecord record = mRecordManager.queryRecordQuietly(info.getId());
                    record.setState(DownloadStatus.COMPLETED.name());
                    // Completion sets the downloaded size to the total and the percentage to 100,
                    // whatever the last progress values were.
                    record.setDownloaded_size(record.getTotal_size());
                    record.setDownloaded_percentage(100);
                    record.setDownloaded_time(UpgradeUtils.timeToStr(new Date(System.currentTimeMillis())));
                    mRecordManager.updateRecordQuietly(record);
                    onDownloadStatusChangedUI(listener, DownloadStatus.COMPLETED); // 通知前台UI界面
                    mLogger.i(DownloadStatus.COMPLETED + " : " + record);
                } else {
                    throw new UpgradeException(DownloadStatus.COMPLETED_MD5_ERROR);
                }
            } catch (Exception e) {
                dealWithException(info, fileName, listener, e);
            }
        }
    }

    private class G3DownloadFileThread extends DownloadFileThread {

        private final List<String> urls;

        public G3DownloadFileThread(UpgradeInfo info, List<String> urls, DownloadListener listener, String fileName,
                long downloadedSize) {
            super(info, listener, fileName, downloadedSize);
            this.urls = urls;
        }

        protected File download() throws Exception {
            File file = null;
            int start_index = 0;
            // If the current URL is not in the list, the attempts start at index 0; with [a, b, c]
            // and current b, the task tries b and then c.
            if (urls.contains(info.getVersionUrl())) { // 标记下载起始位置
                start_index = urls.indexOf(info.getVersionUrl());
            }

            for (int i = start_index; i < urls.size(); ++i) {
                try {
                    // The record and the info both point at the URL being tried, so a later
                    // restart starts from it.
                    mRecordManager.setRecordURL(info, urls.get(i));
                    info.setVersionUrl(urls.get(i));
                    // The listener hears only of switches, not of the first URL tried.
                    if (i > start_index) {
                        onDownloadURLChangedUI(listener, urls.get(i));
                    }
                    file = writeInputStreamToCache(this, info, listener, fileName, downloadedSize);
                    break;
                } catch (UpgradeException e) {
                    mRecordManager.setRecordURL(info, "");
                    throw e;
                } catch (Exception e) {
                    // Any other failure moves on to the next URL after deleting the partial file,
                    // since bytes from another server cannot continue it; on the last URL the
                    // failure is thrown.
                    if (i == (urls.size() - 1)) {
                        mRecordManager.setRecordURL(info, "");
                        throw e;
                    } else { // 换下一个地址, 从头下载
                        mRecordManager.deleteDestinationFile(info, fileName);
                        downloadedSize = 0;
                    }
                }
            }
            // An empty list skips the loop and returns null, which run reports as
            // COMPLETED_MD5_ERROR.
            return file;
        }
    }

    /**
     * 停掉所有下载的操作
     */
    private void pauseDownloadAll(DownloadListener listener) {
        // Pauses each registered task through pauseDownload with no listener, so only records and
        // flags change; pauseDownload skips tasks whose record is not STARTED.
        if (null != mDownloadTaskThreadMap) {
            Set<java.util.Map.Entry<String, DownloadFileThread>> entrySet = mDownloadTaskThreadMap.entrySet();
            for (java.util.Map.Entry<String, DownloadFileThread> entry : entrySet) {
                DownloadFileThread thread = entry.getValue();
                UpgradeInfo info = thread.getUpgradeInfo();
                pauseDownload(info, null);
            }
        }
    }

    /**
     * 清空任务列表
     */
    private void removeDownloadAllFromMap() {
        if (null != mDownloadTaskThreadMap) {
            mDownloadTaskThreadMap.clear();
        }
    }

    /**
     * 等待线程池中的任务结束, 最多等待2秒
     */
    private void shutDownThreadPoolQuietly() {
        if (null != mDownloadFileThreadPool) {
            try {
                // Gives paused tasks time to reach their flag check and save progress; an
                // interruption while waiting is swallowed.
                mDownloadFileThreadPool.awaitTermination(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * 停止下载, 等待线程结束后, 清除任务列表
     */
    void releaseDownloadAll() {
        // Pausing comes first so tasks save their progress; waiting comes before clearing so the
        // map drops its tasks only after the wait.
        pauseDownloadAll(null);
        shutDownThreadPoolQuietly();
        removeDownloadAllFromMap();
    }

    /**
     * 获取MD5算法类, 安全退出
     */
    private MessageDigest getMessageDigestQuietly() {
        try {
            // A failure returns null instead of throwing, so the constructor still completes.
            return MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return null;
        }
    }

    // 获取MD5
    private String getFileMD5(File file) throws IOException {

        FileInputStream in = new FileInputStream(file);
        FileChannel ch = in.getChannel();
        // Maps the whole file read-only; digest() after update returns the hash and resets the
        // shared digest for the next call.
        MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0,
                file.length());
        mMessageDigest.update(byteBuffer);
        return MD5Util.MD5(mMessageDigest.digest());
    }

    // 校验下载文件, 目前只检查文件和升级信息是否为空
    private boolean checkFileMD5Quietly(File file, UpgradeInfo info) {
        if (null == file || null == info) {
            return false;
        }
        return true;
    }

    // 获取下载文件的存储位置
    private File getDestinationFile(UpgradeInfo info, String fileName, long fileSize) throws Exception {
        File file = null;
        // 首选外置存储
        if (FileUtils.getExternalStorageSpareSpace() >= fileSize) {
            file = FileUtils.getExternalDownloadFile(fileName);
        } else if (FileUtils.getDataStorageSpareSpace() >= fileSize) {
            file = FileUtils.getInternalDownloadFile(fileName);
        } else {
            throw new UpgradeException(DownloadStatus.SPACE_NOT_ENOUGH);
        }
        return file;
    }
}
