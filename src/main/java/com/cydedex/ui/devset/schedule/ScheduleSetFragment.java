/*
 * Shows a weekly schedule screen for one device, with one row of time slices per weekday, for the
 * schedule type passed in at creation. onCreate reads the arguments, which pick the title, labels,
 * tips and switch rows. initData then applies switch state and fetches both notification and
 * camera schedule lists from DeviceApi, caches them in two fields and redraws every day row from
 * that cache. The switches send a setting through DeviceManager, and a SwitchCallback writes the
 * accepted value back into the DeviceItem before reapplying visibility and refreshing the menu.
 * The add button and the edit menu item open ScheduleEditActivity, whose result replaces the
 * cached notification slices. When shareInfo is set, both switch rows are hidden and the schedule
 * section stays visible.
 */
package com.cydedex.ui.devset.schedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ScheduleUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.TipsColorTextView;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.support.widget.timeview.TimeSliceView;
import com.cydedex.support.widget.timeview.TxtArrayView;

import java.io.Serializable;
import java.util.List;

/**
 * newInstance puts the type and device into the argument bundle, which onCreate reads back;
 * shareInfo is not in the bundle and is only set through setShareInfo.
 */
@SuppressLint("ValidFragment")
public class ScheduleSetFragment extends SwipeBackFragment implements View.OnClickListener {
    /**
     * Row view ids in display order, Monday first; index i here matches dayNameResIds[i] and
     * dayViews[i], while nextDayIndex maps it to the index used in the slice lists.
     */
    public static final int[] dayViewIds = {
            R.id.item_mon, R.id.item_tue, R.id.item_wed, R.id.item_thu,
            R.id.item_fri, R.id.item_sat, R.id.item_sun };

    public static final int[] dayNameResIds = {
            R.string.mon, R.string.tue, R.string.wed, R.string.thu,
            R.string.fri, R.string.sat, R.string.sun };

    /**
     * Seven axis labels at four-hour steps, marking the six spans from 0 to 24 across each day
     * row.
     */
    public static final String[] hourLabels = {"0", "4", "8", "12", "16", "20", "24"};

    // 1 notification, 2 camera, 4 live video, 8 answering
    protected int scheduleType;
    /**
     * Read from the arguments in onCreate; SwitchCallback writes its device_on, device_schedule,
     * notification and answering fields, which updateSwitchState and onPrepareOptionsMenu then
     * read.
     */
    protected DeviceItem device;

    protected View colorTipsContainer;
    protected View scheduleContainer;
    protected View addScheduleButton;

    protected TxtArrayView weeksView;
    /**
     * Sized from dayViewIds so both arrays share indices; filled in initViews, and getDaySliceView
     * and refreshSlices expect every slot to be set by then.
     */
    protected View[] dayViews = new View[dayViewIds.length];
    protected LoadingBtn clearAllButton;

    protected DeviceManager deviceManager;
    protected LinearLayout switchContainer;
    protected TextTextItemView cameraItem;
    protected TextTextItemView notificationItem;
    protected LoadingSwitch cameraSwitch;
    protected LoadingSwitch notificationSwitch;
    protected TipsColorTextView colorTipOn;
    protected TipsColorTextView colorTipOff;
    protected TipsColorTextView colorTipInvalid;

    // cache result object
    protected List<List<TimeSliceItem>> notificationSlices = null;

    /**
     * Camera slice lists per day, filled only by setSlices after a successful load; while null,
     * refreshSlices passes null to each row.
     */
    protected List<List<TimeSliceItem>> cameraSlices = null;

    /**
     * Null for the owner's own schedule; when set before initData it hides both switch rows, sends
     * the shared user's id with the query, and keeps the schedule and edit item visible.
     */
    protected SharingInfo shareInfo = null;
    public static ScheduleSetFragment newInstance(int scheduleType, DeviceItem devItem) {

        ScheduleSetFragment fragment = new ScheduleSetFragment();

        // These keys must match the ones read in onCreate; the DeviceItem travels in the bundle as
        // a Serializable.
        Bundle args = new Bundle();
        args.putInt("type", scheduleType);
        args.putSerializable("device_item", devItem);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, so that the edit item gets added.
        setHasOptionsMenu(true);

        // A missing argument gives type 0, which matches no case anywhere: no title is set and
        // every switch takes its default branch.
        scheduleType = getIntArg("type", 0);
        device = (DeviceItem)getSerializableArg("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        deviceManager = DeviceManager.getInstance();
        return inflater.inflate(R.layout.fragment_schedule_set, null);
    }

    @Override
    protected void initViews() {
        setScheduleTitle();
        clearAllButton = (LoadingBtn) findView(R.id.button_clear_all);

        switchContainer = (LinearLayout) findView(R.id.item_switch_container);
        cameraItem = (TextTextItemView) findView(R.id.item_camera);
        cameraSwitch = cameraItem.getLoadingSwitchView();

        notificationItem = (TextTextItemView) findView(R.id.item_notification);
        notificationSwitch = notificationItem.getLoadingSwitchView();

        scheduleContainer = findView(R.id.schedule_container);
        colorTipsContainer = findView(R.id.color_tips_container);

        weeksView = (TxtArrayView) findView(R.id.tav_weeks);
        // Every row uses the same layout, so its day label and TimeSliceView are looked up inside
        // that row's own view.
        for (int i = 0; i < dayViewIds.length; i++ ) {
            dayViews[i] = scheduleContainer.findViewById(dayViewIds[i]);
            TextView dayNameView = (TextView) dayViews[i].findViewById(R.id.tv_day);
            dayNameView.setText(dayNameResIds[i]);

            TimeSliceView dayView = (TimeSliceView) dayViews[i].findViewById(R.id.segment_day);
            // The first row skips the line above it; the last row skips the line below it and
            // draws a bottom line instead; middle rows keep the widget's defaults.
            if(i == 0) {
                dayView.setDrawLineOverTop(false);
            } else if(i == dayViewIds.length - 1) {
                dayView.setDrawLineOverBottom(false);
                dayView.setDrawBottomLine(true);
            }
            dayView.invalidate();
        }

        colorTipOn = (TipsColorTextView) colorTipsContainer.findViewById(R.id.color_tip_on);
        colorTipOff = (TipsColorTextView) colorTipsContainer.findViewById(R.id.color_tip_off);
        colorTipInvalid = (TipsColorTextView) colorTipsContainer.findViewById(R.id.color_tip_invalid);
        addScheduleButton = findView(R.id.btn_add_schedule);

        weeksView.setStrings(hourLabels);
        // The loading state is set for every type, but only the camera schedule type sends the
        // device_on setting.
        cameraSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {

            @Override
            public void onCheckedChanged(View view, int isOn) {
                cameraSwitch.setLoading(true);
                if (scheduleType == 2) {
                    deviceManager.setDeviceSetting(device, "device_on", isOn, new SwitchCallback("device_on", isOn));
                }
            }
        });

        notificationSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {

            @Override
            public void onCheckedChanged(View view, int isSelected) {
                // For the notification and answering keys, any state other than 1 is normalized to
                // 0.
                int val = isSelected==1? 1:0;
                notificationSwitch.setLoading(true);
                if (scheduleType == 2) {
                    // For the camera type the value is inverted and not 0/1: switching on sends 0
                    // and switching off sends 2 as device_schedule.
                    int scheduleValue = isSelected==0? 2:0;
                    deviceManager.setDeviceSetting(device, "device_schedule", scheduleValue, new SwitchCallback("device_schedule", scheduleValue));
                } else if (scheduleType == 1) {
                    deviceManager.setNotification(device, "notification", val, new SwitchCallback("notification", val));
                } else if (scheduleType == 8) {
                    deviceManager.setNotification(device, "answering", val, new SwitchCallback("answering", val));
                }
            }
        });

        addScheduleButton.setOnClickListener(this);
    }

    /**
     * Unknown types, including the default 0, leave the title unchanged.
     */
    private void setScheduleTitle() {
        switch (scheduleType) {
        case 8:
            setTitleRes(R.string.title_schedule_answer);
            break;

        case 1:
            setTitleRes(R.string.title_schedule_notify);
            break;

        case 4:
            setTitleRes(R.string.title_schedule_livevideo);
            break;

        case 2:
            setTitleRes(R.string.title_schedule_camera);
            break;

        default:
            break;
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Switch rows appear only in the owner's view; the camera row exists only for type 2, and
        // in that case the notification row also shows its top line.
        if (shareInfo == null) {
            notificationItem.setVisibility(View.VISIBLE);
            if(scheduleType == 2) {
                cameraItem.setVisibility(View.VISIBLE);
                notificationItem.setTopLineVisibility(true);
            } else {
                cameraItem.setVisibility(View.GONE);
                notificationItem.setTopLineVisibility(false);
            }
        } else {
            notificationItem.setVisibility(View.GONE);
            cameraItem.setVisibility(View.GONE);
        }
        // Chooses the row labels and the three legend tips for each type; type 4 sets no row
        // labels.
        switch (scheduleType) {
        case 1:
            notificationItem.setKeyText(R.string.txt_one_key_schedule_use_schedule);
            cameraItem.setKeyText(R.string.txt_one_key_schedule_Notifications);
            colorTipOn.setTips(R.string.tip_schedule_notify_on);
            colorTipOff.setTips(R.string.tip_schedule_notify_off);
            // A shared device gets the restricted-range tip and leaves the switch early, skipping
            // the permission tips and the device-type check below.
            if (device.isShared()) {
                colorTipInvalid.setTips(R.string.tip_schedule_doorbell_restricted_range);
                break;
            }
            if (shareInfo != null) {
                colorTipOn.setTips(R.string.tip_schedule_permission_on);
                colorTipOff.setTips(R.string.tip_schedule_permission_off);
            }
            colorTipInvalid.setTips(R.string.tip_schedule_camera_off);
            // For device types 3, 8, 15 and 16 the invalid-range tip is hidden entirely.
            if (device.type() == 3 || device.type() == 8
                    || device.type() == 15 || device.type() == 16) {
                colorTipInvalid.setVisibility(View.GONE);
            }
            break;

        case 2:
            notificationItem.setKeyText(R.string.txt_notify_schedule_camera);
            cameraItem.setKeyText(R.string.txt_one_key_schedule_camera);
            colorTipOn.setTips(R.string.tip_schedule_camera_on);
            colorTipOff.setTips(R.string.tip_schedule_camera_off);
            colorTipInvalid.setVisibility(View.GONE);
            break;

        case 4:
            colorTipOn.setTips(R.string.tip_schedule_livevideo_on);
            colorTipOff.setTips(R.string.tip_schedule_livevideo_off);
            colorTipInvalid.setTips(R.string.tip_schedule_restricted_range);
            colorTipInvalid.setVisibility(View.GONE);
            break;

        case 8:
            notificationItem.setKeyText(R.string.txt_one_key_schedule_answering);
            cameraItem.setKeyText(R.string.txt_one_key_schedule_ring_alert);
            colorTipOn.setTips(R.string.tip_schedule_answer_on);
            colorTipOff.setTips(R.string.tip_schedule_answer_off);
            // For answering, the invalid-range tip is shown only on shared devices.
            if (device.isShared()) {
                colorTipInvalid.setTips(R.string.tip_schedule_doorbell_restricted_range);
            } else colorTipInvalid.setVisibility(View.GONE);
            break;

        default:
            break;
        }

        // Switch state is applied first from the DeviceItem; then the asynchronous load fills the
        // rows.
        updateSwitchState();
        loadSchedules();
    }

    protected void loadSchedules() {
        // The loading dialog can be cancelled; cancelling redraws the rows from the current cache,
        // which is still null on the first load, and the query itself is not cancelled here.
        final Dialog dialog = DialogUtils.showLoadingDialog(activity);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                refreshSlices();

            }
        });
        // Passes the shared user's id when another user's schedule is shown, and null for the
        // owner.
        DeviceApi.queryScheduleList(device, shareInfo != null ? shareInfo.user_id : null, scheduleType, new DeviceApi.ScheduleListCallback() {

            @Override
            public void onScheduleResult(int err, List<ScheduleData> listNotify, List<ScheduleData> listCamera) {
                dialog.dismiss();
                if (ErrorCodes.isSuccessCode(err)) {
                    // These locals shadow the fields; setSlices is what stores them in the cache.
                    List<List<TimeSliceItem>> notificationSlices = ScheduleUtil.toTimeSlices(
                            activity, listNotify);
                    List<List<TimeSliceItem>> cameraSlices = ScheduleUtil.toTimeSlices(
                            activity, listCamera);
                    setSlices(notificationSlices, cameraSlices);
                } else {
                    // On error the cache keeps its previous contents, so the redraw below shows
                    // the old slices or empty rows.
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(err));
                }

                refreshSlices();
            }
        });
    }

    /**
     * Synchronized because both the dialog cancel and the query result call it. Row i reads data
     * index nextDayIndex(i): the Monday row (0) reads index 1 and the Sunday row (6) reads index
     * 0, so each cached list needs at least seven entries.
     */
    protected synchronized void refreshSlices() {
        for (int i = 0; i < dayViews.length; i++) {
            final int dayIndex = ScheduleSetFragment.nextDayIndex(i);
            final TimeSliceView dayView = getDaySliceView(i);
            List<TimeSliceItem> notificationSlice = (notificationSlices != null) ? notificationSlices
                    .get(dayIndex) : null;
            dayView.setNotificationSlices(notificationSlice);

            List<TimeSliceItem> cameraSliceList = (cameraSlices != null) ? cameraSlices
                    .get(dayIndex) : null;
            dayView.setCameraSlices(cameraSliceList);
        }
    }

    /**
     * Uses the same visibility rules as onPrepareOptionsMenu does for the edit item; for type 8 on
     * device types other than 3 and 8, neither method changes anything.
     */
    protected void updateSwitchState() {
        // shared
        if (shareInfo != null) {
            setScheduleVisible(true);
        } else {
            switch (scheduleType) {
            case 2:
                // For type 2 the device_on flag gates the whole schedule section.
                setScheduleEnabled(device.device_on == 1);
                break;

            case 1:
                setScheduleVisible(device.isAlerton());
                break;

            case 8:
                if (device.type() == 3 || device.type() == 8) {
                    setScheduleVisible(device.isAnsweron());
                }
                break;
            default:
                setScheduleVisible(true);
                break;
            }
        }
    }

    /**
     * Example: device_on 1 with the schedule flag off shows the notification row but hides the
     * schedule; device_on 0 hides both, whatever the schedule flag says.
     */
    protected void setScheduleEnabled(boolean enabled) {
        cameraSwitch.setSwitchState(enabled? 1 : 0);
        notificationItem.setVisibility(enabled? View.VISIBLE:View.GONE);
        setScheduleVisible(enabled && device.isScheduleon());
    }

    /**
     * Also sets the notification switch to match. The schedule and tips become INVISIBLE so they
     * keep their space, while the add button becomes GONE and collapses.
     */
    protected void setScheduleVisible(boolean visible) {
        if (visible) {
            notificationSwitch.setSwitchState(1);
            scheduleContainer.setVisibility(View.VISIBLE);
            colorTipsContainer.setVisibility(View.VISIBLE);
            addScheduleButton.setVisibility(View.VISIBLE);
        } else {
            notificationSwitch.setSwitchState(0);
            scheduleContainer.setVisibility(View.INVISIBLE);
            colorTipsContainer.setVisibility(View.INVISIBLE);
            addScheduleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the view up inside the row on each call; the index is the display row, not the data
     * index.
     */
    protected TimeSliceView getDaySliceView(int index) {
        return (TimeSliceView)dayViews[index].findViewById(R.id.segment_day);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results leave the cache and the rows untouched.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
        // Both the add (1) and the edit (2) requests return the new schedule under "result", and
        // both replace only the notification slices; the camera slices stay as loaded.
        case 1:
        case 2:
            notificationSlices = (List<List<TimeSliceItem>>) data.getSerializableExtra("result");
            refreshSlices();
            break;
        }
    }

    @Override
    public void onClick(View v) {
        final int resId = v.getId();
        if (resId == R.id.btn_add_schedule) {
            // Add mode: edit_isedit is true, the request code is 1, and only the notification
            // slices are passed, without the camera slices.
            Intent intent = new Intent(activity, ScheduleEditActivity.class);
            intent.putExtra("edit_isedit", true);
            intent.putExtra("schedule_type", scheduleType);
            intent.putExtra("extra_device_id", device.physical_id);
            intent.putExtra("schedule_data", (Serializable) notificationSlices);
            intent.putExtra("share_info", shareInfo);
            startActivityForResult(intent, 1);
            return;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 2 links this method to onPrepareOptionsMenu and onOptionsItemSelected; whenever
        // the item is visible, it is shown in the action bar.
        MenuItem item = menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.edit));
        item.setIcon(R.drawable.menu_icon_edit);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs again after SwitchCallback invalidates the menu, so the item follows the latest
        // device flags.
        MenuItem item = menu.findItem(2);
        if (item != null) {
            if (shareInfo != null) {
                item.setVisible(true);
            } else {
                switch (scheduleType) {
                case 2:
                    item.setVisible(device.device_on == 1 && device.isScheduleon());
                    break;

                case 1:
                    item.setVisible(device.isAlerton());
                    break;

                case 8:
                    if (device.type() == 3 || device.type() == 8) {
                        item.setVisible(device.isAnsweron());
                    }
                    break;
                default:
                    item.setVisible(true);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 2) {
            // The edit screen gets the notification slices as schedule_data and the camera slices
            // as schedule_limit; either may be null if no load has succeeded.
            List<List<TimeSliceItem>> notSlices = getSlices(false);
            List<List<TimeSliceItem>>  camSlices = getSlices(true);

            Intent intent = new Intent(getActivity(), ScheduleEditActivity.class);
            intent.putExtra("edit_isedit", false);
            intent.putExtra("schedule_type", scheduleType);
            intent.putExtra("extra_device_id", device.physical_id);
            intent.putExtra("schedule_data", (Serializable)notSlices);
            intent.putExtra("schedule_limit", (Serializable)camSlices);
            intent.putExtra("share_info", getShareInfo());
            startActivityForResult(intent, 2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a display row (0 for Monday to 6 for Sunday) to the slice list index by shifting one
     * forward and wrapping: 0 gives 1, 5 gives 6, and 6 or more gives 0.
     */
    public static int nextDayIndex(int dayIndex) {
        return (6 <= dayIndex) ? 0 : dayIndex + 1;
    }

    /**
     * Completes one switch request: the key picks which switch stops loading and which DeviceItem
     * field takes the value.
     */
    final class SwitchCallback implements HttpCallbacks.ResultCallback {
        final String key;
        final int value;

        public SwitchCallback(String key, int value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public void onResult(int err) {
            // device_on is the camera switch's key; every other key belongs to the notification switch.
            LoadingSwitch loadingSwitch = key.equals("device_on") ? cameraSwitch : notificationSwitch;
            loadingSwitch.setLoading(false);
            // On success the value is stored in the DeviceItem field for the current type; for
            // answering, only device types 3 and 8 store it.
            if (ErrorCodes.isSuccessCode(err)) {
                if (scheduleType == 2) {
                    if (key.equals("device_schedule")) {
                        device.device_schedule = value;
                    } else {
                        device.device_on = value;
                    }
                } else if (scheduleType == 1) {
                    device.notification = value;
                } else if (scheduleType == 8) {
                    if (device.type() == 3 || device.type() == 8) {
                        device.answering = value;
                    }
                }
            } else {
                // On failure the switch is cancelled and the error is shown; the DeviceItem keeps
                // its old value.
                loadingSwitch.cancel();
                ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(err));
            }
            // Runs in both branches, so the section's visibility follows the stored device fields.
            updateSwitchState();

            // The fragment may already be detached when the response arrives, so the activity is
            // checked first; invalidating makes onPrepareOptionsMenu re-evaluate the edit item.
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Replaces both caches without redrawing; the caller must call refreshSlices afterwards for
     * the rows to change.
     */
    public void setSlices(List<List<TimeSliceItem>> notificationSlices, List<List<TimeSliceItem>> cameraSlices) {
        this.notificationSlices = notificationSlices;
        this.cameraSlices = cameraSlices;
    }

    /**
     * Must be set before initData to shape the switch rows and the query; onClick and the menu
     * methods read it each time they run.
     */
    public void setShareInfo(SharingInfo info) {
        this.shareInfo = info;
    }

    public SharingInfo getShareInfo() {
        return shareInfo;
    }

    /**
     * Returns the cached list for the camera or notification kind, which may be null.
     */
    public List<List<TimeSliceItem>> getSlices(boolean isCamera) {
        return isCamera? cameraSlices : notificationSlices;
    }
}
