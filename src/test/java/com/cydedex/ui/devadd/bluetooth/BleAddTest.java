/*
 * Plays the Bluetooth LE side of the flow: grants the permissions and LE feature, enables the
 * adapter, hands BluetoothLeService's binder to the bind call, feeds the camera to the scan
 * callbacks and picks it. The first test then acts as the camera over GATT, answering the written
 * Wi-Fi with notifications, and names the device; the second lets the camera stay silent.
 * chooseCamera has to follow login, and onWifi where the Wi-Fi form is used.
 */
package com.cydedex.ui.devadd.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.manager.AccountManager2;
import com.cydedex.ui.devadd.DevAddScreens;
import com.cydedex.ui.devadd.qrcode.DeviceNameFragment;
import com.cydedex.ui.devadd.qrcode.FinishFragment;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A camera near the phone takes the Wi-Fi over Bluetooth LE, then joins and is named. */
@RunWith(RobolectricTestRunner.class)
public class BleAddTest extends DevAddScreens {
    /**
     * Format for the camera's UUIDs: "01" gives the service, "02" the write characteristic and
     * "03" the notify characteristic built below.
     */
    private static final String UART = "6e4000%s-b5a3-f393-e0a9-e50e24dcca9e";

    /** Bluetooth on, the service the system would run, the camera found by the scan and chosen. */
    private BluetoothDevice chooseCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The system runs the bound GATT service; here the test hands its binder over.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
                new ComponentName(app, BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
        start(BleEntryFragment.class, null);
        tap(R.id.tv_next);
        waitFor(BleDeviceListFragment.class);
        BluetoothDevice camera = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(camera).setName("Nordic_CAM");
        // Every LE scan callback the app registered hears the camera at -40 dBm with an empty scan
        // record, so the list shows one row.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(camera, -40, new byte[0]);
        }
        ListView found = (ListView) view(R.id.mLv);
        waitUntil(() -> found.getChildCount() == 1);
        found.performItemClick(found.getChildAt(0), 0, 0);
        tap(R.id.tv_next);
        return camera;
    }

    @Test
    public void cameraTakesTheWifiOverBluetoothAndIsNamed() throws Exception {
        login();
        onWifi("home");
        BluetoothDevice camera = chooseCamera();
        // Choosing the camera makes the app open a GATT connection; the first one recorded is
        // where the camera answers.
        waitUntil(() -> !shadowOf(camera).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(camera).getBluetoothGatts().get(0);
        BluetoothGattService uart = new BluetoothGattService(UUID.fromString(String.format(UART, "01")), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(String.format(UART, "03")),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        uart.addCharacteristic(notify);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(String.format(UART, "02")),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service is made discoverable before the connection change, so a discovery run after
        // connecting can find it.
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(camera).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        waitFor(BleConfigFragment.class);
        type(R.id.mEt_ssid, "home");
        type(R.id.mEt_pwd, "secret99");
        tap(R.id.tv_next);
        // The camera's first answer, a 0xd0 notification, is followed by the app's D1 data
        // packets.
        notify.setValue(new byte[] {(byte) 0xd0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        // The camera collects the data packets (type D1) that follow the header.
        StringBuilder data = new StringBuilder();
        String wifi = HexUtils.stringToHex("home") + "F0" + HexUtils.stringToHex("secret99") + "F1";
        // Polls the latest write: a D1 packet's payload after its first 8 hex digits (4 bytes) is
        // appended unless the data already ends with it, since one write is read on many polls.
        // Done once the data holds the ssid's hex, F0, the password's hex, F1, then the user id's
        // hex.
        waitUntil(() -> {
            String packet = HexUtils.bytesToHex(shadowOf(gatt).getLatestWrittenBytes()).toUpperCase();
            if (packet.startsWith("D1") && !data.toString().endsWith(packet.substring(8))) {
                data.append(packet.substring(8));
            }
            return data.toString().contains(wifi + HexUtils.stringToHex(AccountManager2.getUserId()));
        });
        // A 0xd1 notification after the data takes the flow on to naming.
        notify.setValue(new byte[] {(byte) 0xd1});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);

        waitFor(DeviceNameFragment.class);
        type(R.id.et_device_name, "Nursery");
        tap(R.id.btn_next);
        waitFor(FinishFragment.class);
        assertEquals("Nursery", rule.device("NEW0001").getString("device_name"));
    }

    @Test
    public void aCameraThatDoesNotAnswerIsReported() throws Exception {
        login();
        chooseCamera();
        later(2000);
        assertEquals(text(R.string.txt_ble_connected_failed), ShadowToast.getTextOfLatestToast());
        waitFor(BleDeviceListFragment.class);
    }
}
