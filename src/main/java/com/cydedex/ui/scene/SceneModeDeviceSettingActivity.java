/*
 * Shows the devices of one scene mode and lets the user change each device's settings in that
 * mode, or delete the mode itself. Start-up reads the mode from the intent and asks
 * DeviceApi.queryPushAlarms for that mode's items. The result comes back through onResult, where a
 * worker thread groups the items under two header rows, puts owned devices before shared ones and
 * copies air_switch onto type-20 items. The handler then puts the sorted list into pushAlarmItems
 * on the thread that owns the views. SceneModeDeviceAdapter picks one of six row layouts per item,
 * and its nested SwitchAdapter draws the toggle grid of owned devices. Taps send the new value
 * through DeviceApi or a DialogUtils dialog, write it back into pushAlarmItems and redraw the
 * list.
 */
package com.cydedex.ui.scene;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.ContactCache;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.ui.devset.DeviceSettingItemView;
import com.cydedex.ui.devset.DeviceSettingItemView2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *@ClassName   SceneModeDeviceSettingActivity.java
 *@Description 对指定模式下设备属性的操作
 */
public class SceneModeDeviceSettingActivity extends BaseActivity implements HttpCallbacks.ParcelableListCallback<PushAlarmItem> {
    private ListView listView;

    /**
     * Mode read from the intent extra. Its mode_type picks which items are queried, which request
     * the delete menu sends, whether the delete menu is shown, and whether a share change is also
     * applied to local device state.
     */
    private ModeInfo modeInfo;

    private int modePosition; //添加在场景列表的位置

    /**
     * Shared by the initial load and the delete request, so each assignment replaces the dialog
     * the other path would dismiss.
     */
    private Dialog loadingDialog;

    /**
     * Created once in initListView and reused; the handler and the click callbacks all redraw
     * through this same instance.
     */
    private SceneModeDeviceAdapter adapter;

    /**
     * The list the adapters read. The handler replaces its contents, and click and dialog
     * callbacks overwrite entries in it; its size is the row count, header rows included.
     */
    private List<PushAlarmItem> pushAlarmItems;

    /**
     * Filled lazily by ensureDeviceManager; it stays null until the first row needs a device
     * lookup.
     */
    private DeviceManager deviceManager;

    /**
     * Filled lazily by ensureContactManager when an owner name is first resolved.
     */
    private ContactCache contactManager;

    /**
     * Set on the worker thread when any passive item has device_type 20. Only the initializer and
     * that line assign it, so once true it stays true for the rest of the activity.
     */
    private boolean hasHubDevice = false;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity.
     * Messages posted from the sorting thread therefore run here, where the adapter may be
     * touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 100001 is the only message used. It refills and refreshes the list on the thread that
            // created this handler, because the sorted list is built on a worker thread.
            if (msg.what == 100001) {
                // The same list object is cleared and refilled rather than replaced, because the
                // adapter and every SwitchAdapter read pushAlarmItems directly.
                pushAlarmItems.clear();
                pushAlarmItems.addAll((List<PushAlarmItem>) msg.obj);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // The layout must be set before initListView looks up lv_device_list, and modeInfo must be
        // read before setTitle and the query use it.
        setContentView(R.layout.fragment_scene_mode_device_setting);
        modeInfo = (ModeInfo) getParcelableFromExtra("extra_data_mode_info");
        modePosition = getIntFromExtra("extra_data_mode_info_position", 0);
        // Html.fromHtml turns any markup or entities in mode_name into plain text before it
        // becomes the title.
        setTitle(Html.fromHtml(modeInfo.mode_name).toString());
        // Also starts the network load, so modeInfo must already be set here.
        initListView();
    }

    protected void initListView() {
        listView = (ListView) findViewById(R.id.lv_device_list);
        // Starts empty, so the list shows no rows until the handler delivers the sorted items.
        pushAlarmItems = new ArrayList<PushAlarmItem>();
        // The adapter is created before loadModeDevices, so a quick reply always finds a non-null
        // adapter.
        adapter = new SceneModeDeviceAdapter(this);
        listView.setAdapter(adapter);
        loadModeDevices();
    }

    @Override
    public void onResult(int errorCode, final List<PushAlarmItem> items) {
        // The dialog closes before the result is checked. A failed request or a null item list
        // only closes it and leaves the list as it was.
        loadingDialog.dismiss();
        if (ErrorCodes.isSuccess(errorCode)) {
            if(items != null){
                // Sorting runs on a separate thread. pushAlarmItems is cleared and refilled, and
                // the adapter is told, only through the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Two groups are built apart and joined at the end, so every smart-device
                        // row comes before every accessory row.
                        List<PushAlarmItem> listIpc = new ArrayList<PushAlarmItem>();
                        List<PushAlarmItem> listAccessories = new ArrayList<PushAlarmItem>();

                        // Count the shared (non-owner) items already appended to each group. The
                        // insert index below uses them to keep owned items in front of shared
                        // ones.
                        int accessGuestNum = 0;
                        int ipcGuestNum = 0;
                        for (int i = 0; i < items.size(); i++) {
                            PushAlarmItem item = items.get(i);
                            // is_passive 0 puts the item in the smart-device group; any other
                            // value sends it to the accessories group.
                            if (item.is_passive == 0) {
                                // The header is added just before the first item of its group, so
                                // it always sits at index 0. A group with no items gets no header.
                                if (listIpc.size() == 0) {
                                    listIpc.add(createCategoryItem(0));
                                }
                                if (item.is_owner == 1) {
                                    // The item goes just before the shared block. Example: header
                                    // H, then shared G1, owner O1, shared G2, owner O2. G1 gives
                                    // [H,G1] with count 1; O1 goes in at 2-1=1, giving [H,O1,G1];
                                    // G2 gives count 2; O2 goes in at 4-2=2, giving
                                    // [H,O1,O2,G1,G2].
                                    listIpc.add(listIpc.size() - ipcGuestNum, item);
                                }
                                else {
                                    listIpc.add(item);
                                    ipcGuestNum++;
                                }

                            }
                            else {
                                if (item.device_type == 20){
                                    // Checked before the type 17/18 skip, and any passive type-20
                                    // item sets the flag.
                                    hasHubDevice = true;
                                }
                                // The accessory header is added before the type 17/18 check. So if
                                // a group's only passive items have types 17 or 18, the header
                                // still appears with no rows under it.
                                if (listAccessories.size() == 0) {
                                    listAccessories.add(createCategoryItem(1));
                                }
                                if (item.device_type == 17 || item.device_type == 18){
                                    // Items of device_type 17 and 18 are dropped from the display
                                    // and never reach the adapter.
                                    continue;
                                }
                                if (item.is_owner == 1) {
                                    // Same ordering rule as the smart-device group, using this
                                    // group's own shared count.
                                    listAccessories.add(listAccessories.size() - accessGuestNum, item);
                                }
                                else {
                                    listAccessories.add(item);
                                    accessGuestNum++;
                                }
                            }
                        }

                        if (hasHubDevice){
                            // Must run before the list is handed over, because getItemViewType
                            // picks view type 4 or 5 for type-20 owned items from air_switch.
                            attachHubAirSwitch(listIpc, listAccessories);
                        }

                        List<PushAlarmItem> sortedItems = new ArrayList<PushAlarmItem>();
                        sortedItems.addAll(listIpc);
                        sortedItems.addAll(listAccessories);
                        // Message.obtain reuses a pooled message. The sorted list travels in obj
                        // and is read back by the handler's branch for 100001.
                        Message msg = Message.obtain();
                        msg.what = 100001;
                        msg.obj = sortedItems;
                        handler.sendMessage(msg);

                    }
                }).start();

            }
        }
    }

    /**
     * Builds a header row. isFake true makes getItemViewType return 0. Type 0 uses the
     * smart-devices label and 1 the accessories label; any other type leaves catagoryName unset.
     */
    private PushAlarmItem createCategoryItem(int type) {

        PushAlarmItem categoryItem = new PushAlarmItem();
        switch (type) {
            case 0:
                categoryItem.catagoryName = getResources().getString(R.string.txt_scene_mode_catagory_name_smart_devices);
                break;

            case 1:
                categoryItem.catagoryName = getResources().getString(R.string.txt_scene_mode_catagory_name_accessories);
                break;

            default:
                break;
        }
        categoryItem.isFake = true;
        return categoryItem;
    }

    // Copies the air switch state of the device whose physical_id matches the hub_id onto each type-20 accessory
    private void attachHubAirSwitch(List<PushAlarmItem> ipcItems, List<PushAlarmItem> accItems){
        // The outer loop looks only at type-20 accessories. For each one the inner loop stops at
        // the first item in ipcItems whose physical_id equals its hub_id, so a later match is
        // ignored.
        for (int i = 0; i < accItems.size(); i++){
            PushAlarmItem accItem = accItems.get(i);
            if (accItem.device_type != 20){
                continue;
            }
            for (int j = 0; ipcItems != null && j < ipcItems.size(); j++){
                PushAlarmItem hubItem = ipcItems.get(j);
                if (accItem.hub_id.equals(hubItem.physical_id)){
                    accItem.air_switch = hubItem.air_switch;
                    // Stores back the same object it already changed, so the list order and size
                    // stay as they were.
                    accItems.set(i, accItem);
                    break;
                }
            }
        }
    }
    /**
     * Fetches the DeviceManager singleton on first use; each row that looks up a device calls this
     * before deviceManager is dereferenced.
     */
    private void ensureDeviceManager() {
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
    }

    /**
     * The dialog shown here is dismissed in onResult, because this activity itself is the callback
     * for queryPushAlarms.
     */
    private void loadModeDevices() {
        loadingDialog = DialogUtils.showLoadingDialog(this);
        DeviceApi.queryPushAlarms(null, modeInfo.mode_type, this);
    }

    /**
     * Same lazy lookup as ensureDeviceManager, but it returns the cache. The caller still checks
     * the result for null before using it.
     */
    private ContactCache ensureContactManager() {
        if (contactManager == null) {
            contactManager = ContactCache.getInstance();
        }
        return contactManager;
    }

    /**
     * 
     * @ClassName SceneModeDeviceSettingActivity.java
     * @Description 场景模式下设备适配器
     */
    private class SceneModeDeviceAdapter extends BaseAdapter {

        /**
         * Taken from the activity context in the constructor and reused to inflate all six row
         * layouts.
         */
        private LayoutInflater inflater;

        public SceneModeDeviceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public double toDisplayTemperature(double temperatureF)
        {
            // Language type 2 (Celsius) returns the value unchanged. Any other goes through
            // celsiusToFahrenheit.
            return TextUtil.getLanguageType() == 2 ? temperatureF : TextUtil.celsiusToFahrenheit(temperatureF);
        }

        @Override
        public int getCount() {
            // Guards the short time before initListView creates the list; after that the count
            // follows pushAlarmItems, header rows included.
            if (pushAlarmItems != null) {
                return pushAlarmItems.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return pushAlarmItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id; items have no separate stable id here.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must stay at least one more than the largest value getItemViewType returns (5).
            // ListView only hands getView a recycled row of the same type, so the holder read from
            // the tag was built for that row's layout.
            return 6;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: a header gives 0; an owned item of type 19 gives 3; an owned type-20 item
            // with air_switch 0 gives 4 and with any other value gives 5; any other owned item
            // gives 1; every non-owner item gives 2, whatever its device_type.
            PushAlarmItem pushitem = pushAlarmItems.get(position);
            int type = 2;
            if (pushitem.isFake) {
                type = 0;
            }
            else if (pushitem.is_owner == 1) {
                if(pushitem.device_type == 19){
                    type = 3;
                }else if (pushitem.device_type == 20){
                    type = pushitem.air_switch == 0 ? 4 : 5;
                }else {
                    type = 1;
                }
            }
            return type;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each case inflates its own layout only when convertView is null and keeps its views
            // in a DeviceViewHolder tag. It then rebinds every field on each call, because
            // recycled rows still show the previous item.
            switch (getItemViewType(position)) {
                case 0:
                    if (convertView == null) {
                        // The header row keeps no holder; the label view is looked up again on
                        // each bind.
                        convertView = inflater.inflate(R.layout.item_scene_mode_device_setting_category, null);
                    }
                    ((TextView) convertView.findViewById(R.id.tv_catagory)).setText(((PushAlarmItem) getItem(position)).catagoryName);
                    break;

                case 1: {
                    final DeviceViewHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.item_scene_mode_device_setting_normal, null);
                        holder = new DeviceViewHolder();
                        holder.image = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_img);
                        holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                        holder.switchGrid = (GridView) convertView.findViewById(R.id.gv_items);
                        convertView.setTag(holder);
                    } else {
                        holder = (DeviceViewHolder) convertView.getTag();
                    }
                    // Type 1 rows are owned, non-thermostat devices. They show an icon, a name and
                    // a grid of toggles built from the item's switches map.
                    final PushAlarmItem pushAlarmItem = pushAlarmItems.get(position);
                    if (pushAlarmItem != null) {
                        holder.nameText.setText(pushAlarmItem.device_name);
                        // A fixed icon is chosen from pushAlarmItem.type. The default branch uses
                        // the camera icon for active devices and
                        // AccessItem.getAccIcon(device_type) for passive ones.
                        switch (pushAlarmItem.type) {
                            case 1:
                                holder.image.setActualImageResource(R.drawable.dev_icon_nvr);
                                break;
                            case 2:
                                holder.image.setActualImageResource(R.drawable.dev_icon_dvr);
                                break;
                            case 3:
                            case 8:
                                holder.image.setActualImageResource(R.drawable.dev_icon_bell);
                                break;
                            case 6:
                            case 14:
                                holder.image.setActualImageResource(R.drawable.dev_icon_lamp);
                                break;
                            case 7:
                                holder.image.setActualImageResource(R.drawable.dev_icon_pivot);
                                break;
                            case 28:
                                holder.image.setActualImageResource(R.drawable.dev_icon_curtain);
                                break;
                            default:
                                if (pushAlarmItem.is_passive == 0) {
                                    holder.image.setActualImageResource(R.drawable.dev_icon_ipc);
                                } else {
                                    holder.image.setActualImageResource(AccessItem.getAccIcon(pushAlarmItem.device_type));
                                }
                                break;
                        }
                        // A non-empty device_model replaces the fixed icon with a remote icon at
                        // once. When it is empty, only active devices fetch their DeviceItem and
                        // load an icon from its model, and passive ones keep the fixed icon.
                        if (TextUtil.isStringEmpty(pushAlarmItem.device_model)) {
                            if (pushAlarmItem.is_passive == 0) {
                                ensureDeviceManager();
                                deviceManager.fetchDevice(pushAlarmItem.physical_id, new DeviceManager.DeviceCallback() {
                                    @Override
                                    public void onDevice(DeviceItem deviceItem) {
                                        if(deviceItem != null){
                                            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(deviceItem.device_model)), holder.image);
                                        }
                                    }
                                });
                            }
                        } else {
                            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(pushAlarmItem.device_model)), holder.image);
                        }

                        if (pushAlarmItem.switches.size() > 0) {

                            // Pads the switches up to a full row of three
                            if (pushAlarmItem.switches.size() <= 3) {
                                // Example: 1 switch gives 1%3=1 and needComplement 2, so keys 0
                                // and 1 are added; 2 switches give key 0; 3 switches give 3%3=0,
                                // needComplement 3, and the loop condition stops at once.
                                int needComplement = pushAlarmItem.switches.size() % 3;
                                needComplement = 3 - needComplement;
                                for (int i = 0; needComplement != 3 && i < needComplement; i++) {
                                    // The padding keys are 0 and 1. SwitchAdapter treats switch
                                    // types 0 and 1 as empty cells and makes them INVISIBLE, so
                                    // they fill grid slots without showing anything. Putting the
                                    // same key again on a later bind adds no new entry.
                                    pushAlarmItems.get(position).switches.put(i + 0, -1);
                                }
                            }
                            // A new SwitchAdapter is set on each bind. It holds only the row
                            // position and reads the item from pushAlarmItems each time.
                            holder.switchGrid.setAdapter(new SwitchAdapter(position));
                        }
                    }
                }
                    break;

                case 2: {
                    final DeviceViewHolder holder;
                    if (convertView == null) {
                        // Type 2 rows are shared devices. They show the owner line, an alarm
                        // toggle and a placeholder view, but no toggle grid.
                        convertView = inflater.inflate(R.layout.item_scene_mode_device_setting_share, null);
                        holder = new DeviceViewHolder();
                        holder.image = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_img);
                        holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                        holder.shareItem = (DeviceSettingItemView) convertView.findViewById(R.id.item_share);
                        holder.alertItem = (DeviceSettingItemView) convertView.findViewById(R.id.item_alert);
                        holder.fakeItem = (DeviceSettingItemView) convertView.findViewById(R.id.item_fake);
                        // Text sizes are set only when the row is inflated; a recycled row keeps
                        // them.
                        holder.shareItem.setNameTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        holder.alertItem.setTurnTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                        holder.alertItem.setNameTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        convertView.setTag(holder);
                    } else {
                        holder = (DeviceViewHolder) convertView.getTag();
                    }
                    final PushAlarmItem pushItem = pushAlarmItems.get(position);
                    if (pushItem != null) {
                        holder.nameText.setText(pushItem.device_name);
                        // Same icon mapping as type 1, except that type 28 has no case here and
                        // the default branch gives passive devices the generic accessory icon.
                        switch (pushItem.type) {
                            case 1:
                                holder.image.setActualImageResource(R.drawable.dev_icon_nvr);
                                break;
                            case 2:
                                holder.image.setActualImageResource(R.drawable.dev_icon_dvr);
                                break;
                            case 3:
                            case 8:
                                holder.image.setActualImageResource(R.drawable.dev_icon_bell);
                                break;
                            case 6:
                            case 14:
                                holder.image.setActualImageResource(R.drawable.dev_icon_lamp);
                                break;
                            case 7:
                                holder.image.setActualImageResource(R.drawable.dev_icon_pivot);
                                break;
                            default:
                                if (pushItem.is_passive == 0) {
                                    holder.image.setActualImageResource(R.drawable.dev_icon_ipc);
                                } else {
                                    holder.image.setActualImageResource(R.drawable.icon_device_accessory);
                                }
                                break;
                        }
                        holder.alertItem.setNameText(R.string.txt_item_device_mode_alert);
                        holder.alertItem.setIconDrawable(R.drawable.devset_push_alarms);
                        holder.alertItem.setShowTurn(true);
                        // With alarm_push 1 the toggle shows off and the item is not selected; any
                        // other value, including 0, shows on.
                        holder.alertItem.setTurnOn(pushItem.alarm_push != 1);
                        holder.alertItem.setSelected(pushItem.alarm_push != 1);
                        // The share line is greyed out with a placeholder "from" text.
                        // bindOwnerName replaces it once the device lookup returns.
                        holder.shareItem.setIconDrawable(R.drawable.devset_mode_share_disable);
                        holder.shareItem.setNameColorGray();
                        Logger.debug("hello pushAlarmItem.device_model=" + pushItem.device_model);
                        holder.shareItem.setNameText(R.string.txt_item_device_mode_from);
                        // Active devices are looked up by their own physical_id. Passive ones are
                        // looked up below by hub_id, and that lookup only fills the owner name.
                        if (pushItem.is_passive == 0) {
                            ensureDeviceManager();
                            deviceManager.fetchDevice(pushItem.physical_id, new DeviceManager.DeviceCallback() {

                                @Override
                                public void onDevice(DeviceItem deviceItem) {
                                    if (deviceItem != null) {
                                        bindOwnerName(holder, deviceItem);
                                        // When the model text equals the device name, the icon URL
                                        // is built from the fetched DeviceItem's model; otherwise
                                        // from the item's own device_model.
                                        if (pushItem.device_model.equals(pushItem.device_name) ){
                                            ImageLoader.setViewImage(
                                                    ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(deviceItem.device_model)), holder.image);
                                        }else {
                                            ImageLoader.setViewImage(
                                                    ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(pushItem.device_model)), holder.image);
                                        }
                                    }

                                }
                            });
                        } else {
                            ensureDeviceManager();
                            deviceManager.fetchDevice(pushItem.hub_id, new DeviceManager.DeviceCallback() {

                                @Override
                                public void onDevice(DeviceItem deviceItem) {
                                    if (deviceItem != null) {
                                        bindOwnerName(holder, deviceItem);
                                    }

                                }
                            });
                        }
                        // The opposite value is worked out at bind time and captured by the
                        // listener. Example: alarm_push 1 sends 0; 0 or any other value sends 1.
                        // Each redraw rebinds, so the captured value follows the stored one.
                        final int newAlarmPush = pushItem.alarm_push == 1 ? 0 : 1;
                        holder.alertItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // mContext comes from BaseActivity; the loading dialog stays up
                                // until setModeValue calls back.
                                final Dialog dialog = DialogUtils.showLoadingDialogRes(mContext, R.string.txt_wait_loading);
                                DeviceApi.setModeValue(pushItem.physical_id, pushItem.device_type, pushItem.mode_type, "alarm_push", newAlarmPush,
                                        new HttpCallbacks.ResultCallback() {

                                            @Override
                                            public void onResult(int errorCode) {
                                                dialog.dismiss();
                                                if (ErrorCodes.isSuccess(errorCode)) {
                                                    // The local value changes only after the server
                                                    // reports success. On failure the toggle keeps its
                                                    // old state and a toast is shown.
                                                    pushItem.alarm_push = newAlarmPush;
                                                    pushAlarmItems.set(position, pushItem);
                                                    adapter.notifyDataSetChanged();
                                                } else {
                                                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                                                }
                                            }
                                        });
                            }
                        });
                        // Device types 15 and 16 hide the alarm toggle with GONE. They make the
                        // placeholder INVISIBLE, which keeps its space in the layout; other types
                        // swap the two.
                        if(pushItem.device_type == 16 || pushItem.device_type == 15){
                            holder.alertItem.setVisibility(View.GONE);
                            holder.fakeItem.setVisibility(View.INVISIBLE);
                        }else {
                            holder.alertItem.setVisibility(View.VISIBLE);
                            holder.fakeItem.setVisibility(View.GONE);
                        }
                    }
                }
                    break;

                case 3: {
                    final DeviceViewHolder holder;
                    if (convertView == null) {
                        // Type 3 rows are owned device_type 19 items. Their one control opens the
                        // thermostat dialog, and its summary line depends on air_switch and
                        // work_mode.
                        convertView = inflater.inflate(R.layout.item_scene_mode_device_setting_thermostat_big, null);
                        holder = new DeviceViewHolder();
                        holder.image = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_img);
                        holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                        holder.normalItem = (DeviceSettingItemView) convertView.findViewById(R.id.item_normal);
                        holder.normalItem.setTurnTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                        holder.normalItem.setNameTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        convertView.setTag(holder);
                    } else {
                        holder = (DeviceViewHolder) convertView.getTag();
                    }

                    final PushAlarmItem thermostat = pushAlarmItems.get(position);
                    if (thermostat != null) {
                        holder.nameText.setText(thermostat.device_name);
                        holder.image.setActualImageResource(R.drawable.dev_icon_thermostat);
                    }

                    // The turn indicator is always shown as on. The state is carried by the
                    // selected flag and the name text.
                    holder.normalItem.setShowTurn(true);
                    holder.normalItem.setTurnOn(true);
                    holder.normalItem.setIconDrawable(R.drawable.devset_mode_thermostat_big);

                    // air_switch 0 shows the fixed off text and marks the control selected.
                    // Otherwise the text shows the target temperature of the current work_mode.
                    if(thermostat.air_switch == 0){
                        holder.normalItem.setSelected(true);
                        holder.normalItem.setNameText(getResources().getString(R.string.txt_item_device_mode_thermostat_big));
                    }else {
                        holder.normalItem.setSelected(false);
                        switch (thermostat.work_mode){
                            case 0:
                                // work_mode 0 to 3 pick cool_temp, heat_temp, dry_temp or
                                // ven_temp, each passed through toDisplayTemperature. Any other
                                // work_mode leaves the name text from the previous bind.
                                holder.normalItem.setNameText(String.format(getString(R.string.txt_scene_mode_thermostat_big_cool_to), toDisplayTemperature(thermostat.cool_temp)));
                                break;

                            case 1:
                                holder.normalItem.setNameText(String.format(getString(R.string.txt_scene_mode_thermostat_big_heat_to), toDisplayTemperature(thermostat.heat_temp)));
                                break;

                            case 2:
                                holder.normalItem.setNameText(String.format(getString(R.string.txt_scene_mode_thermostat_big_dry_to), toDisplayTemperature(thermostat.dry_temp)));
                                break;

                            case 3:
                                holder.normalItem.setNameText(String.format(getString(R.string.txt_scene_mode_thermostat_big_ventilation_to), toDisplayTemperature(thermostat.ven_temp)));
                                break;

                            default:break;
                        }
                    }

                    holder.normalItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogUtils.showThermostatDialog(mContext, thermostat, new DialogUtils.ThermostatCallback() {
                                @Override
                                public void onThermostatChanged(int switchOn, int workMode, double coolTemperature, double heatTemperature, double dryTemperature, double venTemperature) {
                                    // All six values from the dialog are stored locally at once;
                                    // no request is sent from this callback.
                                    thermostat.air_switch = switchOn;
                                    thermostat.work_mode = workMode;
                                    thermostat.cool_temp = coolTemperature;
                                    thermostat.heat_temp = heatTemperature;
                                    thermostat.dry_temp = dryTemperature;
                                    thermostat.ven_temp = venTemperature;
                                    pushAlarmItems.set(position, thermostat);
                                    // Copies the new air_switch to every item whose hub_id equals
                                    // this thermostat's physical_id. After notifyDataSetChanged
                                    // those owned type-20 rows move between view types 4 and 5.
                                    for (int i = 0; i < pushAlarmItems.size(); i++){
                                        PushAlarmItem hubItem = pushAlarmItems.get(i);
                                        if (hubItem.hub_id.equals(thermostat.physical_id)){
                                            hubItem.air_switch = thermostat.air_switch;
                                            pushAlarmItems.set(i, hubItem);
                                        }
                                    }
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });

                }
                    break;

                case 4: {
                    final DeviceViewHolder holder;
                    if (convertView == null) {
                        // Type 4 rows are owned type-20 items whose air_switch is 0. They show
                        // fixed text, the turn indicator is hidden, and no click listener is set
                        // here.
                        convertView = inflater.inflate(R.layout.item_scene_mode_device_setting_thermostat_small_off, null);
                        holder = new DeviceViewHolder();
                        holder.image = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_img);
                        holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                        holder.smallOffItem = (DeviceSettingItemView) convertView.findViewById(R.id.item_normal);
                        holder.smallOffItem.setTurnTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                        holder.smallOffItem.setNameTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        convertView.setTag(holder);
                    } else {
                        holder = (DeviceViewHolder) convertView.getTag();
                    }

                    final PushAlarmItem thermostat = pushAlarmItems.get(position);
                    if (thermostat != null) {
                        holder.nameText.setText(thermostat.device_name);
                        holder.image.setActualImageResource(R.drawable.dev_icon_thermostat);
                    }
                    // The turn indicator is hidden because this layout only reports the off state.
                    holder.smallOffItem.setShowTurn(false);
                    holder.smallOffItem.setIconDrawable(R.drawable.devset_mode_thermostat_small_off);
                    holder.smallOffItem.setNameText(getResources().getString(R.string.txt_item_device_mode_thermostat_small_off));

                }
                    break;

                case 5: {
                    final DeviceViewHolder holder;
                    if (convertView == null) {
                        // Type 5 rows are owned type-20 items whose air_switch is not 0. They use
                        // DeviceSettingItemView2 and open the vent dialog.
                        convertView = inflater.inflate(R.layout.item_scene_mode_device_setting_thermostat_small_on, null);
                        holder = new DeviceViewHolder();
                        holder.image = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_img);
                        holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                        holder.smallOnItem = (DeviceSettingItemView2) convertView.findViewById(R.id.item_normal);
                        holder.smallOnItem.setTurnTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                        holder.smallOnItem.setNameTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        convertView.setTag(holder);
                    } else {
                        holder = (DeviceViewHolder) convertView.getTag();
                    }

                    final PushAlarmItem thermostat = pushAlarmItems.get(position);
                    if (thermostat != null) {
                        holder.nameText.setText(thermostat.device_name);
                        holder.image.setActualImageResource(R.drawable.dev_icon_thermostat);
                    }
                    holder.smallOnItem.setShowTurn(true);
                    holder.smallOnItem.setIconDrawable(R.drawable.devset_mode_thermostat_small);
                    // vent_switch 0 shows the off text; any other value shows the set temperature.
                    if(thermostat.vent_switch == 0){
                        holder.smallOnItem.setSelected(true);
                        holder.smallOnItem.setNameText(getResources().getString(R.string.txt_item_device_mode_thermostat_small_on_vent_off));
                    }else {
                        holder.smallOnItem.setSelected(false);
                        // The (int) cast drops the fraction. Example: a converted value of 71.6 is
                        // shown as 71.
                        holder.smallOnItem.setNameText(String.format(getResources().getString(R.string.txt_item_device_mode_thermostat_small_on_set_to), (int)toDisplayTemperature(thermostat.temperature)));
                    }
                    // The turn text follows vent_switch: 0 off, 1 always on, 2 auto. Any other
                    // value leaves the turn text from the previous bind.
                    switch (thermostat.vent_switch){
                        case 0:
                            holder.smallOnItem.setTurnText(R.string.txt_item_device_mode_thermostat_small_on_off);
                            break;

                        case 1:
                            holder.smallOnItem.setTurnText(R.string.txt_item_device_mode_thermostat_small_on_always_on);
                            break;

                        case 2:
                            holder.smallOnItem.setTurnText(R.string.txt_item_device_mode_thermostat_small_on_auto);
                            break;

                        default:break;
                    }
                    holder.smallOnItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogUtils.showVentDialog(mContext, thermostat, new DialogUtils.VentCallback() {
                                @Override
                                public void onVentChanged(int switchOn, double temperature) {
                                    // Only vent_switch and temperature change. air_switch is
                                    // untouched, so the row stays view type 5 after the redraw.
                                    thermostat.vent_switch = switchOn;
                                    thermostat.temperature = temperature;
                                    pushAlarmItems.set(position, thermostat);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });

                }
                    break;

                default:
                    break;
            }
            return convertView;
        }

        /**
         * Sets the owner text at once from from_email, or from owner_id when the email is empty.
         * It then asks ContactCache for the owner's contact and overwrites the text with
         * showName() when one is returned.
         */
        private void bindOwnerName(final DeviceViewHolder holder, DeviceItem deviceItem) {
            if (deviceItem != null) {
                String format = mContext.getString(R.string.txt_item_device_mode_from);
                String ownerName = TextUtils.isEmpty(deviceItem.from_email) ? String.format(format, deviceItem.owner_id) : String.format(format,
                        deviceItem.from_email);
                
                holder.shareItem.setNameText(ownerName);
                // ensureContactManager is called twice, but it returns the same cached instance
                // after the first call.
                if (ensureContactManager() != null) {
                    ensureContactManager().getContactById(deviceItem.owner_id, new ContactCache.ContactItemCallback() {

                        @Override
                        public void onContact(ContactInfo info) {
                            if (info != null) {
                                String ownerName = info.showName();
                                String format = mContext.getString(R.string.txt_item_device_mode_from);
                                ownerName = String.format(format, ownerName);
                                holder.shareItem.setNameText(ownerName);
                            }

                        }
                    });
                }
            }

        }

        /**
         * 
         * @ClassName SceneModeDeviceSettingActivity.java
         * @Description 设备输出接口适配器
         */
        class SwitchAdapter extends BaseAdapter {
            /**
             * Row index in pushAlarmItems whose switches map this grid draws.
             */
            private final int position;

            public SwitchAdapter(int position) {
                this.position = position;
            }

            @Override
            public int getCount() {
                // One cell per switches entry, padding keys 0 and 1 included.
                if (pushAlarmItems != null && pushAlarmItems.get(position) != null) {
                    return pushAlarmItems.get(position).switches.size();
                }
                return 0;
            }

            @Override
            public Object getItem(int i) {
                // Returns the key at position i in keySet iteration order. An out-of-range i
                // returns 0, which getView treats like padding.
                int index = 0;
                for (Integer item : pushAlarmItems.get(position).switches.keySet()) {
                    if (index == i) {
                        return item;
                    }
                    index++;
                }
                return 0;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(final int index, View convertView, ViewGroup viewGroup) {
                SwitchViewHolder holder;
                String attrName = null;
                int attroff = 0;
                if (convertView == null) {
                    convertView = View.inflate(SceneModeDeviceSettingActivity.this, R.layout.item_scene_mode_device_setting_normal_item, null);
                    holder = new SwitchViewHolder();
                    holder.itemView = (DeviceSettingItemView) convertView.findViewById(R.id.item);
                    holder.itemView.setTurnTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                    holder.itemView.setNameTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    convertView.setTag(holder);
                }
                else {
                    holder = (SwitchViewHolder) convertView.getTag();
                }
                final PushAlarmItem pushItem = pushAlarmItems.get(position);
                // The map key is the switch type. It chooses the attribute name sent to the
                // server, the value a tap sends, and how the cell is drawn.
                final Integer switchType = (Integer) getItem(index);
                // Visibility is reset first, because a recycled cell may have been hidden by a -1
                // value or by padding.
                holder.itemView.setVisibility(View.VISIBLE);
                switch (switchType) {
                    case 2:
                        attrName = "device_on";
                        // attroff is the value a tap sends. Example: device_on 1 sends 0, and 0
                        // sends 1. A value of -1 hides the cell instead of showing it.
                        attroff = pushItem.device_on == 1 ? 0 : 1;
                        if (pushItem.device_on != -1) {
                            holder.itemView.setNameText(getResources().getString(R.string.txt_item_device_mode_camera));
                            holder.itemView.setIconDrawable(R.drawable.devset_mode_camera);
                            holder.itemView.setShowTurn(true);
                            holder.itemView.setTurnOn(pushItem.device_on != 1);
                            holder.itemView.setSelected(pushItem.device_on != 1);
                        }
                        else {
                            holder.itemView.setVisibility(View.GONE);
                        }
                        break;

                    case 3:
                        attrName = "use_on";
                        attroff = pushItem.use_on == 1 ? 0 : 1;
                        if (pushItem.use_on != -1) {
                            holder.itemView.setNameText(getResources().getString(R.string.txt_item_device_mode_accessory));
                            holder.itemView.setIconDrawable(R.drawable.devset_mode_accessory);
                            holder.itemView.setShowTurn(true);
                            // use_on 0 or below shows the toggle on; 1 shows it off and a tap
                            // sends 0.
                            holder.itemView.setTurnOn(pushItem.use_on <= 0);
                            holder.itemView.setSelected(pushItem.use_on <= 0);
                        }
                        else {
                            holder.itemView.setVisibility(View.GONE);
                        }
                        break;

                    case 4:
                        attrName = "alarm_push";
                        attroff = pushItem.alarm_push == 1 ? 0 : 1;
                        // alarm_push -1 or 3 hides the cell; otherwise the toggle shows on for
                        // values 0 or below.
                        if (pushItem.alarm_push != -1&&(pushItem.alarm_push!=3)) {
                            holder.itemView.setNameText(getResources().getString(R.string.txt_item_device_mode_alert));
                            holder.itemView.setIconDrawable(R.drawable.devset_push_alarms);
                            holder.itemView.setShowTurn(true);
                            holder.itemView.setTurnOn(pushItem.alarm_push <= 0);
                            holder.itemView.setSelected(pushItem.alarm_push <= 0);
                        }
                        else {
                            holder.itemView.setVisibility(View.GONE);
                        }
                        break;

                    case 5:
                        attrName = "share_on";
                        attroff = pushItem.share_on == 1 ? 0 : 1;
                        // Same pattern as device_on: -1 hides the cell, 1 shows off, and any other
                        // value shows on.
                        if (pushItem.share_on != -1) {
                            holder.itemView.setNameText(getResources().getString(R.string.txt_item_device_mode_share));
                            holder.itemView.setIconDrawable(R.drawable.devset_mode_share);
                            holder.itemView.setShowTurn(true);
                            holder.itemView.setTurnOn(pushItem.share_on != 1);
                            holder.itemView.setSelected(pushItem.share_on != 1);
                        }
                        else {
                            holder.itemView.setVisibility(View.GONE);
                        }
                        break;
                    case 8:
                        // Curtain and sheer cells set no attroff. Their tap opens the curtain
                        // dialog rather than sending a toggle, and their selected state follows
                        // the mode below.
                        attrName = "curtain";
                        holder.itemView.setNameText(getResources().getString(R.string.txt_item_device_mode_curtain));
                        holder.itemView.setIconDrawable(R.drawable.devset_mode_curtain);
                        holder.itemView.setShowTurn(true);
                        holder.itemView.getTvTurn().setSelected(false);
                        holder.itemView.getTvName().setSelected(false);
                        holder.itemView.getIcon().setSelected(false);
                        // The three views are cleared to unselected first; only mode 2 marks them
                        // selected. Any other curtain_mode keeps the turn text a recycled cell
                        // already showed.
                        switch(pushItem.curtain_mode){
                            case 0:
                                holder.itemView.getTvTurn().setText(R.string.fragment_curtain_setting_tbv_still);
                                break;
                            case 1:
                                holder.itemView.getTvTurn().setText(R.string.fragment_curtain_setting_tbv_open);
                                break;
                            case 2:
                                holder.itemView.getTvTurn().setText(R.string.fragment_curtain_setting_tbv_close);
                                holder.itemView.getTvTurn().setSelected(true);
                                holder.itemView.getTvName().setSelected(true);
                                holder.itemView.getIcon().setSelected(true);
                                break;
                        }
                        break;
                    case 9:
                        attrName = "sheer";
                        holder.itemView.setNameText(getResources().getString(R.string.txt_item_device_mode_sheer));
                        holder.itemView.setIconDrawable(R.drawable.devset_mode_sheer);
                        holder.itemView.setShowTurn(true);
                        holder.itemView.getTvTurn().setSelected(false);
                        holder.itemView.getTvName().setSelected(false);
                        holder.itemView.getIcon().setSelected(false);
                        // Same display rule as the curtain cell, read from screen_mode.
                        switch(pushItem.screen_mode){
                            case 0:
                                holder.itemView.getTvTurn().setText(R.string.fragment_curtain_setting_tbv_still);
                                break;
                            case 1:
                                holder.itemView.getTvTurn().setText(R.string.fragment_curtain_setting_tbv_open);
                                break;
                            case 2:
                                holder.itemView.getTvTurn().setText(R.string.fragment_curtain_setting_tbv_close);
                                holder.itemView.getTvTurn().setSelected(true);
                                holder.itemView.getTvName().setSelected(true);
                                holder.itemView.getIcon().setSelected(true);
                                break;
                        }
                        break;
                }

                // Padding types 0 and 1 get no listener and are made INVISIBLE in the else branch,
                // so they take their grid slot but show nothing.
                if (switchType != 0&&switchType!=1) {
                    final String fAttrName = attrName;
                    final int fAttroff = attroff;
                    holder.itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if(switchType == 8){
                                // Passing 0 opens the curtain part of the dialog; only the curtain
                                // value it returns is stored, and only locally.
                                DialogUtils.showCurtainDialog(mContext, pushItem, 0, new DialogUtils.CurtainCallback() {
                                    @Override
                                    public void onCurtainChanged(int curtain, int sheer, int led) {
                                        pushItem.curtain_mode = curtain;
                                        pushAlarmItems.set(position, pushItem);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }else if (switchType == 9) {
                                // Passing 1 opens the sheer part; only the sheer value it returns
                                // is stored into screen_mode.
                                DialogUtils.showCurtainDialog(mContext, pushItem, 1, new DialogUtils.CurtainCallback() {
                                    @Override
                                    public void onCurtainChanged(int curtain, int sheer, int led) {
                                        pushItem.screen_mode = sheer;
                                        pushAlarmItems.set(position, pushItem);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }else if(pushItem.device_type == 13 || pushItem.device_type == 11 || pushItem.device_type == 12) {
                                ResourceHelper.showShortToastRes(R.string.sould_light_force_on_device);
                            } else {

                                final Dialog dialog = DialogUtils.showLoadingDialogRes(mContext, R.string.txt_wait_loading);
                                // Sends the attribute name and the toggled value captured at bind
                                // time. The listener keeps the pushItem it was bound to, so it
                                // writes back into that item object.
                                DeviceApi.setModeValue(pushItem.physical_id, pushItem.device_type, pushItem.mode_type, fAttrName, fAttroff, new HttpCallbacks.ResultCallback() {

                                    @Override
                                    public void onResult(int errorCode) {
                                        dialog.dismiss();
                                        if (ErrorCodes.isSuccess(errorCode)) {

                                            // The switch type is read again from the map by cell
                                            // index to choose which field to update. Types other
                                            // than 2 to 5 change nothing, but the list is still
                                            // redrawn.
                                            Integer type = (Integer) getItem(index);
                                            switch (type) {
                                                case 2:
                                                    pushItem.device_on = fAttroff;
                                                    break;

                                                case 3:
                                                    pushItem.use_on = fAttroff;
                                                    break;

                                                case 4:
                                                    pushItem.alarm_push = fAttroff;
                                                    break;

                                                case 5:
                                                    pushItem.share_on = fAttroff;
                                                    break;

                                                default:
                                                    break;
                                            }
                                            pushAlarmItems.set(position, pushItem);
                                            adapter.notifyDataSetChanged();
                                            // Only when this mode is the current scene mode stored
                                            // under key_current_scene_mode, and only for share_on
                                            // (type 5), is the new value also applied to the local
                                            // device through DeviceManager.setShareOnLocal.
                                            if (modeInfo.mode_type == UserPrefs.getInt("key_current_scene_mode", 0)) {
                                                if (type == 5) {
                                                    DeviceManager.getInstance().fetchDevice(pushItem.physical_id, new DeviceManager.DeviceCallback() {

                                                        @Override
                                                        public void onDevice(DeviceItem deviceItem) {
                                                            if (deviceItem != null) {
                                                                DeviceManager.getInstance().setShareOnLocal(deviceItem,
                                                                        "share_on", fAttroff);
                                                            }

                                                        }
                                                    });
                                                }
                                            }
                                        }
                                        else {

                                            ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                else {
                    holder.itemView.setVisibility(View.INVISIBLE);
                }
                return convertView;
            }

            /**
             * 
             * @ClassDetail(设备输出接口控制的具体对象)
             */
            class SwitchViewHolder {
                public DeviceSettingItemView itemView;
            }
        }

        /**
         * 摄像机item对象
         * @ClassDetail 摄像机，传感器，联网模块的显示item对象
         */
        class DeviceViewHolder {
            /**
             * One holder type serves all row layouts; each view type fills only the fields its
             * layout has, and the rest stay null.
             */
            DeviceSettingItemView shareItem;

            DeviceSettingItemView alertItem;

            DeviceSettingItemView fakeItem;

            DeviceSettingItemView normalItem;

            DeviceSettingItemView smallOffItem;

            DeviceSettingItemView2 smallOnItem;

            SimpleDraweeView image;

            TextView nameText;

            GridView switchGrid;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item id 3 is the key that onOptionsItemSelected and onPrepareOptionsMenu use to
        // find this delete action.
        MenuItem item = menu.add(0, 3, 0, getString(R.string.delete));
        item.setIcon(R.drawable.menu_icon_delete);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any 100001 message still queued, so a sorted list that was already posted is not
        // applied after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            // Nothing is sent until the user confirms. Cancel only closes the dialog.
            DialogUtils.showResConfirm(this, R.string.dlg_txt_delete_this_mode, R.string.cancel, R.string.txt_confirm,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Reuses the loadingDialog field, replacing the load dialog
                                // reference; this one can be cancelled by the user.
                                loadingDialog = DialogUtils.showLoadingDialog(SceneModeDeviceSettingActivity.this);
                                loadingDialog.setCancelable(true);
                                // Sends a request for this mode_type. Local removal and the result
                                // to the caller happen only on success; on failure a toast is
                                // shown and the activity stays open.
                                AccountManager2.fetchModeSchedules(modeInfo.mode_type, new HttpRequestManager.ResultCallback() {


                                    @Override
                                    public void onHttpResult(int errorCode, JSONObject result) {
                                        loadingDialog.dismiss();
                                        if (ErrorCodes.isSuccess(errorCode)) {
                                            // The mode is removed locally, and modePosition is
                                            // returned with RESULT_OK so the caller can drop that
                                            // entry from its list.
                                            ModeInfo.delModeInfo(modeInfo.mode_type);
                                            Intent intent = new Intent();
                                            intent.putExtra("extra_data_mode_info_position", modePosition);
                                            SceneModeDeviceSettingActivity.this.setResult(RESULT_OK, intent);
                                            SceneModeDeviceSettingActivity.this.finish();
                                        }
                                        else {
                                            ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                                        }
                                    }
                                });
                            }
                        }
                    });
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem deleteItem = menu.findItem(3);
        // Delete is shown for every mode except types 0, 1, 2 and 127; for those the menu item is
        // hidden.
        if (modeInfo.mode_type != 0 && modeInfo.mode_type != 1
                && modeInfo.mode_type != 2 && modeInfo.mode_type != 127) {
            deleteItem.setVisible(true);
        }
        else {
            deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
