/*
 * Runs the home screen for one thermostat: it shows the current temperature and humidity, the work
 * mode, the setpoints on a dual dial, and a fan timer. The device record comes in through the
 * fragment arguments and is read in onCreate. initViews binds the views, applies the mode and
 * setpoints, and starts a DeviceAccSetEngine that is polled every five seconds. Each poll reply is
 * cached in UserPrefs and parsed by applyPolledStatus, which updates the shared deviceItem in
 * DeviceManager and redraws. User changes go out through DeviceApi for setpoints and mode, or
 * through the engine for fan commands, and a CountDownTimer feeds remaining fan seconds to the UI
 * through a Handler.
 */
package com.cydedex.thermostat.mainpage;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.thermostat.ThermostatResponse;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.thermostat.DoubleCtrlView;
import com.cydedex.thermostat.schedule.TemperatureScheduleActivity;
import com.cydedex.thermostat.schedule.TemperatureScheduleFragment;
import com.cydedex.thermostat.usage.TemperatureUsageDataActivity;
import com.cydedex.ui.thermostat.FanDurationDialog;
import com.cydedex.ui.thermostat.ModeSelectDialog;
import com.cydedex.ui.thermostat.StopDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work modes used throughout are 0 auto, 1 cool, 2 heat and 3 off, as shown by the icons and
 * labels chosen in applyWorkMode; temp_show_type 0 means Fahrenheit display and any other value
 * Celsius.
 */
public class ThermostatHomeFragment extends SwipeBackFragment implements View.OnClickListener
{
    private ImageView modeButton;
    private ImageView fanButton;
    private ImageView scheduleButton;
    private DoubleCtrlView temperatureControl;
    private TextView modeText;
    private TextView subInfoText;
    private TextView roomNameText;
    private TextView temperatureText;
    private ImageView fanRotationView;
    private TextView timeText;
    private ImageView usageButton;
    private DeviceItem deviceItem;
    /**
     * Dialog for stopping the fan; kept as a field so the Handler can update its time text while
     * it is showing.
     */
    StopDialog fanDialog;
    /**
     * Set from each poll: true when the reported remaining fan time is at least 65500 seconds,
     * which makes a fan-button tap open the stop dialog instead of the duration picker.
     */
    boolean fanAlwaysOn = false;
    private DeviceAccSetEngine accSetEngine;
    private FanDurationDialog timerDialog;
    /**
     * Local one-second countdown of the fan time; a non-null value also tells onClick that a timed
     * fan run is in progress.
     */
    private CountDownTimer fanCountdownTimer;
    /**
     * Five-second poll timer created in startPollingTimer and cancelled in onDestroy.
     */
    private CountDownTimer pollTimer;
    private Animation fanRotateAnimation;
    /**
     * Seconds picked in the duration dialog, e.g. 1800 for the 30-minute choice, before they are
     * sent to the engine.
     */
    private int fanTimerSeconds = 0;
    /**
     * Remaining fan seconds as last reported by a poll and then counted down locally; starts at -1
     * until the first poll overwrites it.
     */
    private int fanRemainSeconds = -1;
    /**
     * Copy of deviceItem.work_mode taken in applyWorkMode; the dial listener and
     * sendTemperatureSetting use it to decide which setpoint fields to read and write.
     */
    private int workMode;
    /**
     * Setpoints are kept twice, once per display unit, and only the set matching temp_show_type is
     * read or written at a time.
     */
    private int autoLowFahrenheit;
    private int autoHighFahrenheit;
    private int heatFahrenheit;
    private int coolFahrenheit;
    private int autoLowCelsius;
    private int autoHighCelsius;
    private int heatCelsius;
    private int coolCelsius;
    /**
     * Raw auto-mode range text from the device in "low-high" form, e.g. "68-76".
     */
    private String autoTempRange;
    protected Dialog loadingDialog;

    /**
     * Last seconds value the Handler received.
     */
    int receivedTime = 0;

    /**
     * Stores the device under "device_item", the key onCreate reads back, so the fragment can be
     * rebuilt from its arguments.
     */
    public static ThermostatHomeFragment newInstance(DeviceItem item)
    { // 创建Fragment时必须传入对应的设备信息
        ThermostatHomeFragment fragment = new ThermostatHomeFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    { // 初始化设备数据及基础模式
        // Seeds the Fahrenheit setpoints from the passed-in record. applyDeviceSetpoints later
        // refreshes them from DeviceManager and also fills the Celsius set.
        super.onCreate(savedInstanceState);
        // 获取上个页面传过来的设备信息
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        // 将设备的工作模式保存在用户偏好中
        UserPrefs.putInt("key_thermostat_mode", deviceItem.work_mode);
        // The mode is written to UserPrefs first under "key_thermostat_mode", the same key
        // applyPolledStatus updates after each poll.
        autoTempRange = deviceItem.auto_temp;
        heatFahrenheit = (int) deviceItem.heat_temp;
        coolFahrenheit = (int) deviceItem.cool_temp;

        // An empty range leaves both auto fields at 0. Otherwise "68-76" is split on the dash,
        // giving 68 for low and 76 for high.
        if (!TextUtils.isEmpty(autoTempRange)) {
            autoLowFahrenheit = Integer.parseInt(autoTempRange.split("-")[0]);
            autoHighFahrenheit = Integer.parseInt(autoTempRange.split("-")[1]);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    { // 加载温控界面UI
        // Inflated without a parent, so the base fragment class attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_thermostat_home1, null);
    }

    /**
     * Order matters here: views are bound and listeners set before applyWorkMode and
     * applyDeviceSetpoints touch them, and polling starts last so the first reply finds every view
     * ready.
     */
    @Override
    protected void initViews()
    { // 初始化界面并设置监听器
        modeButton = (ImageView) findView(R.id.mIv_button);
        fanButton = (ImageView) findView(R.id.mIv_fan);
        scheduleButton = (ImageView) findView(R.id.mIv_schedule);
        usageButton = (ImageView) findView(R.id.mIv_usage);
        temperatureControl = (DoubleCtrlView) findView(R.id.mDoubleCtrl);
        // With locking enabled, applyPolledStatus checks getLockStatus and skips a poll, so a
        // reply cannot overwrite the dial while it reports locked.
        temperatureControl.setCanLocked(true);
        modeText = (TextView) findView(R.id.mTv_mode);
        subInfoText = (TextView) findView(R.id.mTv_subinfo);
        fanRotationView = (ImageView) findView(R.id.mIv_fan_rotation);
        temperatureText = (TextView) findView(R.id.mTv_Temperature);

        // The stored reading is shown as-is for Fahrenheit and converted for Celsius. The cast
        // truncates, so 71.9 shows as 71.
        int currentTemp = deviceItem.temp_show_type == 0 ?
                (int) deviceItem.current_temp :
                (int) TextUtil.fahrenheitToCelsius(deviceItem.current_temp);

        temperatureText.setText("" + currentTemp);
        roomNameText = (TextView) findView(R.id.mTv_masterroom);
        timeText = (TextView) findView(R.id.mTv_time);

        // getDeviceName may return the empty string, in which case the layout's own room label is
        // kept.
        if (!TextUtils.isEmpty(getDeviceName())){
            roomNameText.setText(getDeviceName());
        }

        modeButton.setOnClickListener(this);
        fanButton.setOnClickListener(this);
        scheduleButton.setOnClickListener(this);
        usageButton.setOnClickListener(this);

        // Each value the dial returns is stored in the field for the current mode and unit, then
        // sent at once. Cool mode takes the low value and heat mode the high value, matching the
        // slots applyDeviceSetpoints fills.
        temperatureControl.setOnTemperSelectListener(new DoubleCtrlView.onTempSelectListener()
        {
            @Override
            public void onTimeReturn(int tempHigh, int tempLow)
            {
                // For Fahrenheit in auto mode, both ends of the range are taken, e.g. low 68 and
                // high 76.
                if (deviceItem.temp_show_type == 0) {
                    if (workMode == 0) {
                        autoLowFahrenheit = tempLow;
                        autoHighFahrenheit = tempHigh;
                    } else if (workMode == 1) {
                        coolFahrenheit = tempLow;
                    } else if (workMode == 2) {
                        heatFahrenheit = tempHigh;
                    }
                } else {
                    if (workMode == 0) {
                        autoLowCelsius = tempLow;
                        autoHighCelsius = tempHigh;
                    } else if (workMode == 1) {
                        coolCelsius = tempLow;
                    } else if (workMode == 2) {
                        heatCelsius = tempHigh;
                    }
                }
                // Sends on every dial result, so each change the dial reports becomes its own
                // network request with a loading dialog.
                sendTemperatureSetting();
            }
        });

        // applyWorkMode sets workMode, which the dial listener above relies on.
        applyWorkMode();

        applyDeviceSetpoints();

        // Starts the engine callback and the five-second polling.
        initAccSetEngine();
    }

    /**
     * Reloads the device from DeviceManager by physical_id and loads the setpoints for its unit
     * into the dial. In auto mode both ends are shown; in cool mode only the first slot is used;
     * in heat mode only the second; and in any other mode both slots are Unable and the schedule
     * button is disabled.
     */
    public void applyDeviceSetpoints()
    {
        // The field is replaced even when the lookup returns null, and in that case the body below
        // is skipped and the dial keeps its previous values.
        deviceItem = DeviceManager.getInstance().getDevice(deviceItem.physical_id);

        if (deviceItem != null) {
            if (deviceItem.temp_show_type == 0) {
                coolFahrenheit = (int) deviceItem.cool_temp;
                heatFahrenheit = (int) deviceItem.heat_temp;

                if (!TextUtils.isEmpty(deviceItem.auto_temp)) {
                    autoLowFahrenheit = Integer.parseInt(deviceItem.auto_temp.split("-")[0]);
                    autoHighFahrenheit = Integer.parseInt(deviceItem.auto_temp.split("-")[1]);
                }
            } else {
                // In Celsius display the stored cool and heat values pass through
                // TextUtil.normalizeLowRange, and its first and second results become the cool and
                // heat setpoints.
                Integer[] celsiusSetpoints = TextUtil.normalizeLowRange((int) deviceItem.cool_temp, (int) deviceItem.heat_temp);
                coolCelsius = celsiusSetpoints[0];
                heatCelsius = celsiusSetpoints[1];

                if (!TextUtils.isEmpty(deviceItem.auto_temp)) {
                    // The auto range is split the same way as for Fahrenheit, e.g. "20-24" gives
                    // 20 and 24, and the two numbers then pass through normalizeLowRange together.
                    Integer[] autoTemp = TextUtil.normalizeLowRange(Integer.parseInt(deviceItem.auto_temp.split("-")[0]), Integer.parseInt(deviceItem.auto_temp.split("-")[1]));
                    autoLowCelsius = autoTemp[0];
                    autoHighCelsius = autoTemp[1];
                }
            }

            // Unit mode is set before setFristTemp in every branch, so the values are applied
            // under the matching unit.
            if (deviceItem.work_mode == 0) {
                if (deviceItem.temp_show_type == 0){
                    temperatureControl.setUnitMode(DoubleCtrlView.Unit.Fahrenheit);
                    temperatureControl.setFristTemp(autoLowFahrenheit, autoHighFahrenheit);
                } else {
                    temperatureControl.setUnitMode(DoubleCtrlView.Unit.Celsius);
                    temperatureControl.setFristTemp(autoLowCelsius, autoHighCelsius);
                }


            } else if (deviceItem.work_mode == 1) {
                if (deviceItem.temp_show_type == 0) {
                    temperatureControl.setUnitMode(DoubleCtrlView.Unit.Fahrenheit);
                    // Unable marks the second slot as having no value while cooling.
                    temperatureControl.setFristTemp(coolFahrenheit, temperatureControl.Unable);
                } else {
                    temperatureControl.setUnitMode(DoubleCtrlView.Unit.Celsius);
                    temperatureControl.setFristTemp(coolCelsius, temperatureControl.Unable);
                }
            } else if(deviceItem.work_mode == 2) {
                if (deviceItem.temp_show_type == 0) {
                    temperatureControl.setUnitMode(DoubleCtrlView.Unit.Fahrenheit);
                    temperatureControl.setFristTemp(temperatureControl.Unable, heatFahrenheit);
                } else {
                    temperatureControl.setUnitMode(DoubleCtrlView.Unit.Celsius);
                    temperatureControl.setFristTemp(temperatureControl.Unable, heatCelsius);
                }
            } else {
                // Reached for mode 3 and any unlisted mode.
                scheduleButton.setEnabled(false);
                if (deviceItem.temp_show_type == 0) {
                    temperatureControl.setUnitMode(DoubleCtrlView.Unit.Fahrenheit);
                    temperatureControl.setFristTemp(temperatureControl.Unable, temperatureControl.Unable);
                } else {
                    temperatureControl.setUnitMode(DoubleCtrlView.Unit.Celsius);
                    temperatureControl.setFristTemp(temperatureControl.Unable, temperatureControl.Unable);
                }
            }

            // Called after the values are set, whatever the mode.
            temperatureControl.EnableAll();
        }
    }

    /**
     * Copies the device mode into workMode, enables the dial halves that match it, and updates the
     * mode icon and label. A mode outside 0 to 3 matches no case and leaves the previous icon,
     * label and enable state in place.
     */
    public void applyWorkMode()
    {
        // This is the only place workMode is assigned.
        workMode = deviceItem.work_mode;

        switch (workMode) {
            case 0:
                temperatureControl.mLeftView.setEnable(true);
                temperatureControl.mRightView.setEnable(true);
                modeButton.setImageResource(R.drawable.icon_thermostat_tab_auto);
                modeText.setText(ResourceHelper.getString(R.string.txt_thermostat_mode_auto));
                break;
            case 1:
                temperatureControl.mLeftView.setEnable(false);
                temperatureControl.mRightView.setEnable(true);
                modeButton.setImageResource(R.drawable.icon_thermostat_tab_cool);
                modeText.setText(ResourceHelper.getString(R.string.txt_thermostat_mode_cool));
                break;
            case 2:
                temperatureControl.mLeftView.setEnable(true);
                temperatureControl.mRightView.setEnable(false);
                modeButton.setImageResource(R.drawable.icon_thermostat_tab_hot);
                modeText.setText(ResourceHelper.getString(R.string.txt_thermostat_mode_heat));
                break;
            case 3:
                temperatureControl.mLeftView.setEnable(false);
                temperatureControl.mRightView.setEnable(false);
                modeButton.setImageResource(R.drawable.icon_thermostat_tab_switch);
                modeText.setText(ResourceHelper.getString(R.string.txt_thermostat_mode_off));
                break;
        }
        // Called after the per-side enable flags are set, whatever the mode.
        temperatureControl.EnableAll();
    }

    /**
     * Parses the last poll reply cached in UserPrefs and applies it to the device record, the
     * readings, the mode, the setpoints and the fan state. Only the first entry of the reply's
     * info list is used. Any exception during parsing or applying is caught, and the rest of that
     * reply is then not applied.
     */
    public void applyPolledStatus()
    {
        // While the dial reports locked, the whole reply is skipped, so it is not applied until a
        // later poll.
        if (temperatureControl.getLockStatus()) {
            return;
        }

        // The key is the physical id followed by a fixed suffix, matching what the engine callback
        // writes, so each device keeps its own cache.
        String info = UserPrefs.getString(deviceItem.physical_id + "key_thermostat_home_info", "");

        if (!TextUtils.isEmpty(info)) {
            try {
                ThermostatResponse response = new Gson().fromJson(info, ThermostatResponse.class);

                // An empty info list leaves the screen unchanged.
                if (response != null && response.getInfo().size() != 0) {
                    float curr_temp = response.getInfo().get(0).getCurrent_temp();
                    int curr_hum = response.getInfo().get(0).getCurrent_hum();

                    // Adding 0.5 before the cast rounds to the nearest degree, e.g. 71.6 becomes
                    // 72.1 and then 72.
                    int currTemp = (int) (curr_temp + 0.5);

                    // The device is written back only when the rounded reading differs from the
                    // stored whole number, which avoids an update on every poll.
                    if ((int) deviceItem.current_temp != currTemp) {
                        deviceItem.current_temp = currTemp;
                        DeviceManager.getInstance().updateDevice(deviceItem, null);
                    }

                    // Humidity is shown as reported. The temperature is shown directly for type 0,
                    // and for type 1 it is converted with fahrenheitToCelsiusRounded; other types
                    // leave both texts unchanged.
                    switch (deviceItem.temp_show_type) {
                        case 0:
                            temperatureText.setText(String.valueOf(currTemp));
                            subInfoText.setText(String.format(ResourceHelper.getString(R.string.txt_thermostat_temp_humi), currTemp, curr_hum));
                            break;
                        case 1:
                            temperatureText.setText(String.valueOf(TextUtil.fahrenheitToCelsiusRounded(currTemp)));
                            subInfoText.setText(String.format(ResourceHelper.getString(R.string.txt_thermostat_temp_humi), TextUtil.fahrenheitToCelsiusRounded(currTemp), curr_hum));
                            break;
                    }

                    // Two modes are read: work_mode is stored on the device and drives the UI,
                    // while the current work mode is only posted on the event bus as message 406.
                    int work_mode = response.getInfo().get(0).getWork_mode();
                    int curr_work_mode = response.getInfo().get(0).getCurrWork_mode();

                    // The new mode is written to the record, the preference and DeviceManager
                    // before the UI refresh, since applyDeviceSetpoints reloads the device from
                    // DeviceManager.
                    deviceItem.work_mode = work_mode;
                    UserPrefs.putInt("key_thermostat_mode", work_mode);
                    DeviceManager.getInstance().updateDevice(deviceItem, null);

                    // workMode and the mode UI must be refreshed before applyDeviceSetpoints, because it
                    // picks setpoints by work_mode.
                    applyWorkMode();
                    applyDeviceSetpoints();

                    // Off mode disables the schedule button, and every other mode enables it
                    // again.
                    if (work_mode == 3) {
                        scheduleButton.setEnabled(false);
                    } else {
                        scheduleButton.setEnabled(true);
                    }

                    // 通知当前工作模式
                    PermissionEventBus.post(new EventMessage(406, curr_work_mode));

                    // The reported setpoints are rounded like the current temperature, e.g. 74.5
                    // becomes 75.
                    float cool_temp = response.getInfo().get(0).getCool_temp();
                    float heat_temp = response.getInfo().get(0).getHeat_temp();
                    int cool_temp_fahrenheit = (int) (cool_temp + 0.5);
                    int heat_temp_fahrenheit = (int) (heat_temp + 0.5);

                    // Only the setpoint belonging to the reported mode is stored. Off mode stores
                    // nothing.
                    switch (work_mode) {
                        case 0:
                            // In auto mode the reported cool and heat setpoints are stored as
                            // "low-high" in auto_temp, the same format parsed in onCreate and
                            // applyDeviceSetpoints.
                            deviceItem.auto_temp = cool_temp_fahrenheit + "-" + heat_temp_fahrenheit;
                            break;
                        case 1:
                            deviceItem.cool_temp = cool_temp_fahrenheit;
                            break;
                        case 2:
                            deviceItem.heat_temp = heat_temp_fahrenheit;
                            break;
                    }

                    // Stores the updated setpoints and redraws the dial from DeviceManager. A
                    // failure here is caught locally so the fan handling below still runs.
                    try {
                        DeviceManager.getInstance().updateDevice(deviceItem, null);
                        applyDeviceSetpoints();
                    } catch (Exception e) {}

                    // Reported remaining fan seconds. Values of 65500 or more mean always on; the
                    // 65535 sent for the always-on choice falls in that range.
                    fanRemainSeconds = response.getInfo().get(0).getFan_remain_time();

                    // In always-on mode no local countdown starts. The value is posted to the
                    // Handler only so that an open stop dialog shows the always-on text.
                    if (fanRemainSeconds >= 65500) {
                        fanAlwaysOn = true;
                        // The seconds value travels in the message's what field, which
                        // handleMessage reads back.
                        Message msg = handler.obtainMessage(fanRemainSeconds);
                        handler.sendMessage(msg);
                        startFanAnimation();
                    } else {
                        fanAlwaysOn = false;
                        // A positive value restarts the local countdown from the reported time, so
                        // each poll corrects drift in the local count. Zero or a negative value
                        // stops the animation, hides the time text and drops the countdown.
                        if (fanRemainSeconds > 0) {
                            startFanCountdown();
                            startFanAnimation();
                        } else {
                            stopFanAnimation();
                            timeText.setVisibility(View.GONE);
                            cancelFanCountdown();
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Receives remaining fan seconds from polls and from the countdown. It updates the time label
     * and any open stop dialog, and on 0 stops the animation and hides the label.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The seconds value comes from what, as set by obtainMessage in the senders.
            receivedTime = msg.what;

            // Always-on values change only the stop dialog text; the time label is left as is.
            if (msg.what >= 65500) {
                if (fanDialog != null && fanDialog.isShowing()) {
                    fanDialog.setTimeText(ResourceHelper.getString(R.string.txt_thermostat_fan_aways_on));
                }
            } else {
                // Any nonzero value below 65500 is formatted with TimeUtil.formatDurationText and
                // shown on the label and in an open stop dialog.
                if (receivedTime != 0) {
                    Logger.info("AAA", "Handler  收到时间  --------------------  " + receivedTime);
                    if (timeText.getVisibility() != View.VISIBLE) {
                        timeText.setVisibility(View.VISIBLE);
                    }

                    String text = TimeUtil.formatDurationText(receivedTime);
                    timeText.setText(text);

                    if (fanDialog != null && fanDialog.isShowing()) {
                        fanDialog.setTimeText(text);
                    }
                } else {
                    // Reached when the countdown's onFinish posts 0.
                    stopFanAnimation();
                    timeText.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Handles taps on the mode, fan, schedule and usage buttons.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.mIv_button:
                showModeDialog();
                break;
            case R.id.mIv_fan:
                // The stop dialog opens when the fan is always on or a countdown is running;
                // otherwise the duration picker opens so a new run can be started.
                if (fanAlwaysOn) {
                    showFanDialog();
                } else {
                    if (fanCountdownTimer == null) {
                        showTimerDialog();
                    } else {
                        showFanDialog();
                    }
                }
                break;
            case R.id.mIv_schedule:
                // The schedule screen gets the fragment class to host and the current device
                // record as extras.
                Intent intent = new Intent(getActivity(), TemperatureScheduleActivity.class);
                intent.putExtra("extra_fragment", TemperatureScheduleFragment.class);
                intent.putExtra("device_item", deviceItem);
                activity.startActivity(intent);
                break;
            case R.id.mIv_usage:
                intent = new Intent(getActivity(), TemperatureUsageDataActivity.class);
                intent.putExtra("device_item", deviceItem);
                activity.startActivity(intent);
                break;
        }
    }

    /**
     * Sends the dial's setpoints for the current mode through DeviceApi.setThermostatMode and, on
     * a success code, writes the sent value back into deviceItem and DeviceManager. Auto mode
     * sends the auto range, and every other mode sends cool as the low value and heat as the high
     * value.
     */
    public void sendTemperatureSetting()
    {
        // The mode sent is captured now, while the success handler below switches on the workMode
        // field as it stands when the reply arrives.
        final int mode = workMode;

        // For Fahrenheit, the stored fields are sent unchanged, e.g. heat 72 and cool 76 in a
        // non-auto mode give low 76 and high 72.
        if (deviceItem.temp_show_type == 0) {
            final int hightTemp;
            final int lowTemp;
            if (mode == 0) {
                hightTemp = autoHighFahrenheit;
                lowTemp = autoLowFahrenheit;
            } else {
                hightTemp = heatFahrenheit;
                lowTemp = coolFahrenheit;
            }

            // The loading dialog stays up until the callback calls dismissLoading, whatever the
            // result code.
            showLoadingDialog();
            DeviceApi.setThermostatMode(deviceItem.physical_id, deviceItem.device_type, mode, lowTemp, hightTemp, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int code)
                {
                    dismissLoading();
                    // On any non-success code nothing local changes, so the dial keeps the new
                    // value until a poll or event redraws it.
                    if (ErrorCodes.isSuccessCode(code))
                    {
                        // Auto stores "low-high" in the same form that onCreate and
                        // applyDeviceSetpoints parse.
                        switch (workMode) {
                            case 0:
                                deviceItem.auto_temp = lowTemp + "-" + hightTemp;
                                DeviceManager.getInstance().updateDevice(deviceItem, null);
                                DeviceManager.getInstance().getDevice(deviceItem.physical_id);

                                break;
                            case 1:
                                deviceItem.cool_temp = lowTemp;
                                DeviceManager.getInstance().updateDevice(deviceItem, null);
                                DeviceManager.getInstance().getDevice(deviceItem.physical_id);

                                break;
                            case 2:
                                deviceItem.heat_temp = hightTemp;
                                DeviceManager.getInstance().updateDevice(deviceItem, null);
                                DeviceManager.getInstance().getDevice(deviceItem.physical_id);

                                break;
                        }
                    }
                }
            });
        } else {
            final int hightTemp;
            final int lowTemp;

            if (mode == 0) {
                hightTemp = autoHighCelsius;
                lowTemp = autoLowCelsius;
            } else {
                hightTemp = heatCelsius;
                lowTemp = coolCelsius;
            }
            // For Celsius, the pair passes through TextUtil.normalizeHighRange first, and those
            // results are both sent and stored on success.
            final Integer[] temps = TextUtil.normalizeHighRange(lowTemp, hightTemp);

            showLoadingDialog();
            DeviceApi.setThermostatMode(deviceItem.physical_id, deviceItem.device_type, mode, temps[0], temps[1], new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int code)
                {
                    dismissLoading();
                    if (ErrorCodes.isSuccessCode(code))
                    {
                        switch (workMode) {
                            case 0:
                                // Rebuilds the "low-high" text from the normalized values.
                                deviceItem.auto_temp = String.valueOf(temps[0]) + "-" + String.valueOf(temps[1]);
                                DeviceManager.getInstance().updateDevice(deviceItem, null);
                                DeviceManager.getInstance().getDevice(deviceItem.physical_id);

                                break;
                            case 1:
                                deviceItem.cool_temp = temps[0];
                                DeviceManager.getInstance().updateDevice(deviceItem, null);
                                DeviceManager.getInstance().getDevice(deviceItem.physical_id);
                                break;
                            case 2:
                                deviceItem.heat_temp = temps[1];
                                DeviceManager.getInstance().updateDevice(deviceItem, null);
                                DeviceManager.getInstance().getDevice(deviceItem.physical_id);
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Requests a new work mode through DeviceApi, with a loading dialog held until the reply. The
     * screen changes mode only when a later poll reports the new mode.
     */
    public void sendModeSetting(int mode)
    {
        showLoadingDialog();
        DeviceApi.setWorkMode(deviceItem.physical_id, deviceItem.device_type, mode, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int code)
            {
                dismissLoading();
                if (ErrorCodes.isSuccessCode(code))
                {

                }
            }
        });
    }

    /**
     * Creates the engine for this device and routes its replies. A reply containing "common get
     * ok" is cached and applied, and other replies are only logged.
     */
    private void initAccSetEngine()
    { // 初始化状态查询JNI
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        accSetEngine.setCallback(new DeviceAccSetEngine.OperateCallback()
        {
            @Override
            public void onOperateResult(int cmdType, boolean result, String message)
            {
                Logger.info("AAA", "JNI返回  ----   " + cmdType + "  --  " + result + "  --  " + message);
                // Replies that arrive when isStateActive is false, or with an empty message, are
                // dropped before any view is touched.
                if (!isStateActive() || TextUtils.isEmpty(message)) return;

                if (message.contains("common get ok")) {
                    // The reply must be cached before applyPolledStatus runs, because that method
                    // reads only from UserPrefs.
                    UserPrefs.putString(deviceItem.physical_id + "key_thermostat_home_info", message);
                    applyPolledStatus();

                } else if (message.contains("common set ok")) {

                }
            }
        });

        // Polling starts only after the callback is in place, so the first reply is not lost.
        startPollingTimer();
    }

    /**
     * Polls the device status every five seconds through getCommonDevice with op_type 1.
     */
    private void startPollingTimer()
    { // 开始定时查询
        // Integer.MAX_VALUE milliseconds is about 24.8 days, so the timer keeps ticking for the
        // fragment's life until onDestroy cancels it.
        pollTimer = new CountDownTimer(Integer.MAX_VALUE, 5000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                JSONObject json = new JSONObject();
                try {
                    // A put with a constant key and an int value does not fail in practice, so the
                    // catch only satisfies the checked exception.
                    json.put("op_type", 1);
                } catch (JSONException e) { e.printStackTrace(); }
                accSetEngine.getCommonDevice(json.toString());
            }

            @Override
            public void onFinish()
            {

            }
        };
        pollTimer.start();
    }

    /**
     * Starts a timed fan run by sending op_type 1 with fan_mode set to the chosen seconds, e.g.
     * 3600 for one hour or 65535 for always on.
     */
    private void sendFanSpeed(int fanTimer)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("op_type", 1);
            json.put("fan_mode", fanTimer);
        } catch (JSONException e) { e.printStackTrace(); }
        accSetEngine.setCommonDevice(json.toString());
    }

    /**
     * Stops the fan by sending op_type 3 through the engine. The screen clears its fan state when
     * a later poll reports no remaining time.
     */
    private void sendFanCancel()
    {
        JSONObject json = new JSONObject();
        try {
            json.put("op_type", 3);
        } catch (JSONException e) { e.printStackTrace(); }
        accSetEngine.setCommonDevice(json.toString());
    }

    /**
     * Returns the name to show. A null device gives the empty string. When priority_did is set,
     * the nick name comes from the device whose id equals this record's device_name, and falls
     * back to this record's own nick name if that lookup returns null.
     */
    public String getDeviceName() {
        String devName = "";
        if (deviceItem == null) {
            devName = "";
        } else if (!TextUtils.isEmpty(deviceItem.priority_did)) {
            DeviceItem device = DeviceManager.getInstance().getDevice(deviceItem.device_name);
            devName = device == null ? deviceItem.nick_name : device.nick_name;
        } else {
            devName = deviceItem.nick_name;
        }
        return devName;
    }

    /**
     * Maps the duration dialog's index to seconds: 1 to 7 give 15 minutes up to 12 hours, e.g. 4
     * gives 120 times 60, which is 7200 seconds.
     */
    public int getFanTimerSeconds(int which)
    {
        int seconds = 0;
        switch (which) {
            case 1:
                seconds = 15 * 60;  // 15分钟
                break;
            case 2:
                seconds = 30 * 60;  // 30分钟
                break;
            case 3:
                seconds = 60 * 60;  // 1小时
                break;
            case 4:
                seconds = 120 * 60; // 2小时
                break;
            case 5:
                seconds = 240 * 60; // 4小时
                break;
            case 6:
                seconds = 480 * 60; // 8小时
                break;
            case 7:
                seconds = 720 * 60; // 12小时
                break;
            case 8:
                // 65535 is at least the 65500 threshold that applyPolledStatus treats as always
                // on.
                seconds = 65535;    // 常开
                break;
            // Any other index, including 0, gives 0 seconds, which is still sent by
            // showTimerDialog.
            default:
                break;
        }
        return seconds;
    }

    /**
     * Opens the stop dialog. Confirming sends the fan cancel command.
     */
    public void showFanDialog()
    {
        // A new dialog replaces the field on every call, so the Handler updates only the most
        // recent one.
        fanDialog = new StopDialog(getContext());
        fanDialog.setListener(new StopDialog.OnConfirmListener()
        {
            @Override
            public void onConfirm()
            {
                sendFanCancel();
            }
        });
        fanDialog.show();
    }

    /**
     * Opens the mode picker and sends the mode it maps to.
     */
    private void showModeDialog()
    {
        ModeSelectDialog modeDialog = new ModeSelectDialog(getContext());
        modeDialog.setListener(new ModeSelectDialog.OnModeSelectListener()
        {
            @Override
            public void onModeSelected(int mode)
            {
                // The picker's index is mapped to device mode codes: 0 gives off (3), 2 cool (1),
                // 3 heat (2), and any other index, such as 1, leaves 0, which is auto.
                int newMode = 0;
                switch (mode) {
                    case 0: // 关闭
                        newMode = 3;
                        break;
                    case 2: // 制冷
                        newMode = 1;
                        break;
                    case 3: // 加热
                        newMode = 2;
                        break;
                    default:
                        break;
                }
                // The new mode is sent right away, and the screen updates when a later poll
                // reports it.
                sendModeSetting(newMode);
            }
        });
        modeDialog.show();
    }

    /**
     * Opens the fan duration picker and sends the chosen duration through the engine.
     */
    private void showTimerDialog()
    { // 定时器弹窗
        timerDialog = new FanDurationDialog(getContext());
        // The picker opens on its first entry each time.
        timerDialog.setDefaultValue(0);
        timerDialog.setListener(new FanDurationDialog.OnTimeSelectListener()
        {
            @Override
            public void onTimeSelected(int which)
            {
                // The seconds are kept in fanTimerSeconds and sent at once; the countdown starts
                // only when a poll reports the remaining time.
                fanTimerSeconds = getFanTimerSeconds(which);
                sendFanSpeed(fanTimerSeconds);
            }
        });
        timerDialog.show();
    }

    /**
     * Shows the loading dialog unless one is already showing, creating it through runOnUiThread.
     * It is made non-cancelable so that only dismissLoading closes it.
     */
    public void showLoadingDialog() {
        // The check runs before the posted creation, so two calls made before the first dialog
        // appears can each create one.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog = DialogUtils.showLoadingDialog(activity);
                    loadingDialog.setCancelable(false);
                }
            });
        }
    }

    /**
     * Hides the loading dialog through runOnUiThread if one is showing, and does nothing
     * otherwise.
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing())
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Nulling the field lets the next showLoadingDialog create a fresh dialog.
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            });
        }
    }

    /**
     * 启动定时器
     */
    private void startFanCountdown()
    {
        // Any running countdown is cancelled first, so two timers never decrement fanRemainSeconds
        // at the same time.
        if (fanCountdownTimer != null) {
            fanCountdownTimer.cancel();
            fanCountdownTimer = null;
        }
        if (timeText.getVisibility() != View.VISIBLE) {
            timeText.setVisibility(View.VISIBLE);
        }
        timeText.setText(TimeUtil.formatDurationText(fanRemainSeconds));
        // The duration is the remaining seconds times 1000 in long arithmetic, e.g. 900 seconds
        // gives 900000 ms with a tick each second.
        fanCountdownTimer = new CountDownTimer(fanRemainSeconds * 1000L, 1000L)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Each tick lowers the count by one and posts the new value. A later poll restarts
                // the timer from the device's value.
                fanRemainSeconds--;
                Message msg = handler.obtainMessage(fanRemainSeconds);
                handler.sendMessage(msg);
            }

            @Override
            public void onFinish()
            {
                // Posting 0 makes the Handler stop the fan animation and hide the time text.
                Message msg = handler.obtainMessage(0);
                handler.sendMessage(msg);
            }
        };
        fanCountdownTimer.start();
    }

    /**
     * Cancels and clears the countdown, so the next fan-button tap opens the duration picker
     * again.
     */
    private void cancelFanCountdown()
    {
        if (fanCountdownTimer != null) {
            fanCountdownTimer.cancel();
            fanCountdownTimer = null;
        }
    }

    /**
     * Starts the endless fan spin unless the view already has an animation, so repeated polls do
     * not restart it.
     */
    public void startFanAnimation()
    {
        if (fanRotationView.getAnimation() == null) {
            if (fanRotateAnimation == null)
            {
                // Rotates from 360 to 0 degrees around the view's center, one turn every 2000 ms,
                // at a constant speed and with no end.
                fanRotateAnimation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                fanRotateAnimation.setDuration(2000);
                fanRotateAnimation.setRepeatCount(Animation.INFINITE);
                fanRotateAnimation.setInterpolator(new LinearInterpolator());
                fanRotateAnimation.setFillAfter(true);
            }
            if (fanRotationView.getAnimation() == null) {
                fanRotationView.startAnimation(fanRotateAnimation);
            }
        }
    }

    /**
     * Stops the spin only when one is attached, and drops the animation object so the next start
     * builds a new one.
     */
    public void stopFanAnimation()
    {
        if (fanRotationView.getAnimation() != null) {
            fanRotationView.clearAnimation();
            // The animation is cancelled after clearing the view, then released.
            fanRotateAnimation.cancel();
            // 释放动画对象
            fanRotateAnimation = null;
        }
    }

    /**
     * Returning true makes the base fragment deliver event-bus messages to onEventBusMessage.
     */
    @Override
    protected boolean needsEventBus()
    { // 支持EventBus
        return true;
    }

    /**
     * Message 8 refreshes the device record, setpoints and room name, and message 404 only redraws
     * the setpoints.
     */
    @Override
    protected void onEventBusMessage(EventMessage msg)
    {
        super.onEventBusMessage(msg);
        // When message 8 carries a device, that object replaces deviceItem before the setpoints
        // and the name are refreshed.
        if (msg.what == 8)
        {
            if(msg.obj != null)
            {
                // applyDeviceSetpoints then reloads the record from DeviceManager by the new
                // object's physical id.
                deviceItem = (DeviceItem) msg.obj;
                applyDeviceSetpoints();

                try {
                    if (!TextUtils.isEmpty(getDeviceName())) {
                        roomNameText.setText(getDeviceName());
                    }
                } catch (Exception e) {

                }
            }
        }

        // Message 8 then reloads the device from DeviceManager by physical id, whether or not it
        // carried an object, and refreshes again.
        if (msg.what == 8)
        {
            // getDeviceName reads the reloaded record, so the room label follows the latest name.
            deviceItem = DeviceManager.getInstance().getDevice(deviceItem.physical_id);
            applyDeviceSetpoints();

            try {
                if (!TextUtils.isEmpty(getDeviceName())) {
                    roomNameText.setText(getDeviceName());
                }
            } catch (Exception e) {

            }
        }
        else if (msg.what == 404) {
            // Message 404 redraws the setpoints from DeviceManager without reloading the name.
            applyDeviceSetpoints();
        }
    }

    /**
     * Nothing is loaded here; data arrives through onCreate and the polling started in initViews.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    /**
     * Releases the engine and stops both timers, since the poll timer would otherwise keep firing
     * every five seconds after the screen is gone.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Each resource is null-checked and then cleared, so a second call does nothing.
        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
        if (fanCountdownTimer != null) {
            fanCountdownTimer.cancel();
            fanCountdownTimer = null;
        }
        // The poll timer is cancelled last, after the engine has been destroyed.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }
}
