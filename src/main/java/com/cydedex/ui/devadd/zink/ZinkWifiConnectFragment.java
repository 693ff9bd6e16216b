/*
 * Waits for newly added devices to show up on the server, polls on repeating timers, and moves to
 * a naming screen once enough devices are seen or a five-minute deadline passes. initData starts
 * three timers. A 3-second scan of adding devices always runs. A 5-second scan of the older device
 * list runs only when statusInfo.is_new_platform_dev is false. A single 300,000 ms timeout also
 * starts. Both query callbacks update foundDevices and hubFoundCount and may record a hub in the
 * shared statusInfo. The first path to reach statusInfo.totalDeviceCount cancels every timer. It
 * then opens AutoAddNameFragment if statusInfo.devId is set, or NameDevicesFragment otherwise.
 */
package com.cydedex.ui.devadd.zink;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.common.IconSets;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AutoAddNameFragment;
import com.cydedex.ui.devadd.NameDevicesFragment;
import com.cydedex.ui.devadd.WifiConnectFailedFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

@SuppressLint("ValidFragment")
public class ZinkWifiConnectFragment extends AddDevBaseFragment {

    /**
     * Shows the running total foundDevices.size() + hubFoundCount, so hubs count even though they
     * are never stored in foundDevices.
     */
    protected TextView deviceFoundText;
    protected AnimateImage animateImage;

    /**
     * All three timers stay null until initData runs, and nvrTimer stays null for new-platform
     * devices, which is why every cancel below checks for null first.
     */
    private TimerScheduler scanTimer = null;
    private TimerScheduler nvrTimer = null;
    private TimerScheduler timeoutTimer = null;

    /**
     * Counts hubs recorded in statusInfo (a type 1 entry or a new NVR). These hubs are kept out of
     * foundDevices but still count toward statusInfo.totalDeviceCount.
     */
    private int hubFoundCount = 0;

    /**
     * Keyed by device id, so a device returned by several polls is counted once.
     */
    Hashtable<String, AddDevInfo> foundDevices = new Hashtable<>();

    /**
     * The caller's StatusInfo travels in the argument bundle under "status_info"; every later step
     * reads and changes the statusInfo field rather than a copy held here.
     */
    public static ZinkWifiConnectFragment newInstance(StatusInfo statusInfo) {
        Logger.trace();
        Bundle bundle = new Bundle();
        ZinkWifiConnectFragment fragment = new ZinkWifiConnectFragment();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        Log.d("devadd_debug", "ZinkWifiConnectFragment");

        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_zink, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_adddev_devtype_zink);
        deviceFoundText = (TextView)findView(R.id.tv_device_found);
        animateImage = (AnimateImage)findView(R.id.piv_content);
        // The image cycles through ICON_SET_A until onDestroy stops it, and the found-count text
        // stays blank until the first device is seen.
        animateImage.setImageResources(IconSets.ICON_SET_A);
        animateImage.startAnimation(750);
        deviceFoundText.setText("");

    }

    @Override
    protected void initData(Bundle bundle) {
        scanTimer = new TimerScheduler();
        // The first poll runs after 1000 ms and then every 3000 ms until the device count is met,
        // the timeout fires or the fragment is destroyed.
        scanTimer.scheduleRepeating(scanTickListener, 1000, 3000);

        // The older-list scan (queryNearbyDevices) only runs for devices that login did not flag
        // as new-platform.
        if (!statusInfo.is_new_platform_dev) {
            nvrTimer = new TimerScheduler();
            nvrTimer.scheduleRepeating(nvrTickListener, 1000, 5000);
        }

        timeoutTimer = new TimerScheduler();
        // 300_000 ms is five minutes; timeoutListener decides between retry, failure and
        // proceeding with a partial list.
        timeoutTimer.scheduleOnce(timeoutListener, 300_000);
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops callbacks from firing after the fragment is gone; the callbacks
        // also check isStateActive for responses already in flight.
        if (timeoutTimer != null) {
            timeoutTimer.cancelAll();
        }
        if (scanTimer != null) {
            scanTimer.cancelAll();
        }
        if (nvrTimer != null) {
            nvrTimer.cancelAll();
        }


        animateImage.stopAnimation();

        super.onDestroy();
    }


    private void queryAddingDevices() {
        DeviceApi.queryAddingDevices(statusInfo.is_new_platform_dev, new HttpCallbacks.ModelListWithIntCallback<AddingDeviceItem>() {
            @Override
            public void onResult(int resultCode, List<AddingDeviceItem> data, int keepIntervalTime) {
                // A response that arrives after the fragment left the active state is dropped, so
                // it cannot change views or navigate.
                if (!isStateActive()) {
                    return;
                }

                // A failed, null or empty response changes nothing and only logs the current
                // count; the next tick tries again.
                if (ErrorCodes.isSuccessCode(resultCode) && (data != null) && (data.size() != 0)) {
                    for (AddingDeviceItem adding_device : data) {
                        // When adding a beam, only types 15 and 16 are accepted and every other
                        // entry is skipped.
                        if (statusInfo.isAddBeam && adding_device.device_type != 15 && adding_device.device_type != 16) {
                            continue;
                        }

                        AddDevInfo info = new AddDevInfo(adding_device.physical_id, adding_device.device_type, adding_device.pic_url);
                        addDevice(info);
                        // The check runs after each addDevice, so a single response can finish the
                        // search partway through its list. For example, with totalDeviceCount 3,
                        // two stored devices and one hub give 3 >= 3. The break then stops the
                        // remaining items from being processed after navigation.
                        if (foundDevices.size() + hubFoundCount >= statusInfo.totalDeviceCount) {
                            if (timeoutTimer != null) {
                                timeoutTimer.cancelAll();
                            }

                            if (scanTimer != null) {
                                scanTimer.cancelAll();
                            }

                            if (nvrTimer != null) {
                                nvrTimer.cancelAll();
                            }

                            List<AddDevInfo> devList = toDeviceList(foundDevices);
                            // devId becomes non-null once a hub is recorded by addDevice or
                            // queryNearbyDevices. If it is set, the auto-naming screen is used;
                            // otherwise the user names each device.
                            if (statusInfo.devId != null) {
                                showOrHideFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList)devList), true);
                            }
                            else {
                                showOrHideFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList)devList), true);
                            }
                            break;
                        }

                        Logger.debug("data id:" + adding_device.physical_id);
                    }
                }

                Logger.debug("get device:" + foundDevices.size());
            }
        });
    }


    private TimerScheduler.TimerListener scanTickListener = new TimerScheduler.TimerListener() {

        @Override
        public void onTimer(int timerId) {
            queryAddingDevices();
        }
    };

    private void queryNearbyDevices() {
        // Asks for the older-format device list with fixed arguments. Results are filtered below
        // to new devices only.
        DeviceApi.fetchOldDeviceList(0, 300, 131059,
                new DeviceApi.DeviceListCallback() {

                    @Override
                    public void onDeviceListResult(int result, List<DeviceItem> deviceList, int sum) {
                        if (!isStateActive()) {
                            return;
                        }

                        // A failed or empty list ends this tick silently and the next nvrTimer
                        // tick retries.
                        if (!ErrorCodes.isSuccessCode(result) || TextUtil.isListEmpty(deviceList)) {
                            return;
                        }

                        for (DeviceItem item : deviceList) {
                            // With isAddBeam, an old device or a new device whose type is not 15
                            // or 16 is skipped.
                            if (statusInfo.isAddBeam && (!item.isNewDevice() || ((item.type() != 15 && item.type() != 16))))
                                continue;

                            // A new NVR is treated as the hub directly, without going through
                            // addDevice. Only the first one counts while devId is null, and later
                            // NVRs add nothing.
                            if (item.isNewDevice() && item.isNvr()) {
                                if (statusInfo.devId == null) {
                                    ++hubFoundCount;
                                    deviceFoundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + hubFoundCount));

                                    statusInfo.addType = StatusInfo.ADD_TYPE_SMART_KIT;
                                    statusInfo.devId = item.physical_id;
                                    statusInfo.devType = 1;
                                    statusInfo.hub_dev_pic_url = HostConfig.buildIconUrl(item.device_model);

                                }

                            }
                            else if (item.isNewDevice()) {
                                // Other new devices go through addDevice for de-duplication, and
                                // non-new devices are ignored entirely.
                                AddDevInfo info = new AddDevInfo(item.physical_id, item.type(), HostConfig.buildIconUrl(item.device_model));
                                addDevice(info);
                            }

                            // This is the same completion rule as queryAddingDevices. It runs for
                            // every item, including right after an NVR was counted as a hub.
                            if (foundDevices.size() + hubFoundCount >= statusInfo.totalDeviceCount) {
                                if (timeoutTimer != null) {
                                    timeoutTimer.cancelAll();
                                }

                                if (scanTimer != null) {
                                    scanTimer.cancelAll();
                                }

                                if (nvrTimer != null) {
                                    nvrTimer.cancelAll();
                                }

                                List<AddDevInfo> devList = toDeviceList(foundDevices);
                                if (statusInfo.devId != null) {
                                    showOrHideFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList)devList), true);
                                }
                                else {
                                    showOrHideFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList)devList), true);
                                }
                                break;
                            }
                        }

                    }

                });
    }

    private TimerScheduler.TimerListener nvrTickListener = new TimerScheduler.TimerListener() {

        @Override
        public void onTimer(int timerId) {
            queryNearbyDevices();
        }
    };

    /**
     * Only the first type 1 entry is recorded as the hub, because after that devId is no longer
     * null. Later type 1 entries match neither of the other branches, since those need type 15/16
     * or a type other than 1, so they are ignored. Non-hub entries are stored only when their id
     * is not yet in foundDevices.
     */
    private void addDevice(AddDevInfo info) {
        // we don't show already added devices
        boolean newDevice = !foundDevices.containsKey(info.device_id);

        if (statusInfo.devId == null && info.devType == 1) {
            ++hubFoundCount;
            deviceFoundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + hubFoundCount));

            statusInfo.addType = StatusInfo.ADD_TYPE_SMART_KIT;
            statusInfo.devId = info.device_id;
            statusInfo.devType = 1;
            statusInfo.hub_dev_pic_url = info.devPicUrl;
            // A hub has been found, stop NVR scanning

            if (nvrTimer != null) {
                nvrTimer.cancelAll();
            }
        }
        else if (newDevice && (info.devType == 15 || info.devType == 16)) {
            addDeviceToList(info);
        }
        else if (newDevice && info.devType != 1) {
            addDeviceToList(info);
        }
    }

    /**
     * Stores the device under its id and refreshes the on-screen total that includes hubs.
     */
    private void addDeviceToList(AddDevInfo info) {
        foundDevices.put(info.device_id, info);
        deviceFoundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + hubFoundCount));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private TimerScheduler.TimerListener timeoutListener = new TimerScheduler.TimerListener() {

        @Override
        public void onTimer(int timerId) {
            // Cancelling is skipped if the fragment is no longer active, but navigation is skipped
            // too.
            if (!isStateActive()) {
                return;
            }

            if (scanTimer != null) {
                scanTimer.cancelAll();
            }
            if (nvrTimer != null) {
                nvrTimer.cancelAll();
            }

            // wifiTryTimes counts timeouts with nothing found. At 0 the count goes to 1 and the
            // retry dialog appears. At 1 the count goes to 2, is reset to 0, and the failure page
            // opens.
            if (TextUtil.isMapEmpty(foundDevices) && hubFoundCount == 0) {// not found
                ++statusInfo.wifiTryTimes;
                if (statusInfo.wifiTryTimes >= 2) {
                    statusInfo.wifiTryTimes = 0;
                    showOrHideFragment(WifiConnectFailedFragment.newInstance(statusInfo), true);
                }
                else {
                    showConfigFailedDialog();
                }
            }
            else {// device found
                // At least one device or hub was seen, so the flow continues with what was found
                // even if the count is below statusInfo.totalDeviceCount.
                List<AddDevInfo> devList = toDeviceList(foundDevices);
                if (statusInfo.devId != null) {
                    showOrHideFragment(AutoAddNameFragment.newInstance(statusInfo, (ArrayList)devList), true);
                }
                else {
                    showOrHideFragment(NameDevicesFragment.newInstance(statusInfo, (ArrayList)devList), true);
                }
            }
        }
    };

    /**
     * Copies the table's values into a list, leaving out any value equal to one already added
     * according to AddDevInfo's equals.
     */
    private List<AddDevInfo> toDeviceList(Hashtable<String, AddDevInfo> addDevHashtable) {
        List<AddDevInfo> isReturn = new ArrayList<>();
        Collection<AddDevInfo> deviceCollection = addDevHashtable.values();
        for (AddDevInfo addDevInfo : deviceCollection) {
            if (!isReturn.contains(addDevInfo)) {
                isReturn.add(addDevInfo);
            }
        }
        return isReturn;
    }

    private void showConfigFailedDialog() {
        if (!isStateActive()) {
            return;
        }

        DialogUtils.showResAlertFull(getActivity(), R.string.dlg_adddev_wifi_config_failed, R.string.try_again, false, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Returns to WifiConnectFragment with the same statusInfo, so the incremented
                // wifiTryTimes carries into the next attempt.
                showOrHideFragment(WifiConnectFragment.newInstance(statusInfo), true);
            }
        });
    }
}
