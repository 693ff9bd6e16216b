/*
 * Lets the user name a new group, pick its devices and create it on the server. initData loads
 * devices from the cache and wraps each one as an unchecked SelectableDevice row. Every selection
 * change goes through updateSelection, which keeps selectedIds current and rewrites the
 * added-count label. The name is edited in GroupNameFragment and comes back as event 335 on the
 * event bus. onRightClick joins selectedIds into one string and sends it with the name to
 * DeviceManager.createGroup. groupItem stays null here; GroupEditFragment sets it so the same
 * screen can edit an existing group.
 */
package com.cydedex.ui.homedevice.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.capability.CapabilityCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.homedevice.HomeDeviceLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GroupAddFragment extends CustomToolbarFragment implements View.OnClickListener {

    public static GroupAddFragment newInstance() {
        return new GroupAddFragment();
    }

    protected TextTextItemView                   groupNameItem;
    protected TextView                           addedCountView;
    protected ListView                           listView;
    protected DeviceListAdapter                  adapter;
    /**
     * Backing list for the adapter, read by position; each entry pairs a device with its checked
     * state, so entries must stay in order while the adapter is attached.
     */
    protected List<SelectableDevice>             devices;
    /**
     * Physical ids of the checked devices. Because it is a set, selecting a device twice keeps one
     * id. Its iteration order, not the list order, decides the order of ids in the string sent to
     * the server.
     */
    protected HashSet<String>                    selectedIds = new HashSet<String>();
    /**
     * Holds whichever loading dialog was shown last; initData and onRightClick both overwrite it,
     * and each of their callbacks dismisses it.
     */
    protected Dialog                             progressDialog;
    /**
     * Stays null in this class, so every device already in a group asks for confirmation before it
     * can be selected; subclasses set it to the group being edited.
     */
    protected DeviceItem groupItem;

    public GroupAddFragment() {
        devices = new ArrayList<SelectableDevice>();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.group_fragment_add, null);
    }

    @Override
    protected void initViews() {
        groupNameItem = (TextTextItemView) findView(R.id.item_group_name);
        groupNameItem.setOnClickListener(this);
        addedCountView = (TextView) findView(R.id.tv_count_added_devs);
        listView = (ListView) findView(R.id.list_view);

        // Called with a null id only to write the initial count of zero into addedCountView before
        // any device is loaded.
        updateSelection(null, false);

        adapter = new DeviceListAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_add_group);
        progressDialog = DialogUtils.showLoadingDialog(activity);
        // Loads devices from the loader's cache with argument 3. The callback runs later: it
        // dismisses the dialog, then appends each device as an unchecked row.
        HomeDeviceLoader.getInstance().loadDevicesFromCache(3, new HomeDeviceLoader.OnDevicesReadyListener() {
            @Override
            public void onDevicesReady(int errorCode, List<DeviceItem> devices, String uid) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (devices != null) {
                    for (DeviceItem deviceItem : devices) {
                        GroupAddFragment.this.devices.add(new SelectableDevice(deviceItem, false));
                    }
                }
                // Notifies the adapter after appending so the new rows appear, then refreshes the
                // count; no id is passed, so the count keeps the current selection size.
                adapter.notifyDataSetChanged();
                updateSelection(null, false);
            }
        });
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        // The name is read from the item's value view, which onEventBusMessage fills with the name
        // from GroupNameFragment. An empty name stops here with a toast and sends nothing.
        String gname = groupNameItem.getValueView().getText().toString();
        if (!TextUtils.isEmpty(gname)) {
            progressDialog = DialogUtils.showLoadingDialog(activity);
            // Selected ids go as one string: ids a and b become "a-b", and with nothing selected
            // an empty string is sent.
            DeviceManager.getInstance().createGroup(gname, getSelectedIdsString(), new HttpCallbacks.ModelCallback<DeviceItem>() {

                @Override
                public void onResult(int resultCode, DeviceItem data) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (ErrorCodes.isSuccessCode(resultCode)) {
                        ResourceHelper.showShortToastRes(R.string.tip_operation_success);
                        // Event 334 is posted only on success and before goBack.
                        PermissionEventBus.post(new EventMessage(334));
                        goBack();
                    } else {
                        ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
                    }
                }
            });
        } else {
            ResourceHelper.showShortToastRes(R.string.txt_group_name_cannot_be_null);
        }
    }

    protected class DeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return devices == null ? 0 : devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices != null ? devices.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ViewHolder reuse: a row is inflated and its child views cached in the tag only when
            // the ListView passes no recycled view.
            ViewHolder holderRef = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.group_item_device_edit, null);
                holderRef = new ViewHolder();
                holderRef.deviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
                holderRef.desc = (TextView) convertView.findViewById(R.id.tv_desc);
                holderRef.icon = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holderRef.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holderRef.divider = convertView.findViewById(R.id.divider_line);
                holderRef.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_rll);
                convertView.setTag(holderRef);
            } else {
                holderRef = (ViewHolder) convertView.getTag();
            }
            // The background depends on position: the first row gets the top shape, the last row
            // the bottom shape, and rows in between the side shape. With a single row, position 0
            // is matched first, so that row gets the top shape.
            if (position == 0) {
                holderRef.itemLayout.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            } else if (position == getCount() - 1) {
                holderRef.itemLayout.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            } else {
                holderRef.itemLayout.setBackgroundResource(R.drawable.bg_home_function_mode_lr);

            }
            final SelectableDevice selectable = devices.get(position);
            final DeviceItem device = selectable.device;
            // Final copies are captured by the click listener and the dialog callback below. A
            // fresh listener is set on every bind, so a recycled view always acts on the device it
            // currently shows.
            final ViewHolder holder = holderRef;
            holder.deviceName.setText(device.getDeviceName());

            // only type 0 devices on the new platform can be put into a group
            if (device.type() == 0 && device.isNewPlatformDevice()) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // The checked state wins over membership: a device that is already in a group but
                // selected here shows as added, while an unselected member shows its current group
                // name.
                if (selectable.checked) {
                    holder.desc.setText(R.string.txt_checkbox_added);
                    holder.checkBox.setButtonDrawable(R.drawable.icon_selected);
                } else if (device.isGroupMember()) {
                    holder.desc.setText(device.gname);
                    holder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_unchecked_others);
                } else {
                    holder.desc.setText(R.string.txt_checkbox_unassigned);
                    holder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_unchecked);
                }
            } else {
                // Unsupported devices hide the checkbox, and the click handler tests that
                // visibility, so tapping them does nothing.
                holder.desc.setText(R.string.txt_checkbox_unsupport);
                holder.checkBox.setVisibility(View.GONE);
            }

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.checkBox.getVisibility() == View.VISIBLE) {
                        // Deselecting clears both the set and the checked flag so they stay in
                        // step. The row then shows the unassigned text, even for a device that
                        // belongs to another group.
                        if (selectable.checked) {
                            holder.desc.setText(R.string.txt_checkbox_unassigned);
                            holder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_unchecked);
                            updateSelection(device.physical_id, false);
                            selectable.checked = false;
                        } else {
                            // A device already in a group needs confirmation. When editing, this
                            // applies only if its gid differs from the edited group's gid. When
                            // adding, groupItem is null and the next branch prompts for every
                            // member.
                            if (device.isGroupMember() && groupItem != null && !device.gid.equals(groupItem.gid)) {
                                showAddTipDialog();
                            } else {
                                if (device.isGroupMember() && groupItem == null) {
                                    showAddTipDialog();
                                } else {
                                    // Direct selection is reached by devices that are in no group,
                                    // and, when editing, by devices already in the edited group.
                                    holder.desc.setText(R.string.txt_checkbox_added);
                                    updateSelection(device.physical_id, true);
                                    selectable.checked = true;
                                    holder.checkBox.setButtonDrawable(R.drawable.icon_selected);
                                }
                            }
                        }
                    }
                }

                // the device already belongs to another group: ask before moving it
                private void showAddTipDialog() {
                    // The message fills in the device's current group name. Only a BUTTON1 answer
                    // runs the same select steps as a direct selection; any other answer leaves
                    // the row unchanged.
                    DialogUtils.showMessageTwoButtons(activity, String.format(getString(R.string.txt_group_device_add_tips), device.gname), R.string.cancel, R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON1) {
                                        holder.desc.setText(R.string.txt_checkbox_added);
                                        updateSelection(device.physical_id, true);
                                        selectable.checked = true;
                                        holder.checkBox.setButtonDrawable(R.drawable.icon_selected);
                                    }
                                }
                            });
                }
            });

            // Fixed type codes get bundled drawables. Other types get an accessory icon when the
            // model is empty and the type is a capability code. Otherwise the row shows a
            // placeholder, which Fresco replaces with the remote icon built from device_model at
            // 100 by 100.
            if (device.type() == 65535) {
                holder.icon.setImageResource(R.drawable.dev_icon_group);
            } else if (device.type() == 32) {
                holder.icon.setImageResource(R.drawable.dev_icon_ceiling_lamp);
            } else if (device.type() == 33) {
                holder.icon.setImageResource(R.drawable.dev_icon_curtain_third);
            } else if (device.type() == 29) {
                holder.icon.setImageResource(R.drawable.product_icon_lock);
            } else if (device.type() == 25) {
                holder.icon.setImageResource(R.drawable.product_icon_irrigator);
            } else {
                if(TextUtils.isEmpty(device.device_model) && CapabilityCodes.isCapabilityCode(device.type())){
                    holder.icon.setImageResource(AccessItem.getAccIcon(device.type()));
                }else{
                    holder.icon.setImageResource(R.drawable.dev_icon_ipc);
                    ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(device.device_model)),holder.icon, 100, 100);
                }
            }
            // The last row hides its divider so the list ends without a trailing line.
            if (position == getCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class ViewHolder {

            TextView            deviceName;
            SimpleDraweeView icon;
            TextView            desc;
            CheckBox            checkBox;
            View                divider;
            RelativeLayout      itemLayout;
        }
    }

    /**
     * Keeps the checked flag on the data rather than the view, so the row state survives view
     * recycling; the flag must change together with selectedIds.
     */
    protected class SelectableDevice {

        DeviceItem device;
        boolean          checked = false;

        public SelectableDevice(DeviceItem device, boolean checked) {
            super();
            this.device = device;
            this.checked = checked;
        }
    }

    // selected ids joined with "-"
    protected String getSelectedIdsString() {
        // A dash is appended after every id and the last one is cut off at the end: {x, y} gives
        // "x-y-" and then "x-y". The size check skips the cut for an empty set, where substring
        // would get an end index of -1.
        StringBuilder temp = new StringBuilder();
        for (String id : selectedIds) {
            temp.append(id).append("-");
        }
        String idsString = "";
        if (selectedIds.size() > 0) {
            idsString = temp.toString();
            idsString = idsString.substring(0, idsString.length() - 1);
        }
        return idsString;
    }

    /**
     * Returns a new list holding the selected ids in the set's iteration order, so later changes
     * to selectedIds do not change it.
     */
    protected List<String> getSelectedIdList() {
        List<String> temp = new ArrayList<String>();
        for (String id : selectedIds) {
            temp.add(id);
        }
        return temp;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item_group_name) {
            // Opens the name editor with the current text; the edited name comes back as event
            // 335.
            startFragment(GroupNameFragment.newInstance(groupNameItem.getValueView().getText().toString()));
        }
    }

    @Override
    protected boolean needsEventBus() {
        // Opting in lets onEventBusMessage receive the name sent back from GroupNameFragment.
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage event) {
        super.onEventBusMessage(event);
        // Event 335 carries the new name as a String in obj, and the cast relies on that.
        if (event.what == 335) {
            String gname = (String) event.obj;
            groupNameItem.setValueText(gname);
        }
    }

    /**
     * A null or empty id only refreshes the count. A true flag inserts the id and false removes it
     * if present. The label is always rewritten from the set size, so two ids give
     * txt_added_device formatted with 2.
     */
    protected void updateSelection(String id, boolean added) {
        if (!TextUtils.isEmpty(id)) {
            if (added) {
                selectedIds.add(id);
            } else {
                if (selectedIds.contains(id)) {
                    selectedIds.remove(id);
                }
            }
        }
        addedCountView.setText(getString(R.string.txt_added_device, selectedIds.size()));
    }
}
