/*
 * Shows a device that another account has shared with the user: its name, id, icon, who shared it,
 * a grid of the features the share grants, and a toolbar delete action. onCreate reads the device
 * from the fragment arguments. initViews turns its permission names into a bit mask and a count,
 * which decide whether the grid and the tip appear. initData fills in the sharer, first from the
 * stored email and then from the contact cache once it answers. Grid taps open the matching
 * control screen; a confirmed delete calls DeviceManager, posts event 308 with the physical id and
 * returns to MainActivity.
 */
package com.cydedex.ui.devset.shared;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.ContactCache;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devset.bluetooth.BluetoothPivotFragment;
import com.cydedex.ui.devset.bluetooth.BluetoothSettingFragment;
import com.cydedex.ui.devset.schedule.ScheduleActivity;
import com.cydedex.ui.light.LightControlActivity;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

@SuppressLint("ValidFragment")
public class ShareSettingFragment extends SwipeBackFragment implements AdapterView.OnItemClickListener {
    /**
     * Set only in onCreate from the "device_item" argument, and dereferenced by every later view
     * and delete step, so the fragment must be created with that argument.
     */
    protected DeviceItem mDeviceItem;
    private TextView mTvShareInfo;
    private DeviceSettingItemAdapter mAdapter;
    private GridView mItems;
    private TextView mDevName;
    private TextView mDevId;
    private SimpleDraweeView mDevIcon;
    /**
     * Number of granted permissions found by buildPermissionMask; it is passed to the adapter, and
     * a value of zero hides the permission tip.
     */
    private int permissonCount = 0;
    /**
     * Bit mask of granted features, one bit per permission name in buildPermissionMask; zero hides
     * the grid.
     */
    private int permission = 0;
    private TextView mTvTips;
    private ContactCache mContactCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeGestureEnabled(false);
        // Without this, onCreateOptionsMenu is not called and the delete action never appears.
        setHasOptionsMenu(true);
        mDeviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_shared_set, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // rtn stays true for the delete item to mark it handled; any other id is passed on to
        // super.
        boolean rtn = true;
        switch (item.getItemId()) {
            // Menu.FIRST + 4 is the id given to the delete item in onCreateOptionsMenu;
            // onPrepareOptionsMenu looks it up by the same id.
            case Menu.FIRST + 4:
                showDeleteDialog();
                break;

            default:
                rtn = super.onOptionsItemSelected(item);
                break;
        }
        return rtn;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the delete action as an always-shown toolbar icon; tapping it reaches
        // onOptionsItemSelected and then the confirm dialog.
        menu.add(Menu.NONE, Menu.FIRST + 4, Menu.NONE, getString(R.string.txt_title_device_setting_general))
                .setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem relies on onCreateOptionsMenu having added this id; the item is made visible
        // again each time the menu is prepared.
        menu.findItem(Menu.FIRST + 4).setVisible(true);
    }

    @Override
    protected void initViews() {
        findView(R.id.common_toolbar).setBackgroundResource(R.color.transparent);
        setTitleText("");
        mTvShareInfo = findView(R.id.tv_share_info);
        mItems = findView(R.id.items_conatiner);
        mDevName = findView(R.id.tv_device_name);
        mDevId = findView(R.id.tv_device_id);
        mDevIcon = findView(R.id.iv_device_icon);
        mTvTips = findView(R.id.tv_share_info_permission);
        // The mask must be built before the grid is set up, because the adapter takes both the
        // mask and the count. When the mask is zero, mAdapter stays null, the grid is hidden and
        // no click listener is set, so onItemClick is not reached.
        buildPermissionMask();
        if (permission == 0) {
            mItems.setVisibility(View.GONE);
        } else {
            mAdapter = new DeviceSettingItemAdapter(getContext(), permission, permissonCount);
            mItems.setAdapter(mAdapter);
            mItems.setOnItemClickListener(this);
            mItems.setVisibility(View.VISIBLE);
        }
        showDeviceInfo();
        // Every set bit also increments the count, so a zero count occurs exactly when the mask is
        // zero.
        if (0 == permissonCount) {
            mTvTips.setVisibility(View.GONE);
        }
    }

    private void showDeviceInfo() {
        String name = mDeviceItem.device_name;
        // Example: a 30-character name becomes its first 22 characters plus "...", which is 25 in
        // all; names of up to 25 characters are shown unchanged.
        if (name.length() > 25) {
            name = name.substring(0, 22) + "...";
        }
        mDevName.setText(name);
        mDevId.setText(String.format(activity.getString(R.string.device_setting_device_id), mDeviceItem.physical_id));
        // The icon URL is derived from the device model, not from the device id.
        ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(mDeviceItem.device_model)), mDevIcon);
    }

    @Override
    protected void initData(Bundle extras) {
        // The stored email is shown at once, so the label is filled before the asynchronous
        // contact lookup returns.
        showShareSource(mDeviceItem.from_email);
        if (getContactCache() != null) {
            getContactCache().getContactById(mDeviceItem.owner_id, new ContactCache.ContactItemCallback() {
                @Override
                public void onContact(ContactInfo contact) {
                    // The callback may arrive after the fragment has gone; isStateActive stops
                    // view updates in that case.
                    if (!isStateActive()) {
                        return;
                    }

                    // Falls back to from_email when the cache has no contact for owner_id, which
                    // leaves the label as it was first set.
                    String phone = mDeviceItem.from_email;
                    if (null != contact) {
                        phone = contact.showName();
                    }
                    showShareSource(phone);
                }
            });
        }
    }

    private ContactCache getContactCache() {
        // Fetched once and kept in the field for later calls.
        if (mContactCache == null) {
            mContactCache = ContactCache.getInstance();
        }
        return mContactCache;
    }

    private void showShareSource(String phone) {
        String phoneStr = String.format(activity.getString(R.string.txt_home_dev_item_share_from), phone);
        Logger.debug("format font = " + phoneStr);
        SpannableString ss = new SpannableString(phoneStr);
        // lastIndexOf finds the last occurrence of the inserted value in the formatted text, and
        // only that span is coloured blue; if the value is not found, the text is shown without
        // colour.
        int len = phoneStr.lastIndexOf(phone);
        if (len != -1)
            ss.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.text_color_blue)), len,
                    len + phone.length(), 0);
        mTvShareInfo.setText(ss);
    }

    protected void buildPermissionMask() {
        // Devices whose type() is 2 get no bits, so the grid and the tip stay hidden for them.
        if (mDeviceItem.type() != 2) {
            // Each granted name ORs in its own bit and adds one to the count. For example,
            // granting only "pb" and "lighting" gives mask 0x24 (36) and count 2.
            if (mDeviceItem.hasPermission("rb")) {
                permission |= 1;
                permissonCount++;
            }
            if (mDeviceItem.hasPermission("rotation")) {
                permission |= 2;
                permissonCount++;
            }
            if (mDeviceItem.hasPermission("pb")) {
                permission |= 4;
                permissonCount++;
            }
            if (mDeviceItem.hasPermission("vdownload")) {
                permission |= 8;
                permissonCount++;
            }
            if (mDeviceItem.hasPermission("answering")) {
                permission |= 0x10;
                permissonCount++;
            }
            if(mDeviceItem.hasPermission("lighting")){
                permission |= 0x20;
                permissonCount++;
            }
            if(mDeviceItem.hasPermission("temperature")){
                permission |= 0x40;
                permissonCount++;
            }
            if(mDeviceItem.hasPermission("humidity")){
                permission |= 0x80;
                permissonCount++;
            }
            if (mDeviceItem.hasPermission("bluetooth")) {
                permission |= 0x100;
                permissonCount++;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        // The adapter maps a grid position to an item type; any type outside 4 to 8 does nothing.
        switch (mAdapter.getItemType(position)) {
            case 4: {
                Intent intent = new Intent(activity, ScheduleActivity.class);
                intent.putExtra("extra_device_id", mDeviceItem.physical_id);
                // Opens this device's schedule screen with schedule type 8.
                intent.putExtra("schedule_type", 8);
                startActivity(intent);
            }
            break;
            case 5: {
                String devId = mDeviceItem.physical_id;
                // For type 8 devices with a bound lamp, the light screen is opened for the bound
                // device's id instead of this device's own id.
                if (mDeviceItem.type() == 8 && mDeviceItem.hasBindDLampDevice()) {
                    devId = mDeviceItem.getBindDeviceId();
                }
                Intent lightIntent = new Intent(activity, LightControlActivity.class);
                lightIntent.putExtra("extra_device_id", devId);
                startActivity(lightIntent);
            }
            break;
            case 6: {
                Intent intent = new Intent(activity, TemperatureActivity.class);
                intent.putExtra("extra_device_id", mDeviceItem.physical_id);
                startActivity(intent);
            }
            break;
            case 7: {
                Intent intent = new Intent(activity, HumidActivity.class);
                intent.putExtra("extra_device_id", mDeviceItem.physical_id);
                startActivity(intent);
            }
            break;

            case 8: {
                // Type 7 devices open the bluetooth pivot screen; all other types open the
                // bluetooth settings screen directly.
                if (mDeviceItem.type() == 7)
                    startFragment(BluetoothPivotFragment.newInstance(mDeviceItem));
                else
                    startFragment(BluetoothSettingFragment.newInstance(mDeviceItem));
            }
            break;
            default:
                break;
        }
    }

    private void goToMain() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and drops the
        // activities above it instead of stacking a new one; the host activity is then finished as
        // well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finishActivity();
    }

    private void showDeleteDialog() {
        // The message embeds the device name, and the listener keeps the device item as it is at
        // this moment.
        DialogUtils.showMessageTwoButtons(activity,
                String.format(getString(R.string.title_dlg_home_delete_device), mDeviceItem.device_name),
                R.string.cancel, R.string.ok, new DeleteConfirmListener(mDeviceItem));
    }

    /**
     * Carries out the delete confirmation for the device it was built with.
     */
    class DeleteConfirmListener implements DialogInterface.OnClickListener {
        final DeviceItem device;

        public DeleteConfirmListener(DeviceItem device) {
            this.device = device;
        }

        @Override
        public void onClick(DialogInterface dlg, int which) {
            // Cancel, or any button other than the positive one, closes the dialog without sending
            // a request.
            if (which != DialogInterface.BUTTON_POSITIVE) {
                return;
            }
            final Dialog loadingDialog = DialogUtils.showLoadingDialog(activity);
            HttpCallbacks.ResultCallback callback = new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    // Dismissed before the active check, so the loading dialog closes even if the
                    // fragment has already gone.
                    loadingDialog.dismiss();
                    if (!isStateActive()) return;

                    if (ErrorCodes.isSuccessCode(result)) {
                        // Event 308 carries the removed physical id to PermissionEventBus
                        // subscribers before the app returns to the main screen.
                        PermissionEventBus.post(new EventMessage(308, device.physical_id));
                        goToMain();
                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                    }
                }
            };
            DeviceManager devManager = DeviceManager.getInstance();
            // Groups are deleted by passing the whole item. Owned and shared devices both go
            // through deleteDevice with the physical id. An item that is none of these sends no
            // request.
            if (device.isGroup()) {
                devManager.deleteGroup(device, callback);
            } else if (device.isOwned()) {
                devManager.deleteDevice(device.physical_id, callback);
            } else if (device.isShared()) {
                devManager.deleteDevice(device.physical_id, callback);
            }
        }
    }
}
