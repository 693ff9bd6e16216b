/*
 * Lists an irrigation accessory's schedules and opens the add and edit screens.
 * ScheduleManager.loadSchedules fills the shared schedules list, either from a cache or from a
 * load, and the ScheduleAdapter redraws from it. Each row shows the name and the repeat days with
 * the start time. A footer row starts the add flow, and any other row opens the edit screen for
 * that schedule. Both screens run in StandardActivity for a result, and the list reloads when the
 * fragment is created, when any result comes back and when it is shown again.
 */
package com.cydedex.ui.sensor.irrigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.Irrigation.ScheduleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;

public class ScheduleListFragment extends SwipeBackFragment implements AdapterView.OnItemClickListener {

    /**
     * The one list that both loadSchedules callbacks replace and that ScheduleAdapter reads from;
     * row positions index into it directly.
     */
    public ArrayList<IrrigationSchedule> schedules = new ArrayList<IrrigationSchedule>();

    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private View rootView;
    private ListView listView;
    private LinearLayout footerView;
    private ScheduleAdapter adapter;
    /**
     * Filled in initViews before the adapter is created, since formatRepeatDays indexes it from 0
     * for Sunday to 6 for Saturday.
     */
    private String weekdayNames[];

    public static ScheduleListFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        ScheduleListFragment fragment = new ScheduleListFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("access_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after any returning screen, whatever the request or result code, so additions
        // and edits appear.
        loadSchedules();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load happens here, after initViews has created the adapter that the callbacks
        // notify.
        loadSchedules();
    }

    @Override
    public boolean isStateActive() {
        return super.isStateActive();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_irrigation_schedule, container, false);
        return rootView;
    }

    @Override
    protected void initViews() {

        weekdayNames = new String[] { getString(R.string.sun), getString(R.string.mon), getString(R.string.tue), getString(R.string.wed),
                getString(R.string.thu), getString(R.string.fri), getString(R.string.sat), };

        listView = (ListView) rootView.findViewById(R.id.list_view);
        // The footer is added before setAdapter, which ListView requires on older Android
        // versions.
        footerView = (LinearLayout) LinearLayout.inflate(getContext(), R.layout.footer_irrigation_add, null);
        listView.addFooterView(footerView);
        listView.setOnItemClickListener(this);

        // Swipe-back is turned off both here and through isSwipeBackEnabled.
        this.setSwipeGestureEnabled(false);

        adapter = new ScheduleAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads whenever the fragment becomes visible again, not when it is hidden.
        if (hidden == false)
            loadSchedules();
    }

    public void loadSchedules() {
        ScheduleManager.loadSchedules(deviceItem, accessItem, new ScheduleManager.ScheduleListener() {

            @Override
            public void onSchedulesLoaded(final ArrayList<IrrigationSchedule> schedules_result) {
                schedules.clear();
                schedules.addAll(schedules_result);
                // onSchedulesLoaded posts the notify to the UI thread, while onSchedulesCached
                // below calls it directly.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onSchedulesCached(ArrayList<IrrigationSchedule> schedules_result) {
                schedules.clear();
                schedules.addAll(schedules_result);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row sits right after the last schedule and opens the add screen.
        if (position == schedules.size()) {
            // With no header rows, the footer's position equals schedules.size(). For example,
            // with three schedules, positions 0 to 2 are rows and 3 is the footer.
            Intent intent = new Intent(getContext(), StandardActivity.class);
            intent.putExtra("extra_fragment", PipeAddFragment.class);
            intent.putExtra("device_item", deviceItem);
            intent.putExtra("access_item", accessItem);
            startActivityForResult(intent, 0);
        } else {
            Intent intent = new Intent(getContext(), StandardActivity.class);
            intent.putExtra("extra_fragment", IrrigationScheduleEditFragment.class);
            intent.putExtra("device_item", deviceItem);
            intent.putExtra("access_item", accessItem);
            // The chosen schedule is put into the intent so that the edit screen starts from its
            // current values.
            intent.putExtra("extra_schedule_item", schedules.get(position));
            startActivityForResult(intent, 0);
        }
    }

    private class ScheduleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return schedules.size();
        }

        @Override
        public Object getItem(int position) {
            return schedules.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The holder stored in the view's tag saves the findViewById lookups when a recycled
            // row is reused.
            ScheduleViewHolder holder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_irrigation_schedule, null);
                holder = new ScheduleViewHolder();

                holder.nameView = (TextView) convertView.findViewById(R.id.tv_time_info);
                holder.infoView = (TextView) convertView.findViewById(R.id.tv_repeater_info);
                holder.underlineView = convertView.findViewById(R.id.underline);

                convertView.setTag(holder);

            } else {
                holder = (ScheduleViewHolder) convertView.getTag();
            }

            IrrigationSchedule scheduleData = schedules.get(position);

            holder.nameView.setText(scheduleData.schedule_name);

            // The "zh" branch joins the days and time with only a space, while other languages
            // insert " at ".
            if (CydedexApp.getLanguageCode() == "zh") {
                holder.infoView.setText(formatRepeatDays(scheduleData.repeat_day) + " " + scheduleData.getSectionTime());
            } else {
                holder.infoView.setText(formatRepeatDays(scheduleData.repeat_day) + " at " + scheduleData.getSectionTime());
            }

            return convertView;
        }

        /**
         * Bit i of the mask selects weekday i, starting with Sunday.
         */
        private String formatRepeatDays(int repeat_day) {
            String text = "";

            // For example, a mask of 34 has bits 1 and 5 set and gives "Mon, Fri". Bits above 6
            // are ignored, and 0 gives an empty string.
            for (int i = 0; i < 7; i++) {
                if ((repeat_day & (1 << i)) != 0)
                    text += weekdayNames[i] + ", ";
            }

            // Strips the separator after the last day.
            if (text.endsWith(", "))
                text = text.substring(0, text.length() - 2);

            return text;
        }

    }

    private class ScheduleViewHolder {
        public TextView nameView;
        public TextView infoView;
        public View underlineView;
    }
}
