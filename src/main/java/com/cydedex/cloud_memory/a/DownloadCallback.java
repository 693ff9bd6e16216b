/*
 * Callback through which a download task reports record state changes.
 */
package com.cydedex.cloud_memory.a;

import com.cydedex.cloud_memory.CloudMemoryFile;

/**
 * 下载状态更改时，回调
 *
 */
public interface DownloadCallback {
    public void onStateChanged(CloudMemoryFile record);
}
