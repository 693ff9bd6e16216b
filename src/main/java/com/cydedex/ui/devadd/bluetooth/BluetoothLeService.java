/*
 * Bound service that owns the one BluetoothGatt link to a device. connect opens GATT, or reuses it
 * for the same address, and the callback then marks the link connected, discovers services and
 * enables notifications. Writes go to the write characteristic either at once (writeSyncData) or
 * from a queue that a Handler drains every 100 ms (enqueueCommands). Replies are sorted by their
 * first byte: d0 sets syncAcked for the two-second sync timer, and d1 reports DATA_INFO_SUCCED.
 * Every result goes to the listener passed to connect.
 */
package com.cydedex.ui.devadd.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.UUID;

public class BluetoothLeService extends Service {

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;//蓝牙适配器
    private BluetoothGatt bluetoothGatt;//与GATT服务器连接以执行GATT客户端操作
    private String deviceAddress;

    private BleStateListener listener;


    /**
     * Only state 2 counts as connected, both for isConnected and for the two-second connect check.
     */
    private int connectionState = 0;//0是未连接，1是正在连接，2是已经连接
    private ArrayList<BleCommand> commandQueue = new ArrayList<>();

    /**
     * The service and the notify and write characteristics are looked up by these UUIDs, and
     * clientConfigUuid names the notify characteristic's descriptor that is written to turn
     * notifications on.
     */
    private final static UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private final static UUID notifyCharUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private final static UUID writeCharUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private final static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private Handler handler;
    private Runnable sendRunnable;

    /**
     * Set true by a d0 reply. writeSyncData clears it before starting its timer, and the timer
     * clears it again after reporting.
     */
    public boolean syncAcked = false;
    public boolean sending = false;


    private final IBinder binder = new LocalBinder();

    //写命令
    public void writeCommand(BleCommand command) {
        // A missing GATT link, service or write characteristic drops the command silently, with no
        // event.
        if (bluetoothGatt == null) return;
        BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
        if (null == service) {
            return;
        }
        // ---若要与远程蓝牙设备通信，需要获取BluetoothGattCharacteristic
        BluetoothGattCharacteristic mGattCharacteristic_write = service.getCharacteristic(writeCharUuid);
        if (null == mGattCharacteristic_write) {
            return;
        }
        // ---具有写的属性
        String cmd = command.getShortPayload();
        mGattCharacteristic_write.setValue(HexUtils.hexToBytes(cmd));
        bluetoothGatt.writeCharacteristic(mGattCharacteristic_write);
    }

    //写同步数据，2秒后根据是否收到同步回包上报结果
    public void writeSyncData(String content) {
        // Unlike writeCommand, each failed lookup here reports DATA_SYNC_FAILED at once.
        if (bluetoothGatt == null) {
            this.listener.onSyncEvent(BleManager.BleEvent.DATA_SYNC_FAILED);
            return;
        }
        BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
        if (null == service) {
            this.listener.onSyncEvent(BleManager.BleEvent.DATA_SYNC_FAILED);
            return;
        }
        // ---若要与远程蓝牙设备通信，需要获取BluetoothGattCharacteristic
        BluetoothGattCharacteristic mGattCharacteristic_write = service.getCharacteristic(writeCharUuid);
        if (null == mGattCharacteristic_write) {
            this.listener.onSyncEvent(BleManager.BleEvent.DATA_SYNC_FAILED);
            return;
        }
        // ---具有写的属性
        mGattCharacteristic_write.setValue(HexUtils.hexToBytes(content));
        bluetoothGatt.writeCharacteristic(mGattCharacteristic_write);

        // Cleared so that only a d0 reply arriving in the next two seconds marks this sync as
        // acknowledged.
        syncAcked = false;
        //延迟判断
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (syncAcked) {
                    listener.onSyncEvent(BleManager.BleEvent.DATA_SYNC_SUCCED);
                } else {
                    listener.onSyncEvent(BleManager.BleEvent.DATA_SYNC_DELAY);
                }
                syncAcked = false;
            }
        }, 2000);
    }

    /**
     * Replaces any pending queue with the new list and restarts the 100 ms pump. The Handler and
     * the Runnable are created on first use and reused until stopSending clears them.
     */
    public synchronized void enqueueCommands(ArrayList<BleCommand> commandList) {
        sending = false;
        commandQueue.clear();
        commandQueue.addAll(commandList);

        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
        }
        if (sendRunnable == null) {
            sendRunnable = new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        // Reschedules itself before writing. With 3 chunks, writes happen at about
                        // 100, 200 and 300 ms, and the tick at 400 ms finds the queue empty and
                        // stops.
                        handler.postDelayed(this, 100);
                        if (!commandQueue.isEmpty()) {
                            Logger.debug("ble", "发送一条CMD  ---   " + commandQueue.get(0).toString());
                            writeCommand(commandQueue.get(0));
                            commandQueue.remove(0);
                        } else {
                            stopSending();
                        }
                    } else {
                        stopSending();
                    }
                }
            };
        }
        // Removing first means a repeated call never leaves two copies of the pump posted.
        handler.removeCallbacks(sendRunnable);
        handler.postDelayed(sendRunnable, 100);
    }

    public void stopSending() {
        commandQueue.clear();
        if (handler != null) {
            // This also removes the tick the pump has already rescheduled. The nulled fields are
            // rebuilt by the next enqueueCommands.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        sendRunnable = null;
    }

    public boolean isConnected() {
        return this.connectionState == 2;
    }

    public static String byteToHex(byte b) {
        // The mask keeps 0..255, so byte 0xD0 gives d0 instead of ffffffd0. The result is
        // lower-case, matching the switch cases in onCharacteristicChanged.
        String s = Integer.toHexString(b & 0xFF);
        if (s.length() == 1) {
            return "0" + s;
        } else {
            return s;
        }
    }

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The GATT link is closed once clients unbind.
        closeGatt();
        return super.onUnbind(intent);
    }

    /**
     * 初始化蓝牙
     */
    public boolean initBluetooth() {
        //---初始化BluetoothManager
        if (bluetoothManager == null) {
            //---获取BluetoothManager
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {//查看获取bluetoothManager是否成功
                return false;
            }
        }

        //---获取BluetoothAdapter,并检查
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    /**
     * 连接蓝牙设备.
     */
    public boolean connect(final String address, final BleStateListener bleStateListener) {
        // The listener is stored before any check so that the failure paths below can report to
        // it.
        this.listener = bleStateListener;
        if (bluetoothAdapter == null || address == null) {
            //---BluetoothAdapter没初始化或无效的地址
            this.listener.onErrorEvent(BleManager.BleEvent.CONNECT_FAILED);
            return false;
        }
        //---先检查要连接的设备是否是以前连接过的
        if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
            if (bluetoothGatt.connect()) {
                connectionState = 1;
                this.listener.onConnectEvent(BleManager.BleEvent.CONNECTING);
                return true;
            } else {
                this.listener.onErrorEvent(BleManager.BleEvent.CONNECT_FAILED);
                return false;
            }
        }

        //---获取远程BluetoothDevice设备
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            this.listener.onErrorEvent(BleManager.BleEvent.CONNECT_FAILED);
            return false;
        }
        // 直接连接
        bluetoothGatt = device.connectGatt(BluetoothLeService.this, false, gattCallback);
        deviceAddress = address;
        connectionState = 1;
        //延迟判断
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    listener.onErrorEvent(BleManager.BleEvent.CONNECT_DELAY);
                }
            }
        }, 2000);
        return true;
    }

    //断开连接，GATT客户端保持未定，以便重连使用
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        // bluetoothGatt is kept, so a connect to the same address can reuse it until the
        // disconnect callback closes it.
        connectionState = 0;
        bluetoothGatt.disconnect();
    }

    //关闭GATT客户端
    public void closeGatt() {
        if (bluetoothGatt != null) {
            connectionState = 0;
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    // 实现BluetoothGatt.BluetoothGattCallback回调方法
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        //当连接状态改变时调用
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect, services are discovered so that onServicesDiscovered can enable
            // notifications. On disconnect, the GATT object is closed, so the next connect opens a
            // new one.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 连接成功
                connectionState = 2;
                Logger.debug("ble", "连接成功   =============    ");
                listener.onConnectEvent(BleManager.BleEvent.CONNECT_SUCCEED);
                // 连接成功后，需要请求远程设备支持的服务以及远程服务所对应的特征值。
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // 断开连接
                listener.onErrorEvent(BleManager.BleEvent.DISCONNECT);
                connectionState = 0;
                Logger.debug("ble","连接断开   =============    ");
                closeGatt();
            }

        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        // 新服务被发现时，打开通知特征值的通知
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // Any missing step (discovery, service, characteristic or descriptor) ends setup
            // quietly and leaves notifications off, so no d0 or d1 replies arrive.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService UartService = gatt.getService(serviceUuid);
            if (UartService == null) {
                return;
            }
            BluetoothGattCharacteristic cmdCharacteristic = UartService.getCharacteristic(notifyCharUuid);
            if (cmdCharacteristic == null) {
                return;
            }
            BluetoothGattDescriptor descriptor = cmdCharacteristic.getDescriptor(clientConfigUuid);
            if (descriptor == null) {
                return;
            }
            // Notifications need both steps: the descriptor write tells the device to send them,
            // and setCharacteristicNotification lets the local stack deliver them to
            // onCharacteristicChanged.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            bluetoothGatt.setCharacteristicNotification(cmdCharacteristic, true);
        }

        //读取特征值的回调
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Logger.info("ble", "回调   =======================================================   onCharacteristicRead    读取消息    =============");
        }

        //远程设备的数据发生变化时调用,应用程序可以接收到设备推送的数据的主要方法
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            byte[] receiveData = characteristic.getValue();

            Logger.info("ble","收到数据  " + HexUtils.bytesToHex(receiveData));
            // Only the first byte is checked. d0 acknowledges a sync write and d1 means the data
            // was received; any other value leaves ret at -1 and nothing happens.
            String head = BluetoothLeService.byteToHex(receiveData[0]);
            int ret = -1;
            switch (head) {
                case "d1":
                    ret = 1;
                    break;
                case "d0":
                    ret = 0;
                    break;
            }
            switch (ret) {

                case 0:
                    syncAcked = true;
                    Logger.info("ble","收到回包----同步信号");
                    break;
                case 1:
                    Logger.info("ble","收到回包-----接受完成");
                    listener.onSyncEvent(BleManager.BleEvent.DATA_INFO_SUCCED);
                    break;
            }
        }
    };

}
