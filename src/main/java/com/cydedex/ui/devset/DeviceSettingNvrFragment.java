/*
 * Shows a swipeable settings screen for a recorder with its channels, or for a device group, with
 * one DeviceSettingFragment page per device. onCreate reads the device, the selected channel and
 * the IPC flag from the arguments. initViews then calls loadChannels, which queries the channel or
 * member devices, builds the sorted channelItems list and hands it to showChannelPages for the
 * pager and tab strip. For recorders (isNvrDevice) page 0 is the recorder itself and channelItems
 * is shifted by one page, and the adapter, the menu handler and the page selection all apply this
 * offset. Event-bus updates and onResume keep device names and tab titles current.
 */
package com.cydedex.ui.devset;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceSettingNvrFragment extends SwipeBackFragment {

    /**
     * Pager and tab strip are filled from channelItems by showChannelPages; both must exist before
     * loadChannels delivers results.
     */
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private ChannelPagerAdapter pagerAdapter;

    /**
     * The device whose settings are shown; onEventBusMessage can replace it with a newer copy.
     */
    private DeviceItem deviceItem;
    /**
     * Channel number to open first, as stored in ChannelItem.channel, not a page index.
     */
    private int selectedChannel;

    /**
     * Channel or member devices sorted by channel; rebuilt in place by loadChannels so the adapter
     * always reads the current list.
     */
    private List<ChannelItem> channelItems = new ArrayList<>();
    /**
     * When set, the pager always opens on the first page, whatever selectedChannel says.
     */
    private boolean isIpc = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        selectedChannel = getIntArg("extra_selected_channel", 0);
        isIpc = getBooleanArg("extra_boolean_ipc", false);

        // For type 30 the selected channel is written into the device item itself, which
        // loadChannels later uses as its channel source.
        if (deviceItem.type() == 30) {
            deviceItem.channel_id = selectedChannel;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing to refresh until loadChannels has filled the list, so the first resume skips the
        // query.
        if (channelItems.size() != 0) {
            ArrayList<String> list = new ArrayList<>();
            for (ChannelItem channelItem : channelItems) {
                list.add(channelItem.device.physical_id);
            }
            DeviceManager.getInstance().queryDevicesByIds(list,
                    new DeviceManager.DevicesResultCallback() {
                        @Override
                        public void onResult(List<DeviceItem> items) {
                            // Only names are compared, and a tab refresh is posted for each entry
                            // whose name changed; the ChannelItem's device object is kept and just
                            // renamed.
                            for (int i = 0; i < items.size(); i++) {
                                for (ChannelItem channelItem : channelItems) {
                                    if (channelItem.device.physical_id.contentEquals(items.get(i).physical_id)) {
                                        if (!channelItem.device.getDeviceName().contentEquals(items.get(i).getDeviceName())) {
                                            channelItem.device.device_name = items.get(i).getDeviceName();
                                            new Handler().post(new Runnable() {
                                                @Override public void run() {
                                                    tabStrip.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    });
        }

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.activity_device_setting_nvr, null);
    }

    @Override
    protected void initViews() {
        // Only the name is taken from the loaded device, and it arrives asynchronously, so the
        // title set below may still show the older name.
        DeviceManager.getInstance().loadDevice(deviceItem.physical_id, new DeviceManager.DeviceCallback() {
            @Override
            public void onDevice(DeviceItem item) {
                if (item != null) {
                    deviceItem.device_name = item.device_name;
                }
            }
        });
        // Types 30, 1 and 65535 get a fixed title; any other type is titled with its device name.
        if (deviceItem.type() == 30 ||
                deviceItem.type() == 1 ||
                deviceItem.type() == 65535) {
            setTitleRes(R.string.txt_device_set);
        } else {
            setTitleText(deviceItem.getDeviceName());
        }

        viewPager = (ViewPager) findView(R.id.view_pager);
        tabStrip = (PagerSlidingTabStrip) findView(R.id.tabs);

        // Runs after the views are found, because its callbacks use viewPager and tabStrip.
        loadChannels();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {}

    private void showChannelPages() {
        Logger.trace();

        // Worked out before the adapter exists or changes, since it depends only on channelItems
        // and selectedChannel.
        final int channelPosition = getSelectedPagePosition();

        // The first call creates the adapter and links the tab strip; later calls, for example
        // after an event-bus reload, only notify both so the existing pages are kept.
        if (pagerAdapter == null) {
            pagerAdapter = new ChannelPagerAdapter(getActivityFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setShouldExpand(viewPager.getChildCount() > 4 ? false : true);
            tabStrip.setViewPager(viewPager);
        } else {
            tabStrip.setShouldExpand(viewPager.getChildCount() > 4 ? false : true);
            pagerAdapter.notifyDataSetChanged();
            tabStrip.notifyDataSetChanged();
        }

        if (isIpc) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(channelPosition);
        }
    }

    /**
     * Turns selectedChannel into a page index, for example channel 2 found at list index 1 opens
     * page 2 on a recorder and page 1 in a group; an unknown channel opens page 0.
     */
    private int getSelectedPagePosition() {
        int channelPosition = findChannelPosition(selectedChannel);
        // NVR pages start with the recorder itself, so channel pages are shifted by one
        channelPosition = channelPosition == -1 ? 0 : (isNvrDevice() ? ++channelPosition : channelPosition);
        return channelPosition;
    }

    /**
     * Recorders take their IDs from passive_device and groups from members; any other device gets
     * no query and shows only what the adapter builds from the current list.
     */
    protected void loadChannels() {
        List<String> deviceIdList = new ArrayList<>();
        if (isNvrDevice()) {
            for (int i = 0; deviceItem.passive_device != null && i < deviceItem.passive_device.size(); i++) {
                deviceIdList.add(deviceItem.passive_device.get(i).physical_id);
            }
        } else if (deviceItem.isGroup() && !TextUtil.isListEmpty(deviceItem.members)) {
            for (int i = 0; i < deviceItem.members.size(); i++) {
                deviceIdList.add(deviceItem.members.get(i));
            }
        }

        if (deviceIdList.size() > 0) {
            DeviceManager.getInstance().queryDevicesByIds(deviceIdList,
                    new DeviceManager.DevicesResultCallback() {
                        @Override
                        public void onResult(List<DeviceItem> items) {
                            Logger.trace();
                            // The list is rebuilt from scratch on every result, so a reload from
                            // the event bus does not duplicate channels.
                            channelItems.clear();

                            if (isNvrDevice()) {
                                // Each returned device is matched to its passive_device entry by
                                // physical_id; returned devices with no entry are dropped.
                                for (int i = 0; i < items.size(); i++) {
                                    DeviceItem deviceItem = items.get(i);
                                    for (int j = 0; j < DeviceSettingNvrFragment.this.deviceItem.passive_device.size(); j++) {
                                        AccessItem accessItem = DeviceSettingNvrFragment.this.deviceItem.passive_device.get(j);
                                        if (!deviceItem.physical_id.equals(accessItem.physical_id)) {
                                            continue;
                                        }

                                        // A type 30 recorder takes the channel from the returned
                                        // device, other recorders from the access entry that links
                                        // the device to them.
                                        if (DeviceSettingNvrFragment.this.deviceItem.type() == 30) {
                                            channelItems.add(new ChannelItem(deviceItem, deviceItem.channel_id));
                                        } else {
                                            channelItems.add(new ChannelItem(deviceItem, accessItem.channel_id));
                                        }
                                        break;
                                    }
                                }

                            } else if (deviceItem.isGroup()) {
                                // Group members get channels 0, 1, 2... in member order; a member
                                // the query did not return is skipped without using up a number.
                                int channel = 0;
                                for (int j = 0; j < DeviceSettingNvrFragment.this.deviceItem.members.size(); j++) {
                                    for (int i = 0; i < items.size(); i++) {
                                        if (items.get(i).physical_id.equals(DeviceSettingNvrFragment.this.deviceItem.members.get(j))) {
                                            channelItems.add(new ChannelItem(items.get(i), channel));
                                            channel++;
                                            break;
                                        }
                                    }
                                }
                            }

                            // Sorting by channel fixes the tab order and the list index that
                            // findChannelPosition returns.
                            Collections.sort(channelItems, new ChannelComparator());

                            showChannelPages();
                        }
                    });
        } else {
            // With no IDs the pages are still built, which on a recorder leaves just page 0 for
            // the recorder.
            showChannelPages();
        }
    }

    /**
     * Linear search returning the list index of the first item with this channel, or -1 when the
     * list is empty or no item matches.
     */
    protected int findChannelPosition(int channel) {
        if (!TextUtil.isListEmpty(channelItems)) {
            for (int i = 0; i < channelItems.size(); i++) {
                if (channelItems.get(i).channel == channel) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        // Only message 8 carrying a DeviceItem is handled; any other message is ignored.
        if (msg.what == 8
                && msg.obj != null) {
            String physicalId = ((DeviceItem) msg.obj).physical_id;
            // An update to the shown device replaces it and rebuilds every channel page, since its
            // channel list may have changed.
            if (deviceItem.physical_id.equals(physicalId)) {
                deviceItem = (DeviceItem) msg.obj;
                loadChannels();
            } else if (selectedChannel >= 0 && selectedChannel < channelItems.size()
                    && channelItems.get(selectedChannel).device.physical_id
                    .equals(physicalId)) {
                // Here selectedChannel is used as a list index; the matching entry's device is
                // replaced so its tab title shows the new data.
                channelItems.get(selectedChannel).device = (DeviceItem) msg.obj;
                tabStrip.notifyDataSetChanged();
            } else if (!TextUtil.isListEmpty(channelItems)) {
                // For any other matching channel only the tab strip is redrawn; that entry's
                // device object is left as it was.
                for (int i = 0; i < channelItems.size(); i++) {
                    if (channelItems.get(i).device.physical_id.equals(physicalId)) {
                        tabStrip.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu item 5 opens the general settings and is always shown as an action.
        menu.add(0, 5, 0, getString(R.string.txt_title_device_setting_general))
                .setIcon(R.drawable.menu_icon_device_setting_general)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(5).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        if (item.getItemId() == 5){
            Intent intent = new Intent(activity, StandardActivity.class);
            intent.putExtra("extra_fragment", GeneralSettingFragment.class);
            // The current page must be mapped back to a device with the same offset the adapter
            // uses.
            int position = viewPager.getCurrentItem();

            if (isNvrDevice()) {
                if (position == 0) {
                    intent.putExtra("device_item", deviceItem);
                    intent.putExtra("extra_is_passive_device", false);
                    startActivity(intent);

                } else {
                    // On a recorder the page is one past the list index, for example page 3 opens
                    // channelItems[2]; an out-of-range page opens nothing.
                    ChannelItem channelItem = channelItems != null && channelItems.size() > 0 && (position - 1) < channelItems.size() ?
                            channelItems.get(--position) : null;
                    if (channelItem != null) {
                        intent.putExtra("device_item", channelItem.device);
                        intent.putExtra("extra_is_passive_device", true);
                        intent.putExtra("extra_hub_device_type", 1);
                        startActivity(intent);
                    }
                }
            } else if (deviceItem.isGroup()) {
                // Group pages map one to one onto channelItems, and the group ID is passed along
                // with the member device.
                ChannelItem channelItem = position < channelItems.size() ? channelItems.get(position) : null;
                if (channelItem != null) {
                    intent.putExtra("device_item", channelItem.device);
                    intent.putExtra("extra_group_id", deviceItem.physical_id);
                    startActivity(intent);
                }
            }

        } else {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Recorder-style layout applies to devices reporting isNvr and to type 30; this choice drives
     * the page offset everywhere.
     */
    private boolean isNvrDevice() {
        return deviceItem.isNvr() || deviceItem.type() == 30;
    }

    /**
     * Builds one DeviceSettingFragment per page from the device's physical_id; the state adapter
     * lets off-screen pages be destroyed and recreated from these arguments.
     */
    private class ChannelPagerAdapter extends FragmentStatePagerAdapter {

        public ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 of a recorder is the recorder itself; other pages use position - 1 and mark
            // the fragment as a channel (third flag true).
            return isNvrDevice() ?
                   position == 0 ? DeviceSettingFragment.newInstance(deviceItem.physical_id, false, false, false) :
                                   DeviceSettingFragment.newInstance(channelItems.get(position - 1).device.physical_id, false, true, false) :
                   DeviceSettingFragment.newInstance(channelItems.get(position).device.physical_id, false, false, false);
        }

        @Override
        public int getCount() {
            // A recorder has one extra page for itself, so 4 channels give 5 pages; a group has
            // one page per member.
            return channelItems == null ? 1 : (isNvrDevice() ? channelItems.size() + 1 : channelItems.size());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles pad channel numbers shown from 1: channel 0 gives "CH01(name)", channel 8
            // "CH09(name)" and channel 9 "CH10(name)"; page 0 of a recorder shows the recorder
            // name.
            return isNvrDevice() ?
                   position == 0 ? deviceItem.getDeviceName() :
                                   channelItems.get(position - 1) != null ?
                                   (channelItems.get(position - 1).channel < 9 ? "CH0" : "CH") +
                                   String.valueOf(channelItems.get(position - 1).channel + 1) +
                                   "(" + channelItems.get(position - 1).device.device_name + ")" :
                                   deviceItem.getDeviceName() :
                   channelItems.get(position) != null ?
                       (channelItems.get(position).channel < 9 ? "CH0" : "CH") + String.valueOf(channelItems.get(position).channel + 1) +
                       "(" + channelItems.get(position).device.device_name + ")" : deviceItem.getDeviceName();
        }
    }

    /**
     * Pairs a device with its channel number; the device can be replaced in place by event-bus
     * updates.
     */
    private class ChannelItem {
        public ChannelItem(DeviceItem h, int c) {
            device = h;
            channel = c;
        }

        DeviceItem device;
        int channel;
    }

    /**
     * Orders channel items by ascending channel number; the raw Comparator type means any element
     * that is not a ChannelItem fails the cast.
     */
    public class ChannelComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            ChannelItem lhsItem = (ChannelItem) lhs;
            ChannelItem rhsItem = (ChannelItem) rhs;
            return compareChannel(lhsItem, rhsItem);
        }

        public int compareChannel(ChannelItem lhs, ChannelItem rhs) {
            return Integer.valueOf(lhs.channel).compareTo(rhs.channel);
        }
    }
}
