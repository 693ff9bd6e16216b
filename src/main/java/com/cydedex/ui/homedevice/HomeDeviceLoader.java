package com.cydedex.ui.homedevice;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.capability.CapabilityCodes;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton that turns the raw device list into the list shown on the home screen.
 */
public class HomeDeviceLoader {

    private static HomeDeviceLoader instance = null;

    private HomeDeviceLoader() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static HomeDeviceLoader getInstance() {
        if (instance == null) {
            instance = new HomeDeviceLoader();
        }
        return instance;
    }

    public void loadDevices(OnDevicesReadyListener callback) {
        // Mode 1 hides group members. The list comes from the local device cache, not the server.
        loadDevicesFromCache(1, callback);
    }

    public void loadDevicesFromCache(final int mode,
                                          final OnDevicesReadyListener callback) {
        Logger.log("database", "--createData--1");
        DeviceManager.getInstance().getAllDevices(new DeviceManager.DevicesResultCallback() {

            @SuppressLint("NewApi")
            @Override
            public void onResult(List<DeviceItem> deviceList) {
                Logger.log("database", "--createData--2--deviceList:" + deviceList.size());
                // Each call builds its own single-thread executor, so tasks from separate calls
                // run on separate threads and may finish in any order.
                BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
                ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0,
                        TimeUnit.MILLISECONDS, workQueue);
                new DataHandleTask(mode, deviceList, callback)
                        .executeOnExecutor(executor);

            }
        });
    }

    public void loadDevicesFromNet(final int mode,
                                        final OnDevicesReadyListener callback) {
        Logger.log("netlog", "-----createDataFromNet-----1");

        DeviceManager.getInstance().getOwnedDevices(new DeviceManager.OwnedDevicesCallback() {

            @Override
            public void onOwnedDevicesCached(boolean isOk,
                                             final List<DeviceItem> deviceList) {

            }

            @SuppressLint("NewApi")
            @Override
            public void onOwnedDevices(int errorCode, boolean isOk,
                                       final List<DeviceItem> deviceList) {
                // On failure the listener gets the error code with a null list and a null shared
                // id, and no task is started.
                if (ErrorCodes.isSuccess(errorCode)) {
                    BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0,
                            TimeUnit.MILLISECONDS, workQueue);

                    new DataHandleTask(mode, deviceList, callback)
                            .executeOnExecutor(executor);
                } else {
                    if (callback != null) {
                        callback.onDevicesReady(errorCode, null, null);
                    }
                }
            }
        });

    }

    /**
     * Filters, expands, counts and orders the devices off the main thread, then delivers the
     * result on the main thread.
     */
    private class DataHandleTask extends AsyncTask {

        public DataHandleTask(int mode, List<DeviceItem> devices, OnDevicesReadyListener callback) {
            Logger.log("database", "--DataHandleAsyncTask--0");
            this.mode = mode;
            this.devices = devices;
            this.callback = callback;
        }

        /**
         * Returns an empty list, and leaves sharedDeviceId null, when the input is null or empty.
         */
        public Object buildDeviceList() {
            Logger.log("database", "--DataHandleAsyncTask--1");
            HashMap<String, List<String>> deviceMemberMap = new HashMap<String, List<String>>();
            HashMap<String, Integer> deviceNewMsgMap = new HashMap<String, Integer>();
            List<DeviceItem> deviceList = new ArrayList<DeviceItem>();
            if (!TextUtil.isListEmpty(devices)) {
                for (DeviceItem deviceItem : devices) {
                    if (filterItem(deviceItem, deviceNewMsgMap, deviceMemberMap)) {
                        addWithPassiveDevices(deviceItem, deviceList);
                    }
                }
                // Counts and member lists are applied only after every item is filtered, because a
                // member can come after its group in the input.
                applyCountsAndMembers(deviceList, deviceNewMsgMap, deviceMemberMap);
                sortDevices(deviceList);
                Logger.log("database", "--DataHandleAsyncTask--2");
            }
            return deviceList;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return buildDeviceList();
        }

        @Override
        protected void onPostExecute(Object result) {
            Logger.log("database", "--DataHandleAsyncTask--onPostExecute---1");
            // Code 0 means success. sharedDeviceId was set in doInBackground and is read here
            // after the task completes.
            callback.onDevicesReady(0, (List<DeviceItem>) result, sharedDeviceId);
            Logger.log("database", "--DataHandleAsyncTask--onPostExecute---2");
        }

        /**
         * Returns whether the item is listed, and also tallies unread counts and group members. A
         * group is hidden in mode 3, a group member in modes 1 and 2, and a shared or canceled
         * device not owned by the user is always hidden. Example: two members of group G on hub H
         * with 2 and 3 unread give G = 5 and H = 5.
         */
        private boolean filterItem(DeviceItem deviceItem, Map<String, Integer> deviceNewMsgMap, Map<String, List<String>> deviceMemberMap) {
            if (deviceItem.isGroup()) {
                // Every group gets a member list, even an empty one, so mode 2 can later drop
                // groups with no members.
                if (!deviceMemberMap.containsKey(deviceItem.physical_id))
                    deviceMemberMap.put(deviceItem.physical_id, new ArrayList<String>());
                if (mode == 3) return false;
            } else if (deviceItem.isGroupMember()) {
                if (deviceMemberMap.containsKey(deviceItem.gid))
                    deviceMemberMap.get(deviceItem.gid).add(deviceItem.physical_id);
                else {
                    List<String> memberList = new ArrayList<String>();
                    memberList.add(deviceItem.physical_id);
                    deviceMemberMap.put(deviceItem.gid, memberList);
                }
                if (deviceNewMsgMap.containsKey(deviceItem.hub_id))
                    deviceNewMsgMap.put(deviceItem.hub_id, deviceItem.no_read_num + deviceNewMsgMap.get(deviceItem.hub_id));
                else
                    deviceNewMsgMap.put(deviceItem.hub_id, deviceItem.no_read_num);

                if (deviceNewMsgMap.containsKey(deviceItem.gid))
                    deviceNewMsgMap.put(deviceItem.gid, deviceItem.no_read_num + deviceNewMsgMap.get(deviceItem.gid));
                else
                    deviceNewMsgMap.put(deviceItem.gid, deviceItem.no_read_num);

                if (mode == 1) return false;
                else if(mode == 2) return false;
            } else if (!TextUtils.isEmpty(deviceItem.hub_id)) {
                if (deviceNewMsgMap.containsKey(deviceItem.hub_id))
                    deviceNewMsgMap.put(deviceItem.hub_id, deviceItem.no_read_num + deviceNewMsgMap.get(deviceItem.hub_id));
                else
                    deviceNewMsgMap.put(deviceItem.hub_id, deviceItem.no_read_num);

            } else if (!deviceItem.isOwned()) {
                if (deviceItem.isSharing()) {
                    // Only the first shared device seen is reported. Later ones are dropped
                    // silently.
                    if (TextUtils.isEmpty(sharedDeviceId)) {
                        sharedDeviceId = deviceItem.physical_id;
                    }
                    return false;
                } else if (deviceItem.isCanceled()) return false;
            }
            return true;
        }

        /**
         * Adds the item's passive sub-devices first, then the item itself. NVRs are never
         * expanded, and entries with an unknown capability code are skipped. Sub-devices take
         * their online state, owner flag and sender from the parent, and record the parent as
         * their hub.
         */
        private void addWithPassiveDevices(DeviceItem item, List<DeviceItem> deviceList) {
            if (item.passive_device != null && !item.isNvr()) {
                for (AccessItem access : item.passive_device) {
                    if (!CapabilityCodes.isCapabilityCode(access.device_type)) {
                        continue;
                    }

                    DeviceItem subDevice = DeviceItem.newInstance(access.physical_id, access.device_type);
                    subDevice.device_name = access.device_name;
                    subDevice.device_online = item.device_online;
                    subDevice.device_model = access.device_model;
                    subDevice.is_owner = item.is_owner;
                    subDevice.create_time = access.create_time;
                    // Links the sub-device to its parent, so it shares the parent's hub id.
                    subDevice.hub_id = item.physical_id;
                    subDevice.hub_type = item.type();
                    subDevice.from_email = item.from_email;
                    subDevice.locked = access.locked;
                    subDevice.auto_lock = access.auto_lock;
                    subDevice.lock_duration = access.lock_duration;
                    if (access.next_water_schedule != null) {
                        subDevice.next_water_time = access.next_water_schedule.next_water_time;
                    }

                    // device types 10 and 21 are not listed separately under a type 19 hub
                    if ((access.device_type == 10 || access.device_type == 21)
                            && subDevice.hub_type == 19) {
                        continue;
                    }
                    deviceList.add(subDevice);
                }
            }
            deviceList.add(item);
        }

        /**
         * Replaces each item's own count with the tallied total; it does not add to it. In mode 2,
         * groups whose member list is empty are removed.
         */
        private void applyCountsAndMembers(List<DeviceItem> deviceList, Map<String, Integer> deviceNewMsgMap, Map<String, List<String>> deviceMemberMap) {
            for (int i = 0; i < deviceList.size(); ++i) {
                DeviceItem item = deviceList.get(i);
                String key = item.physical_id;
                if (deviceNewMsgMap.containsKey(key)) {
                    item.no_read_num = deviceNewMsgMap.get(key);
                }
                if (deviceMemberMap.containsKey(key)) {
                    item.members = deviceMemberMap.get(key);
                    if (mode == 2 && TextUtil.isListEmpty(item.members)) {
                        // Steps i back so that the item shifted into this slot is not skipped.
                        deviceList.remove(i--);
                    }
                }

            }
        }

        /**
         * With a saved order, devices not in it keep their list order and come first. The saved
         * ones follow in the order the map's values are iterated. Saved ids with no matching
         * device are ignored, and devices sharing a saved physical_id collapse to the last one.
         * Without a saved order, DeviceItem's natural ordering is used.
         */
        private void sortDevices(List<DeviceItem> deviceList) {
            ArrayMap<Integer, String> sortMap = DeviceSortCache.loadSortOrder();
            if (!TextUtil.isMapEmpty(sortMap)) {
                Collection<String> arr = sortMap.values();
                List<DeviceItem> unsort = new ArrayList<>();
                List<DeviceItem> top = new ArrayList<>();
                Map<String, DeviceItem> sorted = new HashMap<>();
                for (DeviceItem item : deviceList) {
                    if (arr.contains(item.physical_id)) {
                        sorted.put(item.physical_id, item);
                    } else {
                        unsort.add(item);
                    }
                }
                for (String gid : arr) {
                    if (sorted.containsKey(gid)) {
                        top.add(sorted.get(gid));
                    }
                }

                deviceList.clear();
                deviceList.addAll(unsort);
                deviceList.addAll(top);
            } else {
                Collections.sort(deviceList);
            }
        }

        private int mode;
        private List<DeviceItem> devices;
        private OnDevicesReadyListener callback;
        /**
         * Physical id of the first shared, unowned device that has no hub. It stays null if there
         * is none.
         */
        private String sharedDeviceId;
    }

    /**
     * The device list is null whenever ret_code is not 0.
     */
    public interface OnDevicesReadyListener {
        /**
         * Delivers the processed device list.
         * @param deviceLists the filtered and sorted devices.
         * @param sharedDeviceId the physical_id of a device shared with the user.
         */
        void onDevicesReady(int ret_code, List<DeviceItem> deviceLists, String sharedDeviceId);
    }

}
