/*
 * Shows a smart lock's alarm history as a paged, pull-to-refresh list. Each first-page load
 * fetches the lock's fingerprints through FingerprintRepository and keeps them for naming rows.
 * Only then does it query AlarmManagerHelper for alarms. Pulling up asks for the page after the
 * last shown alarm's create_time and appends it. Rows show a date header when the day changes, a
 * time with the finger name or sending user, and a lock or unlock icon chosen by alarm type. When
 * the first page fails or is empty, the tip layout replaces the list.
 */
package com.cydedex.smartlock;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.fingerprint.FingerprintListResponse.FingerprintInfo;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SmartLockAlertActivity extends BaseActivity {

    private DeviceItem deviceItem;
    private AlarmAdapter adapter;
    private PullToRefreshListView listView;
    private LinearLayout tipLayout;
    private String fingerIdFilter = "";
    /**
     * Set by loadFirstPage on each successful fingerprint load. getView reads it to turn an
     * alarm's finger_id into a name.
     */
    private List<FingerprintInfo> fingerprints;

    @Override
    protected void initViewsAndEvents(Bundle savedBundle) {
        setContentView(R.layout.activity_smart_lockalert);
        setTitle(R.string.txt_smartlock_title_alert);
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        adapter = new AlarmAdapter();
        listView = (PullToRefreshListView) findViewById(R.id.mLv_alarm);
        tipLayout = (LinearLayout) findViewById(R.id.mLL_tip);
        listView.setAdapter(adapter);
        // BOTH enables pull-down, which reloads from the first page, and pull-up, which loads the
        // next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(refreshListener);
        loadFirstPage();
    }

    private PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            loadFirstPage();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            loadMore();
        }
    };

    private void loadFirstPage() {
        FingerprintRepository.getInstance().loadFingerprints(deviceItem, new FingerprintRepository.LoadCallback() {
            @Override
            public void onResult(boolean success, List<FingerprintInfo> fingerprintList) {
                if (success) {
                    SmartLockAlertActivity.this.fingerprints = fingerprintList;
                    // The alarm query starts only after the fingerprint list has arrived, so
                    // finger names can be resolved when the first page's rows are drawn.
                    AlarmManagerHelper.getInstance().queryAlarms(deviceItem.hub_id, deviceItem.physical_id, null, fingerIdFilter, 0L, new LoadFirstPageCallback());
                } else {
                    // If fingerprints fail to load, no alarms are queried and the current list
                    // stays on screen with a failure toast.
                    listView.onRefreshComplete();
                    showToast(getString(R.string.tip_operation_failed));
                }
            }
        });
    }

    private class LoadFirstPageCallback implements AlarmManagerHelper.AlarmListCallback {
        @Override
        public void onAlarmsResult(int resultCode, List<AlarmItem> alarms, int count) {
            // A non-success code hides the list and shows the tip. A success with no alarms does
            // the same through setListVisible(false).
            listView.onRefreshComplete();
            if (ErrorCodes.isSuccessCode(resultCode)) {
                adapter.setAlarms(alarms);
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                setListVisible(!alarms.isEmpty());
            } else {
                setListVisible(false);
            }
        }
    }

    private void loadMore() {
        // With no rows shown there is no cursor, so pulling up just ends the refresh and shows the
        // tip.
        if (adapter.getAlarms().isEmpty()) {
            listView.onRefreshComplete();
            setListVisible(false);
        } else {
            // The cursor is the create_time of the last shown row, so the next query starts from
            // that time.
            final long lastTimestamp = adapter.getAlarms().get(adapter.getAlarms().size() - 1).create_time;
            AlarmManagerHelper.getInstance().queryAlarms(deviceItem.hub_id, deviceItem.physical_id, null, fingerIdFilter, lastTimestamp,
                    new LoadMoreCallback());
        }
    }

    private class LoadMoreCallback implements AlarmManagerHelper.AlarmListCallback {

        @Override
        public void onAlarmsResult(int resultCode, List<AlarmItem> alarms, int count) {
            listView.onRefreshComplete();
            if (ErrorCodes.isSuccessCode(resultCode) && !alarms.isEmpty()) {
                // When the first returned alarm has the same id as the last shown one, it is
                // removed so that alarm is not listed twice.
                if (alarms.get(0).id.contentEquals(adapter.getAlarms().get(adapter.getAlarms().size() - 1).id)) {
                    alarms.remove(0);
                }
                adapter.appendAlarms(alarms);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setListVisible(boolean loadSuccess) {
        listView.setVisibility(loadSuccess ? View.VISIBLE : View.GONE);
        tipLayout.setVisibility(loadSuccess ? View.GONE : View.VISIBLE);
    }

    class AlarmAdapter extends BaseAdapter {
        List<AlarmItem> alarms = new ArrayList<AlarmItem>();

        private List<AlarmItem> getAlarms() {
            return alarms;
        }

        /**
         * setAlarms keeps the given list itself, so later appendAlarms calls add to that same list
         * object.
         */
        private void setAlarms(List<AlarmItem> datas) {
            this.alarms = datas;
        }

        private void appendAlarms(List<AlarmItem> alarms) {
            this.alarms.addAll(alarms);
        }

        @Override
        public int getCount() {
            return alarms.size();
        }

        @Override
        public Object getItem(int position) {
            // Always null; getView reads alarms directly by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlarmHolder holder = null;
            if (convertView == null) {
                holder = new AlarmHolder();
                convertView = View.inflate(SmartLockAlertActivity.this, R.layout.item_layout_lockalarm, null);
                holder.dateText = (TextView) convertView.findViewById(R.id.tv_item_date);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.alarm_type_icon);
                holder.typeText = (TextView) convertView.findViewById(R.id.tv_alarm_type);
                holder.descText = (TextView) convertView.findViewById(R.id.tv_alarm_desc);
                convertView.setTag(holder);
            } else {
                holder = (AlarmHolder) convertView.getTag();
            }

            final AlarmItem item = alarms.get(position);
            // A finger name is looked up only when the alarm has a finger_id and fingerprints are
            // loaded. Without one, the row falls back to the user name, then to the time alone.
            final String fingerName = (TextUtils.isEmpty(item.finger_id) || fingerprints == null || fingerprints.isEmpty()) ? "" : findFingerName(item, fingerprints);
            final String userName = item.from_username;
            if (!TextUtils.isEmpty(fingerName)) {
                holder.typeText.setText(TimeUtil.formatTimeUtcMillis("hh:mm:ss a", item.create_time) + " by " + fingerName);
            } else if (!TextUtils.isEmpty(userName)) {
                holder.typeText.setText(TimeUtil.formatTimeUtcMillis("hh:mm:ss a", item.create_time) + " by " + userName);
            } else {
                holder.typeText.setText(TimeUtil.formatTimeUtcMillis("hh:mm:ss a", item.create_time));
            }
            holder.dateText.setText(TimeUtil.formatTimeUtcMillis("MMM dd, yyyy", alarms.get(position).create_time));
            holder.dateText.setVisibility(isFirstOfDay(alarms, position) ? View.VISIBLE : View.GONE);
            holder.descText.setText(String.format("%s - %s", TimeUtil.formatTimeUtcMillis("hh:mm:ss a", alarms.get(position).create_time), alarms.get(position).getDeviceName(deviceItem)));
            // Type 38 gets the unlock icon, and every other type gets the lock icon.
            holder.typeIcon.setImageResource(alarms.get(position).type == 38 ? R.drawable.icon_alarm_smartlock_unlock
                    : R.drawable.icon_alarm_smartlock_lock);

            return convertView;
        }

        /**
         * Row 0 always gets a date header, and so does any row whose formatted day differs from
         * the row above. For example, three alarms on one day followed by two on the next show
         * headers on rows 0 and 3.
         */
        boolean isFirstOfDay(List<AlarmItem> alarms, int position) {
            return position == 0 ? true : !TimeUtil.formatTimeUtcMillis("MMM dd, yyyy", alarms.get(position - 1).create_time).contentEquals(
                    TimeUtil.formatTimeUtcMillis("MMM dd, yyyy", alarms.get(position).create_time));
        }

        class AlarmHolder {
            public TextView dateText = null;
            public ImageView typeIcon = null;
            public TextView typeText = null;
            public TextView descText = null;
        }
    }

    /**
     * Scans the whole list without stopping, so when several entries share the finger id, the last
     * one's name wins. No match returns an empty string.
     */
    public String findFingerName(AlarmItem alarmItem, List<FingerprintInfo> fingerprintList) {
        String fingerName = "";
        for (FingerprintInfo item : fingerprintList) {
            fingerName = item.getFinger_id().contentEquals(alarmItem.finger_id) ? item.getFinger_name() : fingerName;
        }
        return fingerName;
    }

}
