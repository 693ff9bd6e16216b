/*
 * Lets the user pick a start time and a set of repeat weekdays for a scene schedule, then creates,
 * updates or deletes that schedule through AccountManager2. When a ScheduleInfo is passed in,
 * initData moves its stored start time into local time and rotates the weekday bitmask by one day
 * if that shift crosses midnight; saveSchedule applies the reverse shift before sending. The
 * picker listener and the day views keep startMinuteOfDay, repeatDays and selectedDayCount
 * current, and saveSchedule reads those three fields. Each server reply dismisses the shared
 * loading dialog, then either posts an EventMessage and goes back or shows a toast or alert.
 */
package com.cydedex.ui.scene;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cydedex.R;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleAddFragment extends CustomToolbarFragment implements View.OnClickListener {

    /**
     * Hidden for a new schedule and visible when editing; a click opens the delete confirmation.
     */
    private View deleteButton;

    private TextView timeValueView;

    private TimePicker timePicker;


    private TextTextItemView timeItemView;

    private ScheduleInfo scheduleInfo;

    /**
     * Indexed like dayViewIds, so dayViews[i] shows bit i of repeatDays. The static array is
     * initialised when the class loads, before this instance field, so its length is already
     * known.
     */
    private TextView[] dayViews = new TextView[dayViewIds.length];
    private static final int[] dayViewIds = new int[]{
            R.id.tv_date_sun, R.id.tv_date_mon, R.id.tv_date_tue, R.id.tv_date_wed, R.id.tv_date_thu, R.id.tv_date_fri, R.id.tv_date_sat
    };

    private Dialog loadingDialog;

    /**
     * repeatDays is a weekday bitmask in local time, startMinuteOfDay is a local minute of the day
     * from 0 to 1439, and selectedDayCount must be above zero before saveSchedule sends anything.
     */
    private int selectedDayCount, repeatDays = 0, startMinuteOfDay = 0, mode = 0;

    /**
     * Chooses between createSchedule and updateSchedule, and is set in initData from whether a
     * ScheduleInfo argument was supplied.
     */
    private boolean isNewSchedule = true;

    /**
     * A null info leaves the schedule key out of the bundle, which initData then treats as a new
     * schedule.
     */
    public static ScheduleAddFragment newInstance(int mode, ScheduleInfo info) {
        ScheduleAddFragment fragment = new ScheduleAddFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_mode_info", mode);
        if (info != null) {
            bundle.putParcelable("extra_schedule_info", info);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the field's starting value of 0 when the argument is absent.
        mode = getIntArg("extra_mode_info", mode);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_scene_mode_schedule_add, null);
    }

    @Override
    protected void initViews() {
        timePicker = (TimePicker) findView(R.id.time_picker);
        timeItemView = (TextTextItemView) findView(R.id.item_switch_time);

        timeValueView = timeItemView.getValueView();

        deleteButton = findView(R.id.button_delete);

        deleteButton.setOnClickListener(this);

        View layoutDaySelect = findView(R.id.ll_repeat_day);

        // repeatDays is still 0 at this point, so every day starts unselected; initData marks the
        // stored days afterwards.
        for (int i = 0; i < dayViewIds.length; i++) {
            dayViews[i] = (TextView) layoutDaySelect.findViewById(dayViewIds[i]);
            dayViews[i].setSelected(TextUtil.isBitSet(repeatDays, i));
            dayViews[i].setOnClickListener(this);
        }
    }

    /**
     * Depends on initViews having run first, since it uses deleteButton, timePicker and dayViews.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {

        scheduleInfo = (ScheduleInfo) getParcelableArg("extra_schedule_info");
        setTitleRes(R.string.set_schedule);
        isNewSchedule = scheduleInfo == null;

        deleteButton.setVisibility(isNewSchedule ? View.GONE : View.VISIBLE);

        timePicker.setOnTimeChangedListener(timeChangedListener);
        timeItemView.setOnClickListener(this);

        if (scheduleInfo != null) {
            // Stored start hour is converted to local time; repeat days rotate when the hour crosses midnight
            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            // The offset is in milliseconds and reduced to minutes, so a +5:30 zone counts as
            // +330. It is read for the current instant, so daylight saving
            // applies as of now. For example, in UTC-5 the offset is -18000000 ms, giving -300; a
            // stored time of 02:00 becomes -180 minutes, then 21:00 on the previous day.
            int minuteOfDay = scheduleInfo.start[0] * 60 + scheduleInfo.start[1] + offset / 1000 / 60;
            // Going below zero means the local time falls on the previous day, so stored bit i
            // moves to bit i-1, and bit 0 wraps to bit 6. For example, a mask of 0b0000010 becomes
            // 0b0000001.
            if (minuteOfDay < 0) {
                minuteOfDay += 24 * 60;
                for (int i = 0; i < 7; i++) {
                    int temp = i - 1;
                    if (temp < 0) {
                        temp = 6;
                    }
                    repeatDays = (int) TextUtil.setBit(repeatDays, TextUtil.getBit(scheduleInfo.repeat_day, i), temp % 7);
                }
            } else if (minuteOfDay >= 24 * 60) {
                // For example, in UTC+8 a stored 20:00 gives 1200+480=1680, which becomes 240, or
                // 04:00 the next day. Bit i then moves to bit i+1 and bit 6 wraps to bit 0.
                minuteOfDay -= 24 * 60;
                for (int i = 0; i < 7; i++) {
                    int temp = i + 1;
                    if (temp > 6) {
                        temp = 0;
                    }
                    repeatDays = (int) TextUtil.setBit(repeatDays, TextUtil.getBit(scheduleInfo.repeat_day, i), temp % 7);
                }
            } else {
                repeatDays = scheduleInfo.repeat_day;
            }

            startMinuteOfDay = minuteOfDay;
            // Counting the stored days here lets an existing schedule be saved without the user
            // touching any day.
            selectedDayCount = 0;
            for (int i = 0; i < dayViewIds.length; i++) {
                if ((repeatDays & (1 << i)) != 0) {
                    dayViews[i].setSelected(true);
                    selectedDayCount++;
                }
            }

        }

        // For a new schedule startMinuteOfDay is still 0, so the picker and label show 00:00.
        showStartTime();

    }

    /**
     * Keeps startMinuteOfDay in step with the picker so saveSchedule sends whatever time is
     * currently shown.
     */
    private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // Skips updates that arrive when the fragment is not active, because getResources
            // would then have no valid context.
            if (isStateActive()) {

                startMinuteOfDay = hourOfDay * 60 + minute;
                Logger.d("start = " + startMinuteOfDay + " -- hourOfDay = " + hourOfDay + " -- minuteOfDay = " + minute);
                timeValueView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format),
                        formatTime(hourOfDay, minute), getAmPmLabel(hourOfDay)));

            }
        }
    };

    @Override
    public void onDestroyView() {
        // Detaches the listener so picker callbacks no longer reach this fragment once its views
        // are gone.
        timePicker.setOnTimeChangedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_switch_time:
                showStartTime();
                break;
            case R.id.button_delete:
                confirmDelete();
                break;
            default:
                // Any other clicked view is taken as a day view: the click toggles that view, then
                // the mask and count are rebuilt from all seven views.
                selectedDayCount = 0;
                repeatDays = 0;

                for (int i = 0; i < dayViewIds.length; i++) {
                    if (dayViewIds[i] == v.getId()) {
                        dayViews[i].setSelected(!dayViews[i].isSelected());
                        break;
                    }
                }
                // For example, with only dayViews[1] and dayViews[3] selected, repeatDays becomes
                // 0b1010 (10) and selectedDayCount becomes 2.
                for (int i = 0; i < dayViewIds.length; i++) {
                    if (dayViews[i].isSelected()) {
                        repeatDays = ((int) TextUtil.setBit(repeatDays, 1, i));
                        selectedDayCount++;
                    } else {
                        repeatDays = ((int) TextUtil.setBit(repeatDays, 0, i));
                    }
                }

                break;
        }

    }

    /**
     * Splits startMinuteOfDay into hour and minute, for example 1290 into 21 and 30, then pushes
     * both to the picker and the label.
     */
    private void showStartTime() {

        int hourOfDay = startMinuteOfDay / 60;
        int minute = startMinuteOfDay - hourOfDay * 60;
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
        timeValueView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(hourOfDay, minute), getAmPmLabel(hourOfDay)));
    }

    private void saveSchedule() {
        // Without any selected day, only a toast is shown and nothing is sent.
        if (selectedDayCount > 0) {
            loadingDialog = DialogUtils.showLoadingDialog(getActivity());
            // The dialog cannot be cancelled; each result callback dismisses it instead.
            loadingDialog.setCancelable(false);

            // Local start hour is converted back; repeat days rotate when the hour crosses midnight
            int[] startHourMinute = toHourMinute(startMinuteOfDay);
            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            // This reverses the conversion done when loading. For example, in UTC+8 a local time
            // of 03:30 gives 210-480=-270 minutes, which becomes 19:30 on the previous day, so every selected
            // day shifts back one bit.
            int utcMinuteOfDay = startMinuteOfDay - offset / 1000 / 60;
            // oldDays keeps the local mask, because repeatDays is replaced below with the shifted
            // mask that gets sent.
            final int oldDays = repeatDays;
            if (utcMinuteOfDay < 0) {
                utcMinuteOfDay += 24 * 60;
                // Cleared first because the loop below writes every bit from oldDays into it.
                repeatDays = 0;
                Logger.d("oldDays = " + Integer.toBinaryString(oldDays));
                Logger.d("days = " + Integer.toBinaryString(repeatDays));
                for (int i = 0; i < 7; i++) {
                    int temp = i - 1;
                    if (temp < 0) {
                        temp = 6;
                    }
                    repeatDays = (int) TextUtil.setBit(repeatDays, TextUtil.getBit(oldDays, i), temp % 7);
                }
            } else if (utcMinuteOfDay >= 24 * 60) {
                utcMinuteOfDay -= 24 * 60;
                repeatDays = 0;
                for (int i = 0; i < 7; i++) {
                    int temp = i + 1;
                    if (temp > 6) {
                        temp = 0;
                    }
                    repeatDays = (int) TextUtil.setBit(repeatDays, TextUtil.getBit(oldDays, i), temp % 7);
                }
            }

            // start_time joins hour and minute without zero padding, so 9 and 5 become "9:5".
            startHourMinute = toHourMinute(utcMinuteOfDay);
            // For a new schedule the object is built first and its fields are then overwritten
            // with the same values below.
            if (scheduleInfo == null) {
                scheduleInfo = new ScheduleInfo(startHourMinute[0] + ":" + startHourMinute[1],
                        null, mode, repeatDays, -1);
            }
            scheduleInfo.start_time = startHourMinute[0] + ":" + startHourMinute[1];
            scheduleInfo.start = startHourMinute;
            scheduleInfo.repeat_day = repeatDays;
            if (isNewSchedule) {
                createSchedule(oldDays);
            } else {
                updateSchedule();
                // Restored right after the request is sent, so a second save rotates the local
                // mask again rather than the already shifted one.
                repeatDays = oldDays;
            }
        } else {
            // Reached when no weekday is selected.
            Logger.d();
            ResourceHelper.showShortToastRes(R.string.tip_device_set_notify_schedule_seldate_tip);
        }
    }


    /**
     * Hours 12 to 23 get the pm label and hours 0 to 11 get the am label.
     */
    public String getAmPmLabel(int hourOfDay) {
        String label = "";
        if (hourOfDay >= 12) {
            label = ResourceHelper.getString(R.string.pm);
        } else {
            label = ResourceHelper.getString(R.string.am);
        }
        return label;
    }

    /**
     * Converts to a 12-hour clock with two-digit fields: 15:07 gives "03:07", 12:30 stays "12:30"
     * and 0:05 gives "00:05".
     */
    public String formatTime(int hourOfDay, int minute) {
        String time = "";
        if (hourOfDay >= 12) {
            int diff = hourOfDay > 12 ? hourOfDay - 12 : hourOfDay;
            time = (diff < 10 ? "0" + diff : diff) + ":" + (minute < 10 ? "0" + minute : minute);
        } else {
            hourOfDay = hourOfDay == 0 ? 0 : hourOfDay;
            time = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
        }
        return time;
    }

    /**
     * For example, 1439 gives {23, 59}.
     */
    private int[] toHourMinute(int minuteOfDay) {
        int hourOfDay = minuteOfDay / 60;
        return new int[]{hourOfDay, minuteOfDay - hourOfDay * 60};
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        saveSchedule();
    }

    /**
     * Only the positive button sends the delete request; on success the deleted id is posted with
     * event code 320 before leaving.
     */
    private void confirmDelete() {
        DialogUtils.showResConfirm(getContext(), R.string.dlg_txt_delete_this_schdeule, R.string.cancel, R.string.txt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    loadingDialog = DialogUtils.showLoadingDialog(getActivity());

                    AccountManager2.deleteItems("" + scheduleInfo.id, new HttpRequestManager.ResultCallback() {
                        @Override
                        public void onHttpResult(int resultCode, JSONObject resultMsg) {
                            loadingDialog.dismiss();
                            if (ErrorCodes.isSuccessCode(resultCode)) {
                                PermissionEventBus.post(new EventMessage(320, scheduleInfo.id));
                                goBack();
                            } else {
                                ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * oldDays is passed in so that a failed create can restore the local mask; after a success the
     * fragment leaves, so no restore is needed.
     */
    private void createSchedule(final int oldDays) {
        AccountManager2.addSchedule(scheduleInfo.mode, scheduleInfo.start_time, null, scheduleInfo.repeat_day, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int resultCode, JSONObject resultMsg) {
                loadingDialog.dismiss();
                // The new id is read from data.id. A success code with a null body falls through
                // to the branches below, and a missing key shows the error toast.
                if (ErrorCodes.isSuccessCode(resultCode) && resultMsg != null) {
                    try {
                        JSONObject data = resultMsg.getJSONObject("data");
                        scheduleInfo.id = data.getInt("id");
                        PermissionEventBus.post(new EventMessage(318, scheduleInfo));
                        goBack();
                    } catch (JSONException e) {
                        ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                        e.printStackTrace();
                    }
                } else if (resultCode == 100500034) {
                    // Code 100500034 gets its own alert; repeatDays is restored only when its
                    // positive button is pressed.
                    DialogUtils.showResAlertWithListener(getActivity(), R.string.dlg_txt_the_selected_time_conflit_with_an_existing_scheule, R.string.txt_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                dialog.dismiss();
                                repeatDays = oldDays;
                            }
                        }
                    });
                } else {
                    // Restoring the local mask lets the user retry without the days being shifted
                    // twice.
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                    repeatDays = oldDays;
                }
            }
        });
    }

    /**
     * repeatDays has already been restored by saveSchedule, so none of the branches here touches
     * it. scheduleInfo keeps the sent values whatever the result.
     */
    private void updateSchedule() {
        AccountManager2.updateSchedule(scheduleInfo.mode, scheduleInfo.start_time, null, scheduleInfo.repeat_day, scheduleInfo.id, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int resultCode, JSONObject resultMsg) {
                loadingDialog.dismiss();
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    PermissionEventBus.post(new EventMessage(319, scheduleInfo));
                    goBack();
                } else if (resultCode == 100500034) {
                    // The alert for code 100500034 only closes itself and leaves the fragment
                    // open.
                    DialogUtils.showResAlertWithListener(getActivity(), R.string.dlg_txt_the_selected_time_conflit_with_an_existing_scheule, R.string.txt_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                dialog.dismiss();
                            }
                        }
                    });
                } else {
                    // Any other failure shows the same generic error toast used by create and
                    // delete.
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }
}
