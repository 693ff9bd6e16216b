/*
 * Shows a thermostat's weekly schedule one day at a time and lets the user add, edit or delete
 * entries. loadSchedules posts the device fields to HostConfig.schedulesGetV2Path and keeps the
 * returned entries in schedulesL. groupSchedulesByDay then splits them into seven sorted per-day
 * lists by their repeat_day bits, and showDay copies the selected day into shows, the list the
 * adapter renders. Tapping a weekday switches currentDay, while a row tap or the add row opens the
 * edit screen with request code 100, whose result onActivityResult merges locally or reloads. A
 * delete sends a set request that clears only the current day's bit, then applies the same change
 * locally.
 */
package com.cydedex.thermostat.schedule;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.ThermostatScheduleResponse;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.api.DeviceApi;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.CircularView;
import com.cydedex.support.widget.recycle.RecycleViewDivider;
import com.cydedex.support.widget.recycle.RecyclerTouchListener;
import com.cydedex.ui.activity.StandardActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TemperatureScheduleFragment extends SwipeBackFragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private TemperatureScheduleAdapter scheduleAdapter;
    private CircularView circularView;
    /**
     * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one in selectCurrentDay; the same
     * index is passed to isBitSet and clearBit for repeat_day.
     */
    private String[] dayStr = {"S", "M", "T", "W", "T", "F", "S"};
    private DeviceItem deviceItem;
    private List<ThermostatScheduleResponse.ThermostatScheduleItem> shows =new ArrayList<>();//当前所选天数展示数据
    private List<ThermostatScheduleResponse.ThermostatScheduleItem> schedulesL =new ArrayList<>();//总数据
    private List<List<ThermostatScheduleResponse.ThermostatScheduleItem>> schedulesArr=new ArrayList<>();//分成七分就有七个List

    /**
     * Day index 0 to 6 being shown; set from today in selectCurrentDay and changed by
     * CircularClickListener.
     */
    private int currentDay;

    private RecyclerTouchListener touchListener;

    private class SwipeOptionListener implements RecyclerTouchListener.OnSwipeOptionsClickListener {
        @Override
        public void onSwipeOptionClicked(int position, final int y) {
            int str = R.string.txt_thermostat_delete;
            DialogUtils.showMessageWithButtons(activity,
                    activity.getString(str), getString(R.string.cancel),
                    getString(R.string.txt_thermostat_comfirm), false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteSchedule(y);
                            }
                        }
                    });
        }
    }

    private class RowClickListener implements RecyclerTouchListener.OnRowClickListener {

        @Override
        public void onRowClicked(int position) {
            // position indexes shows; selectedPosition and requestType 2 make openScheduleEdit
            // pass this entry and onActivityResult treat the result as an edit.
            selectedPosition = position;
            requestType = 2;
            openScheduleEdit();
        }

        @Override
        public void onIndependentViewClicked(int independentViewID, int position) {

        }
    }

    /**
     * 1 is add and 2 is edit; the value stays set while the edit screen is open and picks the
     * branch in onActivityResult.
     */
    private int requestType = 1;//是更改还是增加
    private int selectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // deviceItem is required, because the adapter setup and every request in this class
        // dereference it.
        deviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_temperature_schedule, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_thermostat_schedule);
        circularView = (CircularView) findView(R.id.CV);
        circularView.setData(dayStr);
        // Runs after circularView is found and before loading, so the first grouping shows today's
        // list.
        selectCurrentDay();
        circularView.setOnCircularClick(new CircularClickListener());
        recyclerView = (RecyclerView) findView(R.id.Rcv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new RecycleViewDivider(
                getActivity(), LinearLayoutManager.HORIZONTAL, 1, getActivity().getResources().getColor(R.color.divider_line)));

        // The adapter keeps this shows list itself, which is why showDay only clears and refills
        // it and never replaces it.
        scheduleAdapter = new TemperatureScheduleAdapter(getActivity(), shows);
        scheduleAdapter.setDevice(deviceItem);
        // The fragment's onClick receives clicks from the add row's button, whose id is btn_add.
        scheduleAdapter.setAddClickListener(this);
        recyclerView.setAdapter(scheduleAdapter);

        touchListener = new RecyclerTouchListener(getActivity(),recyclerView);
        touchListener.isFoot(true);
        touchListener
                .setClickable(new RowClickListener())
                .setSwipeOptionViews(R.id.delete)
                .setSwipeable(R.id.llb, R.id.rowBG, new SwipeOptionListener());
        recyclerView.addOnItemTouchListener(touchListener);
        // Loading starts only once the views and adapter exist, since the callback ends in showDay
        // calling notifyDataSetChanged.
        loadSchedules();
    }

    private Dialog progressDialog;

    private void loadSchedules() {
        progressDialog = DialogUtils.showLoadingDialog(getActivity());
        HashMap<String, Object> params = new HashMap<String, Object>();
        // deleteSchedule sends the same device fields with a different dev_type plus a list.
        params.put("physical_id", deviceItem.physical_id);
        //设置设备类型，学习模式标记和工作模式
        params.put("dev_type", 4);
        params.put("is_learning_schedule", deviceItem.schedule_learning);
        params.put("work_mode", deviceItem.work_mode);

        DeviceApi.postParams(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.schedulesGetV2Path, params,
                new HttpRequestManager.ResultCallback() {
                    @Override
                    public void onHttpResult(int errCode, JSONObject object) {
                        progressDialog.dismiss();
                        if (ErrorCodes.isSuccessCode(errCode)) {
                            ThermostatScheduleResponse mySchedule = new Gson().fromJson(object.toString(), ThermostatScheduleResponse.class);
                            // clear empties the previous list before the field is pointed at the
                            // response's list, which later adds and bit changes then modify.
                            schedulesL.clear();
                            schedulesL = mySchedule.getData();
                            groupSchedulesByDay(schedulesL);
                        } else {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(errCode));
                        }
                    }
                });
    }

    private void groupSchedulesByDay(List<ThermostatScheduleResponse.ThermostatScheduleItem> schedule) {
        // The grouping is rebuilt from scratch on each call, giving exactly seven lists, one per
        // dayStr index.
        schedulesArr.clear();
        for (int i = 0; i < dayStr.length; i++) {
            List<ThermostatScheduleResponse.ThermostatScheduleItem> temSchedule = new ArrayList<>();
            for (ThermostatScheduleResponse.ThermostatScheduleItem scheduleItem : schedule) {
                // An entry that repeats on several days goes into each of those days' lists as the
                // same object, so a change to it shows in every day.
                if (TextUtil.isBitSet(scheduleItem.getRepeat_day(), i)) {
                    String timeStr = TimeUtil.formatMinutesPadded(scheduleItem.getStart_time());
                    // start_time passes through TimeUtil.formatMinutesPadded and
                    // TimeUtil.utcToLocalTime, and the result is cached on the item for the
                    // adapter's time column.
                    timeStr = TimeUtil.utcToLocalTime(timeStr);
                    scheduleItem.setShowTime(timeStr);
                    temSchedule.add(scheduleItem);
                }
            }
            // Sorting uses the item's own Comparable ordering, so each day's list comes out in
            // that order.
            Collections.sort(temSchedule);
            schedulesArr.add(temSchedule);
        }
        showDay(currentDay);
    }

    private void showDay(int day) {
        shows.clear();
        // Before the first load schedulesArr is empty, so shows is cleared but the adapter is not
        // notified.
        if (schedulesArr.size() > day) {
            shows.addAll(schedulesArr.get(day));
            scheduleAdapter.notifyDataSetChanged();
        }
    }

    private class CircularClickListener implements CircularView.CircularClick {
        @Override
        public void click(int i) {
            currentDay = i;
            circularView.setSelect(i);
            showDay(currentDay);

        }
    }

    private void selectCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Wednesday gives 4 - 1 = 3, the
        // "W" at index 3.
        currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        circularView.setSelect(currentDay);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add: {
                requestType = 1;
                openScheduleEdit();
                break;
            }
            default: {
                break;
            }

        }
    }

    private void openScheduleEdit() {
        Intent intent = new Intent(activity, StandardActivity.class);
        intent.putExtra("extra_fragment", TemperatureScheduleEditFragment.class);
        intent.putExtra("device_item", deviceItem);
        intent.putExtra("Temperature_type", requestType);
        intent.putExtra("Temperature_crruent_day", currentDay);
        // An add passes no entry; an edit passes the row at selectedPosition of the day being
        // shown.
        Serializable item= requestType==1?null:shows.get(selectedPosition);
        intent.putExtra("extra_schedule_item",item);
        // Request code 100 is the one onActivityResult handles.
        startActivityForResult(intent, 100);
    }

    //删除schedule
    private void deleteSchedule(final int y) {
        progressDialog = DialogUtils.showLoadingDialog(getActivity());
        HashMap<String, Object> params = new HashMap<>();
        params.put("physical_id", deviceItem.physical_id);
        //设置设备类型，学习模式标记和工作模式
        params.put("dev_type", 19);
        params.put("is_learning_schedule", deviceItem.schedule_learning);
        params.put("work_mode", deviceItem.work_mode);
        // The list carries only this entry's change, built by buildUpdateParams.
        params.put("list", buildUpdateParams(y));

        DeviceApi.postParams(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.schedulesSetV2Path, params,
                new HttpRequestManager.ResultCallback() {
                    @Override
                    public void onHttpResult(int errCode, JSONObject object) {
                        progressDialog.dismiss();
                        if (ErrorCodes.isSuccessCode(errCode)) {
                            // The entry is read from shows again by the same index, so the local
                            // change targets the row that was swiped.
                            ThermostatScheduleResponse.ThermostatScheduleItem schedule = shows.get(y);
                            updateScheduleItem(schedule);
                        } else {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(errCode));
                        }

                    }
                });
    }

    /**
     * Mirrors a per-day delete locally: the first entry in schedulesL with the same schedule_id
     * loses the currentDay bit, and regrouping drops it from that day while it stays on its other
     * days.
     */
    private void updateScheduleItem(ThermostatScheduleResponse.ThermostatScheduleItem schedule) {
        for (ThermostatScheduleResponse.ThermostatScheduleItem item : schedulesL) {
            if (item.getSchedule_id().equals(schedule.getSchedule_id())) {
                int repeat_day = TextUtil.clearBit(item.getRepeat_day(), currentDay);
                item.setRepeat_day(repeat_day);
                break;
            }
        }
        groupSchedulesByDay(schedulesL);
    }

    private String buildUpdateParams(int y) {
        StringBuffer params = new StringBuffer();
        ThermostatScheduleResponse.ThermostatScheduleItem schedule = shows.get(y);
        params.append("\"op_type\":").append("2").append(",");
        params.append("\"schedule_id\":").append(schedule.getSchedule_id()).append(",");
        // Only the current day is removed, so an entry grouped under days 1 and 3 and deleted
        // while day 3 is shown stays under day 1.
        int repeat = TextUtil.clearBit(schedule.getRepeat_day(), currentDay);
        params.append("\"repeat_day\":").append(repeat);
        // The fields are wrapped in braces and then brackets, giving
        // [{"op_type":2,"schedule_id":<id>,"repeat_day":<bits>}], a one-element array.
        params.insert(0, "{").append("}").insert(0, "[").append("]");
        return params.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0xffffffff is -1 as an int, the value of Activity.RESULT_OK; any other result, such as a
        // cancel, changes nothing.
        if (resultCode != 0xffffffff) {return;}
        switch (requestCode) {
            case 100: {
                if (requestType == 1) {
                    // An add returns the created entries in the "data" extra; they are appended
                    // and regrouped without reloading from the server.
                    ThermostatScheduleResponse addSchedule = (ThermostatScheduleResponse) data.getSerializableExtra("data");
                    List<ThermostatScheduleResponse.ThermostatScheduleItem> newSchedule = addSchedule.getData();
                    schedulesL.addAll(newSchedule);
                    groupSchedulesByDay(schedulesL);
                } else if(requestType ==2){
                   // For an edit, a missing "type" extra defaults to 1 and reloads everything from
                   // the server; any other value removes the current day from the edited entry
                   // locally.
                   int type= data.getIntExtra("type",1);
                    if(type==1){
                        loadSchedules();
                    }else {
                        updateScheduleItem(shows.get(selectedPosition));
                    }
                }
                break;
            }
        }
    }

}
