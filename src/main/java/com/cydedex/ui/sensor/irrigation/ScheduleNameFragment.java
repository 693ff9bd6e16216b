/*
 * Collects the name for a new irrigation schedule and submits it. The device, accessory, start
 * time and repeat-day mask come from the arguments, and the schedule note comes from a static
 * field set by newInstance. A click with an empty trimmed name only shows a toast. Otherwise
 * DeviceApi.addIrrigationSchedule is called; on success the fragment sets result code 5 and
 * finishes its hosting activity, and on failure it shows an error toast and stays open.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;

import org.json.JSONObject;

public class ScheduleNameFragment extends SwipeBackFragment implements View.OnClickListener {

    private DeviceItem deviceItem;
    private AccessItem accessItem;

    private EditText nameEditText;
    private Button submitButton;
    private String startTime;
    private static String scheduleNote;
    private int repeatDays;

    /**
     * Result code sent back with an empty intent after a successful add.
     */
    private int resultCode2 = 5;

    public static ScheduleNameFragment newInstance(DeviceItem deviceItem, AccessItem accessItem, int recorderId, String startTime,
            String scheduleName, int repeatPattern) {
        ScheduleNameFragment fragment = new ScheduleNameFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("access_item", accessItem);
        args.putInt("extra_recorder_id", recorderId);
        args.putString("extra_start_time", startTime);
        args.putInt("extra_repeater_days", repeatPattern);
        // scheduleName is stored in a static field rather than in the bundle, so each newInstance
        // call replaces the note seen by every instance of this class.
        scheduleNote = scheduleName;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");

        startTime = getStringArg("extra_start_time");
        // A missing mask is read as 0.
        repeatDays = getIntArg("extra_repeater_days", 0);

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_irrigation_name_setting, null);
        return view;
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_schedule_add_schedule);
        submitButton = (Button) findView(R.id.mBt_submit);
        nameEditText = (EditText) findView(R.id.mEt_rename);

        submitButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        // The name is trimmed first, so input made only of spaces counts as empty and is rejected.
        String name = nameEditText.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(getContext(), getResources().getString(R.string.txt_schedule_no_name), Toast.LENGTH_SHORT).show();
        } else {

            // The request combines the typed name with the start time, repeat mask and note passed
            // in at creation.
            DeviceApi.addIrrigationSchedule(deviceItem.physical_id, accessItem.physical_id, name, startTime, repeatDays, scheduleNote,
                    new HttpRequestManager.ResultCallback() {

                        @Override
                        public void onHttpResult(int result_code, JSONObject result) {
                            if (ErrorCodes.isSuccessCode(result_code)) {
                                ResourceHelper.showShortToastRes(R.string.errcode_100100074);

                                Intent intent = new Intent();
                                // The activity is finished only after a successful add; a failed
                                // request leaves the name entry open so the user can retry.
                                setResultWithIntent(resultCode2, intent);

                                finishActivity();
                            } else {
                                ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                            }
                        }
                    });
        }
    }

}
