/*
 * Receives download progress as an int, status changes and URL changes as separate callbacks.
 */
package com.letv.upgrade.listener;

import com.letv.upgrade.status.DownloadStatus;

public interface DownloadListener {
    void onProgressChanged(int i);

    void onStatusChanged(DownloadStatus downloadStatus);

    void onURLChanged(String str);
}
