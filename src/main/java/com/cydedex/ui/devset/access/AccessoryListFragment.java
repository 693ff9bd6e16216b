/*
 * Lists the accessories of a hub device in a three-column grid, loaded with
 * DeviceApi.queryHubStatusById. The grid always ends with an "add" cell right after the last
 * accessory, followed by blank filler cells up to a multiple of three. Tapping an accessory opens
 * its settings screen. Tapping the add cell powers the device through setDevicePower and then
 * starts AddDeviceActivity at WaitStartFragment; for device type 7 this only happens after a
 * firmware version check. Event-bus messages 101 and 102 from AccessDetailFragment remove one
 * entry or reload the whole list. A preset button appears only when accessories exist and the
 * device's extend 25 is valid.
 */
package com.cydedex.ui.devset.access;

import android.annotation.SuppressLint;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.WaitStartFragment;
import com.cydedex.ui.devset.buzzer2.SoundLightAlarmFragment;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.preset.PivotPresetFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessoryListFragment extends SwipeBackFragment implements AdapterView.OnItemClickListener {

    private GridView accessGrid;
    private DeviceItem deviceItem;
    private TextView createPresetButton;
    /**
     * The list is null before the first load finishes and also after a response with no entries.
     * The adapter treats null the same as an empty list.
     */
    private List<AccessItem> accessItems;
    private AccessAdapter adapter;

    public static AccessoryListFragment newInstance(DeviceItem deviceItem) {
        AccessoryListFragment fragment = new AccessoryListFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_grid_view, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.title_devset_accessories);
        accessGrid = (GridView) findView(R.id.item_conatiner);
        createPresetButton = (TextView) findView(R.id.tv_create_preset);
        // presetClickListener is a field initializer, so it already exists when initViews runs.
        createPresetButton.setOnClickListener(presetClickListener);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The adapter is attached before loadAccessories so that refreshList has an adapter to
        // notify when the response arrives.
        adapter = new AccessAdapter();
        accessGrid.setAdapter(adapter);
        accessGrid.setOnItemClickListener(this);
        loadAccessories();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item means the cell is past the list. Only type 1, the add cell, reacts; taps on
        // type 2 filler cells are ignored.
        AccessItem item = adapter.getAccessItem(position);
        if (item == null) {
            if (adapter.getItemType(position) == 1) {
                // Devices of any type except 7 go straight to adding. Type 7 must first pass
                // isVersionSupported, otherwise an upgrade prompt is shown instead.
                if (deviceItem.type() != 7) {
                    startAddAccessory();
                } else {
                    if (isVersionSupported(deviceItem.version())) {
                        startAddAccessory();
                    } else {
                        DialogUtils.showMessageWithButtons(activity, activity.getString(R.string.dlg_force_device_with_accessory_upgrade_content),
                                getString(R.string.cancel), activity.getString(R.string.dlg_force_upgrade_now), false, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            Intent intent = new Intent(activity, UpdateDeviceActivity.class);
                                            intent.putExtra("extra_device_id", deviceItem.physical_id);
                                            // Request code 6 starts the upgrade activity for this
                                            // device's physical_id.
                                            startActivityForResult(intent, 6);
                                        }
                                    }
                                });
                    }
                }
            }
        } else {
            // Accessories of device_type 17 open the sound/light alarm screen. Every other type
            // opens AccessDetailFragment.
            if (item.device_type == 17) {
                startFragment(SoundLightAlarmFragment.newInstance(deviceItem, item));
            } else {
                startFragment(AccessDetailFragment.newInstance(deviceItem, item));
            }
        }
    }

    /**
     * Returning true subscribes this fragment, so onEventBusMessage receives the 101 and 102
     * messages that AccessDetailFragment posts.
     */
    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        switch (msg.what) {

            case 102:
                // 102 is posted after a rename, so the whole list is fetched again.
                loadAccessories();
                break;

            case 101:
                // 101 carries the deleted accessory's physical_id as a String.
                removeAccess((String) msg.obj);
                break;


        }
    }

    /**
     * Removes the first entry whose physical_id equals accId and refreshes the grid. Nothing
     * changes if the list is null or no entry matches.
     */
    private void removeAccess(String accId) {
        if (accessItems != null) {
            Iterator<AccessItem> iterator = accessItems.iterator();
            AccessItem accessItem = null;
            while(iterator.hasNext()) {
                accessItem = iterator.next();
                if (accessItem.physical_id.equals(accId)) {
                    // The entry is removed through the list rather than the iterator. The loop
                    // breaks at once, so the iterator is never advanced after the list changes.
                    accessItems.remove(accessItem);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    private boolean isVersionSupported(String version) {
        String[] versions = version.split("\\.");
        int versionCode = Integer.parseInt(versions[versions.length - 1].trim());
        int versionCode1 = Integer.parseInt(versions[0].trim().substring(1));
        int versionCode2 = Integer.parseInt(versions[1].trim());
        int versionCode3 = Integer.parseInt(versions[2].trim());
        Logger.debug(String.format("version = %s, versionCode = %d, versionCode1 = %d, versionCode2 = %d, versionCode3 = %d",
                version, versionCode, versionCode1, versionCode2, versionCode3));
        // Only 6.2 firmware is rejected, and only when its last part is below 54 and its third
        // part is 0 or less. Every other version passes.
        if (versionCode1 == 6 && versionCode2 == 2 && versionCode < 54 && versionCode3 <= 0) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Shows a loading dialog, fetches the hub status and rebuilds accessItems from the data array
     * of the response.
     */
    private void loadAccessories() {
        final Dialog dialog = DialogUtils.showLoadingDialog(activity);
        DeviceApi.queryHubStatusById(deviceItem.physical_id, deviceItem.type(), new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject object) {
                // If the fragment is no longer active, the callback skips everything, including
                // dismissing the dialog.
                if (isStateActive()) {
                    dialog.dismiss();
                    if (ErrorCodes.isSuccessCode(result)) {
                        List<AccessItem> items = null;
                        try {
                            JSONArray array = object.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                // The list is created only when the first element arrives, so an
                                // empty data array leaves items null.
                                if (items == null) {
                                    items = new ArrayList<>();
                                }
                                items.add(AccessItem.createFromJson(jsonObject));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // This runs even after a parse error. Entries parsed before the
                            // failure, or null if none were, replace the old list.
                            accessItems = items;
                            refreshList();
                        }
                    } else {
                        String msg = ErrorCodes.getErrorMessage(result);
                        ResourceHelper.showShortToast(msg);
                    }
                }
            }
        });
    }

    @SuppressLint("StringFormatInvalid")
    private void showPresetPrompt() {
        String message = activity.getString(R.string.dlg_title_preset_pivot_new_access);
        // For every language code other than zh, the device name is inserted into the prompt. If
        // that formatting throws, the unformatted string shown above is kept.
        if (!CydedexApp.getLanguageCode().equals("zh")) {
            try {
                message = String.format(activity.getString(R.string.dlg_title_preset_pivot_new_access), deviceItem.getDeviceName());
            } catch (Exception e) {
                //don't care
            }
        }

        DialogUtils.showMessageButtons(activity, message, R.string.later, R.string.txt_set_now, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    openPresetEditor();
                }
            }
        });
    }

    /**
     * Only the create-preset button uses this listener, and it opens the preset editor without
     * asking first.
     */
    final View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.tv_create_preset:
                    openPresetEditor();
                    break;
            }
        }
    };

    private void openPresetEditor() {
        startFragment(PivotPresetFragment.newInstance(deviceItem));
    }

    /**
     * The device must first accept setDevicePower. Only after a successful result is the
     * add-device flow opened, with request code 2.
     */
    private void startAddAccessory() {
        final Dialog dialog = DialogUtils.showLoadingDialog(activity);
        DeviceApi.setDevicePower(deviceItem.isNewPlatformDevice(), deviceItem.physical_id, deviceItem.type(), new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject object) {
                if (isStateActive()) {
                    dialog.dismiss();
                    if (ErrorCodes.isSuccessCode(result)) {
                        Intent intent = new Intent(activity, AddDeviceActivity.class);
                        intent.putExtra("extra_fragment", WaitStartFragment.class);
                        // StatusInfo(2) plus isOperationFromDevSet mark the flow as starting from
                        // device settings for this hub's id, type and platform.
                        AddDevBaseFragment.StatusInfo statusInfo = new AddDevBaseFragment.StatusInfo(2);
                        statusInfo.is_new_platform_dev = deviceItem.isNewPlatformDevice();
                        statusInfo.devId = deviceItem.physical_id;
                        statusInfo.devType = deviceItem.type();
                        statusInfo.isOperationFromDevSet = true;
                        intent.putExtra("status_info", statusInfo);
                        startActivityForResult(intent, 2);
                    } else {
                        // Any failure shows the same fixed error message, whatever the result code
                        // was.
                        DialogUtils.showResAlertWithListener(activity, R.string.errcode_100100107, R.string.ok, null);
                    }
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 reloads the list regardless of resultCode. If the returned add_dev_type is 2
        // and extend 25 is valid, the preset prompt is also offered.
        if (requestCode == 2) {
            loadAccessories();
            if (data != null && data.hasExtra("add_dev_type") && data.getIntExtra("add_dev_type", -1) == 2) {
                if (deviceItem.isExtendValid(25, false)) {
                    showPresetPrompt();
                }
            }
            // Event 13 is posted after every return from request 2.
            PermissionEventBus.post(new EventMessage(13));
        }
    }

    /**
     * The preset button is hidden while the list is null or empty. Otherwise it shows only when
     * extend 25 is valid.
     */
    protected void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (TextUtil.isListEmpty(accessItems)) {
            createPresetButton.setVisibility(View.GONE);
        } else {
            if (deviceItem.isExtendValid(25, false)) {
                createPresetButton.setVisibility(View.VISIBLE);
            } else {
                createPresetButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the outer accessItems directly, so notifyDataSetChanged is enough after that list is
     * replaced or changed.
     */
    private class AccessAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getAccessItem(position);
        }

        @Override
        public int getCount() {

            // With n accessories, diff is (3 − n % 3) % 3, and a result of 0 becomes 3. So n = 4
            // gives 6 cells, n = 3 gives 6 cells and n = 0 gives 3, which always leaves room for
            // the add cell at index n.
            int ret = 3;

            if (accessItems != null) {
                int diff = (3 - accessItems.size() % 3) % 3;
                if (diff == 0) {
                    diff = 3;
                }
                ret = accessItems.size() + diff;
            } else {
                ret = 3;
            }
            return ret;
        }

        /**
         * Returns null for any position at or past the end of the list, including every position
         * when the list is null.
         */
        public AccessItem getAccessItem(int position) {
            AccessItem ret = null;
            if (accessItems != null && position < accessItems.size()) {
                ret = accessItems.get(position);
            } else {
                ret = null;
            }

            return ret;
        }

        /**
         * Type 0 is an accessory, type 1 the add cell at index n (index 0 when the list is null),
         * and type 2 a blank filler.
         */
        public int getItemType(int position) {
            int type = 1;
            if (accessItems != null) {
                if (position < accessItems.size()){
                    type = 0;
                } else if (position == accessItems.size()) {
                    type = 1;
                } else {
                    type = 2;
                }
            } else {
                if (position == 0) {
                    type = 1;
                } else {
                    type = 2;
                }
            }
            return type;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AccessViewHolder accessViewHolder = null;

            // Recycled cells reuse the holder stored in the tag, so every branch below must set
            // visibility explicitly.
            if (convertView == null) {
                accessViewHolder = new AccessViewHolder();
                convertView = View.inflate(activity, R.layout.item_connect_access, null);
                accessViewHolder.container = convertView.findViewById(R.id.item_container);
                accessViewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_access_name);
                accessViewHolder.roomText = (TextView) convertView.findViewById(R.id.tv_room_name);
                accessViewHolder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.iv_access_icon);
                accessViewHolder.batteryIcon = (ImageView) convertView.findViewById(R.id.iv_battery_level);
                accessViewHolder.addIcon = (ImageView) convertView.findViewById(R.id.iv_item_add);
                convertView.setTag(accessViewHolder);
            } else {
                accessViewHolder = (AccessViewHolder) convertView.getTag();
            }

            if (getAccessItem(position) == null) {
                if (getItemType(position) == 1) {
                    accessViewHolder.addIcon.setVisibility(View.VISIBLE);
                } else {
                    accessViewHolder.addIcon.setVisibility(View.INVISIBLE);
                }
                // INVISIBLE rather than GONE keeps empty cells taking up their grid space.
                accessViewHolder.container.setVisibility(View.INVISIBLE);
            } else {
                accessViewHolder.addIcon.setVisibility(View.INVISIBLE);
                accessViewHolder.container.setVisibility(View.VISIBLE);
                bindAccessItem(accessViewHolder, getAccessItem(position));
            }
            return convertView;
        }

        private void bindAccessItem(AccessViewHolder holder, AccessItem item) {
            holder.nameText.setText(item.device_name);
            holder.roomText.setText(item.preset_name);
            holder.iconView.setActualImageResource(AccessItem.getAccIcon(item.device_type));
            // A default icon for the device_type is always set first. When device_model is
            // non-empty, a remote image replaces it.
            if (!TextUtils.isEmpty(item.device_model)) {
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(item.device_model)), holder.iconView);
            }
            // INVISIBLE keeps the name layout steady for accessories that do not report a battery
            // level.
            if (item.battery_level == BatteryLevel.UNSUPPORT.value()) {
                holder.batteryIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.batteryIcon.setVisibility(View.VISIBLE);
                if (item.battery_level == BatteryLevel.FULL.value()) {
                    holder.batteryIcon.setImageResource(R.drawable.icon_battery_level_full);
                } else if (item.battery_level == BatteryLevel.HIGH_80.value()) {
                    holder.batteryIcon.setImageResource(R.drawable.icon_battery_level_high_80);
                } else if (item.battery_level == BatteryLevel.HIGH_75.value()) {
                    holder.batteryIcon.setImageResource(R.drawable.icon_battery_level_high_75);
                } else if (item.battery_level == BatteryLevel.HIGH_50.value()) {
                    holder.batteryIcon.setImageResource(R.drawable.icon_battery_level_high_50);
                } else if (item.battery_level == BatteryLevel.LOW.value()) {
                    holder.batteryIcon.setImageResource(R.drawable.icon_battery_level_low);
                }
            }
        }
    }

    /**
     * Caches the cell's child views so getView does not look them up again on every bind.
     */
    private class AccessViewHolder {
        public View container = null;
        public TextView nameText = null;
        public TextView roomText = null;
        public SimpleDraweeView iconView = null;
        public ImageView batteryIcon = null;
        public ImageView addIcon = null;
    }
}
