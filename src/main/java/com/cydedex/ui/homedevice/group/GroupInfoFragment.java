/*
 * Shows a group's member devices and lets the user open one, edit the group or delete it. initData
 * reads the group from the arguments, and loadGroupDevices fetches the members by id into devices
 * and rebuilds the adapter. After an edit, event 333 copies in the new name and members and calls
 * refreshDevices. refreshDevices reloads the owned devices and posts event 338, and handling 338
 * runs loadGroupDevices again. Deleting posts event 332, whose arg1 tells whether the screen was
 * opened from the device manager.
 */
package com.cydedex.ui.homedevice.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.capability.CapabilityCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.shared.ShareSettingFragment;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoFragment extends SwipeBackFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static GroupInfoFragment newInstance(DeviceItem deviceItem, boolean isFromDeviceManagerFragment) {
        GroupInfoFragment fragment = new GroupInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putBoolean("extra_is_from_device_manager_fragment", isFromDeviceManagerFragment);
        fragment.setArguments(bundle);
        return fragment;
    }

    private LinearLayout               contentLayout;
    private TextView                   emptyTips;
    private TextView                   countView;
    private ListView                   listView;
    private View                       editButton;
    private View                       deleteButton;
    private DeviceItem          groupItem;
    /**
     * Read from the arguments and passed on as arg1 of event 332.
     */
    private boolean                    fromDeviceManager = false;
    private GroupDeviceAdapter adapter;
    /**
     * Current member devices; the adapter and onItemClick both index it by position.
     */
    private List<DeviceItem>    devices;
    private Dialog                     progressDialog;

    public GroupInfoFragment() {
        devices = new ArrayList<DeviceItem>();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.group_fragment_dev_infos, null);
    }

    @Override
    protected void initViews() {
        contentLayout = (LinearLayout) findView(R.id.ll_content);
        emptyTips = (TextView) findView(R.id.tv_empty_tips);
        countView = (TextView) findView(R.id.tv_count_added_devs);
        listView = (ListView) findView(R.id.list_view);
        editButton = findView(R.id.item_edit_group);
        deleteButton = findView(R.id.item_delete_group);

        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        groupItem = (DeviceItem) getSerializableArg("device_item");
        fromDeviceManager = getBooleanArg("extra_is_from_device_manager_fragment", fromDeviceManager);
        setTitleText(groupItem.gname);

        loadGroupDevices();
    }

    private void loadGroupDevices() {
        // Reuses a dialog that is still showing, such as the one refreshDevices opens before event
        // 338 arrives, so only one dialog is left to dismiss.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = DialogUtils.showLoadingDialog(activity);
        }

        // The count comes from the stored member ids, not from the query result, and a null member
        // list counts as zero.
        if (groupItem.members != null) {
            countView.setText(getString(R.string.txt_added_device, groupItem.members.size()));
        } else {
            countView.setText(getString(R.string.txt_added_device, 0));
        }
        DeviceManager.getInstance().queryDevicesByIds(groupItem.members, new DeviceManager.DevicesResultCallback() {
            @Override
            public void onResult(List<DeviceItem> devices) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A null result keeps the previous list and adapter; updateEmptyView still runs,
                // so an empty previous list shows the empty tips.
                if (devices != null) {
                    GroupInfoFragment.this.devices.clear();
                    GroupInfoFragment.this.devices.addAll(devices);
                    // A new adapter is set on every successful load instead of notifying the old
                    // one.
                    adapter = new GroupDeviceAdapter();
                    listView.setAdapter(adapter);
                }
                updateEmptyView();
            }
        });
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage event) {
        super.onEventBusMessage(event);
        // Event 333 carries the edited DeviceItem; its name and members are copied into groupItem
        // so later loads and edits use them.
        if (event.what == 333) {
            DeviceItem deviceTemp = (DeviceItem) event.obj;
            groupItem.gname = deviceTemp.gname;
            groupItem.members = deviceTemp.members;
            getToolbar().setTitle(deviceTemp.gname);
            refreshDevices();
        } else if (event.what == 338) {
            // Event 338 is posted by refreshDevices once the owned devices are cached.
            loadGroupDevices();
        }

    }

    // reloads the owned devices, then posts 338 so the member list is loaded again
    private void refreshDevices() {
        progressDialog = DialogUtils.showLoadingDialog(activity);
        DeviceManager.getInstance().getOwnedDevices(new DeviceManager.OwnedDevicesCallback() {
            // Only the cached callback acts: the network result is ignored, and reloading is
            // started by posting 338, which this fragment receives through the bus.
            @Override
            public void onOwnedDevices(int resultCode, boolean succeed, List<DeviceItem> devices) {
            }
            @Override
            public void onOwnedDevicesCached(boolean succeed, List<DeviceItem> devices) {
                PermissionEventBus.post(new EventMessage(338, groupItem));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.item_edit_group:
            startFragment(GroupEditFragment.newInstance(groupItem));
            break;
        case R.id.item_delete_group:
            DialogUtils.showResConfirm(activity, R.string.txt_group_dlg_delete, R.string.cancel, R.string.txt_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only BUTTON1 deletes; any other answer just closes the dialog.
                    if (which == DialogInterface.BUTTON1) {
                        deleteGroup();
                    }
                }
            });
            break;
        default:
            break;
        }
    }

    private void updateEmptyView() {
        // The list area and the empty tips are never shown together: any devices show the list,
        // while none or null shows the tips.
        if (devices != null && devices.size() > 0) {
            contentLayout.setVisibility(View.VISIBLE);
            emptyTips.setVisibility(View.GONE);
        } else {
            contentLayout.setVisibility(View.GONE);
            emptyTips.setVisibility(View.VISIBLE);
        }
    }

    private void deleteGroup() {
        progressDialog = DialogUtils.showLoadingDialog(activity);

        // The group is deleted by its physical_id, whereas editing uses gid.
        DeviceManager.getInstance().deleteGroup(groupItem.physical_id, new HttpCallbacks.ModelCallback<DeviceItem>() {

            @Override
            public void onResult(int resultCode, DeviceItem data) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    ResourceHelper.showShortToastRes(R.string.tip_operation_success);
                    EventMessage event = new EventMessage(332);
                    // arg1 is 1 when the screen was opened from the device manager, otherwise 0.
                    event.arg1 = fromDeviceManager?1:0;
                    PermissionEventBus.post(event);
                    goBack();
                } else {
                    ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceItem item = devices.get(position);
        Intent intent = new Intent(activity, StandardActivity.class);
        // Owned devices open DeviceSettingFragment with only their physical id; other devices open
        // ShareSettingFragment with the whole serialized item.
        if (item.isOwned()) {
            intent.putExtra("extra_fragment", DeviceSettingFragment.class);
            intent.putExtra("extra_physical_id", item.physical_id);
        } else {
            intent.putExtra("extra_fragment", ShareSettingFragment.class);
            intent.putExtra("device_item", item);
        }
        activity.startActivity(intent);
    }

    private class GroupDeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return TextUtil.isListEmpty(devices)?0:devices.size();
        }

        @Override
        public Object getItem(int position) {
            return TextUtil.isListEmpty(devices)?null:devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.group_item_device_info, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
                holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holder.divider = convertView.findViewById(R.id.divider_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DeviceItem item = devices.get(position);
            holder.nameView.setText(item.device_name);
            // The description is shown only when from_email is set, filled into the
            // txt_item_device_mode_from format; otherwise it is hidden.
            if (!TextUtils.isEmpty(item.from_email)) {
                holder.desc.setVisibility(View.VISIBLE);
                String temp = String.format(getResources().getString(R.string.txt_item_device_mode_from), item.from_email);
                holder.desc.setText(temp);
            } else {
                holder.desc.setVisibility(View.GONE);
            }

            // The icon is chosen by the same rules as in GroupAddFragment's rows: fixed type codes
            // first, then an accessory icon, then the remote model icon.
            if (item.type() == 65535) {
                holder.icon.setImageResource(R.drawable.dev_icon_group);
            } else if (item.type() == 32) {
                holder.icon.setImageResource(R.drawable.dev_icon_ceiling_lamp);
            } else if (item.type() == 33) {
                holder.icon.setImageResource(R.drawable.dev_icon_curtain_third);
            } else if (item.type() == 29) {
                holder.icon.setImageResource(R.drawable.product_icon_lock);
            } else if (item.type() == 25) {
                holder.icon.setImageResource(R.drawable.product_icon_irrigator);
            } else {
               if(TextUtils.isEmpty(item.device_model) && CapabilityCodes.isCapabilityCode(item.type())){
                   holder.icon.setImageResource(AccessItem.getAccIcon(item.type()));
                }else{
                    holder.icon.setImageResource(R.drawable.dev_icon_ipc);
                    ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(item.device_model)),holder.icon, 100, 100);
                }
            }
            // The last row hides its divider, and all other rows show it again, since a recycled
            // view may have had it hidden.
            if (position == getCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            SimpleDraweeView icon;
            TextView desc;
            View     divider;
        }
    }
}
