/*
 * Process-wide singleton that binds to the GATT service, asks it to connect to the stored address
 * once the binding is up, and acts as its BleStateListener, passing each event on to every
 * registered listener. bind starts this chain. sendCommand and sendData call the service without a
 * null check, so they need the service to be connected first. release disconnects, closes GATT,
 * unbinds and drops the listeners.
 */
package com.cydedex.ui.devadd.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cydedex.CydedexApp;

import java.util.ArrayList;

public class BleManager implements BleStateListener {

    private static BleManager instance;

    private BluetoothLeService service;
    /**
     * Set by bind and read later, when onServiceConnected starts the device connection.
     */
    private String address;
    /**
     * Set once the device has taken the Wi-Fi data (DATA_INFO_SUCCED); bind clears it for the
     * next device.
     */
    private boolean wifiInfoSaved = false;


    private ArrayList<BleStateListener> listeners = new ArrayList<>();


    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void bind(String deviceId) {
        this.address = deviceId;
        wifiInfoSaved = false;
        Intent gattServiceIntent = new Intent(CydedexApp.getAppContext(), BluetoothLeService.class);
        // Binding finishes asynchronously, so address and the cleared flag must already be set
        // when onServiceConnected runs.
        CydedexApp.getAppContext().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Drops the link to the device but keeps the service bound and the listeners.
     */
    public void disconnect() {
        if (service != null) {
            service.disconnect();
        }
    }

    public void release() {
        if (service != null) {
            service.disconnect();
            service.closeGatt();
        }

        // Unbind is tried only while the service is running, because unbindService throws for a
        // connection that is not bound.
        if (ServiceRunningChecker.isServiceRunning(CydedexApp.getAppContext(), BluetoothLeService.class)) {
            CydedexApp.getAppContext().unbindService(serviceConnection);
        }

        clearListeners();
    }

    /**
     * Connecting passes this manager as the listener, so every service event comes back through
     * the three on*Event methods below. Losing the service clears the reference and reports
     * CONNECT_FAILED as a connect event.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = ((BluetoothLeService.LocalBinder) iBinder).getService();
            //---service被启动后，则执行初始化动作，并开始连接设备
            service.initBluetooth();
            service.connect(address, BleManager.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            onConnectEvent(BleEvent.CONNECT_FAILED);
        }
    };

    public enum BleEvent {
        CONNECT_SUCCEED,
        CONNECTING,
        CONNECT_DELAY,
        CONNECT_FAILED,
        DISCONNECT,
        DATA_SYNC_SUCCED,
        DATA_SYNC_FAILED,
        DATA_SYNC_DELAY,
        DATA_INFO_SUCCED,
        DATA_INFO_FAILED,
        DATA_INFO_DELAY

    }

    public void addListener(BleStateListener listener) {
        // A listener that is already registered is not added again, so each listener gets an event
        // once.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(BleStateListener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }

    /*--------------------------------------------------连接接口--------------------------------------------------*/

    /**
     * 发送同步命令
     */
    public void sendCommand(BleCommand command) {
        String data = command.getPayload();
        // Written at once, and the outcome arrives two seconds later as a DATA_SYNC_SUCCED or
        // DATA_SYNC_DELAY sync event, or at once as DATA_SYNC_FAILED.
        service.writeSyncData(data);
    }

    /**
     * 分包发送ssid、密码和用户ID
     */
    public void sendData(String ssid, String pwd) {
        // Only the D1 data chunks are queued here; the header command is not included, and the
        // service writes one chunk every 100 ms.
        ArrayList<BleCommand> commands = BleCommandBuilder.buildDataCommands(ssid, pwd);
        service.enqueueCommands(commands);
    }

    /*--------------------------------------------------连接代理--------------------------------------------------*/

    public boolean isConnected() {
        return service == null ? false : service.isConnected();
    }

    public boolean isWifiInfoSaved() {
        return wifiInfoSaved;
    }

    @Override
    public void onConnectEvent(BleEvent event) {
        for (BleStateListener listener : listeners) {
            listener.onConnectEvent(event);
        }
    }

    @Override
    public void onErrorEvent(BleEvent event) {
        for (BleStateListener listener : listeners) {
            listener.onErrorEvent(event);
        }
    }

    @Override
    public void onSyncEvent(BleEvent event) {
        // Only DATA_INFO_SUCCED sets the flag. The service raises it when a reply starts with d1.
        if (event == BleEvent.DATA_INFO_SUCCED) {
            wifiInfoSaved = true;
        }
        for (BleStateListener listener : listeners) {
            listener.onSyncEvent(event);
        }
    }
}
