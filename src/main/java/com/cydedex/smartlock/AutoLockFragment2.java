/*
 * Lets the user pick a smart lock's auto-lock delay from five fixed choices and saves the choice
 * to the server. initViews calls initOptions, which builds one list row per label and checks the
 * row whose seconds equal the device's lock_duration. A row tap moves the single check mark and
 * selectedIndex. The save button sends durationSeconds[selectedIndex] through
 * DeviceApi.queryDevicesOfHub. On a success code the callback writes the value into deviceItem,
 * posts event 415 carrying the device and goes back. onCreate must run before initViews because
 * initOptions reads deviceItem.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoLockFragment2 extends SwipeBackFragment implements View.OnClickListener {

    /**
     * Read from the "device_item" argument in onCreate. initOptions may overwrite its
     * lock_duration, and the save callback writes the saved value back before posting the object.
     */
    private DeviceItem deviceItem;
    private ListView listView;
    private TextView titleView;
    private LockOptionAdapter adapter;
    /**
     * Holds one entry per durationLabels item and is rebuilt by initOptions. The adapter holds
     * this same list, so flag changes appear after notifyDataSetChanged.
     */
    private List<LockOption> options = new ArrayList<>();

    private TextView saveButton;

    /**
     * Index into both parallel arrays. It stays 0 (10 seconds) unless initOptions or a row tap
     * sets it.
     */
    private int selectedIndex = 0;

    /**
     * Parallel to durationSeconds: index i's label must describe durationSeconds[i]. For example,
     * index 3 shows "1 minute" and saves 60. initOptions loops over this array's length and
     * indexes durationSeconds with it, so durationSeconds must be at least as long.
     */
    private String[] durationLabels = {
            "10 seconds",
            "20 seconds",
            "30 seconds",
            "1 minute",
            "3 minutes",
    };

    private int[] durationSeconds = {
            10,
            20,
            30,
            60,
            180,
    };

    /**
     * Created only when a save request has started and no dialog exists yet; the request callback
     * dismisses it.
     */
    Dialog loadingDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initViews, since initOptions dereferences deviceItem.
        deviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_smarklock_setting_lockafter, container, false);
    }

    @Override
    protected void initViews() {
        // The rows are built before the adapter is created, so the first draw already has every
        // row's check state set.
        initOptions();
        listView = (ListView) findView(R.id.lv_lock);
        titleView = (TextView) findView(R.id.common_toolbar_title);
        titleView.setText("Auto Locking");
        saveButton = (TextView) findView(R.id.text_save);
        saveButton.setOnClickListener(this);

        adapter = new LockOptionAdapter(options);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clearing every flag before setting the tapped one keeps at most one row checked.
                for (LockOption option : options) {
                    option.setbCheck(false);
                }
                options.get(i).setbCheck(true);

                // The save button reads this index. For example, tapping row 4 makes save send
                // 180.
                selectedIndex = i;
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initOptions() {
        options.clear();
        // Zero counts as unset and is replaced by 20 in the shared deviceItem itself. A fresh
        // device therefore shows "20 seconds" checked, with selectedIndex 2.
        if (deviceItem.lock_duration == 0) {
            deviceItem.lock_duration = 20;
        }
        for (int i = 0; i < durationLabels.length; i++) {
            LockOption option = new LockOption();
            option.setData(durationLabels[i]);
            // Only an exact match checks a row. A stored value such as 45 matches none, which
            // leaves every row unchecked and selectedIndex at 0, so save sends 10 unless the user
            // taps a row.
            if (deviceItem.lock_duration == durationSeconds[i]) {
                option.setbCheck(true);
                selectedIndex = i;
            } else {
                option.setbCheck(false);
            }
            options.add(option);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText("Auto Locking");
    }

    class LockOption implements Serializable {
        private String data;
        /**
         * getView unboxes this Boolean, so every option needs setbCheck before it is shown.
         * initOptions sets it on both branches.
         */
        private Boolean bCheck;

        public LockOption() {
        }

        public String getData() {
            return data;
        }

        public Boolean getbCheck() {
            return bCheck;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setbCheck(Boolean bCheck) {
            this.bCheck = bCheck;
        }

    }

    class LockOptionAdapter extends BaseAdapter {
        private List<LockOption> options;

        public LockOptionAdapter(List<LockOption> options) {
            this.options = options;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int i) {
            return options.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click listener works from the position i instead.
            return 0;
        }

        @Override
        public View getView(int i, View cv, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled. A new one is inflated only when cv is null, and the
            // ViewHolder stored as its tag spares the findViewById lookups on reuse.
            if (cv == null) {
                cv = View.inflate(getContext(), R.layout.item_smartlocl_after, null);
                holder = new ViewHolder();

                holder.priorityLayout = (RelativeLayout) cv.findViewById(R.id.rl_prority);
                holder.priorityText = (TextView) cv.findViewById(R.id.tv_priority);
                holder.priorityIcon = (ImageView) cv.findViewById(R.id.img_priority);
                cv.setTag(holder);
            } else {
                holder = (ViewHolder) cv.getTag();
            }

            holder.priorityText.setText(options.get(i).getData());
            // Both branches set visibility, because a recycled view may still show the previous
            // row's check icon.
            if (options.get(i).getbCheck()) {
                holder.priorityIcon.setVisibility(View.VISIBLE);
            } else {
                holder.priorityIcon.setVisibility(View.GONE);
            }

            return cv;
        }

        public class ViewHolder {
            private RelativeLayout priorityLayout;
            private TextView priorityText;
            private ImageView priorityIcon;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_save:
                // Sends the seconds for the selected row, not its label.
                saveLockDuration(durationSeconds[selectedIndex]);
                break;
        }
    }

    private void saveLockDuration(final int duration) {
        // The body is an array holding one object, e.g. [{"physical_id":<lock
        // id>,"lock_duration":30}].
        JSONArray param = new JSONArray();
        JSONObject object = new JSONObject();

        try {
            object.put("physical_id", this.deviceItem.physical_id);
            object.put("lock_duration", duration);
            param.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // r tells whether the request was started; it decides below whether a loading dialog is
        // shown.
        boolean r = DeviceApi.queryDevicesOfHub(
                this.deviceItem,
                param.toString(),
                new HttpRequestManager.ResultCallback() {
                    @Override
                    public void onHttpResult(int code, JSONObject data) {
                        // 隐藏加载动画
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        // 检查响应数据
                        if (ErrorCodes.isSuccessCode(code)) {
                            // The local device is updated only on a success code. Event 415 hands
                            // the whole DeviceItem to listeners; SmartLockSettingFragment replaces
                            // its own deviceItem with it.
                            deviceItem.lock_duration = duration;
                            EventMessage msg = new EventMessage();
                            msg.what = 415;
                            msg.obj = deviceItem;
                            PermissionEventBus.post(msg);
                            AutoLockFragment2.this.goBack();

                        }
                    }
                }
        );

        // The dialog appears only when the request started and no dialog has been created on this
        // fragment yet.
        if (r && loadingDialog == null) {
            loadingDialog = DialogUtils.showLoadingDialog(this.getContext());
        }
    }
}
