/*
 * Reuses the add-group screen to edit the group passed in the arguments. It sets groupItem,
 * prefills the name and title, preselects the current members and saves through
 * DeviceManager.editGroup. On success it writes the selection back into groupItem.members and
 * posts event 333 with the updated item, which GroupInfoFragment handles by copying the name and
 * members and reloading.
 */
package com.cydedex.ui.homedevice.group;

import android.os.Bundle;
import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.homedevice.HomeDeviceLoader;

import java.util.List;

public class GroupEditFragment extends GroupAddFragment {

    public static GroupEditFragment newInstance(DeviceItem item) {
        GroupEditFragment fragment = new GroupEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Setting groupItem changes the parent's click rule: members of this group toggle
        // directly, and only members of other groups prompt. This needs groupNameItem already
        // bound by initViews.
        groupItem = (DeviceItem) getSerializableArg("device_item");
        setTitleText(groupItem.gname);
        groupNameItem.setValueText(groupItem.gname);
        progressDialog = DialogUtils.showLoadingDialog(activity);
        HomeDeviceLoader.getInstance().loadDevicesFromCache(3, new HomeDeviceLoader.OnDevicesReadyListener() {
            @Override
            public void onDevicesReady(int errorCode, List<DeviceItem> devices, String uid) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (devices != null) {
                    for (DeviceItem deviceItem : devices) {
                        GroupEditFragment.this.devices.add(new SelectableDevice(deviceItem, false));
                    }
                }

                // pre-select the current members of the group
                for (SelectableDevice d : GroupEditFragment.this.devices) {
                    DeviceItem device = d.device;
                    // Matches each device by physical_id against the member ids. The flag and
                    // selectedIds are set directly, so updateSelection below only refreshes the
                    // count; three matched members show 3.
                    if (groupItem.members.contains(device.physical_id)) {
                        d.checked = true;
                        selectedIds.add(device.physical_id);
                    }
                }
                adapter.notifyDataSetChanged();
                updateSelection(null, false);
            }
        });
    }

    @Override
    protected void onRightClick() {
        String gname = groupNameItem.getValueView().getText().toString();
        if (!TextUtils.isEmpty(gname)) {
            progressDialog = DialogUtils.showLoadingDialog(activity);
            // editGroup returns false when the request is not sent. That branch closes the dialog
            // at once and shows the failure toast without waiting for the callback.
            if (!DeviceManager.getInstance().editGroup(groupItem.gid, gname, getSelectedIdsString(), new HttpCallbacks.ModelCallback<DeviceItem>() {

                @Override
                public void onResult(int resultCode, DeviceItem data) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (ErrorCodes.isSuccessCode(resultCode)) {
                        ResourceHelper.showShortToastRes(R.string.tip_operation_success);
                        // members is replaced with a fresh copy of the selection before posting,
                        // so receivers of event 333 get the saved name and member list.
                        groupItem.members = getSelectedIdList();
                        PermissionEventBus.post(new EventMessage(333, groupItem));
                        goBack();
                    } else {
                        ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
                    }
                }
            })) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
            }
        } else {
            ResourceHelper.showShortToastRes(R.string.txt_group_name_cannot_be_null);
        }
    }

    @Override
    protected void onEventBusMessage(EventMessage event) {
        super.onEventBusMessage(event);
        if (event.what == 335) {
            // The parent handler has already put the name into the name item; here the group's
            // gname and the title follow it too.
            groupItem.gname = (String) event.obj;
            setTitleText(groupItem.gname);
        }
    }
}
