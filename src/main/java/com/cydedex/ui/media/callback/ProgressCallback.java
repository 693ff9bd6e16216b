/*
 * Reports progress as a single int value.
 */
package com.cydedex.ui.media.callback;

public interface ProgressCallback {

    void onProgress(int progress);

}
