/*
 * Extends TransferCallback with start, plain, ranged and encrypted data, index and error
 * notifications for a transfer.
 */
package com.cydedex.transfer;

public interface TransferListener extends TransferCallback {
    void onStart(int length);

    void onData(byte[] buf, int length);

    void onDataRange(byte[] buf, int offset, int length);

    void onEncryptedData(byte[] key, byte[] iv, byte[] buf, int length);

    void onIndexes(int[] index, int length);

    void onError(int type, int code);
}
