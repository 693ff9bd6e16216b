/*
 * Edits one saved irrigation schedule: its name, its start time and repeat days, and the watering
 * minutes of each hole; it can also delete the schedule. Start time and repeat days are changed on
 * a separate time-edit screen, whose result fills the pending fields startTime and repeatDays.
 * While those fields hold "" and -1, the schedule's own values are used. Hole minutes are kept on
 * the HoleItem objects in holes and are set by tapping a row. Saving validates the inputs, rejects
 * overlaps with the other cached schedules, converts the start time to UTC and sends each hole's
 * seconds to the server.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.Irrigation.HoleManager;
import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.Irrigation.ScheduleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.IrrigationScheduleChecker;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.thermostat.TimePickerDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class IrrigationScheduleEditFragment extends CustomToolbarFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private RelativeLayout settingsRow;
    private EditText nameInput;
    private TextView timeInfo;
    private TextView repeatInfo;
    private Button submitButton;

    private DeviceItem device;
    private AccessItem access;
    private IrrigationSchedule schedule;

    private PipeAdapter pipeAdapter = new PipeAdapter();
    /**
     * Backs PipeAdapter. Each hole's run_time_setting holds the minutes chosen on this screen:
     * above 0 is a chosen time, -1 means the user picked "don't set", and any other value falls
     * back to the schedule's minutes for that hole.
     */
    private ArrayList<HoleItem> holes = new ArrayList<HoleItem>();

    private TimePickerDialog holeTimeDialog;
    private String[] weekDayNames;

    /**
     * Pending start time as "hour:minute" text from the time-edit screen. Empty means
     * schedule.getFormatTime() is used.
     */
    String startTime = "";
    /**
     * Pending repeat-day bitmask from the time-edit screen. -1 means schedule.repeat_day is used.
     */
    int repeatDays = -1;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        device = (DeviceItem) getSerializableArg("device_item");
        access = (AccessItem) getSerializableArg("access_item");
        schedule = (IrrigationSchedule) getSerializableArg("extra_schedule_item");
        return inflater.inflate(R.layout.fragment_irrigation_schedule_edit_pipe, null);
    }

    /**
     * Turns a day bitmask into names, with bit 0 for Sunday through bit 6 for Saturday, joined by
     * ", " with the trailing separator cut. Example: 34 has bits 1 and 5 set and gives the Monday
     * and Friday names; 0 gives an empty string.
     */
    private String formatRepeatDays(int repeatDay) {
        StringBuilder strRepeatDays = new StringBuilder();

        for (int iday = 0; iday < 7; iday++) {
            if ((1 << iday & repeatDay) != 0)
                strRepeatDays.append(weekDayNames[iday] + ", ");
        }

        String text = strRepeatDays.toString();

        if (text.endsWith(", ")) {
            text = text.substring(0, text.length() - 2);
        }
        return text;
    }

    @Override
    protected void initViews() {

        // Filled before formatRepeatDays is first called below, since that method indexes this
        // array.
        weekDayNames = new String[]{getString(R.string.sun),
                getString(R.string.mon), getString(R.string.tue),
                getString(R.string.wed), getString(R.string.thu),
                getString(R.string.fri), getString(R.string.sat)};

        setRightText(R.string.save);
        setTitleRes(R.string.edit);

        listView = (ListView) findView(R.id.list_view);
        settingsRow = (RelativeLayout) findView(R.id.mRL);
        nameInput = (EditText) findView(R.id.mEt_name);
        timeInfo = (TextView) findView(R.id.tv_time_info);
        repeatInfo = (TextView) findView(R.id.tv_repeater_info);


        timeInfo.setText(schedule.getSectionTime());
        repeatInfo.setText(formatRepeatDays(schedule.repeat_day));
        nameInput.setText(schedule.schedule_name.isEmpty() ? "" :schedule.schedule_name);

        listView.setOnItemClickListener(this);
        settingsRow.setOnClickListener(this);

        submitButton = (Button) findView(R.id.mBt_submit);
        submitButton.setOnClickListener(this);

        listView.setAdapter(pipeAdapter);
        // Only the loaded callback fills the list; the cached callback is ignored. A null result
        // leaves holes unchanged and shows a failure toast.
        HoleManager.loadHoles(device.physical_id, access.physical_id, new HoleManager.HoleListener() {

            @Override
            public void onHolesCached(ArrayList<HoleItem> holes) {

            }

            @Override
            public void onHolesLoaded(ArrayList<HoleItem> newHoles) {

                if (newHoles != null) {
                    holes.clear();
                    holes.addAll(newHoles);
                    pipeAdapter.notifyDataSetChanged();
                } else {
                    ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
                }
            }

        });

    }

    @Override
    protected void initData(Bundle savedBundle) {


    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int holeIndex, long l) {
        // The row position indexes holes directly, because the adapter lists holes in order.
        showHoleTimeDialog(holeIndex);
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any returned intent is accepted, whatever the request or result code, and its values
        // become the pending start time and repeat days. With no intent, the labels go back to the
        // schedule's own values, matching the pending fields that were cleared when the time-edit
        // screen opened.
        if (intent != null) {
            startTime = intent.getStringExtra("start_time");
            repeatDays = intent.getIntExtra("repeater_days", -1);

           //设置时间
            timeInfo.setText(TimeUtil.formatTimeAmPm(startTime));

            //设置repeater
            repeatInfo.setText(formatRepeatDays(repeatDays));
        } else {
            timeInfo.setText(schedule.getSectionTime());
            repeatInfo.setText(formatRepeatDays(schedule.repeat_day));
        }
    }

    @Override
    protected void onRightClick() {
        String strScheduleName = nameInput.getText().toString().trim();
        if (strScheduleName.isEmpty()) {
            Toast.makeText(getContext(), getResources().getString(R.string.txt_schedule_no_name), Toast.LENGTH_SHORT).show();
            return;
        }

        // Each cycle comes from the hole with that id. A time above 0 is kept, -1 becomes 0 so the
        // hole is left out, and any other value at or below 0 takes the schedule's minutes for
        // that id. Holes with other ids are ignored, and an id missing from holes keeps 0.
        int cycleA = 0;
        int cycleB = 0;
        int cycleC = 0;

        for (HoleItem hole : holes) {

            switch (hole.hole_id) {

                case 0:
                    cycleA = hole.run_time_setting;
                    int minA = schedule.getHoleMinById(0);
                    if (cycleA <= 0) {
                        if (cycleA == -1) {
                            cycleA = 0;
                        } else {
                            cycleA = minA;
                        }
                    }
                    break;
                case 1:
                    cycleB = hole.run_time_setting;
                    int minB = schedule.getHoleMinById(1);
                    if (cycleB <= 0) {
                        if (cycleB == -1) {
                            cycleB = 0;
                        } else {
                            cycleB = minB;
                        }
                    }
                    break;
                case 2:
                    cycleC = hole.run_time_setting;
                    int minC = schedule.getHoleMinById(2);
                    if (cycleC <= 0) {
                        if (cycleC == -1) {
                            cycleC = 0;
                        } else {
                            cycleC = minC;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Pending values win over the schedule's own; the same choice is made when the time-edit
        // screen is opened.
        String start_time = "";
        if (startTime.isEmpty()) {
            start_time = schedule.getFormatTime();
        } else {
            start_time = startTime;
        }

        int repeat_day = -1;
        if (repeatDays == -1) {
            repeat_day = schedule.repeat_day;
        } else {
            repeat_day =  repeatDays;
        }

        // At least one hole must water for a minute or more. A zero mask means no day was chosen.
        if (cycleA < 1 && cycleB < 1 && cycleC < 1) {
            Toast.makeText(getContext(), getResources().getString(R.string.txt_schedule_no_time), Toast.LENGTH_SHORT).show();
            return;
        } else if (repeat_day == 0) {
            Toast.makeText(getContext(), getResources().getString(R.string.txt_schedule_no_day), Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<IrrigationSchedule> schedules = new ArrayList<IrrigationSchedule>();
        List<IrrigationSchedule> allSchedules = ScheduleManager.getSchedules();

        // The schedule being edited is left out, so its old time cannot count as a conflict with
        // itself.
        for (IrrigationSchedule item : allSchedules) {
            if (item.schedule_id != schedule.schedule_id) {
                schedules.add(item);
            }
        }

        if (IrrigationScheduleChecker.hasScheduleOverlap(schedules, repeat_day, start_time, cycleA, cycleB, cycleC)) {
            DialogUtils.showTitledMessage(activity, String.format(getString(R.string.txt_schedule_conflict)), String.format(getString(R.string.txt_confirm)));
        } else {

            // convert the local start time to UTC
            String[] times = start_time.split(":");
            int hour = Integer.parseInt(times[0]);
            int min = Integer.parseInt(times[1]);
            TimeZone tz = TimeZone.getDefault();
            // The offset is taken for the current moment, so a daylight-saving shift in effect now
            // is included.
            long localTimeGMT = tz.getOffset(System.currentTimeMillis()) / 1000 / 60;//ms->min
            // The local time is shifted by the zone offset in minutes and wrapped into one day.
            // Example: 06:30 at UTC+8 gives 390 - 480 = -90, and ((-90 % 1440) + 1440) % 1440 =
            // 1350, which is 22:30.
            int total = hour * 60 + min - (int) localTimeGMT;
            total = ((total % 1440) + 1440) % 1440;
            hour = total / 60;
            min = total % 60;

            // The parts are joined without zero padding, so 07:05 is sent as "7:5".
            String timestr = hour + ":" + min;

            // Each hole with a positive cycle is sent under the key hole_<id> as seconds; for
            // example, cycleA 15 becomes "hole_0": 900. Holes at 0 are left out of the object.
            JSONObject arg = new JSONObject();
            try {
                for (HoleItem hole : holes) {
                    String key = "hole_" + hole.hole_id;
                    switch (hole.hole_id) {
                        case 0:
                            if (cycleA > 0) {
                                arg.put(key, cycleA * 60);
                            }
                            break;

                        case 1:
                            if (cycleB > 0) {
                                arg.put(key, cycleB * 60);
                            }
                            break;
                        case 2:
                            if (cycleC > 0) {
                                arg.put(key, cycleC * 60);
                            }
                            break;
                        default:
                            break;
                    }

                }
            } catch (Exception e) {
            }

            // On success a toast is shown, event 308 is posted and the activity closes. On failure
            // an error toast is shown and the screen goes back.
            DeviceApi.updateIrrigationSchedule(schedule.schedule_id, timestr, repeat_day, arg.toString(), strScheduleName, new HttpRequestManager.ResultCallback() {
                @Override
                public void onHttpResult(int result, JSONObject data) {

                    if (ErrorCodes.isSuccessCode(result)) {

                        ResourceHelper.showShortToastRes(R.string.errcode_100100074);

                        PermissionEventBus.post(new EventMessage(308));
                        finishActivity();
                    } else {
                        ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                        goBack();
                    }

                }
            });

        }

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.mBt_submit:

                // The delete button asks for confirmation first, and the dialog is dismissed on
                // either button.
                DialogUtils.showResConfirmCancelable(getContext(), R.string.txt_sehedule_delete, R.string.cancel, R.string.txt_confirm, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertdialog, int btn) {

                        if (btn == DialogInterface.BUTTON_POSITIVE) {
                            alertdialog.dismiss();

                            // Event 17 with the schedule id is posted before the request is sent,
                            // so it goes out whether or not the server deletes the schedule.
                            PermissionEventBus.post(new EventMessage(17, schedule.schedule_id));

                            DeviceApi.deleteIrrigationSchedule(schedule.schedule_id, new HttpRequestManager.ResultCallback() {
                                @Override
                                public void onHttpResult(int result, JSONObject data) {

                                    if (ErrorCodes.isSuccessCode(result)) {

                                        ResourceHelper.showShortToastRes(R.string.errcode_100100074);

                                        // The cached copy is removed only after the server
                                        // confirms the delete.
                                        ScheduleManager.removeSchedule(schedule.schedule_id);

                                        finishActivitySafely();
                                    } else {
                                        ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                                    }

                                }
                            });
                        } else {
                            alertdialog.dismiss();
                        }

                    }
                });
                break;
            case R.id.mRL:
                // Opens the time-edit screen with the pending start time and repeat days, or the
                // schedule's own when none are pending, and waits for its result under request
                // code 1.
                Intent intent = new Intent(getContext(), StandardActivity.class);
                intent.putExtra("extra_fragment", IrrigationTimeEditFragment.class);
                intent.putExtra("device_item", device);
                intent.putExtra("access_item", access);
                intent.putExtra("extra_schedule_item", schedule);

                if (startTime.isEmpty()) {
                    intent.putExtra("start_time", schedule.getFormatTime());
                } else {
                    intent.putExtra("start_time", startTime);
                }

                if (repeatDays == -1) {
                    intent.putExtra("repeat_day", schedule.repeat_day);
                } else {
                    intent.putExtra("repeat_day", repeatDays);
                }

                startActivityForResult(intent, 1);

                // The pending values are cleared right after launch, so only the intent that comes
                // back can set them again. A return without an intent restores the schedule's
                // values in onActivityResult.
                startTime = "";
                repeatDays = -1;
                break;
            default:
                break;
        }
    }


    /**
     * Builds a new picker for the tapped hole each time. Confirm stores the picked minutes. The
     * cancel button, labelled "don't set", stores -1, which the list shows as not set and saving
     * turns into 0.
     */
    private void showHoleTimeDialog(final int holeIndex) {
        holeTimeDialog = new TimePickerDialog(getContext());
        holeTimeDialog.setTitle(getString(R.string.txt_water_time_dlg_title, holes.get(holeIndex).getHoleName()));
        holeTimeDialog.setConfirmText(getString(R.string.txt_confirm));
        holeTimeDialog.setCancelText(getString(R.string.txt_schedule_dontset));

        holeTimeDialog.setTimeListener(new TimePickerDialog.OnTimeSelectListener() {
            @Override
            public void onTimeSelected(int mins) {
                holes.get(holeIndex).run_time_setting = mins;
                holeTimeDialog = null;
                pipeAdapter.notifyDataSetChanged();
            }
        });

        holeTimeDialog.setCancelListener(new TimePickerDialog.OnCancelListener() {
            @Override
            public void onCancel() {
                holes.get(holeIndex).run_time_setting = -1;

                pipeAdapter.notifyDataSetChanged();
            }
        });

        holeTimeDialog.setInterval(0);
        holeTimeDialog.show();
    }

    /**
     * Lists the holes with their names and a minutes label that follows the same rules as saving.
     * A chosen time above 0 is shown. Otherwise the schedule's minutes are shown when above 0,
     * unless the hole is marked below 0. In every other case the label reads not set.
     */
    private class PipeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return holes.size();
        }

        @Override
        public Object getItem(int i) {
            // getItem returns null and getItemId returns 0. Rows are read from holes by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused, so the name and label are rewritten on every call, and
            // both branches set the text color.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_irrigation_add_pipe, null);
            }


            TextView tvName = (TextView) view.findViewById(R.id.tv_pipe_name);
            TextView empty = (TextView) view.findViewById(R.id.mTv_info);
            tvName.setText(holes.get(i).getHoleName());

            int cycleTime = holes.get(i).run_time_setting;
            int defaultTime =  schedule.getHoleMinById(holes.get(i).hole_id);

            if ( cycleTime > 0) {
                empty.setText(String.format(getResources().getString(R.string.txt_schedule_mins), cycleTime));
                empty.setTextColor(getResources().getColor(R.color.color_accent));
            } else  if ( defaultTime > 0) {

                if ( cycleTime < 0)  {
                    empty.setText(R.string.txt_schedule_notset);
                    empty.setTextColor(getResources().getColor(R.color.text_color_gray));

                }else {
                    empty.setText(String.format(getResources().getString(R.string.txt_schedule_mins), defaultTime));
                    empty.setTextColor(getResources().getColor(R.color.color_accent));
                }

            } else {
                empty.setText(R.string.txt_schedule_notset);
                empty.setTextColor(getResources().getColor(R.color.text_color_gray));
            }

            return view;
        }
    }

}
