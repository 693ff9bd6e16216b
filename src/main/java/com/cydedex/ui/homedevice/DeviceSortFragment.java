/*
 * Shows the user's devices as a list in a device-management screen, with a count header,
 * add-device and add-group entries, and a menu item that passes the current list to an
 * order-editing activity. The list comes from HomeDeviceLoader, is filtered, and is kept in
 * deviceList, which the inner adapter reads directly for every row. Tapping a row opens a group,
 * settings, share or accessory screen, and devices with a hub_id first need an asynchronous hub
 * lookup. Event-bus messages trigger reloads, apply the stored order from DeviceSortCache, refresh
 * owned devices or update a renamed device in place.
 */
package com.cydedex.ui.homedevice;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.HostConfig;
import com.cydedex.support.capability.CapabilityCodes;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.ScrollableDragSortListView;
import com.cydedex.thermostat.settings.ThermostatSettingFragment;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.DeviceSettingNvrFragment;
import com.cydedex.ui.devset.access.AccessDetailFragment;
import com.cydedex.ui.devset.buzzer2.SoundLightAlarmFragment;
import com.cydedex.ui.devset.shared.ShareSettingFragment;
import com.cydedex.ui.homedevice.group.GroupAddFragment;
import com.cydedex.ui.homedevice.group.GroupInfoFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceSortFragment extends SwipeBackFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private ScrollableDragSortListView sortListView;
    private View addDeviceView;
    private View addClusterView;
    private TextView deviceCountView;

    private DeviceSortAdapter adapter;

    /**
     * Backing list for the adapter and for click handling; it stays null until the first load
     * finishes and is always replaced by a new ArrayList, so the Serializable cast in
     * onOptionsItemSelected holds.
     */
    private List<DeviceItem> deviceList;
    private Dialog loadingDialog;
    /**
     * Maps a stored index to a physical_id; it is filled only when event 25 arrives and is read by
     * key, not by position.
     */
    private ArrayMap<Integer, String> sortedPhysicalIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never gets onCreateOptionsMenu, so the order item with id 12
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup bg) {
        // Inflating with a null root means no parent layout params are applied to the root view
        // here; the base class attaches it.
        return inflater.inflate(R.layout.fragment_device_order, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.device_manager);

        deviceCountView = (TextView) findView(R.id.tv_device_count);

        // On a first creation deviceList is still null here, so the count is filled in later by
        // loadDeviceList; this branch matters when views are rebuilt after data already exists.
        if (!TextUtil.isListEmpty(deviceList)) {
            int deviceCount = deviceList.size();

            // One device uses the singular string and two or more use the plural, e.g. 1 gives "1
            // " plus txt_Device and 3 gives "3 " plus txt_Devices.
            String countText = deviceCount < 2
                    ? (deviceCount + " " + getString(R.string.txt_Device))
                    : (deviceCount + " " + getString(R.string.txt_Devices));

            deviceCountView.setText(countText);
        }

        sortListView = (ScrollableDragSortListView) findView(R.id.lv_sort_device_list);
        adapter = new DeviceSortAdapter();
        sortListView.setAdapter(adapter);

        sortListView.setOnItemClickListener(this);
        addDeviceView = findView(R.id.item_add_device);
        addDeviceView.setOnClickListener(this);
        addClusterView = findView(R.id.item_add_cluster);
        addClusterView.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle bundle) {
        loadDeviceList();
    }

    private void loadDeviceList() {
        // Reuses a dialog that is already showing, so a reload started while refreshOwnedDevices
        // is waiting does not stack a second dialog.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogUtils.showLoadingDialog(activity);
        }

        HomeDeviceLoader.getInstance().loadDevices(new HomeDeviceLoader.OnDevicesReadyListener() {
            @Override
            public void onDevicesReady(int resultCode, List<DeviceItem> devices, String errMessage) {
                // The callback can arrive after the fragment has left its active state; going on
                // would touch views and getString on a detached fragment.
                if (!isStateActive()) {
                    return;
                }

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                // A fresh list is built on each load, so any order applied earlier by event 25 is
                // discarded until that event comes again.
                deviceList = new ArrayList<>();
                for (DeviceItem deviceItem : devices) {
                    // Devices whose is_owner is 5 are left out of both the count and the rows.
                    if (deviceItem.is_owner != 5) {
                        deviceList.add(deviceItem);
                    }
                }

                // If the filtered list is empty the count text keeps whatever it showed before,
                // though the adapter still refreshes to zero rows.
                if (!TextUtil.isListEmpty(deviceList)) {
                    int deviceCount = deviceList.size();

                    String countText = deviceCount < 2
                            ? (deviceCount + " " + getString(R.string.txt_Device))
                            : (deviceCount + " " + getString(R.string.txt_Devices));

                    deviceCountView.setText(countText);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 12 links this menu entry to onPrepareOptionsMenu and onOptionsItemSelected.
        menu.add(0, 12, 0, getString(R.string.order)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(12);
        item.setVisible(true);

        int color = getTitleColor();
        // Recolouring the title on every prepare means a rebuilt menu is coloured again instead of
        // keeping a plain title.
        item.setTitle(highlightTitle(item.getTitle(), color));
        super.onPrepareOptionsMenu(menu);
    }

    private int getTitleColor() {
        // The default matches the blue brand value, so a brand that matches none of the checks
        // still gets the blue colour; the result is never 0.
        int color = 0xFF00A8E2;
        if(BrandConfig.isBlueThemeBrand() || BrandConfig.isBlueThemeBrandVariant()) {
            color = 0xFF00A8E2;
        }else if(BrandConfig.isRedThemeBrand()) {
            color = 0xFFBA0C2F;
        }else if(BrandConfig.isTealThemeBrand()) {
            color = 0xFF06C1AE;
        }else if(BrandConfig.isOrangeThemeBrand()) {
            color = 0xFFEA5514;
        }
        return color;
    }

    private SpannableStringBuilder highlightTitle(CharSequence title, final
    int color) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
        // A colour of 0 returns the title unstyled; getTitleColor never yields 0, so in practice
        // the span is always applied.
        if(color != 0) {
            ForegroundColorSpan fcs = new ForegroundColorSpan(color);
            ssb.setSpan(fcs, 0, title.length(), Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);// 设置字体颜色
        }
        return ssb;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case 12:
                Intent orderIntent = new Intent(activity, DeviceOrderEditActivity.class);
                // The receiving activity gets the list in its current displayed order, or null if
                // no load has finished yet.
                orderIntent.putExtra("extra_device_data_list", (Serializable) deviceList);
                startActivity(orderIntent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the adapter count, such as taps before any data has loaded, are
        // ignored.
        if (adapter.getCount() > position) {
            final DeviceItem deviceItem = deviceList.get(position);
            // Group rows go straight to group info, and devices without a hub_id go straight to
            // the detail routing, with no lookup.
            if (deviceItem.type() == 65535) {
                startFragment(GroupInfoFragment.newInstance(deviceItem, true));
            }
            else if (TextUtils.isEmpty(deviceItem.hub_id)) {
                openDeviceDetail(deviceItem);
            }
            else {
                // The hub is loaded asynchronously; if it comes back null, the tap does nothing.
                DeviceManager.getInstance().loadDevice(deviceItem.hub_id, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem hub) {
                        if (hub != null) {
                            // Types 0 and 31 use the device detail routing even though they have a
                            // hub; every other hub child is shown as an accessory found on the hub
                            // by its physical_id.
                            if (deviceItem.type() == 0 ||
                                    deviceItem.type() == 31) {
                                openDeviceDetail(deviceItem);
                            }
                            else {
                                AccessItem access = hub.getAccessItem(deviceItem.physical_id);
                                openAccessDetail(hub, access);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_add_device:
                AddDeviceActivity.launch(this, activity, 0);
                break;
            case R.id.item_add_cluster:
                startFragment(GroupAddFragment.newInstance());
                break;
        }
    }

    private class DeviceSortAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the fragment's deviceList directly, so any change to that list must be
            // followed by notifyDataSetChanged for the rows to match.
            return !TextUtil.isListEmpty(deviceList) ? deviceList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return !TextUtil.isListEmpty(deviceList) ? deviceList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows keep their ViewHolder in the tag, so the findViewById lookups run only
            // once for each inflated row.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_device_sort, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.sharedByView = (TextView) convertView.findViewById(R.id.tv_shared_by);
                holder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holder.dragHandleView = (ImageView) convertView.findViewById(R.id.drag_handle);

                holder.dividerView = convertView.findViewById(R.id.divider_line);
                holder.rowView = (RelativeLayout) convertView.findViewById(R.id.rl_sort);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            DeviceItem deviceItem = deviceList.get(position);
            holder.nameView.setText(deviceItem.getDeviceName());

            // The shared-by line is hidden again when from_email is empty, so a recycled row does
            // not keep the previous device's sender.
            if (!TextUtils.isEmpty(deviceItem.from_email)) {
                holder.sharedByView.setVisibility(View.VISIBLE);
                String sharedFrom = String.format(getResources().getString(R.string.txt_item_device_mode_from), deviceItem.from_email);
                holder.sharedByView.setText(sharedFrom);
            }
            else {
                holder.sharedByView.setVisibility(View.GONE);
            }

            // Fixed icons for specific types are checked first; a capability type with no
            // device_model uses the accessory icon, and everything else loads a remote image by
            // model.
            if (deviceItem.type() == 65535) {
                holder.iconView.setImageResource(R.drawable.dev_icon_group);
            } else if (deviceItem.type() == 32) {
                holder.iconView.setImageResource(R.drawable.dev_icon_ceiling_lamp);
            } else if (deviceItem.type() == 33) {
                holder.iconView.setImageResource(R.drawable.dev_icon_curtain_third);
            } else if (deviceItem.type() == 29) {
                holder.iconView.setImageResource(R.drawable.product_icon_lock);
            } else if (deviceItem.type() == 25) {
                holder.iconView.setImageResource(R.drawable.product_icon_irrigator);
            } else if (TextUtils.isEmpty(deviceItem.device_model) && CapabilityCodes.isCapabilityCode(deviceItem.type())) {
                holder.iconView.setImageResource(AccessItem.getAccIcon(deviceItem.type()));
            } else {
                // The placeholder is set before the remote load so a recycled row does not show
                // the old device's icon while the new one downloads.
                holder.iconView.setImageResource(R.drawable.dev_icon_ipc);
                String url = ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(deviceItem.device_model));
                ImageLoader.setViewImage(url, holder.iconView,100, 100);
            }

            holder.dragHandleView.setImageResource(R.drawable.item_direction_icon_right);
            if (position == this.getCount()-1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }

            // The last-row check comes first, so a list with a single row gets the bottom
            // background rather than the top one.
            if (position == this.getCount()-1) {
                holder.rowView.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            } else if(position == 0) {
                holder.rowView.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            } else {
                holder.rowView.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            SimpleDraweeView iconView;
            TextView sharedByView;
            ImageView dragHandleView;
            View dividerView;
            RelativeLayout rowView;
        }
    }

    private void openDeviceDetail(DeviceItem deviceItem) {
        Intent intent = new Intent(activity, StandardActivity.class);
        // Owned devices go to a settings screen chosen by kind, while devices the user does not
        // own always go to the share settings screen with the whole item.
        if (deviceItem.isOwned()) {
            if (deviceItem.isGroup()
                    || (deviceItem.isNvr() && !TextUtil.isListEmpty(deviceItem.passive_device))
                    || deviceItem.type() == 30) {
                intent.putExtra("extra_fragment", DeviceSettingNvrFragment.class);
                intent.putExtra("device_item", deviceItem);
                intent.putExtra("extra_selected_channel", 0);
                intent.putExtra("extra_boolean_ipc", true);
            } else if (deviceItem.type() == 19) {
                intent.putExtra("extra_fragment", ThermostatSettingFragment.class);
                intent.putExtra("device_item", deviceItem);
            } else {
                // The general settings screen receives only the physical_id rather than the whole
                // item, unlike the other branches.
                intent.putExtra("extra_fragment", DeviceSettingFragment.class);
                intent.putExtra("extra_physical_id", deviceItem.physical_id);
            }
        } else {
            intent.putExtra("extra_fragment", ShareSettingFragment.class);
            intent.putExtra("device_item", deviceItem);
        }

        // The flag lets the activity start from a context outside an existing task without the
        // platform rejecting it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void openAccessDetail(DeviceItem basicLold, AccessItem accessItem) {
        // Accessories with device_type 17 open the sound-and-light alarm screen, and all others
        // open the general accessory detail screen, both with the hub passed as basicLold.
        if (accessItem.device_type == 17) {
            startFragment(SoundLightAlarmFragment.newInstance(basicLold, accessItem));
        } else {
            startFragment(AccessDetailFragment.newInstance(basicLold, accessItem));
        }
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        super.onEventBusMessage(msg);

        switch (msg.what) {
            // Event 338 is also posted by refreshOwnedDevices once cached owned devices arrive,
            // so those refreshes go through the same reload.
            case 8:
            case 338: {
                loadDeviceList();
                break;
            }
            case 25: {
                // The order is read again on every event 25, so changes saved by the order-editing
                // screen take effect here.
                sortedPhysicalIds = DeviceSortCache.loadSortOrder();
                if (!TextUtil.isMapEmpty(sortedPhysicalIds)) {
                    // Devices without a stored position come first, then the stored order
                    List<DeviceItem> unsortedDevice = new ArrayList<>();
                    List<DeviceItem> sortedDevice = new ArrayList<>();

                    for (DeviceItem deviceItem : deviceList) {
                        boolean isUnsorted = true;
                        for (int i = 0; i < sortedPhysicalIds.size(); i++) {
                            // get(i) looks the value up with i as an Integer key, so the stored
                            // indexes are expected to run 0, 1, 2 and so on; a missing key gives
                            // null, which never matches.
                            String sortedPhysicalId = sortedPhysicalIds.get(i);
                            if (deviceItem.physical_id.equalsIgnoreCase(sortedPhysicalId)) {
                                isUnsorted = false;
                                break;
                            }
                        }

                        if (isUnsorted) {
                                unsortedDevice.add(deviceItem);
                        }
                    }

                    // Example: stored {0: "B", 1: "A"} and list [A, B, C] give unsorted [C] and
                    // sorted [B, A], so the list becomes [C, B, A]; only the first device matching
                    // each stored id is added.
                    for (int i = 0; i < sortedPhysicalIds.size(); i++) {
                        for (DeviceItem deviceItem : deviceList) {
                            String sortedPhysicalId = sortedPhysicalIds.get(i);
                            if (deviceItem.physical_id.equalsIgnoreCase(sortedPhysicalId)) {
                                sortedDevice.add(deviceItem);
                                break;
                            }
                        }
                    }

                    // The same list object is cleared and refilled rather than replaced, because
                    // the adapter and the order-editing extra both read this field.
                    deviceList.clear();
                    deviceList.addAll(unsortedDevice);
                    deviceList.addAll(sortedDevice);

                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case 100:
            case 101:
            case 332:
            case 334: {
                // These events take the owned-devices path, whose cached result posts 338 and so
                // ends in loadDeviceList, which also dismisses the dialog shown below.
                refreshOwnedDevices();
                break;
            }
            case 102: {
                // Only the name of the first device with a matching physical_id is updated in
                // place, which avoids a full reload for a rename.
                AccessItem mdf = (AccessItem)msg.obj;
                if (mdf != null) {
                    for (DeviceItem deviceItem : deviceList) {
                        if (deviceItem.physical_id.equalsIgnoreCase(mdf.physical_id)) {
                            deviceItem.device_name = mdf.device_name;
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
            break;
        }
    }

    private void refreshOwnedDevices() {
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogUtils.showLoadingDialog(activity);
        }

        DeviceManager.getInstance().getOwnedDevices(new DeviceManager.OwnedDevicesCallback() {
            @Override
            public void onOwnedDevices(int resultCode, boolean result, List<DeviceItem> deviceList) {
            }

            @Override
            public void onOwnedDevicesCached(boolean result, List<DeviceItem> deviceList) {
                PermissionEventBus.post(new EventMessage(338));
            }
        });
    }
}
