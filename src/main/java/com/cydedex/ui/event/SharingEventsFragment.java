/*
 * Lists the user's own devices that can be shared, lets the user tick several, and sends the
 * ticked ones to ShareDeviceActivity. initViews creates DeviceShareAdapter and starts loadDevices.
 * loadDevices fetches all devices from DeviceManager and hands them to setDevices for filtering.
 * Row taps toggle selection in the adapter's set and update the count in the bottom view. A click
 * on that view starts the share screen with a copy of the set.
 */
package com.cydedex.ui.event;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.DeleteNumNewView;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint({"HandlerLeak", "ValidFragment"})
public class SharingEventsFragment extends SwipeBackFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private PullToRefreshListView deviceListView;
    // Created only when null; initViews reuses it if the view is rebuilt, so selections held in
    // the adapter carry over.
    private DeviceShareAdapter adapter;
    private View rootView9;
    private DeleteNumNewView deleteView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView9 = inflater.inflate(R.layout.fragment_home_event_sharing, container, false);
        return rootView9;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_sharing);
        deviceListView = (PullToRefreshListView) rootView9.findViewById(R.id.list_device);
        deleteView = (DeleteNumNewView) findView(R.id.events_del_viewgroup);
        // The selection counter starts at 0 and is updated on each row tap.
        deleteView.setSelectNum(0);
        deleteView.setOnClickListener(this);
        initLoadingViews(deviceListView);
        if (adapter == null) {
            adapter = new DeviceShareAdapter(null);
        }
        deviceListView.setAdapter(adapter);
        deviceListView.setOnItemClickListener(this);
        showLoading();
        loadDevices();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    private void loadDevices() {
        DeviceManager dm = DeviceManager.getInstance();
        if (dm != null) {
            dm.getAllDevices(new DeviceManager.DevicesResultCallback() {
                @Override
                public void onResult(List<DeviceItem> deviceItems) {
                    // showContent runs for any result; an empty result shows the empty state and
                    // leaves the adapter's previous rows as they were.
                    showContent();
                    if (TextUtil.isListEmpty(deviceItems)) {
                        showEmptyState(true);
                    } else {
                        showEmptyState(false);
                        adapter.setDevices(deviceItems);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Logger.debug("  pos:" + position);
        // Positions are one ahead of adapter indexes, so position 1 is row 0; position 0 and
        // positions beyond the row count are ignored.
        if (position - 1 < 0 || position - 1 >= adapter.getCount())
            return;
        adapter.toggleSelection(view, position - 1);
        // The counter shows the size of the selected set after the toggle.
        deleteView.setSelectNum(adapter.getSelectedDevices().size());
    }

    // Cached child views of one row, stored as the row's tag so recycled rows skip findViewById
    // and toggleSelection can reach the icon.
    private class DeviceViewHolder {
        public RelativeLayout shareLayout = null;
        public SimpleDraweeView deviceImage = null;
        public TextView nameText = null;
        public TextView idText = null;
        public ImageView typeIcon = null;
    }

    class DeviceShareAdapter extends BaseAdapter {

        /**
         * Rebuilt by setDevices; each entry wraps a device that passed the sharing filter.
         */
        private List<SelectableDevice> items = new ArrayList<>();
        /**
         * Held apart from items, so setDevices does not clear the selection; membership relies on
         * DeviceItem's equals and hashCode.
         */
        private Set<DeviceItem> selectedDevices = null;

        public DeviceShareAdapter(List<DeviceItem> devices) {
            // setDevices never touches selectedDevices, so calling it before the set is created
            // works.
            setDevices(devices);
            this.selectedDevices = new HashSet<>();
        }

        public void setDevices(List<DeviceItem> devices) {
            items.clear();
            if (!TextUtil.isListEmpty(devices)) {
                for (DeviceItem device : devices) {
                    // Keeps only owned, non-group devices that are either group members or have no
                    // hub id; e.g. an owned device with a hub_id that is not a group member is
                    // dropped.
                    if (device.isOwned() && !device.isGroup()) {
                        if (device.isGroupMember() || TextUtils.isEmpty(device.hub_id)) { // 排除属于 hub 的子设备
                            items.add(new SelectableDevice(device, false));
                        }
                    }
                }
            }
        }

        public Set<DeviceItem> getSelectedDevices() {
            return selectedDevices;
        }

        @Override
        public int getCount() {
            return (TextUtil.isListEmpty(this.items)) ? 0 : this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return TextUtil.isListEmpty(this.items) ? null : this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are found by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SelectableDevice selectable = (SelectableDevice) getItem(position);
            DeviceViewHolder holder = null;

            if (convertView == null) {
                holder = new DeviceViewHolder();
                convertView = View.inflate(activity, R.layout.item_home_event_sharing, null);
                holder.shareLayout = (RelativeLayout) convertView.findViewById(R.id.rl_share);
                holder.deviceImage = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_image);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.idText = (TextView) convertView.findViewById(R.id.tv_device_id);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.share_type_icon);
                convertView.setTag(holder);
            } else {
                holder = (DeviceViewHolder) convertView.getTag();
            }

            holder.shareLayout.setBackgroundResource(R.drawable.bg_home_function_mode_new);

            // Passing null as previous makes the comparison true for any row, so each getView call
            // rebinds icon, name, id and check state.
            bindHolder(null, selectable, holder, position);

            return convertView;
        }

        private void bindHolder(SelectableDevice previous, SelectableDevice device, DeviceViewHolder holder, int position) {

            if (previous != device) {
                loadDeviceIcon(holder.deviceImage, device.device);

                holder.nameText.setText(device.device.device_name);
                holder.idText.setText(device.device.physical_id);
                holder.typeIcon.setImageResource(R.drawable.alarm_select);
                // The check icon's state comes from selectedDevices, so recycled rows show the
                // right state for their device.
                holder.typeIcon.setSelected(selectedDevices.contains(device.device));
            }
        }


        /**
         * The row's icon state decides the direction: a selected icon's device is removed from the
         * set and the icon cleared, otherwise the device is added and the icon set. The view must
         * be a row whose tag is a DeviceViewHolder.
         */
        public void toggleSelection(View view, int position) {

            SelectableDevice selectable = (SelectableDevice) getItem(position);
            DeviceViewHolder holder = (DeviceViewHolder) view.getTag();

            if (holder.typeIcon.isSelected()) {
                selectedDevices.remove(selectable.device);
                holder.typeIcon.setSelected(false);
            } else {
                selectedDevices.add(selectable.device);
                holder.typeIcon.setSelected(true);
            }
        }
    }


    public class SelectableDevice {
        public DeviceItem device;
        public boolean selected;

        public SelectableDevice(DeviceItem device, boolean selected) {
            this.device = device;
            this.selected = selected;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.events_del_viewgroup:
                Intent intent = new Intent(activity, ShareDeviceActivity.class);
                // The selected set is copied into an ArrayList for the extra; the share screen
                // opens even when nothing is selected.
                intent.putExtra("device_list", new ArrayList<DeviceItem>(adapter.getSelectedDevices()));
                startActivity(intent);
                break;
        }
    }

    protected void loadDeviceIcon(SimpleDraweeView deviceImage, DeviceItem item) {
        // The type code picks a local drawable that is shown first, with unlisted types getting
        // the same icon as 0, 22 and 23; a remote icon is then requested into the same view.
        int deviceTypeLogo = R.drawable.dev_icon_ipc;
        switch (item.type()) {
            default:
            case 0:
            case 22:
            case 23:
                deviceTypeLogo = R.drawable.dev_icon_ipc;
                break;
            case 1:
                deviceTypeLogo = R.drawable.dev_icon_nvr;
                break;
            case 2:
                deviceTypeLogo = R.drawable.dev_icon_dvr;
                break;
            case 3:
            case 8:
                deviceTypeLogo = R.drawable.dev_icon_bell;
                break;
            case 6:
            case 14:
                deviceTypeLogo = R.drawable.dev_icon_lamp;
                break;
            case 7:
                deviceTypeLogo = R.drawable.dev_icon_pivot;
                break;
        }

        deviceImage.setImageResource(deviceTypeLogo);
        // The remote icon is keyed by device_model, or by the type number as text when the model
        // is empty; e.g. type 14 with no model builds the URL from "14".
        if (!TextUtil.isStringEmpty(item.device_model))
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(item.device_model)), deviceImage);
        else
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(Integer.toString(item.type()))), deviceImage);
    }
}
