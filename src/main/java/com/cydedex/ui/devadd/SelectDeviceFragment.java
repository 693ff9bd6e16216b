/*
 * Builds a selectable device list and, when submit is pressed, sends the chosen device to the next
 * step of the add flow. onCreate turns the "device_list" argument into ListItem rows: grouped
 * under header rows for smart kits, filtered for accessories. DeviceAdapter draws those rows and
 * tracks the single selected one, and submit stays disabled until a row is picked. For smart kits
 * the choice goes to AddDevContinueFragment or NameDevicesFragment. For accessories the device is
 * powered through DeviceApi, after a version check for devType 7, and success moves on to
 * WaitStartFragment. The selection is stored in ListItem.viewType, so a row is redrawn when its
 * type changes.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 选择设备页面，目前有两种使用该页面的场景：
 * 1. 添加配件类设备时， 从扫描到的设备列表中选择设备
 * 2. 智能套件中， 选择要添加的那个设备
 */
@SuppressLint("ValidFragment")
public class SelectDeviceFragment extends AddDevBaseFragment implements View.OnClickListener {

    /**
     * 列表项视图类型：0 普通项，1 选中项，2 新设备标题，3 已绑定设备标题
     */
    static final int[] VIEW_TYPES = new int[] {0, 1, 2, 3};

    /**
     * Fetched lazily the first time an accessory row is bound, then reused for every later name
     * lookup.
     */
    private DeviceManager deviceManager;

    private TextView tipView;
    private View submitButton;
    private ListView deviceList;

    private DeviceAdapter deviceAdapter;

    /**
     * Loading dialog shown just before a bind request; the request's callback dismisses it.
     */
    private Dialog progressDialog;

    /**
     * Packs the flow state and the scanned devices into the arguments; onCreate reads
     * "device_list" back under the same key.
     */
    public static SelectDeviceFragment newInstance(StatusInfo statusInfo, ArrayList<AddDevInfo> deviceList) {
        Logger.logEntry();
        SelectDeviceFragment fragment = new SelectDeviceFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        bundle.putParcelableArrayList("device_list", deviceList);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If statusInfo is neither smart-kit nor accessory, no adapter is built and deviceAdapter
        // stays null.
        ArrayList<AddDevInfo> deviceList = getParcelableListArg("device_list");
        if (statusInfo.isSmartKit()) {
            buildSmartKitItems(deviceList);

        } else if (statusInfo.isAccessory()) {
            buildAccessoryItems(deviceList);
        }
    }

    /**
     * Keeps scan order but drops any device whose devType is 1; every remaining row starts
     * unselected (type 0).
     */
    private void buildAccessoryItems(List<AddDevInfo> deviceList) {

        List<ListItem> itemList = new ArrayList<>();
        for(AddDevInfo info : deviceList) {
            if (info.devType == 1) {
                continue;
            }
            itemList.add(new ListItem(0, info));
        }
        deviceAdapter = new DeviceAdapter(itemList);
    }

    /**
     * New (unbound) devices are pushed to the front, so they end up in reverse scan order, while
     * bound devices are appended after a single type 3 header. Example: A bound, B new, C new
     * gives [3, A], then [B, 3, A], then [C, B, 3, A], and the type 2 header added at the end of
     * the method makes [2, C, B, 3, A].
     */
    private void buildSmartKitItems(List<AddDevInfo> deviceList) {
        LinkedList<ListItem> itemList = new LinkedList<>();

        boolean titleAdded = false;
        boolean hasNewDevice = false;
        for (AddDevInfo device : deviceList) {
            if (device.hasBind()) {
                if (!titleAdded) {
                    titleAdded = true;
                    itemList.addLast(new ListItem(3));
                }
                itemList.addLast(new ListItem(0, device));

            } else {
                hasNewDevice = true;
                itemList.addFirst(new ListItem(0, device));
            }
        }

        // The new-device header is added only after the loop, so it sits ahead of every new
        // device; with no new devices the list starts at the bound header.
        if (hasNewDevice) {
            itemList.addFirst(new ListItem(2));
        }

        deviceAdapter = new DeviceAdapter(itemList);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.devadd_fragment_sel_device, null);
    }

    @Override
    protected void initViews() {

        if (statusInfo.isWireless()) {
            setTitleRes(R.string.title_adddev_add_wireless);

        } else if (statusInfo.isSmartKit()) {
            setTitleRes(R.string.title_adddev_add_smart_kit);

        } else {
            setTitleRes(R.string.title_adddev_add_accessory);
        }

        tipView = (TextView) findView(R.id.tv_tool_tip);
        submitButton = findView(R.id.btn_submit);

        deviceList = (ListView) findView(R.id.lv_device_list);
        deviceList.setAdapter(deviceAdapter);

        // Only accessory mode replaces the tip text; other modes keep the text from the layout.
        if (statusInfo.isAccessory()) {
            tipView.setText(R.string.txt_adddev_add_sel_device_tip);
        }
        // Submit stays disabled until a row click sets a selection; no path clears the selection
        // again.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_submit:
            // Null when no row has been clicked; in smart-kit mode the click then does nothing,
            // and accessory mode also checks item before use.
            ListItem item = deviceAdapter.getSelectedItem();
            if (statusInfo.isSmartKit()) {
                AddDevInfo device = null != item ? item.device : null;
                // A bound device only needs its id recorded before continuing; an unbound one is
                // sent, as a one-item list, to the naming step.
                if (null != device && device.hasBind()) {
                    statusInfo.devId = device.device_id;
                    showOrHideFragment(AddDevContinueFragment.newInstance(statusInfo), true);

                } else if (null != device) {
                    ArrayList<AddDevInfo> list = new ArrayList<>();
                    list.add(device);
                    showOrHideFragment(NameDevicesFragment.newInstance(statusInfo, list), true);
                }
            } else if (statusInfo.isAccessory()) {
                if (null != item && null != item.device) {
                    // Only devType 7 goes through the firmware version check; other accessory
                    // types are bound straight away.
                    if (item.device.devType != 7) {
                        //devType 不为 7 时不需要检测版本
                        progressDialog = DialogUtils.showLoadingDialog(activity);
                        bindDevice(item);
                        return;
                    }

                    if (isVersionSupported(item.device.version)) {
                        progressDialog = DialogUtils.showLoadingDialog(activity);
                        bindDevice(item);
                        return;
                    }
                    // A device with an unsupported version is not bound; the user is offered the
                    // upgrade instead.
                    showForceUpgradeDialog(item);
                }
            }
            break;
        }
    }

    /**
     * Records whether the device is on the new platform, then asks DeviceApi to set its power; the
     * flow only advances from inside the callback.
     */
    private void bindDevice(final ListItem item) {
        statusInfo.is_new_platform_dev = item.device.isNewPlatformDevice == 1;
        DeviceApi.setDevicePower(statusInfo.is_new_platform_dev, item.device.device_id, item.device.devType, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                // The response can arrive after the fragment has left the screen, so nothing is
                // touched unless the fragment is still active.
                if (isStateActive()) {
                    if (null != progressDialog && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (ErrorCodes.isSuccessCode(result)) {
                        // devId and devType are copied into statusInfo only on success, so
                        // WaitStartFragment receives the bound device.
                        statusInfo.devId = item.device.device_id;
                        statusInfo.devType = item.device.devType;
                        showOrHideFragment(WaitStartFragment.newInstance(statusInfo), true);
                    } else {
                        DialogUtils.showResAlertWithListener(activity, R.string.errcode_100100107, R.string.ok, null);
                    }
                }
            }
        });
    }

    /**
     * 判断当前版本是否支持绑定
     *
     * 版本为 v6.2.0.x 且 x 小于 54 时需要强制升级之后才能绑定.
     * @param version
     */
    private boolean isVersionSupported(String version) {
        String[] arrs = version.split("\\.");
        Logger.debug("version=" + version);

        // major is taken from the last part, not the first.
        int major = Integer.parseInt(arrs[arrs.length - 1].trim());
        int mae = Integer.parseInt(arrs[0].trim().substring(1));
        int mi = Integer.parseInt(arrs[1].trim());
        int sub = Integer.parseInt(arrs[2].trim());

        if(mae == 6 && mi == 2 && major < 54 && sub <= 0) {
            return false;
        }

        return true;
    }

    /**
     * The positive button opens UpdateDeviceActivity for this device with request code 6; any
     * other button does nothing in this listener.
     */
    private void showForceUpgradeDialog(final ListItem item) {
        DialogUtils.showMessageWithButtons(
                activity,
                activity.getString(R.string.dlg_force_device_with_accessory_upgrade_content),
                getString(R.string.cancel),
                activity.getString(R.string.dlg_force_upgrade_now),
                false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(activity, UpdateDeviceActivity.class);
                            intent.putExtra("extra_device_id", item.device.device_id);
                            startActivityForResult(intent, 6);
                        }
                    }
                });
    }

    /**
     * One list row: header rows (types 2 and 3) carry no device, while device rows carry one and
     * switch between type 0 and 1 as the selection moves.
     */
    static class ListItem {
        public int viewType;
        public AddDevInfo device;

        public ListItem(int viewType) {
            this(viewType, null);
        }

        public ListItem(int viewType, AddDevInfo device) {
            this.viewType = viewType;
            this.device = device;
        }
    }

    /**
     * Adapter over the prepared rows; it keeps the list it is given and changes each row's
     * viewType in place when the selection moves.
     */
    private class DeviceAdapter extends BaseAdapter {

        /**
         * Points at the one row that currently holds type 1, or null before the first click.
         */
        public ListItem selectedItem = null;

        public final List<ListItem> items;

        public DeviceAdapter(List<ListItem> itemList) {
            this.items = itemList;
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public ListItem getSelectedItem() {
            return selectedItem;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public ListItem getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int arg0) {
            // Every row reports id 0; BaseAdapter's default hasStableIds is false.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Four types, matching the values 0 to 3 that getItemViewType returns from viewType.
            return VIEW_TYPES.length;
        }

        @Override
        public int getItemViewType(int position) {
            return getItemAt(position).viewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = getItemAt(position);

            View view = convertView;
            if (null == view) {
                view = createItemView(item.viewType);
            } else if ((Integer) view.getTag() != item.viewType) {
                view = createItemView(item.viewType);
            }
            bindItemView(view, item, position);

            return view;
        }

        /**
         * Header types become plain TextViews with a fixed title; types 0 and 1 share the same
         * inflated row layout and differ only in the selected state of iv_select.
         */
        private View createItemView(int viewType) {
            View view = null;
            if (2 == viewType) {
                TextView title = new TextView(activity);
                title.setText(R.string.txt_adddev_list_title_newkit);
                view = title;

            } else if (3 == viewType) {
                TextView title = new TextView(activity);
                title.setText(R.string.txt_adddev_list_title_bindkit);
                view = title;

            } else {
                view = View.inflate(activity, R.layout.devadd_item_nvr, null);
            }
            // getView reads this tag back to decide whether the view can be reused.
            view.setTag(Integer.valueOf(viewType));

            return view;
        }

        private void bindItemView(View view, ListItem item, int position) {
            // Header rows need no binding beyond the text set when they were created.
            if (item.viewType == 0 || item.viewType == 1) {
                SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.iv_dev_icon);
                loadDeviceIcon(icon, item.device);

                final TextView deviceIdView = (TextView) view.findViewById(R.id.tv_dev_id);

                if (statusInfo.isSmartKit()) {
                    // Smart-kit rows show the device id in a formatted string; accessory rows show
                    // the name fetched below.
                    deviceIdView.setText(getString(R.string.txt_adddev_devid_prefix, item.device.device_id));
                } else if (statusInfo.isAccessory()) {
                    //load device name
                    if (deviceManager == null) {
                        deviceManager = DeviceManager.getInstance();
                    }

                    if(null != deviceManager) {
                        // The name is filled in asynchronously. Until then the row keeps its
                        // layout text, and a null result leaves it unchanged. The row's tag names
                        // the device it shows, so a late answer for a device whose row was reused
                        // is dropped.
                        final String deviceId = item.device.device_id;
                        deviceIdView.setTag(deviceId);
                        deviceManager.loadDevice(deviceId, new DeviceManager.DeviceCallback() {
                            @Override
                            public void onDevice(DeviceItem deviceItem) {
                                if (deviceItem != null && deviceId.equals(deviceIdView.getTag())) {
                                    deviceIdView.setText(deviceItem.device_name);
                                }
                            }
                        });
                    }
                }

                ImageView imageView = (ImageView) view.findViewById(R.id.iv_select);
                // Reflects the selection stored in viewType; notifyDataSetChanged rebinds the
                // visible rows after each click.
                imageView.setSelected(item.viewType == 1);

                View content = view.findViewById(R.id.item_content);
                // The click handler reads the row from this tag, which each bind overwrites, so a
                // recycled view selects the item it currently shows.
                content.setTag(item);
                content.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ListItem item = (ListItem) v.getTag();
                        // Clicking the already selected row changes nothing; otherwise the old
                        // selection drops back to type 0 and the clicked row becomes type 1.
                        if(null != item && item != selectedItem) {
                            if (null != selectedItem) {
                                selectedItem.viewType = 0;
                            }
                            item.viewType = 1;
                            selectedItem = item;
                            submitButton.setEnabled(true);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the bundled icon for the NVR, DVR or other (IPC) kind first, then hands ImageLoader the
     * URL built from devPicUrl for the same view.
     */
    protected void loadDeviceIcon(SimpleDraweeView iconView, AddDevInfo devItem) {
        if (devItem.isNvr()) {
            iconView.setActualImageResource(R.drawable.dev_icon_nvr);

        } else if (devItem.isDvr()) {
            iconView.setActualImageResource(R.drawable.dev_icon_dvr);

        } else {
            iconView.setActualImageResource(R.drawable.dev_icon_ipc);
        }

        ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(devItem.devPicUrl), iconView);
    }
}
