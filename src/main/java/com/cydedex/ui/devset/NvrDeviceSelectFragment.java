/*
 * Shows the channels of a device's passive_device list as a grid and, on a tap, opens the setting
 * screen chosen by the extra_fragment_type argument for the device on that channel. initData
 * starts loadDeviceChannels, which collects the passive devices' physical ids and asks
 * DeviceManager for their details. The callback pairs each returned device with its channel on a
 * new worker thread, sorts by channel and pads the list to a multiple of three. It then posts the
 * list to handler, which replaces deviceChannels and refreshes DeviceAdapter. onItemClick reads
 * the same list the adapter shows, so tap positions match the grid.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NvrDeviceSelectFragment extends SwipeBackFragment implements AdapterView.OnItemClickListener {
    /**
     * Parent device from the device_item argument; its passive_device list drives both the id
     * query and the channel pairing.
     */
    protected DeviceItem deviceItem;
    protected DeviceAdapter adapter;
    protected GridView gridView;
    /**
     * Replaced as a whole by the handler once the worker finishes, with any placeholders at the
     * end.
     */
    protected List<DeviceChannel> deviceChannels = new ArrayList<DeviceChannel>();
    /**
     * Stays -2 until onCreate reads the argument, which defaults to -1; values outside 0–4 set no
     * title and make taps do nothing.
     */
    private int fragmentType = -2;
    /**
     * This handler is created on the thread that builds the fragment. The worker thread posts
     * 10001 through it with the new list, so the list swap and adapter refresh run on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 10001: {
                    // The worker built a fresh list, so the assignment swaps in a finished list
                    // and the adapter is notified right after.
                    deviceChannels = (List<DeviceChannel>) msg.obj;
                    refreshGrid();
                }
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        fragmentType = getIntArg("extra_fragment_type", -1);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_nvr_pipe_select_device, null);
    }

    @Override
    protected void initViews() {
        adapter = new DeviceAdapter();
        gridView = (GridView) findView(R.id.item_conatiner);
        gridView.setAdapter(adapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The title follows fragmentType, and the same codes pick the target screen in
        // onItemClick.
        switch (fragmentType) {
            case 0:
                setTitleRes(R.string.txt_setting_item_night_vision);
                break;
            case 1:
                setTitleRes(R.string.txt_setting_item_zone_detection);
                break;
            case 2:
                setTitleRes(R.string.txt_setting_item_sound_detection);
                break;
            case 3:
                setTitleRes(R.string.dev_setting_volume_upper);
                break;
            case 4:
                setTitleRes(R.string.txt_setting_item_frame_rate);
                break;
        }
        // With no passive_device list nothing is queried and the grid stays empty.
        if (deviceItem.passive_device != null) {
            loadDeviceChannels();
        }
        gridView.setOnItemClickListener(this);
    }

    protected void refreshGrid() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void loadDeviceChannels() {
        // lists stays null when passive_device is empty, and fetchDeviceDetails then makes no
        // query.
        deviceChannels.clear();
        List<String> lists = null;
        if (!TextUtil.isListEmpty(deviceItem.passive_device)) {
            for (int i = 0; i < deviceItem.passive_device.size(); i++) {
                AccessItem accessItem = deviceItem.passive_device.get(i);
                if (lists == null) lists = new ArrayList<>();
                lists.add(accessItem.physical_id);
            }
        }
        fetchDeviceDetails(lists);
    }

    private void fetchDeviceDetails(List<String> deviceIds) {
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager != null && deviceIds != null) {
            deviceManager.queryDevicesByIds(deviceIds, new DeviceManager.DevicesResultCallback() {
                @Override
                public void onResult(final List<DeviceItem> devices) {
                    // The pairing runs on its own thread; it reads the fragment's deviceItem but
                    // writes only the local channels list, which reaches deviceChannels only
                    // through the handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<DeviceChannel> channels = new ArrayList<DeviceChannel>();
                            // Null entries are skipped, and a device whose physical_id matches no
                            // passive_device entry is left out; the first matching entry supplies
                            // the channel.
                            for (int i = 0; devices != null && i < devices.size(); i++) {
                                DeviceItem deviceItem = devices.get(i);
                                if (deviceItem == null) {
                                    continue;
                                }
                                for (int j = 0; j < NvrDeviceSelectFragment.this.deviceItem.passive_device.size(); j++) {
                                    AccessItem accessItem = NvrDeviceSelectFragment.this.deviceItem.passive_device.get(j);
                                    if (deviceItem.physical_id.equals(accessItem.physical_id)) {
                                        channels.add(new DeviceChannel(deviceItem, accessItem.channel_id));
                                        break;
                                    }
                                }
                            }
                            // Sorting happens before padding, so placeholders always follow the
                            // real channels.
                            Collections.sort(channels);
                            // An empty result posts no message, so deviceChannels is not replaced.
                            if (!TextUtil.isListEmpty(channels)) {
                                // pad the last grid row with placeholders
                                int len = 3 - channels.size() % 3;
                                for (int i = 0; len != 3 && i < len; i++) {
                                    DeviceChannel dc = new DeviceChannel(null, 0);
                                    dc.placeholder = true;
                                    channels.add(dc);
                                }
                                Message msg = Message.obtain();
                                msg.what = 10001;
                                msg.obj = channels;
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Placeholders and null entries do nothing. Each case below first checks isExtendValid for
        // a capability code, and shows a not-supported toast naming the setting when the check
        // fails.
        DeviceChannel dc = deviceChannels.get(position);
        if (dc != null && !dc.placeholder) {
            DeviceItem item = dc.deviceItem;
            switch (fragmentType) {
                case 0:
                    if (!item.isExtendValid(2, true)) {
                        ResourceHelper.showShortToast(String.format(getResources().getString(R.string.tip_this_device_dose_not_support_settings), getResources().getString(R.string.txt_setting_item_night_vision)));
                        return;
                    }
                    // For type() 31 the night vision screen opens for the hub, using hub_id and
                    // hub_type with the item's channel_id; otherwise it opens for the device's own
                    // id and type.
                    if (item.type() == 31) {
                        startFragment(NightVisionFragment.newInstance(item.hub_id, item.hub_type, item.channel_id));
                    } else startFragment(NightVisionFragment.newInstance(item.physical_id, item.device_type, item.channel_id));

                    break;
                case 1:
                    if (!item.isExtendValid(1, true)) {
                        ResourceHelper.showShortToast(String.format(getResources().getString(R.string.tip_this_device_dose_not_support_settings), getResources().getString(R.string.txt_setting_item_zone_detection)));
                        return;
                    }
                    ZoneDecPlayActivity.start(getContext(), item);
                    break;
                case 2:
                    // Sound detection needs both codes 2 and 11, checked with false where the
                    // other cases pass true.
                    if (item.isExtendValid(2, false)
                            && item.isExtendValid(11, false)) {
                        startFragment(SoundDetectionFragment.newInstance(item.physical_id, item.device_type));
                    } else {
                        ResourceHelper.showShortToast(String.format(getResources().getString(R.string.tip_this_device_dose_not_support_settings), getResources().getString(R.string.txt_setting_item_sound_detection)));
                        return;
                    }
                    break;
                case 3:
                    if (!item.isExtendValid(7, true)) {
                        ResourceHelper.showShortToast(String.format(getResources().getString(R.string.tip_this_device_dose_not_support_settings), getResources().getString(R.string.dev_setting_volume_upper)));
                        return;
                    }
                    startFragment(DeviceTalkVolumeFragment.newInstance(item));
                    break;
                case 4:
                    if (item.isExtendValid(14, true)) {
                        startFragment(FrameRateSettingFragment.newInstance(item));
                    } else {
                        ResourceHelper.showShortToast(String.format(getResources().getString(R.string.tip_this_device_dose_not_support_settings), getResources().getString(R.string.txt_setting_item_frame_rate)));
                    }
                    break;
            }
        }
    }


    /**
     * Pairs a device with its channel number for the grid; placeholders have no device and channel
     * 0 and serve only as filler cells.
     */
    public class DeviceChannel implements Comparable {
        DeviceItem deviceItem;
        int channel;
        boolean placeholder = false;

        @Override
        public int compareTo(Object obj) {
            return compareChannel((DeviceChannel) obj);
        }

        public DeviceChannel(DeviceItem deviceItem, int channel) {
            this.deviceItem = deviceItem;
            this.channel = channel;
        }

        /**
         * Orders by channel ascending, so channel 2 sorts before 5, and equal channels compare as
         * 0.
         */
        public int compareChannel(DeviceChannel dc) {
            return Integer.valueOf(channel).compareTo(dc.channel);
        }
    }

    private static class ViewHolder {
        public SimpleDraweeView iconView = null;
        public TextView roomNameView = null;
        public TextView deviceNameView = null;
        public View rootView;
    }


    /**
     * Reads deviceChannels directly, so after the handler swaps the list, notifyDataSetChanged is
     * enough to show it.
     */
    class DeviceAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getChannelAt(position);
        }

        @Override
        public int getCount() {
            return deviceChannels == null ? 0 : deviceChannels.size();
        }

        public DeviceChannel getChannelAt(int position) {
            // Returns null for a position past the end of the list instead of throwing.
            return (deviceChannels != null && position < deviceChannels.size()) ? deviceChannels.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceChannel dc = getChannelAt(position);
            ViewHolder holder;

            // Cells are recycled: a new cell is inflated and its child views cached in a
            // ViewHolder tag once, then reused for later positions.
            if (null == convertView) {
                convertView = View.inflate(activity, R.layout.item_zone_detect_nvr_device_select, null);
                holder = new ViewHolder();
                holder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holder.roomNameView = (TextView) convertView.findViewById(R.id.tv_room_name);
                holder.deviceNameView = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.rootView = convertView.findViewById(R.id.rl_container);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            bindView(holder, dc);
            return convertView;
        }

        private void bindView(ViewHolder holder, DeviceChannel dc) {
            // Placeholders are INVISIBLE rather than GONE, so they still fill their grid cell.
            if (dc.placeholder) {
                holder.rootView.setVisibility(View.INVISIBLE);
            } else {
                holder.rootView.setVisibility(View.VISIBLE);
                // Channels are shown 1-based, so channel 0 is labelled 1.
                holder.deviceNameView.setText(getString(R.string.txt_nvrmgr_item_channel, "" + (dc.channel + 1)));
                holder.roomNameView.setText(dc.deviceItem.device_name);
                // A fixed icon is set first, then the image at the icon URL built from
                // device_model is loaded into the same view.
                holder.iconView.setActualImageResource(R.drawable.dev_icon_ipc);
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(dc.deviceItem.device_model)), holder.iconView);
            }
        }
    }
}
