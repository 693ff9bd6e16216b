/*
 * Settings screen for a thermostat's automatic features: two switches send auto_power and
 * schedule_learning, and a sleep-time row opens the sleep-time editor. The sleep-time row is shown
 * only while auto_power is 1, both when the screen loads and after a confirmed auto_power change.
 * Each switch shows a loading state until the device request returns. On success it commits the
 * value to deviceItem and the local store; on failure it calls cancel() and shows a toast. The
 * edited sleep range comes back through onActivityResult and replaces the row text.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

@SuppressLint("ValidFragment")
public class ZSmartFragment extends SwipeBackFragment implements View.OnClickListener {

    protected View temperatureTimeContainer;
    protected TextTextItemView temperatureTimeView;
    protected TextView temperatureTimeValue;

    protected View autoAwayContainer;
    protected TextTextItemView autoAwayView;
    protected TextView autoAwayValue;
    protected LoadingSwitch autoAwaySwitch;

    protected View sleepTimeContainer;
    protected TextTextItemView sleepTimeView;
    protected TextView sleepTimeValue;

    protected View scheduleLearningContainer;
    protected TextTextItemView scheduleLearningView;
    protected TextView scheduleLearningValue;
    protected LoadingSwitch scheduleLearningSwitch;

    /**
     * Set by the checked listener to the toggled switch and captured in a local copy, so the reply
     * stops loading on that switch even if the other one is toggled in the meantime.
     */
    private LoadingSwitch currentSwitch = null;

    /**
     * The main effect is to store the running state in the member variables in advance
     * <p>Then the switch in the long processing animation effect
     * <p>Then handle the parameter switching operations.
     */
    private LoadingSwitch.OnCheckedChangedListener checkedChangedListener = new LoadingSwitch.OnCheckedChangedListener() {

        @Override
        public void onCheckedChanged(final View view, final int value) {
            String param = null;
            switch (view.getId()) {
                case R.id.auto_away_view: {
                    currentSwitch = autoAwaySwitch;
                    param = "auto_power";
                }
                break;

                case R.id.schedule_learning_view: {
                    currentSwitch = scheduleLearningSwitch;
                    param = "schedule_learning";
                }
                break;

            }

            final LoadingSwitch currentSwitch = ZSmartFragment.this.currentSwitch;
            currentSwitch.setLoading(true);

            if (!TextUtils.isEmpty(param)) {
                final String paramk = param;
                DeviceApi.setDeviceIntParam(deviceItem, param, value, new HttpCallbacks.ResultCallback() {

                    @Override
                    public void onResult(int errCode) {

                        currentSwitch.setLoading(false);

                        if (ErrorCodes.isSuccessCode(errCode)) {
                            switch (view.getId()) {
                                case R.id.auto_away_view: {
                                    deviceItem.auto_power = value;
                                    // A confirmed auto_power of 1 shows the sleep-time row, and
                                    // any other value hides it.
                                    sleepTimeContainer.setVisibility(deviceItem.auto_power == 1 ? View.VISIBLE : View.GONE);
                                }
                                break;

                                case R.id.schedule_learning_view: {
                                    deviceItem.schedule_learning = value;
                                }
                                break;

                            }

                            // Stores the confirmed value locally under the same key that was sent.
                            DeviceManager.getInstance().setShareOnLocal(deviceItem, paramk, value);

                        } else {
                            currentSwitch.cancel();
                            ResourceHelper.showShortToastRes(R.string.operate_failed);
                        }
                    }
                });
            }
        }
    };

    private DeviceItem deviceItem;

    /**
     * new instance
     *
     * @param deviceItem deviceItem
     */
    public static ZSmartFragment newInstance(DeviceItem deviceItem) {
        ZSmartFragment fragment = new ZSmartFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        deviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_z_smart, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_setting_item_z_smart);

        temperatureTimeContainer = findView(R.id.temperature_time_container);
        temperatureTimeView = (TextTextItemView) findView(R.id.temperature_time_view);
        temperatureTimeValue = temperatureTimeView.getValueView();

        autoAwayContainer = findView(R.id.auto_away_container);
        autoAwayView = (TextTextItemView) findView(R.id.auto_away_view);
        autoAwayValue = autoAwayView.getValueView();
        autoAwaySwitch = autoAwayView.getLoadingSwitchView();
        autoAwayView.setOnCheckedChangedListener(checkedChangedListener);

        sleepTimeContainer = findView(R.id.sleep_time_container);
        sleepTimeView = (TextTextItemView) findView(R.id.sleep_time_view);
        sleepTimeView.setOnClickListener(this);
        sleepTimeValue = sleepTimeView.getValueView();

        scheduleLearningContainer = findView(R.id.schedule_learning_container);
        scheduleLearningView = (TextTextItemView) findView(R.id.schedule_learning_view);
        scheduleLearningValue = scheduleLearningView.getValueView();
        scheduleLearningSwitch = scheduleLearningView.getLoadingSwitchView();
        scheduleLearningView.setOnCheckedChangedListener(checkedChangedListener);

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // This row's value is fixed text made of two strings joined by " & ", not device data.
        String temperatureTimeString = getString(R.string.txt_thermostat_working) + " & " + getString(R.string.txt_thermostat_learning);
        temperatureTimeValue.setText(temperatureTimeString);

        autoAwaySwitch.setSwitchState(deviceItem.auto_power);
        // Follows the same rule as the listener: the sleep-time row appears only when auto_power
        // is 1.
        sleepTimeContainer.setVisibility(deviceItem.auto_power == 1 ? View.VISIBLE : View.GONE);

        // With no stored sleep_time, the layout's own text stays.
        if (!TextUtils.isEmpty(deviceItem.sleep_time)) {
            sleepTimeValue.setText(deviceItem.sleep_time);
        }
        sleepTimeValue.setTextColor(activity.getResources().getColor(R.color.blue));

        scheduleLearningSwitch.setSwitchState(deviceItem.schedule_learning);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sleep_time_view: {
                // Request type 1 makes SleepTimeFragment edit sleep_time, and 10001 must match the
                // code checked in onActivityResult.
                startFragmentForResult(SleepTimeFragment.newInstance(deviceItem, 1), 10001);
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SleepTimeFragment puts "result_time" only after a success code, so leaving it without
        // saving leaves deviceItem.sleep_time and the row text untouched.
        if (requestCode == 10001) {
            if (null != data && data.hasExtra("result_time")) {
                deviceItem.sleep_time = data.getStringExtra("result_time");
                sleepTimeValue.setText(deviceItem.sleep_time);
            }
        }
    }

}
