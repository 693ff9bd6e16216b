/*
 * Shows the devices that belong to one scene mode as a list and lets the user review and save each
 * device's settings for that mode. Entries come from the fragment arguments or, when those are
 * missing or empty, from DeviceApi.queryPushAlarms, whose results are sorted on a worker thread
 * and then handed back through the handler into deviceList. The adapter, the row clicks, the
 * event-bus updates and the save request all read and write that one list. A row tap opens
 * SceneModeDeviceFragment, and its edits return as event 316, which patches the matching entry and
 * refreshes the list. The save button turns the list into a JSON array for
 * AccountManager2.saveMode and then offers to set a schedule.
 */
package com.cydedex.ui.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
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
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑场景模式里的设备
 */

public class ModeDeviceListFragment extends SwipeBackFragment implements View.OnClickListener {

    /**
     * Argument keys written by newInstance and read back in initData; both sides must use these
     * same constants.
     */
    private static final String EXTRA_MODE_INFO = "extra_mode_info";
    private static final String EXTRA_SHOW_SAVE_BUTTON = "extra_show_save_button";
    private static final String EXTRA_PUSH_ALARM_LIST = "extra_push_alarm_list";

    private TextView modeEditTip;
    private ListView listView;

    /**
     * The mode being edited: mode_type picks the server-side mode for every request here, and
     * mode_name fills the tip text and the title.
     */
    private ModeInfo modeInfo;
    private boolean showSaveButton = false;
    private DeviceManager deviceManager;
    private LoadingBtn saveButton;

    /**
     * One loading dialog shared by the query, save and restore flows; each new request replaces
     * the reference, and each callback dismisses whichever dialog is current.
     */
    private Dialog progressDialog;

    private DeviceAdapter adapter;

    /**
     * Backing list that the adapter reads directly, so it is changed only on the handler's thread
     * and followed by notifyDataSetChanged.
     */
    private ArrayList<PushAlarmItem> deviceList;


    /**
     * The values go into the argument Bundle so they survive recreation of the fragment; a null or
     * empty device list makes initData fetch the entries from the server instead.
     */
    public static ModeDeviceListFragment newInstance(ModeInfo modeInfo, boolean showSaveButton, ArrayList<PushAlarmItem> deviceModeInfoList) {
        ModeDeviceListFragment modeDeviceFragment = new ModeDeviceListFragment();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_MODE_INFO, modeInfo);
        args.putBoolean(EXTRA_SHOW_SAVE_BUTTON, showSaveButton);
        args.putParcelableArrayList(EXTRA_PUSH_ALARM_LIST, deviceModeInfoList);
        modeDeviceFragment.setArguments(args);
        return modeDeviceFragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_scene_mode_all_devs, null);
    }

    @Override
    protected void initViews() {
        Logger.trace();
        modeEditTip = (TextView) findView(R.id.tv_mode_edit_mode);
        listView = (ListView) findView(R.id.lv_device);
        saveButton = (LoadingBtn) findView(R.id.button_save);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        Logger.trace();

        // modeInfo is used below without a null check, so the mode argument must always be
        // supplied.
        modeInfo = (ModeInfo) getParcelableArg(EXTRA_MODE_INFO);

        showSaveButton = getBooleanArg(EXTRA_SHOW_SAVE_BUTTON, false);
        deviceList = getParcelableListArg(EXTRA_PUSH_ALARM_LIST);

        modeEditTip.setText(String.format(getResources().getString(R.string.mode_edit_tip), modeInfo.mode_name));
        saveButton.setVisibility(showSaveButton ? View.VISIBLE : View.GONE);

        // Html.fromHtml(...).toString() turns any markup or entities in the mode name into plain
        // text for the title.
        setTitleText(Html.fromHtml(modeInfo.mode_name).toString());

        deviceManager = DeviceManager.getInstance();

        setListeners();
        // With no list passed in, an empty list is created and the request is started; the adapter
        // is attached right after, and the callback later fills this same list object.
        if (deviceList == null || deviceList.size() == 0) {
            deviceList = new ArrayList<>();
            queryDevices();
            adapter = new DeviceAdapter();
            listView.setAdapter(adapter);
        } else {
            // A list passed in is shown as it is, without the owner/passive sorting that server
            // results go through.
            Logger.debug("mDeviceModeInfoList = " + deviceList.size());
            adapter = new DeviceAdapter();
            listView.setAdapter(adapter);
        }
    }

    private void setListeners() {
        saveButton.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes deviceList directly; changes made in the detail screen come
                // back through event 316 in onEventBusMessage.
                startFragment(SceneModeDeviceFragment.newInstance(modeInfo, deviceList.get(position)));
            }
        });
    }

    private void queryDevices() {
        // The dialog is shown before the request and dismissed in the callback whatever the
        // result.
        progressDialog = DialogUtils.showLoadingDialog(activity);
        // Asks for the push-alarm entries of this mode type; the first argument is passed as null.
        DeviceApi.queryPushAlarms(null, modeInfo.mode_type, deviceModeListCallback);
    }


    /**
     * On failure or a null item list, only the dialog is dismissed and deviceList keeps its
     * earlier contents; on success the items are sorted on a new thread.
     */
    private HttpCallbacks.ParcelableListCallback<PushAlarmItem> deviceModeListCallback = new HttpCallbacks.ParcelableListCallback<PushAlarmItem>() {
        @Override
        public void onResult(int resultCode, final List<PushAlarmItem> items) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (ErrorCodes.isSuccessCode(resultCode) && items != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Items are split into two groups, and the final list shows the owner
                        // group first and the passive group after it, each in server order.
                        final List<PushAlarmItem> owner = new ArrayList<>();
                        final List<PushAlarmItem> passive = new ArrayList<>();
                        Logger.debug("data = " + items.size());
                        for (int i = 0; i < items.size(); i++) {
                            PushAlarmItem item = items.get(i);
                            // Type 31 always takes the non-passive path, and its is_passive is
                            // reset to 0 on the item itself, so rendering and saving later treat
                            // it as non-passive too.
                            if (item.is_passive == 0 || item.device_type == 31) {
                                if (item.device_type == 31) {
                                    item.is_passive = 0;
                                }
                                // An owned item is always kept; an unowned one is kept unless its
                                // type is 30, 15, 16 or 2. The two tests are exclusive, so no item
                                // is added twice, and an is_owner value other than 0 or 1 drops
                                // the item.
                                if (item.is_owner == 1) {
                                    owner.add(item);
                                }
                                if (item.is_owner == 0 && item.device_type != 30 && item.device_type != 15 && item.device_type != 16 && item.device_type != 2) {
                                    owner.add(item);
                                }
                            } else {
                                // Passive items of type 17, 18 or 29 are dropped. Example:
                                // is_passive=1, type 18 lands in neither group, while
                                // is_passive=1, type 31 goes to the owner path.
                                if (item.device_type != 17 && item.device_type != 18 && item.device_type != 29) {
                                    passive.add(item);
                                }
                            }
                        }
                        // The handler belongs to the looper of the thread that created this
                        // fragment, so the list is changed there and not on the worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing first makes a repeated query replace the rows instead
                                // of appending to them.
                                deviceList.clear();
                                deviceList.addAll(owner);
                                deviceList.addAll(passive);
                                adapter.notifyDataSetChanged();
                                Logger.debug("mDeviceModeInfoList = " + deviceList.size());
                                // Also queues message 1, which refreshes the adapter a second
                                // time.
                                Message msg = Message.obtain();
                                msg.what = 1;
                                handler.sendMessage(msg);
                            }
                        });
                    }
                }).start();
            }
        }
    };

    /**
     * Message codes: 1 refreshes the list, 2 runs restoreMode, and 3 queries the mode status and,
     * on success, shows a toast and fetches the devices again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Logger.debug("mDeviceModeInfoList = " + deviceList.size());
                adapter.notifyDataSetChanged();
            } else if (msg.what == 2) {
                restoreMode();
            } else if (msg.what == 3) {
                // A failed status query shows nothing, and the list is left as it is.
                DeviceApi.queryModeStatus(modeInfo.mode_type, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int resultCode) {
                        if (ErrorCodes.isSuccessCode(resultCode)) {
                            ResourceHelper.showShortToastRes(R.string.restore_success);
                            queryDevices();
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("isShowSaveButton = " + showSaveButton);
        if (showSaveButton) {
        }
    }

    @Override
    public void onClick(View v) {
        // Only the save button is handled; the whole deviceList is sent, including rows the user
        // did not open.
        if (v.getId() == R.id.button_save) {
            progressDialog = DialogUtils.showLoadingDialog(activity);
            // Cancelable so the user can dismiss the wait; the request callback still runs and
            // dismisses the current dialog.
            progressDialog.setCancelable(true);
            JSONArray jsonArray = new JSONArray();
            try {
                for (int i = 0; i < deviceList.size(); i++) {
                    PushAlarmItem item = deviceList.get(i);
                    JSONObject object = new JSONObject();
                    object.put("physical_id", item.physical_id);
                    object.put("dev_type", item.device_type);

                    // Unowned or passive entries send only alarm_push; owned non-passive ones also
                    // send device_on. An alarm_push of 2 or 3 is left out, so an owned camera with
                    // alarm_push=2 and device_on=1 sends physical_id, dev_type and device_on=1.
                    if (item.is_passive == 1 || item.is_owner == 0) {
                        if (item.alarm_push != 2 && item.alarm_push != 3) {
                            object.put("alarm_push", item.alarm_push);
                        }
                    } else {
                        if (item.alarm_push != 2 && item.alarm_push != 3) {
                            object.put("alarm_push", item.alarm_push);
                        }
                        object.put("device_on", item.device_on);
                    }
                    // A use_on or motion_detection of -1 is left out of the request; the row
                    // binding also hides those rows at -1.
                    if (item.is_owner == 1 && item.use_on != -1) {
                        object.put("use_on", item.use_on);
                    }
                    // share_on is sent only for owned non-passive entries, the same set for which
                    // the share row is shown.
                    if (item.is_owner == 1 && item.is_passive == 0) {
                        object.put("share_on", item.share_on);
                    }
                    if (item.is_owner == 1 && item.motion_detection != -1) {
                        object.put("motion_detection", item.motion_detection);
                    }
                    // light_switch is sent only for types 14 and 6, the same types for which event
                    // 316 copies it.
                    if (item.device_type == 14 || item.device_type == 6) {
                        object.put("light_switch", item.light_switch);
                    }
                    jsonArray.put(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Mode types 0 and 1 send no name; other modes send mode_name along with the devices.
            String modeName = (modeInfo.mode_type == 1 || modeInfo.mode_type == 0) ? null : modeInfo.mode_name;
            // An empty array is sent as null instead of an empty JSON list.
            String devList = jsonArray.length() > 0 ? jsonArray.toString() : null;
            AccountManager2.saveMode(modeInfo.mode_type, modeName, devList, new HttpRequestManager.ResultCallback() {
                @Override
                public void onHttpResult(int code, JSONObject data) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (ErrorCodes.isSuccessCode(code)) {
                        // After a successful save the user is asked about a schedule: the negative
                        // button closes the activity and the positive one opens
                        // ScheduleAddFragment for this mode type.
                        DialogUtils.showResConfirm(activity,
                                R.string.create_mode_set_schedule,
                                R.string.later,
                                R.string.set_now,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                            finishActivitySafely();
                                        } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                            showOrHideFragment(ScheduleAddFragment.newInstance(modeInfo.mode_type, null), false);
                                        }
                                    }
                                });

                    } else {
                        ResourceHelper.showShortToastRes(R.string.operate_failed);
                    }
                }
            });
        }
    }

    /**
     * Fetches the mode's schedules; on success it deletes the stored ModeInfo for this mode type,
     * returns modeInfo to the caller with RESULT_OK and closes the activity, otherwise it shows an
     * error toast.
     */
    private void restoreMode() {
        progressDialog = DialogUtils.showLoadingDialog(activity);
        progressDialog.setCancelable(true);

        AccountManager2.fetchModeSchedules(modeInfo.mode_type, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int resultCode, JSONObject data) {
                progressDialog.dismiss();
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    ModeInfo.delModeInfo(modeInfo.mode_type);
                    Intent intent = new Intent();
                    // The cast makes putExtra use its Parcelable overload under the key the caller
                    // reads back.
                    intent.putExtra("extra_data_mode_info", (Parcelable) modeInfo);
                    setResultWithIntent(Activity.RESULT_OK, intent);
                    finishActivity();
                } else {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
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
        switch (event.what) {
            case 316:
                // Event 316 carries the edited PushAlarmItem; its physical_id is used without a
                // null check, so it must be set.
                PushAlarmItem deviceModeInfo = (PushAlarmItem) event.obj;
                String physical_id = deviceModeInfo.physical_id;
                // Only the first entry with the same physical_id is updated; if none matches,
                // nothing changes but the refresh message is still sent.
                for (PushAlarmItem info : deviceList) {
                    if (physical_id.equals(info.physical_id)) {
                        Logger.debug("Dev name = " + deviceModeInfo.device_name + " -- device_on = " + deviceModeInfo.device_on + " -- alarm_push = " + deviceModeInfo.alarm_push);
                        // device_on is copied only for owned non-passive entries, matching the
                        // save step, which sends device_on only for those; the other fields are
                        // copied for every match and the save step decides which are sent.
                        if (info.is_owner == 1 && info.is_passive == 0) {
                            info.device_on = deviceModeInfo.device_on;
                            info.alarm_push = deviceModeInfo.alarm_push;
                        } else {
                            info.alarm_push = deviceModeInfo.alarm_push;
                        }
                        if (deviceModeInfo.device_type == 14 || deviceModeInfo.device_type == 6) {
                            info.light_switch = deviceModeInfo.light_switch;
                        }
                        info.motion_detection = deviceModeInfo.motion_detection;
                        info.use_on = deviceModeInfo.use_on;
                        info.share_on = deviceModeInfo.share_on;
                        break;
                    }
                }
                // The refresh goes through message 1, so notifyDataSetChanged runs on the
                // handler's thread.
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);
                break;
        }
    }

    /**
     * Reads deviceList live and keeps no copy, so every change to the list must be followed by
     * notifyDataSetChanged.
     */
    private class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so an id does not follow an entry when the list is refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder holder = null;
            // A new row is inflated only when no recycled view is given; its child views are
            // cached in a holder stored as the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_scene_mode_device, null);

                holder = new DeviceViewHolder();
                holder.deviceIcon = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.sharedByText = (TextView) convertView.findViewById(R.id.tv_shared_by);
                holder.cameraStatusText = (TextView) convertView.findViewById(R.id.tv_camera_status);
                holder.accessStatusText = (TextView) convertView.findViewById(R.id.tv_access_status);
                holder.motionStatusText = (TextView) convertView.findViewById(R.id.tv_motion_detection_status);
                holder.notificationStatusText = (TextView) convertView.findViewById(R.id.tv_notification_status);
                holder.shareStatusText = (TextView) convertView.findViewById(R.id.tv_share_status);
                holder.container = (LinearLayout) convertView.findViewById(R.id.ll);

                convertView.setTag(holder);
            } else {
                holder = (DeviceViewHolder) convertView.getTag();
            }
            holder.container.setBackgroundColor(R.color.white);
            // The background depends on position, so the rows form one rounded group: top shape
            // for the first, bottom for the last, sides for the others. With a single row,
            // position 0 wins and the top shape is used.
            if (position == 0) {
                holder.container.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            } else if (position == this.getCount() - 1) {
                holder.container.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            } else {
                holder.container.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }
            bindItem(position, holder);
            return convertView;
        }

        private void bindItem(int position, final DeviceViewHolder holder) {
            PushAlarmItem item = deviceList.get(position);
            if (item != null) {
                holder.nameText.setText(item.device_name);
                String id = item.physical_id;
                // A passive item with a hub_id looks up the hub's record instead of its own; the
                // "shared by" line is shown only when that record has a non-empty from_email.
                if (item.is_passive == 1 && !TextUtils.isEmpty(item.hub_id)) {
                    id = item.hub_id;
                }
                DeviceManager.getInstance().loadDevice(id, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem device) {
                        if (device != null && !TextUtils.isEmpty(device.from_email)) {
                            holder.sharedByText.setVisibility(View.VISIBLE);
                            String format = String.format(getResources().getString(R.string.txt_item_device_mode_from), device.from_email);
                            holder.sharedByText.setText(format);
                        } else {
                            holder.sharedByText.setVisibility(View.GONE);
                        }
                    }
                });
                // The camera status row is shown only for owned, non-passive entries with
                // device_on not -1 and a type outside the listed ones; 1 shows on and 0 shows off.
                if (item.is_owner != 1 || item.device_on == -1 || item.device_type == 14 || item.device_type == 6 || item.device_type == 3 ||
                        item.device_type == 8 || item.device_type == 1 || item.device_type == 30 || item.device_type == 15 || item.device_type == 16 || item.device_type == 2 || item.is_passive != 0) {
                    holder.cameraStatusText.setVisibility(View.GONE);
                } else {
                    holder.cameraStatusText.setVisibility(View.VISIBLE);
                    if (item.device_on == 1) {
                        holder.cameraStatusText.setText(getString(R.string.switch_type_camera) + " " + getString(R.string.status_turn_on));
                    } else if (item.device_on == 0) {
                        holder.cameraStatusText.setText(getString(R.string.switch_type_camera) + " " + getString(R.string.status_turn_off));
                    }
                }

                // The access row is hidden for unowned entries, for use_on -1 and for types 20,
                // 19, 28, 31, 33 and 32; otherwise any use_on other than 1 shows off.
                if (item.is_owner != 1 || item.use_on == -1 || item.device_type == 20 ||
                        item.device_type == 19 || item.device_type == 28 || item.device_type == 31 || item.device_type == 33
                        || item.device_type == 32) {
                    holder.accessStatusText.setVisibility(View.GONE);
                } else {
                    if (item.use_on == 1) {
                        holder.accessStatusText.setText(getString(R.string.switch_type_access) + " " + getString(R.string.status_turn_on));
                    } else {
                        holder.accessStatusText.setText(getString(R.string.switch_type_access) + " " + getString(R.string.status_turn_off));
                    }
                    holder.accessStatusText.setVisibility(View.VISIBLE);
                }

                // The motion detection row appears only for owned type-31 entries whose value is
                // not -1.
                if (item.is_owner != 1 || item.motion_detection == -1 || item.device_type != 31) {
                    holder.motionStatusText.setVisibility(View.GONE);
                } else {
                    if (item.motion_detection == 1) {
                        holder.motionStatusText.setText(getString(R.string.switch_type_motion_detection) + " " + getString(R.string.status_turn_on));
                    } else {
                        holder.motionStatusText.setText(getString(R.string.switch_type_motion_detection) + " " + getString(R.string.status_turn_off));
                    }
                    holder.motionStatusText.setVisibility(View.VISIBLE);
                }

                if (item.device_type == 30 || item.device_type == 15 || item.device_type == 16 || item.device_type == 2) {
                    holder.notificationStatusText.setVisibility(View.GONE);
                }

                // alarm_push 1 shows on and 0 shows off; any other value, such as the 2 or 3 that
                // save leaves out, hides the row.
                if (item.alarm_push == 1) {
                    holder.notificationStatusText.setText(getString(R.string.switch_type_notification) + " " + getString(R.string.status_turn_on));
                    holder.notificationStatusText.setVisibility(View.VISIBLE);
                } else if (item.alarm_push == 0) {
                    holder.notificationStatusText.setText(getString(R.string.switch_type_notification) + " " + getString(R.string.status_turn_off));
                    holder.notificationStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.notificationStatusText.setText(getString(R.string.status_no_change));
                    holder.notificationStatusText.setVisibility(View.GONE);
                }

                // The share row follows the same owned, non-passive test used when saving
                // share_on, but type 31 never shows it.
                if (item.is_owner != 1 || item.is_passive != 0 || item.device_type == 31) {
                    holder.shareStatusText.setVisibility(View.GONE);
                } else {
                    holder.shareStatusText.setVisibility(View.VISIBLE);
                    if (item.share_on == 1) {
                        holder.shareStatusText.setText(getString(R.string.switch_type_share) + " " + getString(R.string.status_turn_on));
                    } else {
                        holder.shareStatusText.setText(getString(R.string.switch_type_share) + " " + getString(R.string.status_turn_off));
                    }
                }

                // A local icon is set first and a remote model icon replaces it when a model is
                // known. With an empty device_model, a non-passive item takes the model from its
                // device record, and a passive one keeps the local icon.
                holder.deviceIcon.setActualImageResource(getDeviceIcon(item));
                if (TextUtil.isStringEmpty(item.device_model)) {
                    if (item.is_passive == 0) {
                        deviceManager.loadDevice(item.physical_id, new DeviceManager.DeviceCallback() {
                            @Override
                            public void onDevice(DeviceItem device) {
                                if (device != null) {
                                    String url = HostConfig.buildIconUrl(device.device_model);
                                    ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(url), holder.deviceIcon);
                                }
                            }
                        });
                    }
                } else {
                    String url = HostConfig.buildIconUrl(item.device_model);
                    ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(url), holder.deviceIcon);
                }
            }
        }

        /**
         * The listed types map straight to drawables; any other type shows the camera icon when
         * non-passive or asks AccessItem when passive. Type 31, reset to non-passive during
         * sorting, therefore shows dev_icon_ipc.
         */
        private int getDeviceIcon(PushAlarmItem item) {
            int iconResId;
            switch (item.device_type) {
                case 25:
                    iconResId = R.drawable.product_icon_irrigator;
                    break;
                case 1:
                    iconResId = R.drawable.dev_icon_nvr;
                    break;
                case 7:
                    iconResId = R.drawable.dev_icon_pivot;
                    break;
                case 3:
                case 8:
                    iconResId = R.drawable.dev_icon_bell;
                    break;
                case 6:
                case 14:
                    iconResId = R.drawable.dev_icon_lamp;
                    break;
                case 2:
                    iconResId = R.drawable.dev_icon_dvr;
                    break;
                case 32:
                    iconResId = R.drawable.dev_icon_ceiling_lamp;
                    break;
                case 29:
                    iconResId = R.drawable.product_icon_lock;
                    break;
                case 28:
                case 33:
                    iconResId = R.drawable.dev_icon_curtain;
                    break;
                default:
                    iconResId = (item.is_passive == 0) ? R.drawable.dev_icon_ipc : AccessItem.getAccIcon(item.device_type);
                    break;
            }
            return iconResId;
        }

        /**
         * Holds one row's child views so getView can rebind a recycled row without looking them up
         * again.
         */
        private class DeviceViewHolder {
            TextView notificationStatusText;
            TextView shareStatusText;
            LinearLayout container;
            SimpleDraweeView deviceIcon;
            TextView sharedByText;
            TextView nameText;
            TextView cameraStatusText;
            TextView accessStatusText;
            TextView motionStatusText;
        }
    }


}
