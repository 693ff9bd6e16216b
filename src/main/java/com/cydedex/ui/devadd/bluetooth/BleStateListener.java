package com.cydedex.ui.devadd.bluetooth;

public interface BleStateListener {
    //成功 正在连接 失败
    void onConnectEvent(BleManager.BleEvent event);
    //成功 失败 延迟
    void onSyncEvent(BleManager.BleEvent event);
    /**
     * Receives CONNECT_FAILED, CONNECT_DELAY and DISCONNECT from the service.
     */
    void onErrorEvent(BleManager.BleEvent event);
}
