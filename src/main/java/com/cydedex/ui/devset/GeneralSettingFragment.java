/*
 * Shows and edits one device's general settings (id, name, firmware version, battery, time zone,
 * password) and offers reset, reconfigure and remove actions. The device arrives through the
 * argument bundle built by newInstance and read in onCreate. initViews then picks row visibility
 * from the device type, the passive flag and the hub type, and initData fills values and starts
 * async lookups for upgrades, time zones and battery. mDeviceItem is shared state that several
 * callbacks replace with fresher server copies, and mUpgradeList holds the ids with pending
 * firmware, which both the version row and its click handler branch on. Child screens report back
 * through onActivityResult with request codes 2 (name), 1 (upgrade) and 4 (time zone), while
 * delete, reset and reconfigure go through confirmation dialogs whose listeners call the server.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.CloudDeviceCache;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.TimeZoneDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.SelectTimeZone;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.qrcode.QrScanFragment;
import com.cydedex.ui.devadd.zink.DeviceCountFragment;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.devupgrade.UpgradeListActivity;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用设置页面
 */
@SuppressLint("ValidFragment")
public class GeneralSettingFragment extends AddDevBaseFragment implements View.OnClickListener {

    /**
     * Device being edited, set from the "device_item" argument. Upgrade checks and device queries
     * later overwrite it with refreshed copies, so code that runs after those callbacks reads the
     * newest server data, not the object passed to newInstance.
     */
    private DeviceItem mDeviceItem;

    private TextView mRemoveButton;

    private TextView mResetButton;

    private TextTextItemView mDeviceIdItem;

    private TextTextItemView mDeviceNameItem;

    private TextTextItemView mDeviceVersionItem;

    private TextTextItemView mBatteryItem;

    private TextTextItemView mReconfigureItem;

    private TextTextItemView mTimeZoneItem;

    private TextTextItemView mDevicePwdItem;

    /**
     * Physical ids that have an upgrade available: the device itself and any of its passive
     * devices that can upgrade. Ids are added only in updateUpgradeStatus and removed only in
     * onActivityResult. Its size chooses between the red update text and the gray version, and
     * between the list screen and the single-device upgrade screen.
     */
    private List<String> mUpgradeList = new ArrayList<>();
    /**
     * Time zone item shown in the row. It stays null until a loaded zone matches the device or the
     * user picks one, and while null the picker is given the device's raw time_zone string
     * instead.
     */
    private TimeZoneItem mTimeZone = null;

    private boolean mIsPassiveDevice = false;   // 是否是被动摄像机设备
    /**
     * Hub device type from the arguments, -1 when none was passed; a value of 1 disables the time
     * zone row in initViews.
     */
    private int mHubDeviceType = -1;

    /**
     * Packs the device and the two flags under the same keys that onCreate reads back, so the
     * values survive fragment recreation. If the keys drift apart, onCreate falls back to its
     * defaults and, for the device, finishes the host activity.
     */
    public static GeneralSettingFragment newInstance(DeviceItem device, boolean isPassiveDevice, int hubDeviceType)
    {
        GeneralSettingFragment settingFragment = new GeneralSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        bundle.putBoolean("extra_is_passive_device", isPassiveDevice);
        bundle.putInt("extra_hub_device_type", hubDeviceType);
        settingFragment.setArguments(bundle);
        return settingFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the device argument is missing the host activity is asked to finish.
        mDeviceItem = (DeviceItem) getSerializableArg("device_item");
        if (mDeviceItem == null)
        {
            finishActivity();
        }
        mIsPassiveDevice = getBooleanArg("extra_is_passive_device", false);
        // -1 is the default when no hub type was given, which leaves the time zone row enabled.
        mHubDeviceType = getIntArg("extra_hub_device_type", -1);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        // Inflated without a parent, so the root layout params of fragment_set_general are not
        // resolved against container.
        return inflater.inflate(R.layout.fragment_set_general, null);
    }

    @Override
    protected void initViews()
    {
        mDeviceIdItem = (TextTextItemView) findView(R.id.item_device_id);
        mDeviceNameItem = (TextTextItemView) findView(R.id.item_device_name);
        mDeviceVersionItem = (TextTextItemView) findView(R.id.item_device_version);
        mBatteryItem = (TextTextItemView) findView(R.id.item_device_battery);
        mResetButton = (TextView) findView(R.id.btn_reset_device);
        mReconfigureItem = (TextTextItemView) findView(R.id.btn_reconfigure_device);
        mTimeZoneItem = (TextTextItemView) findView(R.id.item_device_timezone);
        mDevicePwdItem = (TextTextItemView) findView(R.id.item_device_password);
        // 被动设备（type 31 除外）不显示删除按钮
        mRemoveButton = (TextView) findView(R.id.btn_remove_device);
        // Example: a passive device of type 5 has the button gone, while a passive type 31 or any
        // non-passive device has it visible; the next check then hides it for type 19 whatever the
        // passive flag says.
        mRemoveButton.setVisibility(mIsPassiveDevice && mDeviceItem.type() != 31 ? View.GONE : View.VISIBLE);
        if (mDeviceItem.type() == 19) {
            mRemoveButton.setVisibility(View.GONE);
        }
        // Offline devices (device_online 0) get a gray reset button with white text. Both branches
        // mark the button selected, so only the colors differ, and onClick checks the offline
        // state again before acting.
        if(mDeviceItem.device_online == 0) {
            mResetButton.setBackgroundColor(Color.GRAY);
            mResetButton.setTextColor(Color.WHITE);
            mResetButton.setSelected(true);

        } else {
            mResetButton.setSelected(true);
        }

        // Custom brands override the remove button background with a fixed color value.
        if (BrandConfig.isCustomBrand()) {
            mRemoveButton.setBackgroundColor(0x8000759E);
        }

        // Every clickable row and button goes to onClick, which dispatches on the view id; the id
        // and battery rows get no listener and stay display-only.
        mDeviceNameItem.setOnClickListener(this);
        mRemoveButton.setOnClickListener(this);
        mTimeZoneItem.setOnClickListener(this);
        mDevicePwdItem.setOnClickListener(this);
        mDeviceVersionItem.setOnClickListener(this);
        mReconfigureItem.setOnClickListener(this);
        mResetButton.setOnClickListener(this);


        // Type 31 devices show neither the time zone nor the password row. The battery row shows
        // only when isExtendValid(3, true) holds, the same test initData uses before it queries
        // the battery level.
        mTimeZoneItem.setVisibility(mDeviceItem.type() != 31 ? View.VISIBLE : View.GONE);
        mDevicePwdItem.setVisibility(mDeviceItem.type() != 31 ? View.VISIBLE : View.GONE);
        mBatteryItem.setVisibility(mDeviceItem.isExtendValid(3, true) ? View.VISIBLE : View.GONE);
        // With hub type 1 the time zone row stays visible but is disabled.
        mTimeZoneItem.setEnabled(mHubDeviceType != 1);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        setTitleRes(R.string.txt_setting_set_general);

        // Id and name are filled at once from the passed device, while version, time zone and
        // battery are filled later by async callbacks.
        setItemValue(mDeviceIdItem, mDeviceItem.physical_id);
        setItemValue(mDeviceNameItem, mDeviceItem.device_name);

        // The loading dialog covers only the upgrade check: each branch dismisses it in its
        // callback, and the time zone and battery lookups run without it.
        final Dialog load_dlg = DialogUtils.showLoadingDialog(activity);

        // 检查升级
        if (mDeviceItem.isNvr() && !TextUtil.isListEmpty(mDeviceItem.passive_device)) {
            // NVRs with passive devices are checked by id and version through checkSingleUpgrade,
            // and every other device goes through checkDeviceUpgrade. Both callbacks do the same
            // work: bail out if the fragment is no longer active, dismiss the loader, swap in the
            // matching refreshed device, then rebuild the upgrade state.
            DeviceManager.getInstance().checkSingleUpgrade(mDeviceItem.physical_id, mDeviceItem.device_version, new DeviceManager.DeviceListCallback() {
                @Override
                public void onDevices(int result, List<DeviceItem> deviceList) {
                    // When the fragment is no longer active, nothing here runs, so no view is
                    // touched after it has gone away.
                    if(isStateActive()) {
                        if (load_dlg != null && load_dlg.isShowing()) {
                            load_dlg.dismiss();
                        }

                        if (ErrorCodes.isSuccessCode(result) && !TextUtil.isListEmpty(deviceList)) {
                            for (DeviceItem item : deviceList) {
                                // mDeviceItem is replaced before updateUpgradeStatus so that
                                // canUpgrade and passive_device reflect the server's reply, not
                                // the copy passed in.
                                if (item.physical_id.equals(mDeviceItem.physical_id)) {
                                    mDeviceItem = item;
                                    break;
                                }
                            }
                        }
                        // This also runs when the check failed, so the version row always gets a
                        // value, based on the device's own canUpgrade and version.
                        updateUpgradeStatus(deviceList);
                    }
                }
            });

        } else {
            DeviceManager.getInstance().checkDeviceUpgrade(mDeviceItem, false, new DeviceManager.DeviceListCallback() {
                @Override
                public void onDevices(int result, List<DeviceItem> deviceList) {
                    if(isStateActive()) {
                        // dismiss
                        if (load_dlg != null && load_dlg.isShowing()) {
                            load_dlg.dismiss();
                        }
                        if (ErrorCodes.isSuccessCode(result) && !TextUtil.isListEmpty(deviceList)) {
                            for (DeviceItem item : deviceList) {
                                if (item.physical_id.equals(mDeviceItem.physical_id)) {
                                    mDeviceItem = item;
                                    break;
                                }
                            }
                        }

                        updateUpgradeStatus(deviceList);
                    }
                }
            });
        }

        // The time zone lookup is skipped for type 31, which matches the row hidden in initViews.
        if (mDeviceItem.type() != 31) {

            // The device's time_zone string is compared with getTimezone of each loaded item, and
            // the first match is shown. A failure, a null list, an empty device zone or no match
            // all leave the row unchanged.
            TimeZoneDao.loadTimeZones(new TimeZoneDao.TimeZoneListCallback() {
                @Override
                public void onListResult(int result, List<TimeZoneItem> itemList) {
                    if (ErrorCodes.isSuccessCode(result) && (itemList != null)) {
                        if (TextUtils.isEmpty(mDeviceItem.time_zone)) {
                            return;
                        }
                        for (int index = 0; index < itemList.size(); index++) {
                            TimeZoneItem item = itemList.get(index);
                            if (mDeviceItem.time_zone.equals(item.getTimezone())) {
                                setTimeZone(item);
                                break;
                            }
                        }

                    } else {
                        return;
                    }
                }
            });
        }

        // The version row stays clickable so onClick can show either the latest-firmware toast or
        // the upgrade flow.
        mDeviceVersionItem.setClickable(true);

        if (mDeviceItem.isExtendValid(3, true))
        {
            // The battery level is read from the first entry of the "data" array. A missing or
            // empty array, or a non-integer field, throws JSONException, which is caught and
            // leaves the battery row unset; a reply without battery_level also leaves it unset.
            DeviceApi.queryDevicesByIds(mDeviceItem.physical_id, new HttpRequestManager.ResultCallback() {
                @Override
                public void onHttpResult(int result, JSONObject jsonObj)
                {
                    if (ErrorCodes.isSuccessCode(result))
                    {
                        try {
                            JSONArray resultArray = jsonObj.getJSONArray("data");
                            jsonObj = resultArray.getJSONObject(0);
                            if (jsonObj.has("battery_level")) {
                                updateBatteryLevel(BatteryLevel.valueOf(jsonObj.getInt("battery_level")));
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Adds the device's own id if it can upgrade. Then, for each passive device, it finds the
     * entry in list with the same physical id and adds that id when the entry can upgrade.
     * Example: an upgradable device with passive devices A and B, where only A's entry can
     * upgrade, gives [device, A]; the size is 2, so the row shows the red text and a click opens
     * the list screen. If no id was added, the version is shown in gray.
     */
    private void updateUpgradeStatus(List<DeviceItem> list)
    {
        if (mDeviceItem.canUpgrade()) {
            mUpgradeList.add(mDeviceItem.physical_id);
        }
        if (mDeviceItem.passive_device != null) {
            for (AccessItem access : mDeviceItem.passive_device) {
                for (int index = 0; index < list.size(); index++) {
                    DeviceItem item = list.get(index);
                    if (item.physical_id.equals(access.physical_id) && item.canUpgrade()) {
                        mUpgradeList.add(item.physical_id);
                    }
                }
            }
        }
        if (mUpgradeList.size() > 0) {
            setItemValueColored(mDeviceVersionItem, getString(R.string.txt_home_device_set_new_update_available), Color.RED);

        } else {
            setItemValueColored(mDeviceVersionItem, mDeviceItem.version(), Color.GRAY);
        }

    }

    /**
     * Ignores null and the very instance already shown; the comparison is by reference, so an
     * equal but distinct item is still applied. It then stores the item and shows its offset, not
     * its zone name.
     */
    protected void setTimeZone(TimeZoneItem timeZoneItem) {
       if ((timeZoneItem == null) || (mTimeZone == timeZoneItem)) {
            return;
        }
        mTimeZone = timeZoneItem;
        setItemValue(mTimeZoneItem, String.format("%s", mTimeZone.getOffset()));
    }

    /**
     * Back finishes the hosting activity outright and reports the press as handled.
     */
    @Override
    public boolean onAddDeviceBackPressed()
    {
        Log.d("devset", "on back press deviceinfofragment");
        getActivity().finish();
        return true;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Name editing returns with request code 2, and onActivityResult answers it by
            // redisplaying the name from mDeviceItem.
            case R.id.item_device_name:
                startFragmentForResult(ModifyDeviceInfoFragment.newInstance(0, mDeviceItem, null), 2);
                break;

            case R.id.item_device_version:
                // With upgrades pending, type 31 first goes through the battery and repeater
                // checks. For other types, more than one pending id opens the list screen and
                // exactly one opens the single-device upgrade. Every path uses request code 1.
                if (mUpgradeList.size() > 0) {

                    if (mDeviceItem.type() == 31)
                    {
                        // A battery level at or below 20 percent blocks the upgrade: 20 blocks, 21
                        // goes on.
                        if (mDeviceItem.battery_percent <= 20) // 电池不够时不允许升级
                        {
                            DialogUtils.showResAlert(activity, R.string.txt_snap_battery_is_low, R.string.ok);
                            return;
                        }

                        // 检查摄像机对应的Repeater
                        DeviceManager.getInstance().loadDevice(mDeviceItem.hub_id, new DeviceManager.DeviceCallback() {
                            @Override
                            public void onDevice(DeviceItem item) {

                                // The hub is loaded by hub_id. If it is not found, the camera
                                // upgrade opens at once; otherwise the hub's own upgrade check
                                // runs first.
                                if (item != null)
                                {
                                    final Dialog load_dlg = DialogUtils.showLoadingDialog(activity);
                                    DeviceManager.getInstance().checkDeviceUpgrade(item, false, new DeviceManager.DeviceListCallback() {
                                        @Override
                                        public void onDevices(int result, List<DeviceItem> deviceList) {

                                            if(isStateActive()) {
                                                // dismiss
                                                if (load_dlg != null && load_dlg.isShowing()) {
                                                    load_dlg.dismiss();
                                                }

                                                // The camera may upgrade only when the hub's id is
                                                // absent from the check's result, and a failed check
                                                // counts as no pending hub upgrade. Example: a
                                                // result list that holds the hub id shows the
                                                // "upgrade repeater first" alert instead of opening
                                                // the upgrade screen.
                                                boolean mustUpgradeParent = false;
                                                if (ErrorCodes.isSuccessCode(result) && !TextUtil.isListEmpty(deviceList)) {
                                                    for (DeviceItem it : deviceList) {
                                                        if (it.physical_id.equals(mDeviceItem.hub_id)) {
                                                            mustUpgradeParent = true;
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (mustUpgradeParent) {
                                                    DialogUtils.showResAlert(activity, R.string.txt_please_upgrade_repeater_before_snap_ipc, R.string.ok);

                                                }else {
                                                    Intent service = new Intent(activity, UpdateDeviceActivity.class);
                                                    service.putExtra("device_item", mDeviceItem);
                                                    startActivityForResult(service, 1);
                                                }
                                            }
                                        }
                                    });

                                } else {
                                    Intent service = new Intent(activity, UpdateDeviceActivity.class);
                                    service.putExtra("device_item", mDeviceItem);
                                    startActivityForResult(service, 1);
                                }
                            }
                        });
                    }
                    else
                    {
                        if (mUpgradeList.size() > 1)
                        {
                            Intent service = new Intent(activity, UpgradeListActivity.class);
                            service.putExtra("upgrade_list", (Serializable)mUpgradeList);
                            startActivityForResult(service, 1);
                        }
                        else
                        {
                            Intent service = new Intent(activity, UpdateDeviceActivity.class);
                            service.putExtra("device_item", mDeviceItem);
                            startActivityForResult(service, 1);
                        }
                    }
                } else if (mUpgradeList.size() == 0) {
                    // Also reached while the initial upgrade check is still running, because the
                    // list is empty until its callback fills it.
                    ResourceHelper.showShortToastRes(R.string.tips_latest_firmware);
                }
                break;

            case R.id.btn_reconfigure_device:

                // An offline device gets only a toast; an online one logs the event and shows the
                // confirm dialog.
                if (mDeviceItem.device_online == 0) {
                    Toast.makeText(activity, "Device cannot be reconfigured while offline", Toast.LENGTH_LONG).show();
                } else {
                    Logger.logEvent();
                    showReconfigureDialog();
                }

                break;

            case R.id.item_device_timezone:

                // The picker gets the device id and the current zone, preferring the matched item
                // over the raw string, and it returns on request code 4.
                Intent intent = new Intent(activity, SelectTimeZone.class);
                intent.putExtra("is_callback", false);
                intent.putExtra("extra_device_id", mDeviceItem.physical_id);
                if(mTimeZone != null) {
                    intent.putExtra("time_zone", mTimeZone.getTimezone());
                } else {
                    intent.putExtra("time_zone", mDeviceItem.time_zone);
                }

                startActivityForResult(intent , 4);

                break;

            // The password screen starts without a request code, so nothing on this screen
            // refreshes after it.
            case R.id.item_device_password: // 修改密码
            {
                startFragment(ModifyDeviceInfoFragment.newInstance(1, mDeviceItem, null));
                break;

            }
            case R.id.btn_reset_device:

                // Unlike reconfigure, the event is logged before the online check, so offline
                // attempts are logged too.
                Logger.logEvent();
                if(mDeviceItem.device_online == 0) {
                    Toast.makeText(activity, "Device cannot be reset while offline", Toast.LENGTH_LONG).show();
                } else {
                    showResetDialog();
                }


                break;

            case R.id.btn_remove_device:

                removeDevice();
                break;
            default:
                break;
        }
    }

    /**
     * Status 1 opens the QR scan step with status 4. Any other value, including the default 0,
     * opens the device count step with status 0. Both are shown through showOrHideFragment with
     * true.
     */
    public void navigateByStatus(int mStatus){
        Log.d("devset","gotopages");

        Log.d("devset", "mstatus is " + mStatus);
        if(mStatus==1) {
            showOrHideFragment(QrScanFragment.newInstance(new StatusInfo(4)), true);
        }
        else{
            showOrHideFragment(DeviceCountFragment.newInstance(new StatusInfo(0)), true);
        }
    }

    /**
     * The positive button runs ResetDeviceListener, which calls reconfigureDevice. Reset therefore
     * sends control command 1 and shows only the loader, without the add-mode lookup and
     * navigation that reconfigure adds.
     */
    private void showResetDialog()
    {
        DialogUtils.showTitledTwoButtons(activity, "Are you sure?", getString(R.string.title_dlg_home_reset_device), R.string.neverminder,
                R.string.resetdevice, new ResetDeviceListener(mDeviceItem));
    }

    private void showReconfigureDialog()
    {

        DialogUtils.showTitledTwoButtons(activity, "Are you sure?", getString(R.string.title_dlg_home_reconfigure_device), R.string.neverminder,
                R.string.reconfiguredevice, new ReconfigureDeviceListener(mDeviceItem));
    }

    /**
     * Sends control command 1 for this device along with its device type. On reply it dismisses
     * the loader and logs the JSON; no view changes here.
     */
    private void reconfigureDevice()
    {

        final Dialog loading_dlg = DialogUtils.showLoadingDialog(activity);
        DeviceApi.controlDevice(mDeviceItem.physical_id, mDeviceItem.device_type, 1, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObj) {

                if (loading_dlg != null && loading_dlg.isShowing())
                {
                    loading_dlg.dismiss();
                }
                Logger.log("---jsonObj:" + jsonObj.toString());
                if (ErrorCodes.isSuccessCode(result))
                {
                }
            }
        });
    }

    /**
     * Add mode from the last fetchAddMode reply, 0 at start. It keeps its previous value when a
     * reply lacks add_mode, and navigateByStatus treats only 1 specially.
     */
    private int addMode =0;

    /**
     * Model and physical id are trimmed before the query. On success the code reads add_mode
     * from data, sends control command 1, and navigates by it.
     */
    private void fetchAddMode(){
        final Dialog loading_dlg = DialogUtils.showLoadingDialog(activity);
        Log.d("devset","passing device model "+ mDeviceItem.device_model.toString() +" device physical id " + mDeviceItem.physical_id.toString());
        DeviceApi.queryDeviceByModel(mDeviceItem.device_model
                .trim().toString(),
                mDeviceItem.physical_id
                        .trim().toString(), new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObj) {

                if (loading_dlg != null && loading_dlg.isShowing())
                {
                    loading_dlg.dismiss();
                }
                Logger.log("---jsonObj:" + jsonObj.toString());
                if (ErrorCodes.isSuccessCode(result))
                {
                  Log.d("devset", "here ");

                    Log.d("devset", "here "+ addMode);

                    try {

                        if (jsonObj.has("data")) {
                            JSONObject jsonObject = jsonObj.getJSONObject("data");
                            if (jsonObject != null && jsonObject.has("add_mode")) {
                                addMode = jsonObject.getInt("add_mode");
                            }
                            Log.d("devset","here");

                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();


                    }

                    Log.d("devset","add mode is (in json)  "+addMode);
                    Log.d("devset", "going to gotpages"+ result);
                    // The command is sent and navigation starts at once, without waiting for the
                    // command's reply; after a failed query neither happens.
                    reconfigureDevice();
                    navigateByStatus(addMode);
                }
            }
        });
    }


    /**
     * An extra dialog appears only for an owned device with support_cvr and if_cvr both 1 whose
     * cached cloud entry has status 4. Its positive button opens a page through BrowserLauncher,
     * and any other button value falls through to confirmDelete. Every other device goes straight
     * to confirmDelete.
     */
    private void  removeDevice(){
        boolean shouldDialog = false;
        if(mDeviceItem.isOwned()) {
            if (mDeviceItem.support_cvr == 1 && mDeviceItem.if_cvr == 1) {
                CloudDeviceItem cdi = CloudDeviceCache.getInstance().findByPhysicalId(mDeviceItem.physical_id);
                if (cdi != null && cdi.status == 4) {
                    shouldDialog = true;
                }
            }
        }
        if(shouldDialog) {
            DialogUtils.showMessageTwoButtons(activity, String.format(getString(R.string.txt_delete_subscribe_cloud_device), mDeviceItem.device_name),
                    R.string.no, R.string.txt_delete_subscribe_cloud_device_unsubscribe,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                BrowserLauncher.openFormattedPage(activity, mDeviceItem.physical_id);
                            } else {
                                confirmDelete();
                            }
                        }
                    });
        } else {
            confirmDelete();
        }
    }

    /**
     * Puts the device name into the confirm text; DeleteDeviceListener acts only on the positive
     * button.
     */
    private void  confirmDelete(){
        DialogUtils.showMessageTwoButtons(activity, String.format(getString(R.string.title_dlg_home_delete_device), mDeviceItem.device_name), R.string.cancel, R.string.ok, new DeleteDeviceListener(mDeviceItem));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // Only RESULT_OK is handled; a cancelled child screen leaves this screen as it was.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 2) {
                setItemValue(mDeviceNameItem, mDeviceItem.device_name);

            } else if (requestCode == 1){
                // Ids of devices that can no longer upgrade pile up across the loop and are
                // removed from mUpgradeList. mDeviceItem is replaced by the entry whose id matches,
                // ignoring case, and once the list is empty the version is shown gray again.
                final List<String> upgradedIds = new ArrayList<>();
                DeviceManager.DevicesResultCallback deviceCallback = new DeviceManager.DevicesResultCallback() {
                    @Override
                    public void onResult(List<DeviceItem> deviceList) {
                        for (int index = 0; (deviceList != null) && (index < deviceList.size()); index++) {
                            DeviceItem item = deviceList.get(index);
                            // Example: with mUpgradeList [X, Y] and a reply where X can no longer
                            // upgrade but Y still can, X is removed and the version stays red. The
                            // gray version comes back only once every pending id has been removed.
                            if (!item.canUpgrade()) {
                                upgradedIds.add(item.physical_id);
                            }
                            for (String physicalId : upgradedIds) {
                                mUpgradeList.remove(physicalId);
                            }
                            if (item.physical_id.equalsIgnoreCase(mDeviceItem.physical_id)) {
                                mDeviceItem = item;
                            }
                            // 升级完成
                            if (mUpgradeList.size() <= 0) {
                                setItemValueColored(mDeviceVersionItem, mDeviceItem.version(), Color.GRAY);
                            }
                        }
                    }
                };

                // Only ids that are still pending are queried, so devices outside the list are not
                // refreshed here.
                DeviceManager.getInstance().queryDevicesByIds(mUpgradeList, deviceCallback);

            } else if (requestCode == 4)
            {
                if (data != null)
                {
                    TimeZoneItem timeZoneItem = (TimeZoneItem) data.getSerializableExtra("time_zone_item");
                    // The chosen zone is written into mDeviceItem first, so a later picker launch
                    // can fall back to it if mTimeZone is null.
                    mDeviceItem.time_zone = timeZoneItem.getTimezone();
                    setTimeZone(timeZoneItem);
                }
            }
        }
    }

    private void setItemValue(TextTextItemView view, String value)
    {
        view.getValueView().setText(value);
    }

    /**
     * Takes a plain View and casts it, so passing anything other than a TextTextItemView throws
     * ClassCastException.
     */
    private void setItemValueColored(View view, String value, int color){
        TextTextItemView textTextItemView = (TextTextItemView) view;
        textTextItemView.getValueView().setTextColor(color);
        textTextItemView.getValueView().setText(value);
    }

    /**
     * FULL, HIGH_80, HIGH_75 and HIGH_50 each get their own icon, and the three HIGH levels share
     * one label. Every other level, including null, gets the low icon and label, because the
     * checks compare with == and never dereference level.
     */
    private void updateBatteryLevel(BatteryLevel level)
    {
        int resId;
        int batteryRes;

        if (level == BatteryLevel.FULL)
        {
            resId = R.drawable.icon_battery_level_full;
            batteryRes = R.string.txt_battery_level_full;

        }
        else if (level == BatteryLevel.HIGH_80)
        {
            resId = R.drawable.icon_battery_level_high_80;
            batteryRes = R.string.txt_battery_level_high;
        }
        else if (level == BatteryLevel.HIGH_75)
        {
            resId = R.drawable.icon_battery_level_high_75;
            batteryRes = R.string.txt_battery_level_high;
        }
        else if (level == BatteryLevel.HIGH_50)
        {
            resId = R.drawable.icon_battery_level_high_50;
            batteryRes = R.string.txt_battery_level_high;

        }
        else
        {
            resId = R.drawable.icon_battery_level_low;
            batteryRes = R.string.txt_battery_level_low;
        }
        // The icon is placed to the left of the value text, with no icons on the other sides.
        mBatteryItem.getValueView().setCompoundDrawables(getResources().getDrawable(resId), null, null, null);

        mBatteryItem.getValueView().setText(batteryRes);
    }

    // 删除设备
    private class DeleteDeviceListener implements DialogInterface.OnClickListener {

        /**
         * Device captured when the dialog was built. The ownership checks read this copy, while
         * the type checks and removeFromHub read mDeviceItem.
         */
        final DeviceItem deviceItem;

        public DeleteDeviceListener(DeviceItem item)
        {
            deviceItem = item;
        }

        @Override
        public void onClick(DialogInterface dlg, int which)
        {
            // Owned devices are deleted by id unless their type is 31 or 29, in which case they
            // are removed from their hub. Shared devices are removed from the hub only for type 31
            // and are otherwise deleted by id.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                final Dialog load_dialog = DialogUtils.showLoadingDialog(activity);
                HttpCallbacks.ResultCallback callback = new HttpCallbacks.ResultCallback() {

                    // The loader is dismissed before the activity check, so it closes even when
                    // the fragment is gone. On success two events carrying the device id are
                    // posted and the flow exits; on failure the error message is toasted.
                    @Override
                    public void onResult(int result) {
                        // 移除消息等待框
                        load_dialog.dismiss();

                        if (isStateActive()) {
                            if (ErrorCodes.isSuccessCode(result)) {
                                PermissionEventBus.post(new EventMessage(100, deviceItem.physical_id));
                                PermissionEventBus.post(new EventMessage(308, deviceItem.physical_id));
                                exitFlow();

                            } else {
                                ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                            }
                        }
                    }
                };
                if(deviceItem.isOwned()) {
                    if(mDeviceItem.type() != 31 &&
                            mDeviceItem.type() != 29) {
                        DeviceManager.getInstance().deleteDevice(deviceItem.physical_id, callback);
                    } else {
                        removeFromHub(load_dialog);
                    }
                } else if(deviceItem.isShared()) {
                    if(mDeviceItem.type() == 31) {
                        removeFromHub(load_dialog);
                    } else {
                        DeviceManager.getInstance().deleteDevice(deviceItem.physical_id, callback);
                    }
                }
            }
        }

        /**
         * Builds a one-element array holding {"physical_id": id} and asks the hub, identified by
         * hub_id and hub_type, to transfer it. On success it posts event 101 with the id and exits
         * the flow; on failure it toasts the error.
         */
        private void removeFromHub(final Dialog load_dialog) {
            // remove from hub
            JSONArray array = new JSONArray();
            JSONObject obj = new JSONObject();
            try {
                obj.put("physical_id", mDeviceItem.physical_id);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(obj);

            DeviceApi.transferDevicesById(mDeviceItem.hub_id, mDeviceItem.hub_type, array.toString(), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    load_dialog.dismiss();

                    if (ErrorCodes.isSuccessCode(result)) {
                        PermissionEventBus.post(new EventMessage(101, mDeviceItem.physical_id));
                        exitFlow();

                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                    }
                }
            });
        }
    }

    // 重置设备
    private class ResetDeviceListener implements DialogInterface.OnClickListener {

        final DeviceItem deviceItem;

        public ResetDeviceListener(DeviceItem item)
        {
            deviceItem = item;
        }

        @Override
        public void onClick(DialogInterface dlg, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            { // 进行重置
                reconfigureDevice();
            }
        }
    }

    // 重新配置设备
    private class ReconfigureDeviceListener implements DialogInterface.OnClickListener {

        final DeviceItem deviceItem;

        public ReconfigureDeviceListener(DeviceItem item)
        {
            deviceItem = item;
        }

        @Override
        public void onClick(DialogInterface dlg, int which)
        {
            // The positive button starts fetchAddMode, which looks up the add mode, sends the
            // command and then navigates.
            if (which == DialogInterface.BUTTON_POSITIVE)
            { // 进行重新配置
                fetchAddMode();

            }
        }
    }

    /**
     * While the fragment is attached, brings MainActivity to the front, clearing the activities
     * above it and reusing its existing instance. The host activity is finished either way.
     */
    @Override
    public void exitFlow() {

        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finishActivity();

    }
}
