/*
 * Lists the states a download can be in, from invalid to complete.
 */
package com.cydedex.ui.event.detail;

public enum DownloadState {
    INVALID , FAILED, DOWNLOADING, COMPLETE
}
