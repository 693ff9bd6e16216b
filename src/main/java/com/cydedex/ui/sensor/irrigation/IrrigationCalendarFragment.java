/*
 * Shows a month calendar above an expandable list of one day's irrigation schedules, each group a
 * schedule and each child a hole with its watering minutes. Schedules come from ScheduleManager
 * through loadSchedules and are narrowed to the chosen weekday. filterByDay then drops those whose
 * canceled_dates hold the selected date, and showDaySchedules hands the rest to the adapter. A
 * group's cancel button confirms, sends the cancellation through DeviceApi, and on success reloads
 * schedules while a loading dialog stays up. Vertical flings on the list slide it up or down by
 * slideDistance, with animState tracking the animation.
 */
package com.cydedex.ui.sensor.irrigation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.Irrigation.HoleManager;
import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.Irrigation.ScheduleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * 定制计划日历显示的页面
 *
 */
public class IrrigationCalendarFragment extends SwipeBackFragment implements View.OnClickListener {

    private MonthView calendar;
    private TextView timeText;
    private ImageView prevButton;
    private ImageView nextButton;
    private ExpandableListView listView;
    private View rootView;
    private View tipView;

    private ScheduleAdapter adapter;
    /**
     * Shared with the adapter when it is built; cleared and refilled with one weekday's schedules
     * on every load and every weekday pick.
     */
    private ArrayList<IrrigationSchedule> schedules = new ArrayList<>();
    /**
     * -1 means no weekday has been picked yet, so loadSchedules falls back to today's weekday.
     */
    private int selectedWeekday = -1;
    /**
     * Parsed back from "yyyy年MM月" text, so it always holds day one of the shown month at midnight.
     */
    private Date currentMonth;
    private DeviceItem deviceItem;
    private AccessItem accessItem;
    protected Dialog loadingDialog;
    /**
     * Reused buffer that filterByDay refills. Once the adapter has been given it, the next filter
     * rewrites the same list object the adapter shows.
     */
    ArrayList<IrrigationSchedule> filteredSchedules = new ArrayList<IrrigationSchedule>();

    /**
     * Offset in translationY units used by both slide animations: collapse goes from 0 to -300,
     * expand from -300 back to 0.
     */
    private float slideDistance = 300;
    /**
     * Fling thresholds built through DisplayUtils.dpToPx: 10 and 80 for an upward fling, 8 and 60
     * for a downward one. onFling compares them with the touch y difference and with the absolute
     * velocityY.
     */
    private int flingUpDistance = DisplayUtils.dpToPx(CydedexApp.getAppContext(), 10);
    private int flingUpVelocity = DisplayUtils.dpToPx(CydedexApp.getAppContext(), 80);
    private int flingDownDistance = DisplayUtils.dpToPx(CydedexApp.getAppContext(), 8);
    private int flingDownVelocity = DisplayUtils.dpToPx(CydedexApp.getAppContext(), 60);
    /**
     * -1 before any animation has run. collapseList skips only when this equals stateCollapsed,
     * and expandList only when it equals stateExpanded, so the in-progress states do not block a
     * new animation.
     */
    private int animState = -1;
    private int stateCollapsing = 1;
    private int stateCollapsed = 2;
    private int stateExpanding = 3;
    private int stateExpanded = 4;


    /**
     * The two keys must match the ones onCreate reads back with getSerializableArg.
     */
    public static IrrigationCalendarFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        IrrigationCalendarFragment f = new IrrigationCalendarFragment();

        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("access_item", accessItem);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_irrigation_schedule_calendar, container, false);
        return rootView;
    }

    /**
     * Reloads schedules and holes each time the fragment is shown again, so changes made while it
     * was hidden appear.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadSchedules();
            loadHoles();
        }
    }

    /**
     * DAY_OF_WEEK is not affected by setFirstDayOfWeek, so the weekday index is always Sunday 0
     * through Saturday 6. This local Calendar shadows the MonthView field of the same name.
     */
    public void loadSchedules() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SATURDAY);

        ScheduleManager.loadSchedules(deviceItem, accessItem, new ScheduleManager.ScheduleListener() {
            @Override
            public void onSchedulesCached(ArrayList<IrrigationSchedule> schedules) {
            }

            @Override
            public void onSchedulesLoaded(ArrayList<IrrigationSchedule> schedules) {
                IrrigationCalendarFragment.this.schedules.clear();
                // The callback's own list is not used; the day's schedules are re-read from
                // ScheduleManager. Example: with no weekday picked on a Tuesday, DAY_OF_WEEK is 3,
                // giving index 2.
                IrrigationCalendarFragment.this.schedules.addAll(ScheduleManager.getSchedulesOnDay(selectedWeekday >= 0 ? selectedWeekday : calendar.get(Calendar.DAY_OF_WEEK) - 1));
                showDaySchedules();
                refreshCalendarInfo();
                // Closes the dialog opened by the cancel flow once the reload has finished.
                hideLoading();
            }
        });
    }


    /**
     * Returns its input unchanged when the MonthView is not yet bound or has no formatted selected
     * day. Otherwise, a schedule is kept when its canceled_dates list is empty or lacks that day.
     * Example: with selected day D, a schedule canceled on D is dropped, and one canceled only on
     * other days stays. The returned list may be the shared filteredSchedules buffer.
     */
    public ArrayList<IrrigationSchedule> filterByDay(ArrayList<IrrigationSchedule> schedules) {
        if (null == calendar) {
            return schedules;
        }
        String selcectDay = calendar.getSelcectFormatDay();
        if (TextUtils.isEmpty(selcectDay)) {
            return schedules;
        }


        filteredSchedules.clear();

        for (IrrigationSchedule irrigationSchedule : schedules) {
            if (irrigationSchedule.canceled_dates.isEmpty()) {
                filteredSchedules.add(irrigationSchedule);
            } else {
                if (!irrigationSchedule.canceled_dates.contains(selcectDay)) {
                    filteredSchedules.add(irrigationSchedule);
                }
            }
        }


        return filteredSchedules;
    }

    /**
     * Hole data is not kept here; both callbacks only redraw the calendar, and the loaded one
     * skips the redraw on a null list. Both deviceItem and accessItem are dereferenced, so the
     * fragment's arguments must have set them.
     */
    public void loadHoles() {
        HoleManager.loadHoles(deviceItem.physical_id, accessItem.physical_id, new HoleManager.HoleListener() {
            @Override
            public void onHolesCached(ArrayList<HoleItem> holes) {
                calendar.invalidate();
            }

            @Override
            public void onHolesLoaded(ArrayList<HoleItem> holes) {
                if (holes != null) {
                    calendar.invalidate();
                }
            }
        });

    }

    @Override
    protected void initViews() {

        listView = (ExpandableListView) findView(R.id.expandableListView);
        calendar = (MonthView) findView(R.id.cal);
        // Marks weekdays from whatever ScheduleManager already holds; refreshCalendarInfo updates
        // the marks after each load.
        calendar.setFirstInfo(ScheduleManager.getScheduledWeekdays());
        prevButton = (ImageView) findView(R.id.mIv_left);
        nextButton = (ImageView) findView(R.id.mIv_right);
        timeText = (TextView) findView(R.id.mTv_time);
        tipView = findView(R.id.mTip);
        // formatMonth already writes the text into timeText. currentMonth is that text parsed
        // back.
        String month = formatMonth(new Date());
        timeText.setText(month);
        currentMonth = parseMonth(month);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        setTitleRes(R.string.title_irrigation_schedule);


        adapter = new ScheduleAdapter(schedules);
        listView.setGroupIndicator(null);
        listView.setAdapter(adapter);
        // Groups are schedules with filtered rows; the adapter starts on the unfiltered list and
        // showDaySchedules swaps the filtered one in.
        listView.setOnTouchListener(touchListener);

        int[] location2 = new int[2];
        listView.getLocationOnScreen(location2);

        // The adapter must exist before this call, because the loaded callback calls
        // showDaySchedules, which uses it.
        loadSchedules();

        calendar.setOnClickListener(new MonthView.OnDaySelectListener() {
            @Override
            public void onDaySelected(int year, int month, int day) {
                // Only the tip and list visibility change here, so a date canceled through
                // ScheduleManager hides the list even when schedules exist for it.
                if (ScheduleManager.isDateCanceled(year, month, day)) {
                    tipView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    tipView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDateSelected(int weekday) {
                // Kept so later reloads, after a cancellation or on showing the fragment again,
                // stay on this weekday instead of today.
                selectedWeekday = weekday;
                schedules.clear();
                schedules.addAll(ScheduleManager.getSchedulesOnDay(weekday));
                showDaySchedules();

            }
        });
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    /**
     * When nothing is left after filtering, the tip replaces the list. The adapter then keeps its
     * previous list while hidden. notifyDataSetChanged goes through runOnUiThread so it runs on
     * the UI thread whatever thread calls this.
     */
    public void showDaySchedules() {
        ArrayList<IrrigationSchedule> daySchedules;


        // Result is either the schedules field itself or the filteredSchedules buffer, depending
        // on whether a formatted day is selected.
        daySchedules = filterByDay(schedules);

        if (daySchedules.size() == 0) {
            tipView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // The adapter keeps a reference, not a copy, so it shows whatever later changes are
            // made to this list.
            adapter.setSchedules(daySchedules);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }


    public void refreshCalendarInfo() {
        calendar.setFirstInfo(ScheduleManager.getScheduledWeekdays());
    }


    /**
     * Parses in the default locale. If the text fails to parse, the stack trace is printed and
     * null is returned.
     */
    private Date parseMonth(String month) {
        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy年MM月");
        Date date = null;
        try {
            date = inputFormatter.parse(month);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * The MonthView and currentMonth are moved by the same offset so the header text and the grid
     * stay in step.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mIv_left:
                calendar.changeMonth(-1);
                shiftMonth(-1);
                break;
            case R.id.mIv_right:
                calendar.changeMonth(1);
                shiftMonth(1);
                break;
        }
    }

    /**
     * Adds months with Calendar, so going from December with offset 1 rolls into January of the
     * next year. It then goes through formatMonth, which also updates the header, and parses back
     * to day one.
     */
    public void shiftMonth(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentMonth);
        calendar.add(Calendar.MONTH, offset);
        currentMonth = parseMonth(formatMonth(calendar.getTime()));

    }


    /**
     * Any exception from writing the header text is swallowed, so the formatted string is still
     * returned.
     */
    private String formatMonth(Date date) {
        SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy年MM月");
        String result = outputFormatter.format(date);

        try {
            timeText.setText(result);
        } catch (Exception e) {

        }


        return result;
    }


    /**
     * Made non-cancelable so it stays until hideLoading runs, either from loadSchedules' loaded
     * callback or from the failure branch of the cancel request.
     */
    public void showLoading3() {
        loadingDialog = DialogUtils.showLoadingDialog(activity);
        loadingDialog.setCancelable(false);

    }

    public void hideLoading() {

        // The field is cleared after dismissing, so repeated calls are harmless no-ops.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

    }

    /**
     * Groups are the schedules in the held list; the children of a group are that schedule's
     * getSettedHole holes. setSchedules only swaps the reference, so a notifyDataSetChanged must
     * follow it.
     */
    public class ScheduleAdapter extends BaseExpandableListAdapter {
        private ArrayList<IrrigationSchedule> schedules;

        @Override
        public Object getGroup(int groupPosition) {
            return getSchedule(groupPosition);
        }

        public void setSchedules(ArrayList<IrrigationSchedule> daySchedules) {
            schedules = daySchedules;
        }

        public ScheduleAdapter(ArrayList<IrrigationSchedule> schedules) {
            this.schedules = schedules;
        }

        @Override
        public int getGroupCount() {
            return schedules.size();
        }

        @Override
        public int getChildrenCount(int i) {
            return schedules.get(i).getSettedHole().size();
        }

        public IrrigationSchedule getSchedule(int i) {
            return schedules.get(i);
        }

        @Override
        public Object getChild(int i, int j) {
            // Looks the minutes up by child position, whereas getChildView looks them up by
            // hole_id.
            return schedules.get(i).getHoleMin(j);
        }

        @Override
        public long getGroupId(int i) {
            // Ids are plain positions, which matches hasStableIds returning false.
            return i;
        }

        @Override
        public long getChildId(int i, int j) {
            return j;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int i, int j) {
            return true;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            IrrigationSchedule item = getSchedule(groupPosition);
            String title = item.schedule_name;
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.item_irrigation_group, parent, false);
            }

            TextView headerView = (TextView) convertView.findViewById(R.id.header);
            TextView subView = (TextView) convertView.findViewById(R.id.sub);

            TextView cacel = (TextView) convertView.findViewById(R.id.mBt_calcel);
            // A fresh listener is attached on every bind, so a recycled view always captures the
            // current groupPosition.
            cacel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showResConfirmCancelable(getContext(), R.string.txt_day_delete, R.string.cancel, R.string.txt_confirm,
                            true, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Dialog.BUTTON_POSITIVE == which) {
                                        dialog.dismiss();
                                        // Uses getSelcectDay, not the formatted day used by
                                        // filterByDay. An empty value means no day is selected, so
                                        // nothing is sent.
                                        String selcectDay = calendar.getSelcectDay();
                                        if (selcectDay.isEmpty()) {
                                            return;
                                        }
                                        // The schedules read here are the adapter's field, which
                                        // shadows the fragment's, and they are read when confirm
                                        // is pressed. Dates already canceled for this schedule are
                                        // not sent again.
                                        if (ScheduleManager.isCanceledOn(schedules.get(groupPosition), selcectDay)) {
                                            return;
                                        }
                                        // On success the dialog stays until loadSchedules'
                                        // callback hides it after the reload; on failure it is
                                        // hidden right away.
                                        showLoading3();

                                        DeviceApi.cancelIrrigationDate(schedules.get(groupPosition).schedule_id, selcectDay,
                                                new HttpRequestManager.ResultCallback() {
                                                    @Override
                                                    public void onHttpResult(int code, JSONObject response) {
                                                        if (ErrorCodes.isSuccessCode(code)) {
                                                            ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                                                            loadSchedules();
                                                        } else {
                                                            ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                                                            hideLoading();
                                                        }
                                                    }
                                                });


                                    } else//取消按钮的响应事件
                                    {
                                        dialog.dismiss();
                                    }
                                }
                            });

                }
            });

            // With no holes, the sub line shows the no-schedule text. Otherwise it shows the hole
            // count and getSectionTime through the txt_water_count format.
            ArrayList<HoleItem> l = schedules.get(groupPosition).getSettedHole();
            if (l.size() == 0) {
                subView.setText(getResources().getString(R.string.txt_schedule_no_schedule));
            } else {
                subView.setText(String.format(getResources().getString(R.string.txt_water_count), l.size(),
                        schedules.get(groupPosition).getSectionTime()));
            }
            headerView.setText(title);
            // The open or closed arrow is set only for groups that have holes.
            if (l.size() != 0) {
                if (isExpanded) {
                    subView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_irr_schedule_open, 0);
                } else {
                    subView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_irr_schedule_off, 0);
                }
            }
            convertView.findViewById(R.id.root).setBackgroundResource(
                    isExpanded ? R.drawable.bg_shape_irriagtion_schedule_group_open
                            : R.drawable.bg_shape_irriagtion_schedule_group_close);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.item_irrigation_child, parent, false);
            }

            TextView child = (TextView) convertView.findViewById(R.id.child);
            TextView mTime = (TextView) convertView.findViewById(R.id.mTime);
            SimpleDraweeView mIv = (SimpleDraweeView) convertView.findViewById(R.id.mIv);

            // Minutes are looked up by the hole's hole_id instead of by position. The image is
            // loaded only for a non-empty image_url.
            ArrayList<HoleItem> l = schedules.get(groupPosition).getSettedHole();

            if (!l.get(childPosition).image_url.isEmpty()) {
                ImageLoader.setViewImage(l.get(childPosition).image_url, mIv);
            }
            child.setText(l.get(childPosition).getHoleName());
            int holeId = l.get(childPosition).hole_id;

            mTime.setText(schedules.get(groupPosition).getHoleMinById(holeId) + getResources().getString(R.string.min));

            // The last child gets the open-style background, which closes off the group's card.
            if (isLastChild && l.size() != 0) {
                convertView.findViewById(R.id.root).setBackgroundResource(R.drawable.bg_shape_irriagtion_schedule_child_open);
            } else {
                convertView.findViewById(R.id.root).setBackgroundResource(R.drawable.bg_shape_irriagtion_schedule_child_close);
            }
            return convertView;
        }
    }

    /**
     * Slides the list up from 0 to -slideDistance over upAnimDuration. On end, the height is set
     * to the screen height minus the list's current top on screen minus 64 converted by dpToPx, so
     * the list reaches down to that margin. Example: 1920 − 600 − 192 = 1128.
     */
    public void collapseList() {

        if (animState != stateCollapsed) {

            ObjectAnimator oa = new ObjectAnimator();
            oa = ObjectAnimator.ofFloat(listView, "translationY", 0, -slideDistance);
            oa.setDuration(upAnimDuration);


            oa.addListener(new Animator.AnimatorListener() {
                int startY = 0;

                @Override

                public void onAnimationStart(Animator animation) {
                    animState = stateCollapsing;
                    int[] location = new int[2];
                    listView.getLocationOnScreen(location);
                    startY = location[1];
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewGroup.LayoutParams lp = listView.getLayoutParams();

                    int[] location = new int[2];
                    listView.getLocationOnScreen(location);

                    lp.height = DisplayUtils.getScreenHeight(getContext()) - location[1] - DisplayUtils.dpToPx(getContext(), 64);
                    listView.setLayoutParams(lp);


                    animState = stateCollapsed;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            oa.start();

        }

    }

    /**
     * Durations in milliseconds passed to ObjectAnimator.setDuration.
     */
    private final int upAnimDuration = 300;
    private final int downAnimDuration = 200;

    /**
     * Mirrors collapseList: it slides the list from -slideDistance back to 0 over
     * downAnimDuration, then recomputes the height at the new on-screen position.
     */
    public void expandList() {
        if (animState != stateExpanded) {


            ObjectAnimator oa = new ObjectAnimator();
            oa = ObjectAnimator.ofFloat(listView, "translationY", -slideDistance, 0);
            oa.setDuration(downAnimDuration);


            oa.addListener(new Animator.AnimatorListener() {
                int startY = 0;

                @Override

                public void onAnimationStart(Animator animation) {
                    animState = stateExpanding;

                    int[] location = new int[2];
                    listView.getLocationOnScreen(location);
                    startY = location[1];
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewGroup.LayoutParams lp = listView.getLayoutParams();

                    int[] location = new int[2];
                    listView.getLocationOnScreen(location);

                    lp.height = DisplayUtils.getScreenHeight(getContext()) - location[1] - DisplayUtils.dpToPx(getContext(), 64);
                    listView.setLayoutParams(lp);

                    animState = stateExpanded;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            oa.start();

        }


    }


    /**
     * Only onFling acts; every other callback does nothing or returns false.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent arg0) {

            return false;
        }

        // Collapses when the finger travelled up more than flingUpDistance, and expands when it
        // travelled down more than flingDownDistance. The velocity gates read velocityY.
        // Exceptions are swallowed, and false is returned so the list keeps the event.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                // Example: a finger moving from y 500 to y 400 gives 100 upward travel; if
                // |velocityY| also passes flingUpVelocity, the list collapses. With positive
                // thresholds, both branches can never fire for one fling.
                if (e1.getY() - e2.getY() > flingUpDistance && Math.abs(velocityY) > flingUpVelocity) {

                    collapseList();

                }
                if (e2.getY() - e1.getY() > flingDownDistance && Math.abs(velocityY) > flingDownVelocity) {


                    expandList();
                }
            } catch (Exception e) {

            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {


        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return false;
        }
    };

    /**
     * touchListener passes every list touch to this detector and returns its result, so the list
     * still handles a touch unless the detector consumes it.
     */
    private GestureDetector gestureDetector = new GestureDetector(gestureListener);
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            boolean i = gestureDetector.onTouchEvent(event);


            return i;
        }
    };


}
