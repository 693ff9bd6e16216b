/*
 * Shows the connected (passive) devices of one DeviceItem and lets the user start adding another.
 * The device comes in as the "device_item" argument in createContentView. initViews binds the
 * widgets and fills them through initDeviceViews and showConnectedDevices, which switches between
 * an empty layout and a counted list. Tapping the add row opens DescribeFragment inside
 * StandardActivity. When ConnectFragment later posts an event with what 8 carrying the updated
 * device, onEventBusMessage swaps that device in and redraws the list.
 */
package com.cydedex.ui.devadd.flow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.result.HostConfig;
import com.cydedex.support.widget.recycle.BaseRecyclerView;
import com.cydedex.support.widget.recycle.RecyclerViewHolder;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

public class AddedDeviceFragment extends SwipeBackFragment implements View.OnClickListener {
    private LinearLayout haveDeviceLayout;
    private LinearLayout noDeviceLayout;
    private TextView countText;
    private RecyclerView devicesList;
    /**
     * Set from the "device_item" argument and replaced by the event handler; showConnectedDevices
     * reads its passive_device list, so it must be set before that method runs.
     */
    private DeviceItem device;
    /**
     * Starts as an empty list but is then pointed at device.passive_device, so after the first
     * refresh it is that list object itself.
     */
    private ArrayList<AccessItem> accessItems = new ArrayList<>();
    private TextView deviceNameText;
    private SimpleDraweeView deviceIcon;
    private RelativeLayout addButton;
    private ImageView dragHandle;

    /**
     * Returns true; onEventBusMessage below depends on receiving the what-8 message that
     * ConnectFragment posts.
     */
    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Read here, before initViews, because initViews reads device right away through
        // initDeviceViews and showConnectedDevices.
        device = (DeviceItem) getSerializableArg("device_item");
        return inflater.inflate(R.layout.fragment_added_device, null);
    }

    @Override
    protected void initViews() {
        countText = findView(R.id.tv_count);
        deviceIcon = findView(R.id.iv_device_icon);
        deviceNameText = findView(R.id.tv_device_name);
        dragHandle = findView(R.id.drag_handle);

        noDeviceLayout = findView(R.id.ll_no_dev);
        haveDeviceLayout = findView(R.id.ll_have_dev);

        addButton = findView(R.id.btn_add);
        addButton.setOnClickListener(this);

        devicesList = findView(R.id.add_devices_list);
        devicesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        devicesList.setItemAnimator(new DefaultItemAnimator());

        initDeviceViews();
    }

    private void initDeviceViews() {
        setTitleRes(R.string.txt_setting_item_connected_devices);
        deviceNameText.setText(R.string.add_product);
        dragHandle.setImageResource(R.drawable.item_direction_icon_right);
        // Builds a URI with the "res" scheme and the drawable's numeric id as its path, so the
        // Drawee view shows a local drawable.
        deviceIcon.setImageURI(new Uri.Builder().scheme("res")
                .path(String.valueOf(R.drawable.icon_irrigation_add_schedule)).build());

        showConnectedDevices();
    }

    /**
     * Called from initDeviceViews on first display and again for each what-8 event.
     */
    private void showConnectedDevices() {
        if (accessItems != null) {
            // At this point the field still holds the previous device.passive_device (or the
            // initial empty list), so clear() empties that list object before the field is
            // repointed.
            accessItems.clear();
        }
        accessItems = device.passive_device;

        // A null list and an empty list both take the else branch and show the no-device layout;
        // the previous adapter stays set but its layout is hidden.
        if (accessItems != null && accessItems.size() > 0) {
            // The list size fills the format placeholder of the count string, so three items give
            // a text with 3 in it.
            countText.setText(String.format(getResources().getString(R.string.txt_count_connected_devices), accessItems.size()));

            noDeviceLayout.setVisibility(View.GONE);
            haveDeviceLayout.setVisibility(View.VISIBLE);

            // A new adapter is built on each refresh over the current list, using the
            // sortable-item row layout.
            devicesList.setAdapter(new DeviceListAdapter(getActivity(), accessItems, R.layout.item_device_sort));
        } else {
            noDeviceLayout.setVisibility(View.VISIBLE);
            haveDeviceLayout.setVisibility(View.GONE);

        }
    }

    @Override
    protected void initData(Bundle bundle) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                // The target fragment class goes in as a Serializable extra, and the current
                // device goes under "device_item", which DescribeFragment reads in its onCreate.
                Intent intent = new Intent(getActivity(), StandardActivity.class);
                intent.putExtra("extra_fragment", DescribeFragment.class);
                intent.putExtra("device_item", device);
                getActivity().startActivity(intent);
                break;
        }
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        super.onEventBusMessage(msg);
        switch (msg.what) {
            // What 8 carries the DeviceItem that ConnectFragment fetched after a new channel
            // appeared; it replaces device and the list is redrawn.
            case 8:
                device = (DeviceItem) msg.obj;
                showConnectedDevices();
                break;
        }
    }

    /**
     * Binds each AccessItem to a row with its name and an icon URL built from its model.
     */
    private class DeviceListAdapter extends BaseRecyclerView {

        public DeviceListAdapter(Context context, List data, int layoutId) {
            super(context, data, layoutId);
        }

        @Override
        public void bindData(RecyclerViewHolder holder, Object item, int position) {
            AccessItem accessItem = (AccessItem) item;

            holder.setText(R.id.tv_device_name, accessItem.device_name);
            holder.setImageUrl(R.id.iv_device_icon, HostConfig.buildIconUrl(accessItem.device_model));

            // The row layout comes from a sortable list, so its drag handle is hidden here;
            // bindAction adds no click handling.
            holder.getView(R.id.drag_handle).setVisibility(View.GONE);
        }

        @Override
        public void bindAction(RecyclerViewHolder holder, Object item, int position) {
        }
    }
}
