/*
 * Shows one scene mode and lets the user edit it: its name, the per-device settings the mode
 * applies, and its time schedules. initData reads the ModeInfo argument, decides whether the mode
 * is a built-in one, wires both adapters and calls loadSchedules, which starts two requests whose
 * callbacks fill the shared lists modeDevices/displayDevices and schedules. After each load the
 * schedules list ends with a placeholder entry (fakeType 1) that draws as the "add schedule" row.
 * Edits made in child screens come back as event-bus messages that patch these lists in place, and
 * the toolbar's right action turns modeDevices into JSON and saves the whole mode. A Handler on
 * the fragment carries message codes 1 (rebuild the device list), 2 (delete the mode) and 3
 * (restore recommended settings).
 */
package com.cydedex.ui.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for both the mode-name row and the delete/restore button; onClick tells them
 * apart by view id.
 */
public class SceneModeInfoFragment extends CustomToolbarFragment implements View.OnClickListener {

    private TextTextItemView modeNameItem;
    private ScrollableListView deviceListView;
    private ScrollableListView scheduleListView;
    private TextView noDeviceTips;
    private LoadingBtn actionButton;

    /**
     * Read from the arguments in initData; a rename changes mode_name on this object in place, and
     * onRightClick later sends that value to the server.
     */
    private ModeInfo modeInfo;
    /**
     * False for mode types 0 and 1; it decides whether the name row shows an arrow and reacts to
     * clicks, and whether the action button deletes the mode or restores its recommended settings.
     */
    private boolean isDeletable;

    /**
     * Devices as grouped by deviceCallback: the first group (active, or type 31) before the
     * passive group. onRightClick serializes this list, and event 316 edits its items in place.
     */
    private ArrayList<PushAlarmItem> modeDevices = new ArrayList<>();
    /**
     * Copy of modeDevices rebuilt only in handler message 1, right before notifyDataSetChanged;
     * the device adapter and the device row click listener both index into this list.
     */
    private ArrayList<PushAlarmItem> displayDevices = new ArrayList<>();
    /**
     * Real schedules followed by one placeholder whose fakeType is 1; event 318 depends on the
     * placeholder being last.
     */
    private ArrayList<ScheduleInfo> schedules = new ArrayList<>();

    private DeviceAdapter deviceAdapter;
    private ScheduleAdapter scheduleAdapter;

    /**
     * One field shared by the load, delete and save flows; each callback dismisses whatever dialog
     * the field holds at the time it runs.
     */
    private Dialog loadingDialog;
    private DeviceManager deviceManager;

    /**
     * Stores the mode under "extra_mode_info", the same key initData reads back, so the two
     * strings must stay equal.
     */
    public static SceneModeInfoFragment newInstance(ModeInfo modeInfo) {
        SceneModeInfoFragment fragment = new SceneModeInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_mode_info", modeInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with no parent, so the root's layout_ attributes have no parent to apply to;
        // the base class decides where the view is attached.
        return inflater.inflate(R.layout.fragment_scene_mode_infos, null);
    }

    @Override
    protected void initViews() {
        // initData uses modeNameItem and actionButton, so these lookups must have run before it.
        modeNameItem = (TextTextItemView) findView(R.id.item_mode_name);
        deviceListView = (ScrollableListView) findView(R.id.lv_device);
        scheduleListView = (ScrollableListView) findView(R.id.lv_schedule);
        actionButton = (LoadingBtn) findView(R.id.button_delete_or_restore);
        noDeviceTips = (TextView) findView(R.id.text_no_dev_tips);

        modeNameItem.setOnClickListener(this);
        modeNameItem.setBgColor(getContext().getResources().getColor(R.color.window_background));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The argument is required: mode_type is read on the next line without a null check.
        modeInfo = (ModeInfo) getParcelableArg("extra_mode_info");
        // Mode types 0 and 1 are the built-in modes and cannot be deleted or renamed.
        if (modeInfo.mode_type == 0 || modeInfo.mode_type == 1) {
            isDeletable = false;
        } else {
            isDeletable = true;
        }

        // The arrow marks the row as clickable, which matches onClick only opening the rename
        // dialog for deletable modes.
        modeNameItem.setRightArrowVisibility(isDeletable);
        // The same button serves both flows; onClick reads isDeletable again to choose between
        // confirm-and-delete and restore.
        actionButton.setText(isDeletable ? R.string.delete_mode : R.string.restore_recommended_settings);

        setTitleRes(R.string.edit_mode);

        modeNameItem.setKeyText(modeInfo.mode_name);
        deviceManager = DeviceManager.getInstance();
        deviceAdapter = new DeviceAdapter();
        scheduleAdapter = new ScheduleAdapter();
        // Adapters are attached before loadSchedules so the request callbacks always find an
        // adapter to notify.
        deviceListView.setAdapter(deviceAdapter);
        scheduleListView.setAdapter(scheduleAdapter);
        setListeners();
        loadSchedules();
    }

    private void setListeners() {
        actionButton.setOnClickListener(this);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes displayDevices, the list the device adapter draws, not
                // modeDevices.
                startFragment(SceneModeDeviceFragment.newInstance(modeInfo, displayDevices.get(position)));
            }
        });

        scheduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder row opens the schedule editor with no schedule, for a new one; a
                // real row passes that schedule for editing. Changes reach this screen through
                // event-bus messages 318, 319 and 320 handled below.
                if (schedules.get(position).fakeType == 1) {
                    startFragmentForResult(ScheduleAddFragment.newInstance(modeInfo.mode_type, null), 10001);
                } else {
                    startFragmentForResult(ScheduleAddFragment.newInstance(modeInfo.mode_type, schedules.get(position)), 10001);
                }
            }
        });
    }

    private void loadSchedules() {
        // One loading dialog covers both requests started here, so it closes on whichever reply
        // comes first.
        loadingDialog = DialogUtils.showLoadingDialog(activity);

        // load mode devices
        DeviceApi.queryPushAlarms(null, modeInfo.mode_type, deviceCallback);

        // load mode schedules
        AccountManager2.fetchSchedules(modeInfo.mode_type, new HttpCallbacks.ParcelableListCallback<ScheduleInfo>() {
            @Override
            public void onResult(int resultCode, final List<ScheduleInfo> schedulesList) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                // Cleared even when the request fails, so a failed load leaves only the
                // placeholder row.
                schedules.clear();
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    if (schedulesList != null && schedulesList.size() > 0) {
                        schedules.addAll(schedulesList);
                    }
                }

                // Appended on every load, so the list is never empty and its last row is the "add
                // schedule" entry. For example two fetched schedules give three rows, positions 0
                // and 1 real and 2 the placeholder.
                ScheduleInfo fakeSchedule = new ScheduleInfo();
                fakeSchedule.fakeType = 1;
                schedules.add(fakeSchedule);
                scheduleAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Deleting needs a confirmation; restoring goes straight to handler message 3 with no
        // dialog.
        if (v.getId() == R.id.button_delete_or_restore) {
            if (isDeletable) {
                DialogUtils.showResConfirm(activity, R.string.delete_mode_tips, R.string.cancel, R.string.txt_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only the positive button continues; the cancel button just
                                // closes the dialog.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Message 2 makes the handler call deleteMode on its own
                                        // thread after this click returns.
                                        handler.sendEmptyMessage(2);
                                        break;
                                }

                            }
                        }
                );
            } else {
                handler.sendEmptyMessage(3);
            }
        } else if (v.getId() == R.id.item_mode_name) {
            // Built-in modes cannot be renamed, so clicks on their name row do nothing.
            if (isDeletable)
                showRenameDialog();
        }
    }

    /**
     * Checks the name against the mode list cached in UserPrefs as a JSON array of ModeInfo
     * objects. A missing or empty cache counts as unique; the match is exact and case-sensitive,
     * so "Home" and "home" differ. A JSON error stops the scan and returns the answer found up to
     * that entry.
     */
    private boolean isModeNameUnique(String nameStr) {
        boolean isUnique = true;
        String strvalues = UserPrefs.getString("key_scene_mode_list", null);
        if(!TextUtils.isEmpty(strvalues)){
            try {
                JSONArray array = new JSONArray(strvalues);
                for (int i = 0 ; i < array.length(); i++) {
                    ModeInfo info = new ModeInfo();
                    info.fromJsonObj(array.getJSONObject(i));
                    if(info.mode_name.equals(nameStr)){
                        isUnique = false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isUnique;
    }

    private void showRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.mode_name);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_edit, null);

        final EditText editText = (EditText) contentView.findViewById(R.id.edit);
        editText.setText(modeInfo.mode_name);
        // Limits typing to 15 characters; the filter is added after setText, so the current name
        // is shown in full even when longer.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        // Puts the cursor after the current name so typing appends to it.
        editText.setSelection(modeInfo.mode_name.length());

        builder.setView(contentView);
        // Passing null here leaves the default behaviour of closing the dialog; it is replaced
        // after show() so the dialog can stay open on bad input.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard(editText);
            }
        });
        builder.setCancelable(true);
        // Back and taps outside close the dialog without saving; these paths do not hide the
        // keyboard.
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // getButton only returns the button once the dialog is shown, so show() must come first.
        dialog.show();

        // Replace the positive button's listener so the dialog stays open on invalid input.
        Button btnOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String modeName;
                // Three outcomes: empty text and text made only of spaces both show the "empty"
                // toast, and anything else is checked for duplicates. For example "   " becomes ""
                // after removing spaces and falls to the last branch. Only space characters are
                // removed for this test; the saved name keeps the text as typed.
                if(TextUtils.isEmpty(editText.getText().toString())){
                    modeName = getResources().getString(R.string.tip_mode_name_empty);
                    Toast.makeText(getContext(), modeName, Toast.LENGTH_SHORT).show();
                }else if(!TextUtils.isEmpty(editText.getText().toString().replace(" ", ""))){
                    if(isModeNameUnique(editText.getText().toString())){
                        // The rename is local until the right toolbar action sends mode_name
                        // through saveMode; leaving with the left action drops it.
                        modeInfo.mode_name = editText.getText().toString();
                        modeNameItem.setKeyText(modeInfo.mode_name);
                        hideKeyboard(editText);
                        dialog.dismiss();
                    }else{
                        modeName = getResources().getString(R.string.tip_mode_name_repetitive);
                        Toast.makeText(getContext(), modeName, Toast.LENGTH_SHORT).show();
                    }
                }else {
                    modeName = getResources().getString(R.string.tip_mode_name_empty);
                    Toast.makeText(getContext(), modeName, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void hideKeyboard(EditText editText) {
        // Hides the keyboard by the EditText's window token, so it works after the text field
        // loses focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * On success it removes the mode from the local ModeInfo store, hands the mode back to the
     * caller as the result and closes this screen; on failure it shows an error toast and stays.
     */
    private void deleteMode() {
        loadingDialog = DialogUtils.showLoadingDialog(activity);
        // Cancelable so the user can dismiss the wait; the callback still runs when the reply
        // arrives.
        loadingDialog.setCancelable(true);

        AccountManager2.fetchModeSchedules(modeInfo.mode_type, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int resultCode, JSONObject response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (ErrorCodes.isSuccessCode(resultCode)) {
                    ModeInfo.delModeInfo(modeInfo.mode_type);
                    Intent intent = new Intent();
                    // The cast chooses the Parcelable overload of putExtra; the caller reads the
                    // mode under "extra_data_mode_info".
                    intent.putExtra("extra_data_mode_info", (Parcelable) modeInfo);
                    setResultWithIntent(Activity.RESULT_OK, intent);
                    goBack();
                } else {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    @Override
    protected void onLeftClick() {
        // Leaves without saving; any rename or device edits held in memory are dropped.
        goBack();
    }

    @Override
    protected void onRightClick() {
        // Saves the whole mode: every device's settings plus, for custom modes, the name. On
        // success it posts event 27 and closes; on failure it shows a toast and keeps the edits on
        // screen.
        loadingDialog = DialogUtils.showLoadingDialog(activity);
        loadingDialog.setCancelable(true);

        JSONArray deviceJA = new JSONArray();
        try {
            // Builds one JSON object per device with physical_id and dev_type, then adds only the
            // fields that apply to it.
            for (int i = 0; i < modeDevices.size(); i++) {
                PushAlarmItem item = modeDevices.get(i);
                JSONObject deviceJO = new JSONObject();
                deviceJO.put("physical_id", item.physical_id);
                deviceJO.put("dev_type", item.device_type);

                // alarm_push values 2 and 3 are not sent
                if (item.is_passive == 1 ||
                        item.is_owner == 0) {
                    // Both branches leave out alarm_push 2 and 3; only owned active devices also
                    // send device_on. For example an owned active device with alarm_push 3 and
                    // device_on 1 sends device_on and share_on but no alarm_push.
                    if (item.alarm_push != 2
                            && item.alarm_push != 3)
                        deviceJO.put("alarm_push", item.alarm_push);
                } else {
                    if (item.alarm_push != 2
                            && item.alarm_push != 3)
                        deviceJO.put("alarm_push", item.alarm_push);
                    deviceJO.put("device_on", item.device_on);
                }

                // -1 means the device has no value for this setting, so the key is left out
                // instead of being sent as -1.
                if (item.is_owner == 1 && item.use_on != -1) {
                    deviceJO.put("use_on", item.use_on);
                }

                if (item.is_owner == 1 && item.is_passive == 0) {
                    deviceJO.put("share_on", item.share_on);
                }

                if (item.is_owner == 1 && item.motion_detection != -1) {
                    deviceJO.put("motion_detection", item.motion_detection);
                }

                // Only these two device types carry light_switch, the same two for which event 316
                // copies it back.
                if (item.device_type == 14
                        || item.device_type == 6) {
                    deviceJO.put("light_switch", item.light_switch);
                }

                deviceJA.put(deviceJO);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String modeName = null;
        // Built-in modes (0 and 1) send a null name, which matches their name not being editable
        // here.
        if (modeInfo.mode_type != 1 && modeInfo.mode_type != 0) {
            modeName = modeInfo.mode_name;
        } else {
            modeName = null;
        }
        // An empty device list is sent as null rather than an empty JSON array.
        AccountManager2.saveMode(modeInfo.mode_type, modeName, deviceJA.length() > 0 ? deviceJA.toString() : null, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int resultCode, JSONObject response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (ErrorCodes.isSuccessCode(resultCode)) {
                    // Event 27 goes out only after the server accepts the save.
                    PermissionEventBus.post(new EventMessage(27));
                    goBack();
                } else {
                    ResourceHelper.showShortToastRes(R.string.operate_failed);
                }
            }
        });
    }

    @Override
    protected boolean needsEventBus() {
        // Returning true makes the base class deliver bus messages to onEventBusMessage.
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        super.onEventBusMessage(msg);
        Message message = null;
        // Event 316 carries a device edited in another screen. Its fields are copied onto the
        // matching modeDevices entry by physical_id, following the same owner/passive rules
        // onRightClick uses, and then message 1 rebuilds the visible list, even when no entry
        // matched.
        if (msg.what == 316) {
            PushAlarmItem deviceInfo = (PushAlarmItem) msg.obj;

            for (PushAlarmItem dev : modeDevices) {
                if (deviceInfo.physical_id.equals(dev.physical_id)) {
                    Logger.log("Dev name = " + deviceInfo.device_name
                            + " -- device_on = " + deviceInfo.device_on
                            + " -- alarm_push = " + deviceInfo.alarm_push);

                    // device_on is taken only for owned active devices, the only ones whose
                    // device_on onRightClick sends.
                    if (dev.is_owner == 1 && dev.is_passive == 0) {
                        dev.device_on = deviceInfo.device_on;
                        dev.alarm_push = deviceInfo.alarm_push;
                    } else {
                        dev.alarm_push = deviceInfo.alarm_push;
                    }

                    if (deviceInfo.device_type == 14
                            || deviceInfo.device_type == 6) {
                        dev.light_switch = deviceInfo.light_switch;
                    }
                    dev.motion_detection = deviceInfo.motion_detection;
                    dev.use_on = deviceInfo.use_on;
                    dev.share_on = deviceInfo.share_on;
                    break;
                }
            }

            message = Message.obtain();
            message.what = 1;
            handler.sendMessage(message);
        } else if (msg.what == 320) {
            // Event 320 removes the first schedule whose id equals arg1 and stops at that match.
            int scheduleId = msg.arg1;
            for (int i = 0; i < schedules.size(); i++) {
                if (schedules.get(i).id == scheduleId) {
                    schedules.remove(i);
                    break;
                }
            }

            scheduleAdapter.notifyDataSetChanged();
        } else if (msg.what == 318) {
            // insert before the trailing "add schedule" placeholder
            schedules.add(schedules.size() - 1, (ScheduleInfo) msg.obj);
            scheduleAdapter.notifyDataSetChanged();
        } else if (msg.what == 319) {
            ScheduleInfo schedule = (ScheduleInfo) msg.obj;
            for (int i = 0; i < schedules.size(); i++) {
                ScheduleInfo scheduleInfo = schedules.get(i);
                // Event 319 replaces the real schedule with the same id; the fakeType check keeps
                // the placeholder from being replaced.
                if (scheduleInfo.id == schedule.id && scheduleInfo.fakeType == 0) {
                    schedules.set(i, schedule);
                    break;
                }
            }

            scheduleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles the device reply. On success with a non-null list it regroups the items and then
     * sends message 1; on failure or a null list the lists keep their old contents and only the
     * dialog is closed.
     */
    private HttpCallbacks.ParcelableListCallback<PushAlarmItem> deviceCallback = new HttpCallbacks.ParcelableListCallback<PushAlarmItem>() {
        @Override
        public void onResult(int resultCode, final List<PushAlarmItem> items) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            if (ErrorCodes.isSuccessCode(resultCode)) {
                if (items != null) {
                    // The grouping runs on a new thread, and all view work is left to handler
                    // message 1.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            modeDevices.clear();

                            List<PushAlarmItem> own_devices = new ArrayList<PushAlarmItem>();
                            List<PushAlarmItem> acc_devices = new ArrayList<PushAlarmItem>();
                            for (int i = 0; i < items.size(); i++) {
                                PushAlarmItem item = items.get(i);
                                // Items that are active or of type 31 go to the first group.
                                // There, owned items are always kept and shared items are kept
                                // unless their type is 30, 15, 16 or 2. Passive items go to the
                                // second group unless their type is 17, 18 or 29. For example a
                                // passive type 17 item is dropped and a shared active type 2 item
                                // is dropped.
                                if (item.is_passive == 0 || item.device_type == 31) {

                                    if (item.device_type == 31) {
                                        // Type 31 is marked active on the item itself, so display
                                        // and onRightClick then treat it like an active device,
                                        // for example by sending device_on and share_on.
                                        item.is_passive = 0;
                                    }

                                    // Items with is_owner other than 0 or 1 fall through both
                                    // tests and are dropped.
                                    if (item.is_owner == 1) {
                                        own_devices.add(item);
                                    }

                                    if (item.is_owner == 0
                                            && item.device_type != 30
                                            && item.device_type != 15
                                            && item.device_type != 16
                                            && item.device_type != 2) {
                                        own_devices.add(item);
                                    }
                                } else {
                                    if (item.device_type != 17
                                            && item.device_type != 18
                                            && item.device_type != 29) {
                                        acc_devices.add(item);
                                    }
                                }
                            }

                            // Order matters: the first group is shown above the second group.
                            modeDevices.addAll(own_devices);
                            modeDevices.addAll(acc_devices);

                            Message message = Message.obtain();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * Built with no Looper argument, it uses the Looper of the thread that constructs the
     * fragment, and handles the three codes sent from clicks, callbacks and bus events.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Logger.log("mDeviceModeInfoList = " + modeDevices.size());
                // displayDevices is rebuilt here and nowhere else, right before
                // notifyDataSetChanged, so the adapter's count and rows change together.
                displayDevices.clear();

                for (PushAlarmItem pushAlarmItem : modeDevices) {
                    displayDevices.add(pushAlarmItem);
                }

                // An empty device list hides the list and shows the "no devices" text.
                if (modeDevices.size() > 0) {
                    noDeviceTips.setVisibility(View.GONE);
                    deviceListView.setVisibility(View.VISIBLE);
                } else {
                    noDeviceTips.setVisibility(View.VISIBLE);
                    deviceListView.setVisibility(View.GONE);
                }

                deviceAdapter.notifyDataSetChanged();
            } else if (msg.what == 2) {
                deleteMode();
            } else if (msg.what == 3) {
                // Restores the mode on the server; on success it reloads both devices and
                // schedules, and on failure nothing is shown.
                DeviceApi.queryModeStatus(modeInfo.mode_type, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int resultCode) {
                        if (ErrorCodes.isSuccessCode(resultCode)) {
                            ResourceHelper.showShortToastRes(R.string.restore_success);
                            // Do reload the mode device list.
                            loadSchedules();
                        }
                    }
                });
            }
        }
    };

    /**
     * Draws displayDevices as grouped rows; each row shows only the status lines that apply to
     * that device's ownership, passivity and type.
     */
    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return displayDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return displayDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceAdapter.DeviceViewHolder holder;
            // Rows are reused through the tag-held view holder, so every branch below sets
            // visibility explicitly instead of relying on the inflated state.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_scene_mode_device, null);

                holder = new DeviceAdapter.DeviceViewHolder();
                holder.deviceIcon = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holder.deviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.sharedBy = (TextView) convertView.findViewById(R.id.tv_shared_by);
                holder.cameraStatus = (TextView) convertView.findViewById(R.id.tv_camera_status);
                holder.accessStatus = (TextView) convertView.findViewById(R.id.tv_access_status);
                holder.motionDetectionStatus = (TextView) convertView.findViewById(R.id.tv_motion_detection_status);
                holder.notificationStatus = (TextView) convertView.findViewById(R.id.tv_notification_status);
                holder.shareStatus = (TextView) convertView.findViewById(R.id.tv_share_status);
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.ll);
                holder.dividerLine = convertView.findViewById(R.id.divider_line);
                convertView.setTag(holder);
            } else {
                holder = (DeviceAdapter.DeviceViewHolder) convertView.getTag();
            }

            // First row gets the top shape and a divider, last row the bottom shape and no
            // divider, the rest the middle shape. With one device, position 0 wins, so that single
            // row gets the top shape with its divider showing.
            if (position == 0) {
                holder.contentLayout.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
                holder.dividerLine.setVisibility(View.VISIBLE);
            } else if (position == getCount() - 1) {
                holder.contentLayout.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
                holder.dividerLine.setVisibility(View.GONE);
            } else {
                holder.contentLayout.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
                holder.dividerLine.setVisibility(View.VISIBLE);
            }

            bindDevice(position, holder);
            return convertView;
        }

        private void bindDevice(int position, final DeviceAdapter.DeviceViewHolder holder) {
            PushAlarmItem item = displayDevices.get(position);
            if (item != null) {
                holder.deviceName.setText(item.device_name);

                String devId = item.physical_id;
                // A passive device with a hub_id is looked up by the hub id, so the "shared by"
                // text comes from the hub's record.
                if (item.is_passive == 1 && !TextUtils.isEmpty(item.hub_id)) {
                    devId = item.hub_id;
                }

                DeviceManager.getInstance().loadDevice(devId, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem deviceItem) {
                        // The "shared by" line appears only when the loaded device record has a
                        // non-empty from_email.
                        if (deviceItem != null && !TextUtils.isEmpty(deviceItem.from_email)) {
                            holder.sharedBy.setVisibility(View.VISIBLE);
                            String shared = String.format(getResources().getString(R.string.txt_item_device_mode_from), deviceItem.from_email);
                            holder.sharedBy.setText(shared);
                        } else {
                            holder.sharedBy.setVisibility(View.GONE);
                        }
                    }
                });

                // The camera status line needs an owned, active device with a known device_on and
                // a type outside the listed set.
                if (item.is_owner == 1
                        && item.device_on != -1
                        && item.device_type != 6
                        && item.device_type != 3
                        && item.device_type != 8
                        && item.device_type != 1
                        && item.device_type != 30
                        && item.device_type != 15
                        && item.device_type != 16
                        && item.device_type != 2
                        && item.device_type != 19
                        && item.is_passive == 0) {

                    // Show camera status.
                    holder.cameraStatus.setVisibility(View.VISIBLE);

                    if (item.device_on == 1) {
                        holder.cameraStatus.setText(getString(R.string.switch_type_camera) + " " + getString(R.string.status_turn_on));
                    } else {
                        holder.cameraStatus.setText(getString(R.string.switch_type_camera)+ " " + getString(R.string.status_turn_off));
                    }
                } else {
                    holder.cameraStatus.setVisibility(View.GONE);
                }

                // The access status line needs an owned device with a known use_on and a type
                // outside this list; passive devices may show it.
                if (item.is_owner == 1
                        && item.use_on != -1
                        && item.device_type != 20
                        && item.device_type != 19
                        && item.device_type != 28
                        && item.device_type != 31
                        && item.device_type != 33
                        && item.device_type != 32
                        && item.device_type != 25) {

                    if (item.use_on == 1) {
                        holder.accessStatus.setText(getString(R.string.switch_type_access) + " " + getString(R.string.status_turn_on));
                    } else {
                        holder.accessStatus.setText(getString(R.string.switch_type_access) + " " + getString(R.string.status_turn_off));
                    }
                    holder.accessStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.accessStatus.setVisibility(View.GONE);
                }

                // Motion detection is shown only for owned type 31 devices that have a value.
                if (item.is_owner == 1
                        && item.motion_detection != -1
                        && item.device_type == 31) {

                    if (item.motion_detection == 1) {
                        holder.motionDetectionStatus.setText(getString(R.string.switch_type_motion_detection) + " " + getString(R.string.status_turn_on));
                    } else {
                        holder.motionDetectionStatus.setText(getString(R.string.switch_type_motion_detection) + " " + getString(R.string.status_turn_off));
                    }
                    holder.motionDetectionStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.motionDetectionStatus.setVisibility(View.GONE);
                }

                // For the listed types the notification line is hidden. Otherwise alarm_push 1
                // shows on and 0 shows off; any other value, such as 2 or 3, hides the line, so
                // its "no change" text never shows.
                if (item.device_type == 30
                        || item.device_type == 15
                        || item.device_type == 16
                        || item.device_type == 19
                        || item.device_type == 2) {
                    holder.notificationStatus.setVisibility(View.GONE);
                } else {
                    if (item.alarm_push == 1) {
                        holder.notificationStatus.setText(getString(R.string.switch_type_notification) + " " + getString(R.string.status_turn_on));
                        holder.notificationStatus.setVisibility(View.VISIBLE);
                    } else if (item.alarm_push == 0) {
                        holder.notificationStatus.setText(getString(R.string.switch_type_notification) + " " + getString(R.string.status_turn_off));
                        holder.notificationStatus.setVisibility(View.VISIBLE);
                    } else {
                        holder.notificationStatus.setText(getString(R.string.status_no_change));
                        holder.notificationStatus.setVisibility(View.GONE);
                    }
                }

                // Sharing status is shown only for owned active devices other than type 31,
                // matching when onRightClick sends share_on, except that type 31 is also left out
                // here.
                if (item.is_owner == 1 && item.is_passive == 0 && item.device_type != 31) {
                    holder.shareStatus.setVisibility(View.VISIBLE);

                    if (item.share_on == 1) {
                        holder.shareStatus.setText(getString(R.string.switch_type_share) + " " + getString(R.string.status_turn_on));
                    } else {
                        holder.shareStatus.setText(getString(R.string.switch_type_share) + " " + getString(R.string.status_turn_off));
                    }
                } else {
                    holder.shareStatus.setVisibility(View.GONE);
                }

                // The local icon is set first as a fallback. When the item has a device_model its
                // remote icon replaces it; otherwise an active device's record is loaded and its
                // model is used, and a passive device without a model keeps the local icon.
                holder.deviceIcon.setActualImageResource(getDeviceIconRes(item));
                if (TextUtil.isStringEmpty(item.device_model)) {
                    if (item.is_passive == 0) {
                        deviceManager.loadDevice(item.physical_id, new DeviceManager.DeviceCallback() {
                            @Override
                            public void onDevice(DeviceItem item) {
                                if (item != null) {
                                    com.facebook.fresco.helper.ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(item.device_model)), holder.deviceIcon);
                                }
                            }
                        });
                    }
                } else {
                    com.facebook.fresco.helper.ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(item.device_model)), holder.deviceIcon);
                }
            }
        }

        /**
         * Fixed types map to their own drawables; any other type uses the generic camera icon when
         * active and the accessory icon from AccessItem when passive.
         */
        private int getDeviceIconRes(PushAlarmItem item) {
            int iconRes;
            switch (item.device_type) {
                case 6:
                case 14:
                    iconRes = R.drawable.dev_icon_lamp;
                    break;

                case 3:
                case 8:
                    iconRes = R.drawable.dev_icon_bell;
                    break;

                case 7:
                    iconRes = R.drawable.dev_icon_pivot;
                    break;

                case 1:
                    iconRes = R.drawable.dev_icon_nvr;
                    break;

                case 32:
                    iconRes = R.drawable.dev_icon_ceiling_lamp;
                    break;

                case 2:
                    iconRes = R.drawable.dev_icon_dvr;
                    break;

                case 29:
                    iconRes = R.drawable.product_icon_lock;
                    break;

                case 25:
                    iconRes = R.drawable.product_icon_irrigator;
                    break;

                case 28:
                case 33:
                    iconRes = R.drawable.dev_icon_curtain;
                    break;

                default:
                    iconRes = item.is_passive == 0 ? R.drawable.dev_icon_ipc : AccessItem.getAccIcon(item.device_type);
                    break;
            }
            return iconRes;
        }

        /**
         * Holds the row's views so a reused row skips the findViewById calls.
         */
        private class DeviceViewHolder {
            SimpleDraweeView deviceIcon;
            TextView deviceName;
            TextView sharedBy;
            TextView cameraStatus;
            TextView accessStatus;
            TextView motionDetectionStatus;
            TextView notificationStatus;
            TextView shareStatus;
            LinearLayout contentLayout;
            View dividerLine;
        }
    }

    /**
     * Draws the schedules list, turning the placeholder entry into the "add schedule" row and real
     * entries into local time and repeat days.
     */
    private class ScheduleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return schedules.size();
        }

        @Override
        public Object getItem(int position) {
            return getScheduleAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScheduleViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_scene_mode_info_schedule, null);

                holder = new ScheduleViewHolder();
                holder.scheduleContentView = convertView.findViewById(R.id.ll_schedule_content);
                holder.addScheduleView = convertView.findViewById(R.id.ll_add_schedule);
                holder.timeInfo = (TextView) convertView.findViewById(R.id.tv_time_info);
                holder.weekInfo = (TextView) convertView.findViewById(R.id.tv_week_info);
                holder.dividerLine = convertView.findViewById(R.id.divider_line);
                convertView.setTag(holder);
            } else {
                holder = (ScheduleViewHolder) convertView.getTag();
            }

            // After a load the last position is the placeholder, which sets its own background
            // below. For example with two real schedules, position 0 gets the top shape, 1 the
            // middle shape and 2 is the add row.
            if (position == 0) {
                holder.scheduleContentView.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            } else if (position == getCount() - 1) {
                holder.scheduleContentView.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
                holder.dividerLine.setVisibility(View.GONE);
            } else {
                holder.scheduleContentView.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }

            ScheduleInfo scheduleInfo = getScheduleAt(position);
            // Both branches hide the divider, so schedule rows never show one.
            if (scheduleInfo.fakeType == 1) {
                holder.addScheduleView.setVisibility(View.VISIBLE);
                holder.addScheduleView.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
                holder.scheduleContentView.setVisibility(View.GONE);
                holder.dividerLine.setVisibility(View.GONE);
            } else {
                holder.addScheduleView.setVisibility(View.GONE);
                holder.scheduleContentView.setVisibility(View.VISIBLE);
                holder.dividerLine.setVisibility(View.GONE);
                bindTimeInfo(holder, scheduleInfo);
            }

            return convertView;
        }

        /**
         * Reads the shared list directly; positions line up with getCount because both use
         * schedules.
         */
        public ScheduleInfo getScheduleAt(int position) {
            return schedules.get(position);
        }

        private class ScheduleViewHolder {
            View scheduleContentView;
            View addScheduleView;
            TextView timeInfo;
            TextView weekInfo;
            View dividerLine;
        }

        /**
         * Shows a schedule in local time. The stored start time is moved by the device's current
         * zone offset, and the repeat-day bits move with it when the time wraps past midnight.
         */
        private void bindTimeInfo(ScheduleViewHolder holder, ScheduleInfo scheduleInfo) {
            // start holds hour then minute, for example {22, 30} gives 1350 minutes.
            int srcMinute = scheduleInfo.start[0] * 60 + scheduleInfo.start[1];
            // Uses the offset now, including daylight saving, not the offset on the schedule's
            // dates. The offset is taken in minutes, so +5:30 gives 330.
            int zoneMinute = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
            // With a start of 22:30 (1350) and an offset of +120 the sum is 1470, which is 24 * 60
            // or more, so the time becomes 00:30 on the next day. With 01:00 (60) and -300 the sum
            // is -240, which becomes 1200, 20:00 on the day before.
            int destMinute = srcMinute + zoneMinute;
            int repeatDays = 0;
            // When the local time wraps past midnight, shift the repeat-day bits by one day.
            if (destMinute < 0) {
                destMinute += 24 * 60;
                // Moves each repeat-day bit i to position i - 1, with bit 0 wrapping to position
                // 6, because the local time falls on the previous day.
                for (int i = 0; i < 7; i++) {
                    int destDay = i - 1;
                    if (destDay < 0) {
                        destDay = 6;
                    }

                    int bit = TextUtil.getBit(scheduleInfo.repeat_day, i);
                    repeatDays = (int) TextUtil.setBit(repeatDays, bit, destDay % 7);
                }
            } else if (destMinute >= 24 * 60) {
                destMinute -= 24 * 60;
                // Moves each repeat-day bit i to position i + 1, with bit 6 wrapping to position
                // 0, because the local time falls on the next day.
                for (int i = 0; i < 7; i++) {
                    int destDay = i + 1;
                    if (destDay > 6) {
                        destDay = 0;
                    }

                    int bit = TextUtil.getBit(scheduleInfo.repeat_day, i);
                    repeatDays = (int) TextUtil.setBit(repeatDays, bit, destDay % 7);
                }
            } else {
                // No wrap, so the repeat days stay as stored.
                repeatDays = scheduleInfo.repeat_day;
            }

            // Zone offsets are under a day, so one wrap is enough and destHour is always 0 to 23.
            int destHour = destMinute / 60;
            String hour = formatTime(destHour, destMinute % 60);
            // The format string takes the 12-hour time and the AM/PM word.
            String hours = String.format(getResources().getString(R.string.scene_schedule_time_format), hour, getAmPm(destHour));
            holder.timeInfo.setText(hours);
            holder.weekInfo.setText(ScheduleInfo.getDaysString(repeatDays));
        }

        /**
         * Hours 12 to 23 give PM and 0 to 11 give AM, so 12:xx shows as PM.
         */
        private String getAmPm(int hours) {
            String amPm;
            if (hours >= 12) {
                amPm = ResourceHelper.getString(R.string.pm);
            } else {
                amPm = ResourceHelper.getString(R.string.am);
            }
            return amPm;
        }

        /**
         * Returns a zero-padded 12-hour "hh:mm". For example 13:05 gives "01:05", 12:00 stays
         * "12:00", and 00:07 stays "00:07", since hour 0 is left at 0.
         */
        private String formatTime(int hours, int minutes) {
            String time = null;
            if (hours >= 12) {
                if (hours > 12) {
                    hours = hours - 12;
                }
                time = (hours < 10 ? ("0" + hours) : hours) + ":" + (minutes < 10 ? ("0" + minutes) : minutes);
                return time;
            } else {
                if (hours == 0) {
                    hours = 0;
                }
            }
            time = (hours < 10 ? ("0" + hours) : hours) + ":" + (minutes < 10 ? ("0" + minutes) : minutes);
            return time;
        }
    }

}
