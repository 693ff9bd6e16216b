package com.cydedex.ui.devadd.bluetooth;

import android.bluetooth.BluetoothAdapter;

/**
 * Process-wide helper that the add-device screen uses to leave Bluetooth as it found it: stopScan
 * cancels a device discovery still running, release ends the BLE session held by BleManager.
 * The LE scan of the device list stops itself after 10 s.
 */
public class BluetoothHelper {

    private static BluetoothHelper instance;

    public static synchronized BluetoothHelper getInstance() {
        if (instance == null) {
            instance = new BluetoothHelper();
        }
        return instance;
    }

    public void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    public void release() {
        BleManager.getInstance().release();
    }
}
