/*
 * Edits the on and off times of the night-light schedule for the DeviceItem passed under
 * "device_item", and sends them to the server. Each time is kept twice: as an "HH:mm" string
 * (lightFrom/lightTo), which is shown and submitted, and as seconds of the day
 * (fromSeconds/toSeconds), which are used only to reject equal start and end times. Tapping a row
 * shows the CustomTimePicker and selects which end its changes write to. Confirming calls
 * submitSchedule, which sends light_mode 1 with both times through DeviceApi.setLightMode; on
 * success it writes them into the device item and calls the inherited listener. Callers must set
 * both setListener and setTimerListener before the user can tap or submit.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.CustomTimePicker;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NightLightTimerFragment extends LightFragmentBase implements View.OnClickListener {

    private Context context = null;
    private View contentView = null;

    private CustomTimePicker timePicker = null;
    private TextTextItemView turnOnView = null;
    private TextTextItemView turnOffView = null;
    private TextView turnOnValueView = null;
    private TextView turnOffValueView = null;
    private TextView tipView = null;
    private View confirmView = null;

    /**
     * These strings always match the text in the two value rows, because updateTimeText sets both
     * together.
     */
    private String lightFrom;
    private String lightTo;
    /**
     * Seconds of the day; for example, 07:30 gives 27000. They are updated by the picker listener
     * and in onCreate.
     */
    private long fromSeconds;
    private long toSeconds;

    private DeviceItem deviceItem;
    private OnTimerModeListener timerListener;

    /**
     * Stores the item under the key onCreate reads. Without it, deviceItem is null and onCreate
     * throws when it reads the times.
     */
    public static NightLightTimerFragment newInstance(DeviceItem item){
         NightLightTimerFragment fragment = new NightLightTimerFragment();
        Bundle bundle = new Bundle();

        bundle.putSerializable("device_item",item);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The selected state of the turn-on value decides which end is edited. For example, picking
     * 22:05 with turn-on selected sets fromSeconds to 79500 and the turn-on text to "22:05".
     */
    CustomTimePicker.OnTimePickerChangedListener timeChangedListener = new CustomTimePicker.OnTimePickerChangedListener() {
        @Override
        public void onTimeChanged(CustomTimePicker view, int hourOfDay, int minute) {
            if (turnOnValueView.isSelected()) {
                fromSeconds = hourOfDay * 3600 + minute * 60;
            }else{
                toSeconds = hourOfDay * 3600 + minute * 60;
            }
            updateTimeText(formatTime(hourOfDay, minute), turnOnValueView.isSelected());
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both forms are seeded from the device, so a submit with no edits sends the stored range.
        deviceItem = getSerializableArgument("device_item");
        setTimeRange(deviceItem.light_from, deviceItem.light_to);
        parseTimeRange(deviceItem.light_from, deviceItem.light_to);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        // The view is reused across calls, but initViews runs every time so the fields and
        // listeners rebind to it.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_night_light_set_timer, null);
        }
        initViews(contentView);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the listener stops picker changes from reaching the value views after the view
        // is gone.
        timePicker.setOnTimePickerChangedListener(null);
        super.onDestroyView();
    }

    private void initViews(View view) {
        turnOnView = (TextTextItemView) view.findViewById(R.id.item_turn_on);
        turnOffView = (TextTextItemView) view.findViewById(R.id.item_turn_off);
        turnOnValueView = turnOnView.getValueView();
        turnOffValueView = turnOffView.getValueView();

        // A colour state list, so the value marked selected in highlightSelection shows in the
        // accent colour.
        turnOnValueView.setTextColor(getResources().getColorStateList(R.color.color_selector_black_accent));
        turnOffValueView.setTextColor(getResources().getColorStateList(R.color.color_selector_black_accent));

        tipView = (TextView) view.findViewById(R.id.tv_light_mode_timer_tip);
        timePicker = (CustomTimePicker) view.findViewById(R.id.time_picker);
        confirmView = view.findViewById(R.id.btn_confirm);

        timePicker.setOnTimePickerChangedListener(timeChangedListener);

        // Opens with the tip visible, the picker hidden and the turn-on row selected.
        showTimePicker(false);
        refreshTimeSelection(true);
        //if is not timer mode, request to turn on timer
        if (1 != deviceItem.light_mode){
         // Uses the stored times. If they parse to equal seconds, including both blank (0 and 0),
         // only the unequal-times toast is shown.
         submitSchedule();
        }

        turnOnView.setOnClickListener(this);
        turnOffView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    /**
     * The picker and confirm button show together, and the tip takes their place when they are
     * hidden.
     */
    private void showTimePicker(boolean bShow) {
        tipView.setVisibility(bShow ? View.GONE : View.VISIBLE);
        timePicker.setVisibility(bShow ? View.VISIBLE : View.GONE);
        confirmView.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    private void setTimeRange(String from, String to) {
        lightFrom = from;
        lightTo = to;
    }

    /**
     * With true, light_from is written to the turn-on row and light_to to the turn-off row.
     */
    private void refreshTimeSelection(boolean bTurnOn) {
        updateTimeText(deviceItem.light_from, bTurnOn);
        updateTimeText(deviceItem.light_to, !bTurnOn);
        highlightSelection(bTurnOn);
    }

    private void updateTimeText(String time, boolean bTurnOn) {
        if (bTurnOn) {
            setTimeRange(time, lightTo);
            turnOnValueView.setText(time);
            Logger.debug("time:" + time);
        } else {
            setTimeRange(lightFrom, time);
            turnOffValueView.setText(time);
        }
    }

    /**
     * The picker is set to the current clock time, not to the row's stored time. setPickerTime
     * ignores this while the picker is hidden.
     */
    private void highlightSelection(boolean bTurnOn) {
        Calendar c = Calendar.getInstance();
        turnOnValueView.setSelected(bTurnOn);
        turnOffValueView.setSelected(!bTurnOn);
        setPickerTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private void setPickerTime(int hour, int min) {
        if (timePicker.getVisibility() == View.VISIBLE) {
            timePicker.setCurrentTime(hour, min);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The picker is shown before highlightSelection, so setPickerTime finds it visible and
            // applies the time.
            case R.id.item_turn_off:
                showTimePicker(true);
                highlightSelection(false);
                timerListener.onTimePickerShown();
                break;
            case R.id.item_turn_on:
                showTimePicker(true);
                highlightSelection(true);
                timerListener.onTimePickerShown();
                break;
            case R.id.btn_confirm:
                submitSchedule();
                break;
            default:
                break;
        }
    }

    private void submitSchedule() {
        // Compares seconds rather than strings. For example, "7:05" and "07:05" both give 25500
        // and are rejected.
        if (toSeconds == fromSeconds) {
            ResourceHelper.showShortToastRes(R.string.tip_device_set_notify_schedule_valid_unequal_tip);
        } else {
            showTimePicker(false);
            final Dialog dialog = DialogUtils.showLoadingDialogRes(context, R.string.txt_wait_loading);
            // The values are captured now, so the success handler stores exactly what was sent.
            final String start = lightFrom;
            final String end = lightTo;
            String settings = buildScheduleJson(1, start, end);
            DeviceApi.setLightMode(deviceItem, settings, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    // The dialog is closed before the result is checked, on both success and
                    // failure.
                    if (null != dialog && dialog.isShowing()) dialog.dismiss();
                    if (ErrorCodes.isSuccessCode(result)) {
                        deviceItem.light_mode = 1;
                        deviceItem.light_from = start;
                        deviceItem.light_to = end;
                        // The listener must have been set through setListener.
                        listener.onDeviceUpdated(deviceItem);
                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                    }
                }
            });
        }
    }

    /**
     * Produces, for example, {"light_mode":1,"light_from":"22:00","light_to":"06:30"}. If put
     * throws, the fields added so far are still returned.
     */
    private String buildScheduleJson(int mode, String from, String to) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("light_mode", mode);
            jsonObject.put("light_from", from);
            jsonObject.put("light_to", to);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private String formatTime(int hour, int min) {
        String strHour = "" + hour;
        String strMin = "" + min;

        // Zero-pads both parts; for example, (7, 5) gives "07:05".
        return ((hour < 10) ? ("0" + strHour) : strHour) + ":" + ((min < 10) ? ("0" + strMin) : strMin);
    }

    public void setTimerListener(OnTimerModeListener timerListener) {
        this.timerListener = timerListener;
    }

    private void parseTimeRange(String from, String to) {
        fromSeconds = parseTimeToSeconds(from);
        toSeconds = parseTimeToSeconds(to);
    }

    // parses "HH:mm" into seconds of the day
    private long parseTimeToSeconds(String time) {
        long result = 0;
        // A blank string gives 0, the same as midnight. Each part is trimmed, so " 7 : 30 " gives
        // 27000.
        if (!TextUtils.isEmpty(time.trim())) {
            String[] strs = time.trim().split(":");
            int hour = Integer.parseInt(strs[0].trim());
            int min = Integer.parseInt(strs[1].trim());
            result = min * 60 + hour * 3600;
        }
        return result;
    }

    /**
     * Called when either row is tapped and the picker appears.
     */
    public interface OnTimerModeListener {
        void onTimePickerShown();
    }
}
