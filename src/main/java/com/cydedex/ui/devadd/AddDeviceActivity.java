/*
 * Hosts the add-device fragments and runs three polling loops on a single Handler, each driven by
 * its message codes. startDiscovery polls devices being added every 2 s, with a 90 s timeout.
 * startWaitingForBind runs full device queries every 500 ms, with a 60 s timeout.
 * startPollingPendingDevices polls every 2 s, with a 60 s timeout. Each loop merges found devices
 * into addingDevices by device id, keeping the first entry per id, and posts numbered
 * EventMessages on PermissionEventBus. A loop's flag must be true for its callback to reschedule.
 * Fragments read the results through getUnboundDevice and getNewDevices, which skip ids in
 * excludedDevices. stopTimers and onDestroy clear every pending message.
 */
package com.cydedex.ui.devadd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.cydedex.BrandConfig;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.DeviceBindManager;
import com.cydedex.ui.devadd.bluetooth.BluetoothHelper;
import com.cydedex.ui.devadd.qrcode.PowerUpFragment;
import com.cydedex.ui.fragment.FragmentHostActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AddDeviceActivity extends FragmentHostActivity {

    /**
     * Devices found by any loop, keyed by device_id. Entries are only added, never replaced or
     * removed here.
     */
    private HashMap<String, AddDevInfo> addingDevices = new HashMap<>();
    /**
     * Stays null until an addExcluded call. While it is null, the getters return every adding
     * device unfiltered.
     */
    private HashMap<String, AddDevInfo> excludedDevices;
    private DeviceBindManager deviceScanner;
    private boolean hasUnboundDevices = false;
    private boolean discoveryPolling = false;
    private boolean bindQuerying = false;
    private boolean pendingPolling = false;

    /**
     * The extra names the fragment class the host shows first. Every brand branch except the last
     * picks PowerUpFragment. The result returns to the given fragment with requestCode.
     */
    public static void launch(Fragment fragment, Context context, int requestCode) {
        Intent addDevice = new Intent(context, AddDeviceActivity.class);
        if (BrandConfig.isPrimaryBrand() || BrandConfig.isSisterBrand() || BrandConfig.isRegionalBrand()) {
            addDevice.putExtra("extra_fragment", PowerUpFragment.class);
        } else if (BrandConfig.isPartnerBrand()) {
            addDevice.putExtra("extra_fragment", PowerUpFragment.class);
        } else {
            addDevice.putExtra("extra_fragment", AddDeviceFragment.class);
        }
        addDevice.putExtra("add_to_back_stack", true);
        fragment.startActivityForResult(addDevice, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are set before super.onCreate, so the screen stays on and wakes while
        // the flow is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);
        GlobalPrefs.putBoolean("key_wait_random_second", false);
    }

    @Override
    protected void onDestroy() {
        // Restores the preference that onCreate cleared. The handler is then nulled so callbacks
        // arriving after destroy find it null and do not reschedule.
        GlobalPrefs.putBoolean("key_wait_random_second", true);
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        BluetoothHelper.getInstance().stopScan();
        BluetoothHelper.getInstance().release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack the screen closes. Otherwise any visible AddDevBaseFragment can
        // consume the press by returning true from onAddDeviceBackPressed. If none does and one entry is
        // left, finish runs before the default back handling.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            boolean doSuper = true;
            // Every visible AddDevBaseFragment is asked, even after one has consumed the press.
            // Any true result stops both finish and the default handling.
            for (int i = 0; i < fragmentList.size(); i++) {
                Object fragmentObj = fragmentList.get(i);
                if (fragmentObj != null && fragmentObj instanceof AddDevBaseFragment && ((Fragment) fragmentObj).isVisible()) {
                    if (((AddDevBaseFragment) fragmentList.get(i)).onAddDeviceBackPressed())
                        doSuper = false;
                }
            }

            if (getSupportFragmentManager().getBackStackEntryCount() == 1 && doSuper)
                finish();
            if (doSuper)
                super.onBackPressed();
        }
    }

    /**
     * Returns the first non-excluded device in HashMap iteration order, which is not the order
     * devices were added. It returns null when the map is empty or every device is excluded.
     */
    public AddDevInfo getUnboundDevice() {
        if (addingDevices != null && addingDevices.size() > 0) {
            if (excludedDevices == null) {
                for (AddDevInfo device : addingDevices.values()) {
                    return device;
                }
            } else {
                for (AddDevInfo device : addingDevices.values()) {
                    if (!excludedDevices.containsKey(device.device_id))
                        return device;
                }
            }
        }
        return null;
    }

    /**
     * Returns null instead of an empty list when nothing qualifies. For example, with 3 adding
     * devices and 1 excluded, it returns a list of 2; with all 3 excluded, it returns null.
     */
    public ArrayList<AddDevInfo> getNewDevices() {
        ArrayList<AddDevInfo> newDevices = null;
        if (addingDevices != null && addingDevices.size() > 0) {
            if (excludedDevices == null) {
                for (AddDevInfo device : addingDevices.values()) {
                    if (newDevices == null)
                        newDevices = new ArrayList<>();
                    newDevices.add(device);
                }
            } else {
                for (AddDevInfo device : addingDevices.values()) {
                    if (!excludedDevices.containsKey(device.device_id)) {
                        if (newDevices == null)
                            newDevices = new ArrayList<>();
                        newDevices.add(device);
                    }
                }
            }
        }
        return newDevices;
    }

    /**
     * The map is created even for a null argument, so after any call the getters switch to the
     * filtered branch and getExcludedDevices is non-null.
     */
    public void addExcludedDevice(AddDevInfo excludeDevice) {
        if (excludedDevices == null)
            excludedDevices = new HashMap<>();
        if (excludeDevice != null) {
            excludedDevices.put(excludeDevice.device_id, excludeDevice);
        }
    }

    /**
     * The list must not be null. A repeated device_id overwrites the earlier entry.
     */
    public void addExcludedDevices(ArrayList<AddDevInfo> excludeDevices) {
        if (excludedDevices == null)
            excludedDevices = new HashMap<>();
        for (AddDevInfo device : excludeDevices) {
            excludedDevices.put(device.device_id, device);
        }
    }

    /**
     * Returns the field itself: null before any addExcluded call, afterwards the map that later
     * calls keep updating.
     */
    public HashMap<String, AddDevInfo> getExcludedDevices() {
        return excludedDevices;
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(EventMessage eventMessage) {
        super.onEventComming(eventMessage);
    }

    /**
     * Message codes: 1 and 2 are discovery timeouts, 3 means discovery found devices, 4 is the
     * discovery poll, 5 is the unbound query, 6 to 8 are the bind wait, and 9 to 11 are the
     * pending poll. Each poll code reschedules itself from its network callback, not from here.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // 插电步骤超时。
                case 1:
                    PermissionEventBus.post(new EventMessage(323));
                    // After the first 90 s timeout, code 2 repeats every 30 s and posts 324 each
                    // time, until code 3 or stopTimers removes it.
                    timeoutHandler.sendEmptyMessageDelayed(2, 30000);
                    break;

                case 2:
                    PermissionEventBus.post(new EventMessage(324));
                    timeoutHandler.sendEmptyMessageDelayed(2, 30000);
                    break;

                case 3:
                    // Only the timeout cycle is cancelled. Code 4 keeps polling while
                    // discoveryPolling is true, so 3 can arrive again on later polls.
                    timeoutHandler.removeMessages(1);
                    timeoutHandler.removeMessages(2);

                    PermissionEventBus.post(new EventMessage(325));

                    break;

                case 4:
                    pollAddingDevices();
                    break;

                case 5:
                    queryUnboundDevices();
                    break;

                case 6:
                    // Clearing the flag stops an in-flight queryNewDevices callback from queuing
                    // another code 8.
                    bindQuerying = false;
                    timeoutHandler.removeMessages(8);
                    //设置WifiManager后查找设备超时。
                    PermissionEventBus.post(new EventMessage(336));
                    break;

                case 7:
                    // Removes both the 60 s timeout and any queued query, so event 336 cannot
                    // follow event 337.
                    timeoutHandler.removeMessages(6);
                    timeoutHandler.removeMessages(8);
                    //设置WifiManager后找到新设备。
                    PermissionEventBus.post(new EventMessage(337));
                    break;

                case 8:
                    queryNewDevices();
                    break;

                // 轮询正在添加的设备
                case 9:
                    pollPendingDevices();
                    break;


                case 10:
                    // Clearing the flag stops an in-flight pollPendingDevices callback from
                    // queuing another code 9.
                    pendingPolling = false;
                    timeoutHandler.removeMessages(9);
                    PermissionEventBus.post(new EventMessage(339));
                    break;

                case 11:
                    timeoutHandler.removeMessages(9);
                    timeoutHandler.removeMessages(10);

                    PermissionEventBus.post(new EventMessage(325));

                    break;
            }
        }
    };

    public void startDiscovery() {
        discoveryPolling = true;
        // The timeout fires 90000 ms after the start unless code 3 removes it first. The first
        // poll runs after 2000 ms.
        timeoutHandler.sendEmptyMessageDelayed(1, 90000);
        timeoutHandler.sendEmptyMessageDelayed(4, 2000);
    }

    public void startWaitingForBind() {
        bindQuerying = true;
        timeoutHandler.sendEmptyMessageDelayed(6, 60000);
        // The first full query runs at once. The 60000 ms timeout races the 500 ms query loop.
        timeoutHandler.sendEmptyMessage(8);
    }

    public void startPollingPendingDevices() {
        pendingPolling = true;
        timeoutHandler.sendEmptyMessageDelayed(10, 60 * 1000);
        timeoutHandler.sendEmptyMessageDelayed(9, 2000);
    }

    public void stopTimers() {
        // The flags are cleared as well as the messages, because a network callback already in
        // flight checks its flag before rescheduling.
        discoveryPolling = false;
        bindQuerying = false;
        pendingPolling = false;
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacksAndMessages(null);
    }

    private void pollAddingDevices() {
        DeviceApi.queryAddingDevices(true, new HttpCallbacks.ModelListWithIntCallback<AddingDeviceItem>() {
            @Override
            public void onResult(int error, List<AddingDeviceItem> devices, int timeout) {
                // physical_id is used as the device id. For example, if the map holds A and the
                // poll returns A and B, only B is added.
                if (ErrorCodes.isSuccessCode(error) && devices != null && devices.size() > 0) {
                    AddDevInfo addDevInfo;
                    for (AddingDeviceItem device : devices) {
                        addDevInfo = new AddDevInfo(device.physical_id, device.device_type, device.pic_url, device.physical_id, device.trial_duration);
                        if (!addingDevices.containsKey(addDevInfo.device_id)) {
                            addingDevices.put(addDevInfo.device_id, addDevInfo);
                        }
                    }
                    // This checks the whole map, not just this response, so once any device has
                    // been found every later successful, non-empty poll sends code 3 again.
                    if (addingDevices.size() > 0) {
                        final Message msg = new Message();
                        msg.what = 3;
                        if (timeoutHandler != null && discoveryPolling) {
                            timeoutHandler.sendMessage(msg);
                        }
                    }
                }

                // Rescheduled even on error, so the loop runs until it is stopped or the handler
                // is nulled.
                if (timeoutHandler != null && discoveryPolling)
                    timeoutHandler.sendEmptyMessageDelayed(4, 2000);
            }
        });
    }

    private void pollPendingDevices() {
        DeviceApi.queryAddingDevices(true, new HttpCallbacks.ModelListWithIntCallback<AddingDeviceItem>() {
            @Override
            public void onResult(int error, List<AddingDeviceItem> devices, int timeout) {
                if (ErrorCodes.isSuccessCode(error) && devices != null && devices.size() > 0) {
                    AddDevInfo addDevInfo;
                    for (AddingDeviceItem device : devices) {
                        addDevInfo = new AddDevInfo(device.physical_id, device.device_type, device.pic_url, device.physical_id, device.trial_duration);
                        if (!addingDevices.containsKey(addDevInfo.device_id)) {
                            addingDevices.put(addDevInfo.device_id, addDevInfo);
                        }
                    }
                    if (addingDevices.size() > 0) {
                        final Message msg = new Message();
                        msg.what = 11;
                        if (timeoutHandler != null && pendingPolling) {
                            timeoutHandler.sendMessage(msg);
                        }
                    }
                }

                if (timeoutHandler != null && pendingPolling)
                    timeoutHandler.sendEmptyMessageDelayed(9, 2000);
            }
        });
    }


    private void queryUnboundDevices() {
        // A new DeviceBindManager replaces the field on every query.
        deviceScanner = new DeviceBindManager();
        deviceScanner.queryDevicesLite(new DeviceBindManager.DeviceListListener() {

            @Override
            public void onDevicesResult(List<AddDevInfo> list) {

                if (list != null) {
                    for (AddDevInfo device : list) {
                        // Only devices reporting no binding whose id is not yet in the map are
                        // added.
                        if (!device.hasBind() && !addingDevices.containsKey(device.device_id)) {
                            addingDevices.put(device.device_id, device);
                        }
                    }

                    if (addingDevices.size() > 0) {
                        final Message msg = new Message();
                        msg.what = 3;
                        // Unlike the other loops, no flag gates this message or the reschedule
                        // below; only a null handler or removed messages stop the loop.
                        if (timeoutHandler != null) {
                            timeoutHandler.sendMessage(msg);
                        }
                    }

                }
                if (timeoutHandler != null)
                    timeoutHandler.sendEmptyMessageDelayed(5, 2 * 1000);
            }
        });
    }

    private void queryNewDevices() {
        deviceScanner = new DeviceBindManager();
        deviceScanner.queryDevicesFull(new DeviceBindManager.DeviceListListener() {
            @Override
            public void onDevicesResult(List<AddDevInfo> list) {
                if (list != null) {
                    for (AddDevInfo device : list) {
                        // Only devices that notBindByAny reports as unbound by anyone, and whose
                        // id is new, are added.
                        if (device.notBindByAny() && !addingDevices.containsKey(device.device_id)) {
                            addingDevices.put(device.device_id, device);
                        }
                    }

                    // This check comes before the update below, so code 7 is sent one query after
                    // new devices first show up. For example, query 1 finds a device and sets the
                    // flag, and query 2, 500 ms later, sends 7. The flag is only ever set to true.
                    if (hasUnboundDevices) {
                        final Message msg = new Message();
                        msg.what = 7;
                        if (timeoutHandler != null && bindQuerying) {
                            timeoutHandler.sendMessage(msg);
                        }
                    }

                    if (addingDevices.size() > 0) {
                        ArrayList<AddDevInfo> result = getNewDevices();
                        if (result != null)
                            hasUnboundDevices = true;
                    }
                }

                if (timeoutHandler != null && bindQuerying) {
                    // Reschedules every 500 ms until code 6 or stopTimers clears bindQuerying.
                    timeoutHandler.sendEmptyMessageDelayed(8, 500);
                }
            }
        });
    }

}
