/*
 * Shows a list of devices, either all of them or only those whose ids came in the intent. Tapping
 * one opens the player, a forced-upgrade prompt or the device settings. loadDevices asks
 * DeviceManager for the devices, and deviceListCallback applies the playback filter in playback
 * mode before handing the result to bindDevices, which runs filterDevices and gives the result to
 * the adapter. filterDevices also rebuilds the online-device list and clears its cached JSON,
 * which refreshDeviceImages sends to ImageCache on a 30-second timer that runs between onResume
 * and onPause. An options-menu item opens the settings of the hub device passed in the intent.
 */
package com.cydedex.ui.room;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.data.ImageItem;
import com.cydedex.data.base.BaseItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.ImageCache;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.DeviceSettingNvrFragment;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.shared.ShareSettingFragment;
import com.cydedex.ui.media.playback.MediaLauncher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomLiveFragment extends SwipeBackFragment {
    /**
     * False when the intent names a subset of devices. In that case deviceIds holds their ids, and
     * the value is also passed to the adapter.
     */
    private boolean allDevices;
    private View rootView;
    /**
     * Drives the 30-second image refresh. It is scheduled in onResume, cancelled in onPause and
     * cleared in onDestroyView.
     */
    private final TimerScheduler refreshTimer = new TimerScheduler();
    /**
     * Rebuilt by filterDevices on each bind. It is the source of the JSON sent with each image
     * refresh.
     */
    private final List<OnlineDevice> onlineDevices = new ArrayList<OnlineDevice>();
    /**
     * Caches onlineDevices as JSON. It is reset to null whenever onlineDevices is rebuilt and
     * rebuilt lazily by getOnlineDevicesJson.
     */
    private String onlineDevicesJson = null;
    private RoomDeviceAdapter adapter;
    private ListView deviceList;
    private ProgressBar loadingBar;
    private View emptyView, contentView;
    private boolean playBackMode = false;
    private boolean showSettings = false;
    /**
     * The menu item that opens this device's settings appears only when showSettings is set and
     * this field is non-null.
     */
    private DeviceItem hubDevice = null;
    private ArrayList<String> deviceIds;


    private DeviceManager deviceManager;
    private ImageCache imageManager;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup root) {
        rootView = inflater.inflate(R.layout.fragment_room_device_live_list, null);
        return rootView;
    }

    @Override
    protected void initViews() {
        if (getBooleanArg("is_play_back", false)) {
            playBackMode = true;
            setTitleRes(R.string.room_item_play_back);
        } else {
            setTitleRes(R.string.txt_home_function_mode_live);
        }

        Intent intent = activity.getIntent();
        showSettings = intent.getBooleanExtra("extra_show_setting", false);
        hubDevice = (DeviceItem) intent.getSerializableExtra("extra_hub_device");
        // Defaults to all devices when the extra is missing.
        allDevices = intent.getBooleanExtra("all_device", true);

        if (!allDevices) {
            deviceIds = intent.getStringArrayListExtra("extra_id_list");
            setTitleText(intent.getStringExtra("extra_title"));
        }

        deviceManager = DeviceManager.getInstance();
        imageManager = ImageCache.getInstance();

        emptyView = rootView.findViewById(R.id.rl_device_empty);
        contentView = rootView.findViewById(R.id.ll_device_content);
        deviceList = (ListView) rootView.findViewById(R.id.device_list);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.progress_loading_device);
        // Binding an empty list first creates and attaches the adapter, so the list exists before
        // the first query returns.
        bindDevices(null);
        loadDevices();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (showSettings && hubDevice != null) {
            // Menu id 5 is matched again in onOptionsItemSelected.
            menu.add(0, 5, 0, getString(R.string.txt_title_device_setting_general)).setIcon(R
                    .drawable.menu_icon_setting).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        if (showSettings && hubDevice != null && item.getItemId() == 5) {
            // Passes the hub's channel count, so a hub with channels gets the multi-channel
            // settings screen.
            openDeviceFragment(hubDevice, hubDevice.channelCount());
            success = true;
        } else {
            // success starts true, so this simply yields the superclass result.
            success &= super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made in screens opened from here show up on return.
        loadDevices();
        refreshTimer.scheduleRepeating(refreshTimerCallback, 30 * 1000);
    }

    @Override
    public void onPause() {
        // Cancelled before super so that no refresh fires while paused.
        refreshTimer.cancel(refreshTimerCallback);
        super.onPause();
    }

    @Override
    public void onStart() {
        // The flag is true while this screen is started and is set back to false in onStop.
        GlobalPrefs.putBoolean("action_refresh_devlist", true);
        super.onStart();
    }

    @Override
    public void onStop() {
        GlobalPrefs.putBoolean("action_refresh_devlist", false);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Clearing deviceList makes deviceListCallback drop results that arrive after the view is
        // gone. Clearing adapter makes bindDevices build a fresh one for a new view.
        refreshTimer.cancelAll();
        deviceList = null;
        adapter = null;
        super.onDestroyView();
    }

    private void loadDevices() {
        DeviceManager manager = DeviceManager.getInstance();
        // A null id list means all devices. initViews sets it only when allDevices is false.
        if (deviceIds == null) {
            manager.getAllDevices(deviceListCallback);
        } else {
            manager.queryDevicesByIds(deviceIds, deviceListCallback);
        }
    }

    private void refreshDeviceImages() {
        String record = getOnlineDevicesJson();
        // Skipped when no device is online, because the JSON is then null.
        if (!TextUtils.isEmpty(record)) {
            imageManager.refreshImages(record, new ImageCache.ImageListCallback() {
                @Override
                public void onImagesResult(int seq, boolean bExactly, List<ImageItem> list) {
                    // Results are dropped when the fragment is no longer active or the call
                    // failed. The list is redrawn only when bExactly is true.
                    if (!isStateActive() || !ErrorCodes.isSuccessCode(seq)) {
                        return;
                    }
                    if (bExactly && adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    DeviceManager.DevicesResultCallback deviceListCallback = new DeviceManager.DevicesResultCallback() {
        @Override
        public void onResult(List<DeviceItem> list) {
            if (deviceList == null) {
                return;
            }
            // Playback mode keeps a device when support_cvr is 1, when its type is 1 or 2, or when
            // extend 17 is valid and its type is neither 3 nor 8. For example, type 5 with
            // support_cvr 0 and extend 17 valid is kept, while type 3 with the same values is
            // dropped.
            if (playBackMode) {
                List<DeviceItem> filterList = new ArrayList<DeviceItem>();
                if (!TextUtil.isListEmpty(list)) {
                    for (DeviceItem deviceItem : list) {
                        if (deviceItem.support_cvr == 1) {
                            filterList.add(deviceItem);
                        } else {
                            if (deviceItem.type() == 1 || deviceItem.type() == 2) {
                                filterList.add(deviceItem);
                            } else {
                                if (deviceItem.isExtendValid(17, false)) {
                                    if (deviceItem.type() != 3 && deviceItem.type() != 8) {

                                        filterList.add(deviceItem);
                                    }
                                }
                            }
                        }
                    }
                }
                bindDevices(filterList);
                // The spinner shows while the result is empty. showLoading switches views only
                // when the visible state must change.
                showLoading(TextUtil.isListEmpty(filterList));
                // The empty state needs both the result and the adapter's items to be empty. The
                // adapter holds filterDevices output, which can be empty even when the result is
                // not.
                showDeviceEmptyState(TextUtil.isListEmpty(filterList) && TextUtil.isListEmpty(adapter.getItems()));
            } else {
                if (list != null)
                    Logger.debug("size = " + list.size());
                bindDevices(list);
                showLoading(TextUtil.isListEmpty(list));
                showDeviceEmptyState(TextUtil.isListEmpty(list) && TextUtil.isListEmpty(adapter.getItems()));
            }
        }
    };


    protected void promptForceUpgrade(DeviceItem device) {
        DialogUtils.showTitledMessageWithListener(activity,
                String.format(activity.getString(R.string.dlg_force_upgrade_content), device.device_name),
                activity.getString(R.string.dlg_force_upgrade_now), false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, UpdateDeviceActivity.class);
                        intent.putExtra("extra_device_id", device.physical_id);
                        // Request code 6 marks results coming back from the upgrade screen.
                        startActivityForResult(intent, 6);
                    }
                });
    }

    public final RoomDeviceAdapter.OnDeviceClickListener itemClickListener = new RoomDeviceAdapter.OnDeviceClickListener() {
        @Override
        public void onDeviceClick(View view, final DeviceItem device, int position) {
            if (TextUtil.isNetworkAvailable(activity)) {
                if (device.type() == 31) {
                    // Passive device: play it through its hub on its own channel
                    deviceManager.loadDevice(device.hub_id, new DeviceManager.DeviceCallback() {
                        @Override
                        public void onDevice(DeviceItem hub) {
                            if (hub != null) {
                                DeviceItem passive = hub.copy();
                                // The launched item keeps the hub's data but takes the passive
                                // device's channel and names, with its id and type set to the
                                // hub's.
                                passive.channel_id = device.channel_id;
                                passive.real_name = device.device_name;
                                passive.device_name = device.device_name;
                                passive.physical_id = device.hub_id;
                                passive.device_type = device.hub_type;
                                // The battery level comes from the passive_device entry with the
                                // same channel_id. If several entries match, the last one wins; if
                                // none matches, the value copied from the hub stays.
                                for (int i = 0; hub.passive_device != null && i < hub.passive_device.size(); i++) {
                                    AccessItem item = hub.passive_device.get(i);
                                    if (item.channel_id == device.channel_id) {
                                        passive.battery_level = item.battery_level;
                                    }
                                }
                                // 0 means live view. In playback mode the value is 2 when
                                // support_cvr is 1 and 1 otherwise, the same rule ordinary devices
                                // use below.
                                int passiveType = playBackMode ? (device.support_cvr == 1 ? 2 : 1) : 0;
                                // Passes the channel id where ordinary devices pass their list
                                // position.
                                MediaLauncher.launch(activity, passive, passive.channel_id, passiveType, 0);
                            }
                        }
                    });
                } else {
                    // Only an online device that can upgrade and requires it gets the prompt
                    // instead of opening.
                    if (device.isOnline() && device.canUpgrade() && device.isForceUpgrade()) {
                        promptForceUpgrade(device);
                    } else {
                        int activityType = 0;
                        if (playBackMode) {
                            activityType = device.support_cvr == 1 ? 2 : 1;
                        }
                        // Type 30 with no channels opens its settings instead of the player.
                        if (device.type() == 30 && device.channelCount() < 1) {
                            openDeviceSettings(device);
                        } else {
                            MediaLauncher.launch(activity, device, position, activityType, 0);
                        }
                    }
                }
            } else {
                ResourceHelper.showCenteredToastRes(R.string.tip_network_unavailable);
            }
        }
    };


    /**
     * Returns the devices the adapter shows and, as a side effect, refreshes the online-device
     * state that the image timer uses.
     */
    private List<DeviceItem> filterDevices(List<DeviceItem> list) {
        List<DeviceItem> devices = new ArrayList<DeviceItem>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                DeviceItem devItem = list.get(i);
                // Keeps devices whose function capacity 0 is valid, plus every group.
                if (devItem.isFuncCapacityValid(0) || devItem.isGroup()) {
                    devices.add(devItem);
                }
            }

            // Reset here so the next image refresh rebuilds the JSON from the new online list.
            // When list is null, the previous online list is kept.
            onlineDevicesJson = null;
            onlineDevices.clear();
            List<DeviceItem> groups = null;
            for (DeviceItem device : devices) {
                if (device.isOnline() && !device.isGroup()) {
                    onlineDevices.add(new OnlineDevice(device));
                }
                if (device.isGroup()) {
                    if (groups == null) {
                        groups = new ArrayList<DeviceItem>();
                    }
                    groups.add(device);
                }
            }
            if (groups != null) {
                for (DeviceItem group : groups) {
                    // Each group receives the whole filtered list from which to fill its members.
                    group.fillDevices(devices);
                }
            }
        }
        return devices;
    }

    private void bindDevices(List<DeviceItem> list) {
        if (adapter == null) {
            adapter = new RoomDeviceAdapter(activity, allDevices);
            adapter.setClickListener(itemClickListener);
            deviceList.setAdapter(adapter);
        }
        // A null or empty list becomes an empty copy, so filterDevices still runs and clears the
        // online list.
        List<DeviceItem> items = new ArrayList<DeviceItem>();
        if (!TextUtil.isListEmpty(list)) {
            for (DeviceItem item : list) {
                items.add(item);
            }
        }
        adapter.setItems(filterDevices(items));
        adapter.notifyDataSetChanged();
    }

    final TimerScheduler.TimerListener refreshTimerCallback = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int what) {
            refreshDeviceImages();
        }
    };

    /**
     * Built lazily once per filterDevices run and reused on each timer tick until the list
     * changes. For example, two online devices give an array of two objects, each with physical_id
     * and dev_type. Returns null when no device is online, or when building fails, in which case
     * the next call tries again.
     */
    private String getOnlineDevicesJson() {
        if (onlineDevicesJson == null && onlineDevices.size() > 0) {
            JSONArray array = new JSONArray();
            try {
                for (OnlineDevice device : onlineDevices) {
                    JSONObject obj = new JSONObject();
                    obj.put("physical_id", device.physical_id);
                    obj.put("dev_type", device.type());
                    array.put(obj);
                }
                onlineDevicesJson = array.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return onlineDevicesJson;
    }

    /**
     * A snapshot of an online device's id and type, taken when the list is bound.
     */
    private class OnlineDevice extends BaseItem {
        private static final long serialVersionUID = 1L;

        public String physical_id;
        protected int device_type;

        public OnlineDevice(DeviceItem dev) {
            if (dev != null) {
                physical_id = dev.physical_id;
                device_type = dev.type();
            }
        }

        public int type() {
            return device_type;
        }

        @Override
        public boolean fromJsonObj(JSONObject obj) {
            // Returns false when either key is missing or has the wrong type. Any field already
            // assigned before the failure stays set.
            boolean success = false;
            try {
                physical_id = obj.getString("physical_id");
                device_type = obj.getInt("device_type");
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }
    }

    protected void showLoading(boolean show) {
        if (deviceList != null) {
            // Views change only when the visible state differs, so repeated calls with the same
            // value do nothing.
            if (show && deviceList.getVisibility() == View.VISIBLE) {
                loadingBar.setVisibility(View.VISIBLE);
                deviceList.setVisibility(View.GONE);
            } else if (!show && deviceList.getVisibility() != View.VISIBLE) {
                loadingBar.setVisibility(View.GONE);
                deviceList.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void showDeviceEmptyState(boolean show) {
        Logger.debug("show = " + show);
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    private void openDeviceSettings(final DeviceItem item) {
        openDeviceFragment(item, 0);
    }

    private void openDeviceFragment(DeviceItem item, int channelCount) {
        Logger.trace();
        Intent intent = new Intent(activity, StandardActivity.class);

        // With no channels, owned devices open the general settings by physical id and shared ones
        // open the share settings. With channels, owned devices open the multi-channel settings at
        // channel 0, while shared ones still open the share settings.
        if (channelCount <= 0) {
            if (item.isOwned()) {
                intent.putExtra("extra_fragment", DeviceSettingFragment.class);
                intent.putExtra("extra_physical_id", item.physical_id);
            } else {
                intent.putExtra("extra_fragment", ShareSettingFragment.class);
                intent.putExtra("device_item", item);
            }
        } else {
            if (item.isOwned()) {
                intent.putExtra("extra_fragment", DeviceSettingNvrFragment.class);
                intent.putExtra("device_item", item);
                intent.putExtra("extra_selected_channel", 0);
            } else {
                intent.putExtra("extra_fragment", ShareSettingFragment.class);
                intent.putExtra("device_item", item);
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

}
