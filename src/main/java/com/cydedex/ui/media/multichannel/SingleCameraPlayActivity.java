/*
 * Plays one channel of a device at a time in a ViewPager with one LiveSingleCameraFragment page
 * per channel, plus a two-column channel grid overlay opened from the toolbar title.
 * currentChannel is shared by the pager, the grid, the title and the result returned on back; page
 * swipes and grid picks update it and refresh the title. For groups the title comes from the
 * member device, for NVRs from an asynchronous lookup of its passive devices, and for other
 * devices from the device name. Event-bus messages and a DeviceManager listener keep deviceItem
 * and currentDevice up to date; the listener is added in initViewsAndEvents and removed in
 * onDestroy.
 */
package com.cydedex.ui.media.multichannel;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;
import com.cydedex.ui.adapter.MultiCameraAdapter;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.DeviceSettingNvrFragment;
import com.cydedex.ui.devset.shared.ShareSettingFragment;
import com.cydedex.ui.homedevice.group.GroupInfoFragment;
import com.cydedex.ui.media.playback.PlaybackHost;

import java.util.ArrayList;
import java.util.List;

public class SingleCameraPlayActivity extends PlaybackHost {
    private RecyclerView channelRecycler;
    private MultiCameraAdapter channelAdapter;

    private DeviceItem currentDevice;
    private LazyViewPager viewPager;
    private PlayPagerAdapter pagerAdapter;
    /**
     * Set once in setupViewPager and returned as the pager's page count, so later replacement of
     * deviceItem by an event does not change the number of pages.
     */
    private int channelCount = 0;

    /**
     * Overlay holding the channel grid; hidden at start, toggled by tapping the title and closed
     * by back or by picking a channel.
     */
    private VisibilityListenerFrameLayout scrollGridContainer;
    private TextView titleView;

    /**
     * The currently Selected channel
     */
    private int currentChannel = 0;

    /**
     * getInstance() is checked for null before the listener is added.
     */
    private DeviceManager deviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_single_camera_play);
        deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.addListener(deviceChangeListener);
        }
        Intent intent = getIntent();
        // Starting channel from the launching Intent, defaulting to 0.
        if (intent != null && intent.hasExtra("device_channel")) {
            currentChannel = intent.getIntExtra("device_channel", 0);
        }
        // currentDevice has to be set before refreshTitle so a group title shows the member's name
        // rather than the group's.
        if (deviceItem.isGroup()) {
            currentDevice = getCurrentDevice();
        }
        refreshTitle();
        // Controls start visible only in portrait; onConfigurationChanged keeps them in step
        // afterwards.
        setControlsVisible(ResourceHelper.isPortrait());
        setupViewPager();
        setupChannelGrid();
    }

    /**
     * Make up the Device channel GridView
     */
    private void setupChannelGrid() {
        setTitle("");
        scrollGridContainer = (VisibilityListenerFrameLayout) findViewById(R.id.fl_scroll_grid_view_multi_row);
        scrollGridContainer.setVisibility(View.GONE);
        channelRecycler = (RecyclerView) findViewById(R.id.scroll_grid_view_multi_row);

        channelAdapter = new MultiCameraAdapter(this, deviceItem);
        channelAdapter.setOnItemClickListener(new MultiCameraAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Logger.log("onSelected channel=" + position);
                // Picking the current channel only closes the grid; another channel moves the
                // pager without animation and refreshes the title.
                if (currentChannel != position) {
                    currentChannel = position;
                    viewPager.setCurrentItem(currentChannel, false);
                    refreshTitle();
                }

                scrollGridContainer.setVisibility(View.GONE);
            }
        });
        channelRecycler.setAdapter(channelAdapter);

        // Two columns per row.
        channelRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        channelRecycler.setItemAnimator(new DefaultItemAnimator());
        scrollGridContainer.setVisibility(View.GONE);
        refreshTitle();
    }

    /**
     * Get the currently channel device
     *
     * @return DeviceItem
     */
    public DeviceItem getCurrentDevice() {
        // Indexes group members directly by currentChannel; returns null for non-groups, a missing
        // list, or currentChannel >= size, e.g. 3 members and channel 3.
        if (!deviceItem.isGroup() || deviceItem.devices == null || deviceItem.devices.size() <= currentChannel) {
            return null;
        }

        return deviceItem.devices.get(currentChannel);
    }

    /**
     * Set up the channel view pager
     */
    private void setupViewPager() {
        channelCount = deviceItem.channelCount();
        viewPager = (LazyViewPager) findViewById(R.id.vp_player);
        pagerAdapter = new PlayPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new LazyViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // A page change updates the shared channel, the member device and the title
                // together.
                currentChannel = position;
                currentDevice = getCurrentDevice();
                refreshTitle();
            }
        });
        // Applied after the adapter is set so the pager has pages to select.
        viewPager.setCurrentItem(currentChannel);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other orientation values leave the controls unchanged.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setControlsVisible(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setControlsVisible(true);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // The first back press only closes the grid; otherwise the selected channel is returned
        // under extra_result_index with result code 3 before the activity finishes.
        if (scrollGridContainer.getVisibility() == View.VISIBLE) {
            scrollGridContainer.setVisibility(View.GONE);
        } else {
            Intent intent = new Intent();
            intent.putExtra("extra_result_index", currentChannel);
            setResult(3, intent);
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera_play, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // behaves like the back key
                onBackPressed();
                break;
            case R.id.item_menu_setting:
                /**
                 * Open the settings page matching the device type and ownership
                 */
                Intent intent = new Intent(mContext, StandardActivity.class);

                // Owned group goes to GroupInfoFragment, owned NVR with passive devices to
                // DeviceSettingNvrFragment with the selected channel, other owned devices to
                // DeviceSettingFragment by physical id, and devices not owned to
                // ShareSettingFragment.
                if (deviceItem.isOwned()) {
                    if (deviceItem.isGroup()) {
                        intent.putExtra("extra_fragment", GroupInfoFragment.class);
                        intent.putExtra("device_item", deviceItem);
                        intent.putExtra("extra_is_from_device_manager_fragment", false);
                    } else if (deviceItem.isNvr() && !TextUtil.isListEmpty(deviceItem.passive_device)) {
                        intent.putExtra("extra_fragment", DeviceSettingNvrFragment.class);
                        intent.putExtra("device_item", deviceItem);
                        intent.putExtra("extra_selected_channel", currentChannel);
                    } else {
                        intent.putExtra("extra_fragment", DeviceSettingFragment.class);
                        intent.putExtra("extra_physical_id", deviceItem.physical_id);
                    }
                } else {
                    intent.putExtra("extra_fragment", ShareSettingFragment.class);
                    intent.putExtra("device_item", deviceItem);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addListener call in initViewsAndEvents.
        if (deviceManager != null) {
            deviceManager.removeListener(deviceChangeListener);
        }
        super.onDestroy();
    }

    /**
     * Refresh the Title
     */
    private void refreshTitle() {
        // A one-element array lets the anonymous callback below write the name, since Java inner
        // classes can only capture effectively final locals.
        final String[] titleName = {""};
        // Group titles always show the arrow, using the member name when currentDevice is known
        // and the group name otherwise.
        if (deviceItem.isGroup()) {
            if (currentDevice != null) {
                titleName[0] = currentDevice.device_name;
            } else {
                titleName[0] = deviceItem.device_name;
            }

            showTitle(titleName[0], true);
            return;
        } else if (deviceItem.isNvr()) {
            if (deviceManager == null) {
                deviceManager = DeviceManager.getInstance();
            }
            if (deviceManager != null) {
                List<String> ids = null;
                // Collects the physical ids of every passive device; ids stays null when there are
                // none, and the title is then shown without a lookup.
                for (int i = 0; i < deviceItem.passive_device.size(); i++) {
                    AccessItem access = deviceItem.passive_device.get(i);
                    if (ids == null) {
                        ids = new ArrayList<>();
                    }
                    ids.add(access.physical_id);
                }
                if (deviceManager != null && ids != null) {
                    // When the lookup answers, the name of the device whose channel_id equals
                    // currentChannel at that moment is used; if none matches, the name keeps its
                    // initial value.
                    deviceManager.queryDevicesByIds(ids, new DeviceManager.DevicesResultCallback() {
                        @Override
                        public void onResult(List<DeviceItem> devices) {
                            for (AccessItem access : deviceItem.passive_device) {

                                if (access.channel_id == currentChannel) {
                                    for (int i = 0; devices != null && i < devices.size(); i++) {
                                        DeviceItem dev = devices.get(i);
                                        if (dev != null && dev.physical_id.equals(access.physical_id)) {
                                            titleName[0] = dev.device_name;
                                            break;
                                        }
                                    }
                                }
                            }

                            showTitle(getChannelName(titleName[0], currentChannel), true);
                        }
                    });
                } else {
                    showTitle(getChannelName(titleName[0], currentChannel), true);
                }
            }

        } else if (deviceItem.type() == 30) {

            // Type 30 devices show the arrow only when they have more than one channel.
            showTitle(getChannelName(titleName[0], currentChannel), deviceItem.channelCount() > 1);
        } else {

            // Any other device shows its plain name without the arrow.
            titleName[0] = deviceItem.device_name;
            showTitle(titleName[0], false);
        }
    }

    /**
     * Shows the title in the toolbar, creating the custom title view on first use.
     */
    private void showTitle(String title, boolean rightArrow) {
        // The first call builds the custom title: clears the default title, makes the container
        // visible and tappable to toggle the grid, adds the down-arrow drawable and sets the
        // subtitle; later calls only change the text.
        if (titleView == null) {
            setTitle("");
            View customView = mToolbar.findViewById(R.id.common_toolbar_custom_container);
            customView.setVisibility(View.VISIBLE);
            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleChannelGrid();
                }
            });
            titleView = (TextView) customView.findViewById(R.id.common_toolbar_title);
            Drawable rightDrawable = getResources().getDrawable(R.drawable.icon_angle_down);
            // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
            // minimum size first.
            rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
            titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.x4));
            titleView.setCompoundDrawables(null, null, rightDrawable, null);
            titleView.setText(title);
            TextView subTitle = (TextView) customView.findViewById(R.id.common_toolbar_sub_title);
            subTitle.setText(R.string.txt_play_live);
        }
        titleView.setText(title);

    }


    /**
     * Shows or hides the channel grid
     */
    public void toggleChannelGrid() {
        // Guards against a title tap before setupChannelGrid has found the container.
        if (scrollGridContainer != null) {
            scrollGridContainer.setVisibility(scrollGridContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            if (scrollGridContainer.getVisibility() == View.VISIBLE) {
            }
        }
    }


    /**
     * The live video display of different channel pager page
     */
    private class PlayPagerAdapter extends LazyBaseViewPagerAdapter {

        public PlayPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            // Each page is created for its position from deviceItem as it stands at creation time.
            return LiveSingleCameraFragment.newInstance(deviceItem, i);
        }

        @Override
        public int getCount() {
            return channelCount;
        }
    }
    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }
    @Override
    protected void onEventComming(EventMessage eventMessage) {
        // Event 8 with a device replaces deviceItem when the physical ids match, otherwise
        // replaces the matching group member; the title and options menu are refreshed either way.
        if (eventMessage.what == 8 && eventMessage.obj != null) {
            DeviceItem temp = (DeviceItem) eventMessage.obj;
            if (deviceItem.physical_id.equals(temp.physical_id)) {
                deviceItem = (DeviceItem) eventMessage.obj;
            } else {
                if (deviceItem.isGroup() && deviceItem.devices != null) {
                    for (int index = 0; index < deviceItem.devices.size(); index++) {
                        if (deviceItem.devices.get(index).physical_id.equals(temp.physical_id)) {
                            deviceItem.devices.set(index, temp);
                            break;
                        }
                    }
                } else if (!TextUtil.isListEmpty(deviceItem.passive_device)) {
                }
            }
            refreshTitle();
            supportInvalidateOptionsMenu();
        } else if (eventMessage.what == 332) {
            // Event 332 closes the player.
            finish();
        } else if (eventMessage.what == 333) {
            // Event 333 copies the new group name and member list, then fetches the member devices
            // and refreshes the grid.
            DeviceItem item = (DeviceItem) eventMessage.obj;
            deviceItem.device_name = item.gname;
            deviceItem.gname = item.gname;
            deviceItem.members = item.members;
            DeviceManager.getInstance().queryDevicesByIds(item.members, new DeviceManager.DevicesResultCallback() {
                @Override
                public void onResult(List<DeviceItem> devices) {
                    deviceItem.fillDevices(devices);
                    // The adapter update is posted through runOnUiThread because views must be
                    // changed on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            channelAdapter.setDevice(deviceItem);
                            channelAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    private DeviceManager.DeviceChangeListener deviceChangeListener = new DeviceManager.DeviceChangeListener() {

        @Override
        public void onDeviceChanged(String cloudId, int type, DeviceItem deviceItem) {
            // Only group devices track a member device; the parameter shadows the activity's
            // deviceItem, hence the qualified access.
            if(!SingleCameraPlayActivity.this.deviceItem.isGroup()){
                return;
            }
            if (!TextUtils.isEmpty(cloudId)) {
                // Replaces currentDevice when the changed device's cloud id matches its physical
                // id, ignoring case.
                if (currentDevice != null && cloudId.equalsIgnoreCase(currentDevice.physical_id)) {
                    currentDevice = deviceItem;
                }
            }
        }
    };

}
