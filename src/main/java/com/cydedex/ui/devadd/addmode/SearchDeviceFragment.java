/*
 * Polls two sources for devices joining during the add flow and moves to a naming page once enough
 * have been seen or five minutes pass. A repeating query of adding devices always runs, and unless
 * statusInfo marks a new-platform device, a second repeating scan reads the old device list; both
 * feed addDevice and the shared foundDevices table. After each item, foundDevices.size() +
 * newDeviceCount is compared with statusInfo.totalDeviceCount, and reaching it cancels all three
 * timers and opens AutoAddNameFragment when statusInfo.devId is set, or NameDevicesFragment
 * otherwise. The one-shot timeout makes the same hand-off, or, with nothing found, offers a retry
 * before giving up.
 */
package com.cydedex.ui.devadd.addmode;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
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
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AutoAddNameFragment;
import com.cydedex.ui.devadd.NameDevicesFragment;
import com.cydedex.ui.devadd.WifiConnectFailedFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

@SuppressLint("ValidFragment")
public class SearchDeviceFragment extends AddDevBaseFragment
{
    /**
     * Passes the flow state into the new page as the serializable "status_info" argument.
     */
    public static SearchDeviceFragment newInstance(StatusInfo info)
    {
        SearchDeviceFragment f = new SearchDeviceFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        f.setArguments(bundle);
        return f;
    }

    private TextView    deviceFoundText;
    private AnimateImage animateImage;
    /**
     * Counts devices recorded into statusInfo.devId instead of foundDevices; it is added to
     * foundDevices.size() for the progress text and the completion check. Both places that raise
     * it first require devId to be null and then set devId, so within this page it goes from 0 to
     * at most 1.
     */
    private int newDeviceCount = 0;

    private TimerScheduler timeoutTimer;
    private TimerScheduler pollTimer;
    private TimerScheduler nvrTimer;

    /**
     * Keyed by device id, so a device reported by several polls, or by both sources, is stored and
     * counted once.
     */
    Hashtable<String, AddDevInfo> foundDevices = new Hashtable<String, AddDevInfo>();
    private TimerScheduler.TimerListener searchListener = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int times) {
            searchDevices();
        }
    };

    private TimerScheduler.TimerListener scanListener = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int timers)
        {
            scanNewDevices();
        }
    };

    private TimerScheduler.TimerListener timeoutListener = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int timers)
        {
            // The timer can fire after the page has stopped being active; in that case nothing is
            // cancelled or shown.
            if(!isStateActive())
                return;
            if(pollTimer != null)
                pollTimer.cancelAll();
            if(nvrTimer != null)
                nvrTimer.cancelAll();
            // "Nothing found" means neither a stored device nor a devId device from this page.
            // wifiTryTimes lives in statusInfo, so it carries across pages: starting at 0, the
            // first empty timeout raises it to 1 and offers a retry through PowerUpFragment, and
            // the next raises it to 2, resets it to 0 and opens WifiConnectFailedFragment.
            if(TextUtil.isMapEmpty(foundDevices) && newDeviceCount == 0) {
                statusInfo.wifiTryTimes++;
                if(statusInfo.wifiTryTimes >= 2) {
                    statusInfo.wifiTryTimes = 0;
                    showOrHideFragment(WifiConnectFailedFragment.newInstance(statusInfo), true);
				} else {
					DialogUtils.showResAlertFull(getActivity(), R.string.dlg_repeater_wifi_connect_again_detail, R.string.try_again, false, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
							showOrHideFragment(PowerUpFragment.newInstance(statusInfo), true);
				        }
				    });
				}
            } else {
                // Devices were found but fewer than expected; the flow still moves on with what
                // was seen.
                ArrayList<AddDevInfo> devices = (ArrayList<AddDevInfo>) toList(foundDevices);
                if(statusInfo.devId != null)
                    showOrHideFragment(AutoAddNameFragment.newInstance(statusInfo, devices), true);
                else
                    showOrHideFragment(NameDevicesFragment.newInstance(statusInfo, devices), true);
            }
        }
    };
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_zink, null);
    }

    @Override
    protected void initViews()
    {
        setTitleRes(R.string.title_add_device_mode_one_key);

        deviceFoundText = (TextView) findView(R.id.tv_device_found);
        animateImage = (AnimateImage) findView(R.id.piv_content);
        animateImage.setImageResources(IconSets.ICON_SET_A);
        animateImage.startAnimation(750);
        deviceFoundText.setText("");
    }

    @Override
    protected void initData(Bundle saveInstanceState)
    {
        pollTimer = new TimerScheduler();
        // Queries adding devices with a 1000 ms delay and a 3000 ms period, going by the
        // arguments.
        pollTimer.scheduleRepeating(searchListener, 1000, 3000);

        // The old-device-list scan runs only for devices not on the new platform, so nvrTimer
        // stays null otherwise, hence the null checks wherever it is cancelled.
        if(!statusInfo.is_new_platform_dev) {
            nvrTimer = new TimerScheduler();
            nvrTimer.scheduleRepeating(scanListener, 1000, 5000);
        }

        timeoutTimer = new TimerScheduler();
        // 5 * 60 * 1000 = 300000 ms, i.e. five minutes before timeoutListener decides the outcome.
        timeoutTimer.scheduleOnce(timeoutListener, 5 * 60 * 1000);
    }

    @Override
    public void onDestroy()
    {
        // Stops every timer so no poll or timeout callback runs against a destroyed page.
        if(timeoutTimer != null)
            timeoutTimer.cancelAll();
        if(pollTimer != null)
            pollTimer.cancelAll();
        if(nvrTimer != null)
            nvrTimer.cancelAll();
        animateImage.stopAnimation();
        super.onDestroy();
    }

    private void searchDevices()
    {
        DeviceApi.queryAddingDevices(statusInfo.is_new_platform_dev, new HttpCallbacks.ModelListWithIntCallback<AddingDeviceItem>() {
            @Override
            public void onResult(int result, List<AddingDeviceItem> list, int index)
            {
                if(!isStateActive())
                    return;
                // A failed or empty reply is dropped; the next poll simply tries again.
                if(!ErrorCodes.isSuccessCode(result) || list == null || list.size() == 0)
                    return;
                for(AddingDeviceItem item : list) {
                    AddDevInfo addDevInfo = new AddDevInfo(item.physical_id, item.device_type, item.pic_url);
                    addDevice(addDevInfo);
                    // Checked after every item so the hand-off happens as soon as the target is
                    // reached; break skips the rest of the list so the next page is opened only
                    // once per reply.
                    if(foundDevices.size() + newDeviceCount >= statusInfo.totalDeviceCount) {
                        if(timeoutTimer != null)
                            timeoutTimer.cancelAll();
                        if(pollTimer != null)
                            pollTimer.cancelAll();
                        if(nvrTimer != null)
                            nvrTimer.cancelAll();
                        ArrayList<AddDevInfo> devices = (ArrayList<AddDevInfo>) toList(foundDevices);
                        if(statusInfo.devId != null)
                            showOrHideFragment(AutoAddNameFragment.newInstance(statusInfo, devices), true);
                        else
                            showOrHideFragment(NameDevicesFragment.newInstance(statusInfo, devices), true);
                        break;
                    }
                }
            }
        });
    }

    private void scanNewDevices()
    {
        // Reads the old device list; each new device in it is either taken as the devId device or
        // passed to addDevice.
        DeviceApi.fetchOldDeviceList(0, 300, 131059, new DeviceApi.DeviceListCallback() {
            @Override
            public void onDeviceListResult(int result, List<DeviceItem> list, int index)
            {
                if(!isStateActive())
                    return;
                if(!ErrorCodes.isSuccessCode(result))
                    return;
                for(DeviceItem item : list) {
                    // A new NVR becomes statusInfo.devId only when no devId exists yet; later NVRs
                    // add nothing.
                    if(item.isNewDevice() && item.isNvr()) {
                        if(statusInfo.devId == null) {
                            newDeviceCount++;
                            deviceFoundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + newDeviceCount));
                            statusInfo.addType = StatusInfo.ADD_TYPE_SMART_KIT;
                            statusInfo.devId = item.physical_id;
                            // devType 1 matches the type that addDevice treats the same way, so
                            // both sources record the devId device identically.
                            statusInfo.devType = 1;
                            statusInfo.hub_dev_pic_url = HostConfig.buildIconUrl(item.device_model);
                            // Once a devId device is known, the old-list scan stops; the
                            // adding-devices poll continues.
                            if(nvrTimer != null)
                                nvrTimer.cancelAll();
                        }
                    } else if(item.isNewDevice()) {
                        // The icon URL is built from the device model, since this list item
                        // carries no picture URL.
                        AddDevInfo addDevInfo = new AddDevInfo(item.physical_id, item.type(), HostConfig.buildIconUrl(item.device_model));
                        addDevice(addDevInfo);
                    }
                    // Same completion test and hand-off as in searchDevices, applied per item of
                    // the old list.
                    if(foundDevices.size() + newDeviceCount >= statusInfo.totalDeviceCount) {
                        if(timeoutTimer != null)
                            timeoutTimer.cancelAll();
                        if(pollTimer != null)
                            pollTimer.cancelAll();
                        if(nvrTimer != null)
                            nvrTimer.cancelAll();
                        ArrayList<AddDevInfo> devices = (ArrayList<AddDevInfo>) toList(foundDevices);
                        if(statusInfo.devId != null)
                            showOrHideFragment(AutoAddNameFragment.newInstance(statusInfo, devices), true);
                        else
                            showOrHideFragment(NameDevicesFragment.newInstance(statusInfo, devices), true);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Routes one reported device: the first type-1 device while devId is null fills the devId
     * fields of statusInfo; any other device not yet in foundDevices is stored. A type-1 device
     * arriving after devId is set, or a repeat id, changes nothing.
     */
    private void addDevice(AddDevInfo device)
    {
        // Looked up before any change, so the decision reflects the table as it was when the
        // device arrived.
        boolean contained = foundDevices.containsKey(device.device_id);
        if(statusInfo.devId == null && device.devType == 1) {
            newDeviceCount++;
            deviceFoundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + newDeviceCount));
            statusInfo.addType = StatusInfo.ADD_TYPE_SMART_KIT;
            statusInfo.devId = device.device_id;
            statusInfo.devType = 1;
            statusInfo.hub_dev_pic_url = device.devPicUrl;
            if(nvrTimer != null)
                nvrTimer.cancelAll();
        } else if(!contained && device.devType != 1) {
            foundDevices.put(device.device_id, device);
            // The shown total includes the devId device, e.g. two stored devices plus one devId
            // device reads as 3.
            deviceFoundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + newDeviceCount));
        }
    }

    /**
     * Copies the table's values into a new ArrayList, which is why callers can cast the result to
     * ArrayList. Order follows the Hashtable's key iteration, not arrival order, and list.contains
     * skips values equal to one already added.
     */
    private List<AddDevInfo> toList(Hashtable<String, AddDevInfo> devices)
    {
        List<AddDevInfo> list = new ArrayList<AddDevInfo>();
        String key = null;
        AddDevInfo device = null;

        for(Iterator<String> it = devices.keySet().iterator(); it.hasNext();) {
            key = it.next();
            device = devices.get(key);
            if(!list.contains(device))
                list.add(device);
        }
        return list;
    }
}
