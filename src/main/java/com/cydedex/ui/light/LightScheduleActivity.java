/*
 * Shows the on/off light schedule of one device and lets the user enable it or open the editor.
 * Once the device loads, bindViews wires the switch and the schedule row, updateScheduleVisibility
 * mirrors light_schedule, and loadSchedule fetches the type 16 schedule, whose first entry sets
 * the two time labels and the stored seconds. Flipping the switch sends light_schedule through
 * DeviceManager, and SwitchResultCallback applies or rejects the change. Tapping the row starts
 * LightScheduleSetActivity with the device and both times in seconds. A RESULT_OK reply carries
 * the new time slices and refreshes the labels and seconds.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.ScheduleUtil;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.List;

public class LightScheduleActivity extends BaseActivity2 implements View.OnClickListener {



	protected TextTextItemView switchItemView;
	protected TextView scheduleLabel;
	protected LoadingSwitch scheduleSwitch;
    private View sunriseScheduleItem;
    protected DeviceItem deviceItem;
    private TextView sunriseTimeView;
    private TextView sunsetTimeView;
	/**
	 * Holds the latest slices, either from the query or from the editor's result.
	 */
	protected List<List<TimeSliceItem>> timeSlices = null;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_light_schedule);
        setTitle(R.string.light_schedule);
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.loadDevice(getIntentExtraId(), new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null) {
                        deviceItem = item;
                        bindViews();
                        updateScheduleVisibility();
                        loadSchedule();
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState, PersistableBundle outPersistentState) {

    }

	protected void bindViews() {

		switchItemView = (TextTextItemView) findViewById(R.id.switch_content);
		scheduleLabel = switchItemView.getKeyView();
		scheduleSwitch = switchItemView.getLoadingSwitchView();
		// Starts off; updateScheduleVisibility sets the real state right after bindViews.
		scheduleSwitch.setSwitchState(0);
		scheduleSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {

			@Override
			public void onCheckedChanged(View v, int id) {

				// The switch shows loading until SwitchResultCallback receives the reply for this
				// id.
				scheduleSwitch.setLoading(true);
				DeviceManager.getInstance().setDeviceSetting(deviceItem, "light_schedule", id,
						new SwitchResultCallback(id));
			}

		});

        sunriseScheduleItem = findViewById(R.id.sunrise_schedule_item);
        sunriseTimeView = (TextView)findViewById(R.id.sunrise_time);
        sunsetTimeView = (TextView)findViewById(R.id.sunset_time);

		// 定时事件的监听器
		sunriseScheduleItem.setOnClickListener(this);
	}
	/**
	 * Last on/off time strings, in "hours:minutes" form, that the seconds fields were parsed from.
	 */
	private String onTimeText;
	private String offTimeText;

    /**
     * 更细时间数据
     *
     * @param onTimeText
     * @param offTimeText
     */
    protected void updateTimeText(String onTimeText, String offTimeText) {
        this.onTimeText = onTimeText;
        this.offTimeText = offTimeText;

        // 将时间转换为秒
        // 打开时间
        int onSeconds = 0;
        // Parses "hours:minutes" into seconds of the day, using only the first two fields.
        // Example: "06:30" gives 6*3600 + 30*60 = 23400. Null or empty text gives 0. Text without
        // a colon or with non-numbers throws.
        if (this.onTimeText != null && !this.onTimeText.equals("")) {
            String[] ontime = this.onTimeText.split(":");
            onSeconds = Integer.valueOf(ontime[0]).intValue() * 3600
                    + Integer.valueOf(ontime[1]).intValue() * 60;
        }
        this.onSeconds = onSeconds;

        // 关闭时间
        int offSeconds = 0;
        if (this.offTimeText != null && !this.offTimeText.equals("")) {
            String[] offtime = this.offTimeText.split(":");
            offSeconds = Integer.valueOf(offtime[0]).intValue() * 3600
                    + Integer.valueOf(offtime[1]).intValue() * 60;
        }

        this.offSeconds = offSeconds;
        // A temporary ScheduleData carries only the two seconds values so its own formatting can
        // produce the label texts.
        ScheduleData scheduleData = new ScheduleData();
        scheduleData.setOffSeconds(offSeconds);
        scheduleData.setOnSeconds(onSeconds);
        sunriseTimeView.setText(scheduleData.timeToString(false,false));
        sunsetTimeView.setText(scheduleData.timeToString(true,false));
    }
    
    public void setTimeSlices(List<List<TimeSliceItem>> ts) {

        timeSlices = ts;
    }

    /**
     * query schedule
     */
    private void loadSchedule() {

        final Dialog dialog = DialogUtils.showLoadingDialog(this);
        // Type 16 is the same schedule type that LightScheduleSetActivity edits and saves.
        DeviceApi.queryScheduleList(deviceItem,null, 16, new DeviceApi.ScheduleListCallback() {

            @Override
            public void onScheduleResult(int status, List<ScheduleData> scheduleList,List<ScheduleData> scheduleList_user) {

                // The dialog is dismissed before the status is checked, so it closes on both
                // outcomes.
                dialog.dismiss();
                if (ErrorCodes.isSuccessCode(status)) {
                    List<List<TimeSliceItem>> timeSlices = ScheduleUtil.toTimeSlices(LightScheduleActivity.this, scheduleList);
                    setTimeSlices(timeSlices);
                    // Only the first schedule entry feeds the labels. A null, empty or null-headed
                    // list leaves the labels and seconds unchanged.
                    if (scheduleList != null && !scheduleList.isEmpty() && scheduleList.get(0) != null) {
                        updateTimeText(scheduleList.get(0).timeToString(false, true),
                                scheduleList.get(0).timeToString(true, true));
                    }
                } else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(status));
                }
            }
        });
    }

	/**
	 * Remembers the state that was requested so a success can store it; the switch's own value is
	 * not read again.
	 */
	class SwitchResultCallback implements HttpCallbacks.ResultCallback {

		final int state;

		public SwitchResultCallback(int newState) {

			state = newState;
		}

		@Override
		public void onResult(int arg0) {
			scheduleSwitch.setLoading(false);
			if (ErrorCodes.isSuccessCode(arg0)) {
				// On success the device copy takes the new state, and the schedule row is shown or
				// hidden to match it.
				deviceItem.light_schedule = state;
				updateScheduleVisibility();
			} else {
				// On failure light_schedule is left as it was, and the error text is shown.
				scheduleSwitch.cancel();
				ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(arg0));
			}
		}

	}

    /**
     * Seconds of the day passed to the editor as turn_on_time and turn_off_time; both are 0 until
     * a schedule or a result sets them.
     */
    private int onSeconds;
    private int offSeconds;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sunrise_schedule_item:{
                Intent intent = new Intent(this, LightScheduleSetActivity.class);
                intent.putExtra("device_item", deviceItem);
                intent.putExtra("turn_on_time",onSeconds);
                intent.putExtra("turn_off_time",offSeconds);
                // Request code 2 is the only one started here. onActivityResult does not check it,
                // and it handles any RESULT_OK reply.
                startActivityForResult(intent, 2);
            } break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    // Unchecked cast of the editor's "result" extra. A null or empty list throws,
                    // and the catch below swallows it, leaving the labels and seconds unchanged.
                    timeSlices = (List<List<TimeSliceItem>>) data.getSerializableExtra("result");

                    ScheduleData scheduleData = new ScheduleData();
                    if(timeSlices.get(0) != null && timeSlices.get(0).get(0) != null) {
                        // The first slice's start is stored as off seconds and its end as on
                        // seconds, and the two labels are then filled from them.
                        scheduleData.setOffSeconds((int) timeSlices.get(0).get(0).start);
                        scheduleData.setOnSeconds((int) timeSlices.get(0).get(0).end);
                    }
                    sunriseTimeView.setText(scheduleData.timeToString(true, false));
                    sunsetTimeView.setText(scheduleData.timeToString(false, false));

                    // onTimeText is built from the slice start and offTimeText from its end, and
                    // each is parsed back into seconds below with the same hours:minutes rule as
                    // updateTimeText.
                    onTimeText = ScheduleUtil.formatTime(scheduleData.getOffSeconds());
                    offTimeText = ScheduleUtil.formatTime(scheduleData.getOnSeconds());

                    // 将时间转换为秒
                    // 打开时间
                    if (onTimeText != null && !onTimeText.equals("")) {
                        String[] ontime = onTimeText.split(":");
                        onSeconds = Integer.valueOf(ontime[0]).intValue() * 3600
                                + Integer.valueOf(ontime[1]).intValue() * 60;
                    } else {
                        onSeconds = 0;
                    }
                    // 关闭时间
                    if (offTimeText != null && !offTimeText.equals("")) {
                        String[] offtime = offTimeText.split(":");
                        offSeconds = Integer.valueOf(offtime[0]).intValue() * 3600
                                + Integer.valueOf(offtime[1]).intValue() * 60;
                    } else {
                        offSeconds = 0;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void updateScheduleVisibility() {

    // Only the value 1 counts as enabled; any other value hides the schedule row.
    if (deviceItem.light_schedule == 1) {
            scheduleSwitch.setSwitchState(1);
            sunriseScheduleItem.setVisibility(View.VISIBLE);
        } else {
            scheduleSwitch.setSwitchState(0);
            sunriseScheduleItem.setVisibility(View.GONE);

        }
    }

}
