/*
 * Callback contract for transfer progress, messages and completion status.
 */
package com.cydedex.transfer;

public interface TransferCallback {
    void onProgress(int current, int total);

    void onMessage(int cmd, String json);

    void onComplete(int cmd, boolean dispatch, String status);
}
