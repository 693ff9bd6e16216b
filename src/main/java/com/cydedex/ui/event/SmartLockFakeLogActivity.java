/*
 * Shows a timeline of smart lock events built from a JSON array string resource. On creation it
 * shows a loading dialog and starts a background thread that waits 1.5 seconds, parses the array
 * into AlarmItem objects and posts message 1001 to the main-thread handler, which dismisses the
 * dialog and refreshes the list. The adapter renders two kinds of row chosen by each item's type:
 * type 0 becomes an event row with an icon, text and timeline segments, and any other type becomes
 * a date header. The alarmItems list is shared: the worker thread fills it and the adapter reads
 * it on the main thread.
 */
package com.cydedex.ui.event;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartLockFakeLogActivity extends BaseActivity {


    private Dialog loadingDialog;
    private List<AlarmItem> alarmItems;
    private ListView listView;
    private AlarmAdapter adapter;
    /**
     * Created while the activity is constructed, so it binds to the main thread's looper and
     * handleMessage runs where the adapter may be touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // The dialog is dismissed for any message, not only 1001.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // 1001 is the only code the loader thread sends, after parsing.
            if (msg.what == 1001) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void initViewsAndEvents(Bundle bundle) {
        setContentView(R.layout.activity_smart_lock_fake_log);
        setTitle(R.string.title_smart_lock_log);
        listView = (ListView) findViewById(R.id.lv_alarm_list);
        adapter = new AlarmAdapter();
        listView.setAdapter(adapter);
        loadingDialog = DialogUtils.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fixed delay before parsing; an interrupt only prints the trace and
                    // continues.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String alarm = getString(R.string.smart_lock_fake_alarm_list);
                try {
                    // The list is assigned before parsing starts, so on a JSON error the items
                    // parsed so far stay and the message below is still sent.
                    alarmItems = new ArrayList<AlarmItem>();
                    JSONArray array = new JSONArray(alarm);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        AlarmItem alarmItem = new AlarmItem();
                        // Each key is optional; absent keys keep the defaults 0 or null, so an
                        // entry without "type" becomes an event row.
                        if (jsonObject.has("locked")) {
                            alarmItem.locked = jsonObject.getInt("locked");
                        }
                        if (jsonObject.has("type")) {
                            alarmItem.type = jsonObject.getInt("type");
                        }
                        if (jsonObject.has("name")) {
                            alarmItem.name = jsonObject.getString("name");
                        }
                        if (jsonObject.has("time")) {
                            alarmItem.time = jsonObject.getString("time");
                        }
                        if (jsonObject.has("date")) {
                            alarmItem.date = jsonObject.getString("date");
                        }
                        if (jsonObject.has("roomName")) {
                            alarmItem.roomName = jsonObject.getString("roomName");
                        }
                        if (jsonObject.has("deviceName")) {
                            alarmItem.deviceName = jsonObject.getString("deviceName");
                        }
                        Logger.log("alarm item =" + alarmItem.toString());
                        Logger.log("alarm item type=" + alarmItem.type);
                        alarmItems.add(alarmItem);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Sent whether or not parsing succeeded, so the dialog closes even after a parse
                // error.
                Message msg = Message.obtain();
                msg.what = 1001;
                handler.sendMessage(msg);
            }
        }).start();
    }


    private class AlarmAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // A null list, as before the loader finishes, counts as zero rows.
            if (alarmItems != null && alarmItems.size() > 0) {
                return alarmItems.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return alarmItems != null ? alarmItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two row layouts are recycled separately, so ListView hands each builder only views
            // inflated by that same builder.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            AlarmItem alarmItem = alarmItems.get(position);
            // Only 0 marks an event row; every other value is treated as a date header.
            if (alarmItem.type == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int itemType = getItemViewType(position);
            Logger.log("==============position=" + position + ",viewType=" + itemType);
            // 0 builds an event row and 1 a date header; getItemViewType returns no other values.
            switch (itemType) {
                case 0:
                    convertView = buildLogItem(position, convertView, parent);
                    break;
                case 1:
                    convertView = buildDateItem(position, convertView, parent);
                    break;
            }
            return convertView;
        }

        /**
         * Date header rows display only the item's date string.
         */
        private View buildDateItem(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(SmartLockFakeLogActivity.this, R.layout.item_smart_lock_fake_log_time, null);
                holder = new ViewHolder();
                holder.dateText = (TextView) convertView.findViewById(R.id.tv_item_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AlarmItem alarmItem = alarmItems.get(position);
            holder.dateText.setText(alarmItem.date);
            return convertView;
        }

        /**
         * Builds an event row: icon and sentence from the locked flag, time and room text, and the
         * upper timeline segment hidden when a date header precedes it.
         */
        private View buildLogItem(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(SmartLockFakeLogActivity.this, R.layout.item_smart_lock_fake_log, null);
                holder = new ViewHolder();
                holder.timelineUnder = convertView.findViewById(R.id.timeline_under);
                holder.timelineUpper = convertView.findViewById(R.id.timeline_upper);
                holder.lockText = (TextView) convertView.findViewById(R.id.tv_lock);
                holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_alarm_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AlarmItem alarmItem = alarmItems.get(position);
            // hide the upper timeline segment right below a date header
            int beforeType = getItemViewType(position - 1);
            if (beforeType == 1) {
                holder.timelineUpper.setVisibility(View.GONE);
            } else {
                holder.timelineUpper.setVisibility(View.VISIBLE);
            }
            // A locked value of 1 picks the locked icon and a sentence that names who acted; any
            // other value picks the unlocked icon and no name.
            if (alarmItem.locked == 1) {
                holder.iconView.setImageResource(R.drawable.alert_smart_lock_locked);
                holder.lockText.setText(alarmItem.deviceName + " was unlocked by " + alarmItem.name);
            } else {
                holder.iconView.setImageResource(R.drawable.alert_smart_lock_unlocked);
                holder.lockText.setText(alarmItem.deviceName + " was locked");
            }

            // Joins time and room, for example "08:30" and "Hall" give "08:30 - Hall".
            holder.timeText.setText(alarmItem.time + " - " + alarmItem.roomName);

            return convertView;
        }

        /**
         * One holder type serves both layouts, and each row kind fills only its own fields:
         * dateText stays null in event rows, and the event fields stay null in date rows.
         */
        class ViewHolder {
            ImageView iconView;
            View timelineUpper;
            View timelineUnder;
            TextView dateText;
            TextView timeText;
            TextView lockText;
        }
    }

    /**
     * One entry parsed from the JSON resource; type decides the row kind, and locked decides the
     * icon and wording.
     */
    class AlarmItem {
        int locked;
        String time;
        String name;
        String date;
        String roomName;
        String deviceName;
        int type;

        @Override
        public String toString() {
            // Used only by the logging during parsing.
            return "AlarmItem{" +
                    "locked=" + locked +
                    ", name='" + name + '\'' +
                    ", time='" + time + '\'' +
                    ", date='" + date + '\'' +
                    ", roomName='" + roomName + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", type=" + type +
                    '}';
        }
    }

}
