/*
 * Shows a thermostat's upper and lower temperature limits, each with an on/off switch and a row
 * that opens a picker for its value. Both switches share one device parameter, temp_bound_switch,
 * a bit mask in which 0x01 is the upper limit and 0x02 is the lower. Each toggle sends the whole
 * mask, then commits only its own bit when the reply succeeds. pendingBoundSwitch holds the mask
 * including unconfirmed toggles, so two quick toggles build on each other, and a failure restores
 * just the failed bit from deviceItem. Limit values go out as high_bound_temp or low_bound_temp,
 * with a unit conversion that depends on the app language.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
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
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.TemperatureProtectPopupWnd;
import com.cydedex.support.widget.itemview.TextTextItemView;

@SuppressLint("ValidFragment")
public class TemperatureProtectFragment extends SwipeBackFragment implements View.OnClickListener {

    protected TextTextItemView highestTemperatureSwitchView;
    protected TextTextItemView highestTemperatureSetView;
    protected TextView highestTemperatureValue;
    protected LoadingSwitch highestTemperatureSwitch;

    protected TextTextItemView lowestTemperatureSwitchView;
    protected TextTextItemView lowestTemperatureSetView;
    protected TextView lowestTemperatureValue;
    protected LoadingSwitch lowestTemperatureSwitch;

    /**
     * Set by the checked listener just before a request and read right after it, through a local
     * copy.
     */
    private LoadingSwitch currentTemperatureSwitch = null;

    // temp_bound_switch including changes whose requests are still pending.
    private int pendingBoundSwitch;

    /**
     * The main effect is to store the running state in the member variables in advance
     * <p>Then the switch in the long processing animation effect
     * <p>Then handle the parameter switching operations.
     */
    private LoadingSwitch.OnCheckedChangedListener checkedChangedListener = new LoadingSwitch.OnCheckedChangedListener() {

        @Override
        public void onCheckedChanged(final View view, int value) {
            String param = null;
            int bit = 0;
            // The value the switch reports is discarded; the mask that is sent is always derived
            // from pendingBoundSwitch.
            value = deviceItem.temp_bound_switch;

            switch (view.getId()) {
                case R.id.highest_temperature_switch_view: {
                    currentTemperatureSwitch = highestTemperatureSwitch;
                    param = "temp_bound_switch";
                    bit = 0x01;
                    // TextUtil.flipBit works on the pending mask at position 0 here (position 1
                    // for the low switch). The result becomes the new pending mask at once, so a
                    // low toggle sent before the high reply already carries the high change.
                    value = (int) TextUtil.flipBit(pendingBoundSwitch, 0, 2);
                    pendingBoundSwitch = value;
                }
                break;

                case R.id.lowest_temperature_switch_view: {
                    currentTemperatureSwitch = lowestTemperatureSwitch;
                    param = "temp_bound_switch";
                    bit = 0x02;
                    value = (int) TextUtil.flipBit(pendingBoundSwitch, 1, 2);
                    pendingBoundSwitch = value;
                }
                break;

            }

            // This local copy lets the callback reach the switch toggled now, even if the other
            // switch is toggled before the reply arrives.
            final LoadingSwitch currentTemperatureSwitch = TemperatureProtectFragment.this.currentTemperatureSwitch;
            currentTemperatureSwitch.setLoading(true);

            if (!TextUtils.isEmpty(param)) {
                final String paramk = param;
                // Captured for the callback; deviceItem takes the changed bit of this mask only after a success code.
                final int newValue = value;
                final int changedBit = bit;
                DeviceApi.setDeviceIntParam(deviceItem, param, value, new HttpCallbacks.ResultCallback() {

                    @Override
                    public void onResult(int errCode) {

                        currentTemperatureSwitch.setLoading(false);

                        if (ErrorCodes.isSuccessCode(errCode)) {
                            switch (view.getId()) {
                                case R.id.highest_temperature_switch_view: {
                                    // Only changedBit is taken from newValue: confirmed 0, sent 3
                                    // and changedBit 0x01 give 1, so a low-limit toggle still in
                                    // flight is not committed by the high switch's reply. The
                                    // value row shows only while bit 0x01 is set.
                                    deviceItem.temp_bound_switch = (deviceItem.temp_bound_switch & ~changedBit) | (newValue & changedBit);

                                    int enabled = (deviceItem.temp_bound_switch & 0x01) != 0 ? 1 : 0;
                                    highestTemperatureSetView.setVisibility(enabled == 1 ? View.VISIBLE : View.GONE);
                                }
                                break;

                                case R.id.lowest_temperature_switch_view: {
                                    deviceItem.temp_bound_switch = (deviceItem.temp_bound_switch & ~changedBit) | (newValue & changedBit);

                                    int enabled = (deviceItem.temp_bound_switch & 0x02) != 0 ? 1 : 0;
                                    lowestTemperatureSetView.setVisibility(enabled == 1 ? View.VISIBLE : View.GONE);
                                }
                                break;

                            }

                            // Stores the full confirmed mask locally under the same key.
                            DeviceManager.getInstance().setShareOnLocal(deviceItem, paramk, deviceItem.temp_bound_switch);

                        } else {
                            currentTemperatureSwitch.cancel();
                            // Resets only this switch's bit to the confirmed value; pending 3,
                            // confirmed 1 and changedBit 0x02 give (3 & ~2) | (1 & 2) = 1.
                            pendingBoundSwitch = (pendingBoundSwitch & ~changedBit) | (deviceItem.temp_bound_switch & changedBit);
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
    public static TemperatureProtectFragment newInstance(DeviceItem deviceItem) {
        TemperatureProtectFragment fragment = new TemperatureProtectFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem) getSerializableArg("device_item");
        // Seeds the pending mask from the confirmed one; deviceItem must be present in the
        // arguments, because it is dereferenced here.
        pendingBoundSwitch = deviceItem.temp_bound_switch;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_temperature_protect, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_setting_item_temperature_protection);

        highestTemperatureSwitchView = (TextTextItemView)findView(R.id.highest_temperature_switch_view);
        highestTemperatureSwitchView.setOnCheckedChangedListener(checkedChangedListener);
        highestTemperatureSwitch = highestTemperatureSwitchView.getLoadingSwitchView();

        highestTemperatureSetView = (TextTextItemView)findView(R.id.highest_temperature_set_view);
        highestTemperatureSetView.setOnClickListener(this);
        highestTemperatureValue = highestTemperatureSetView.getValueView();

        lowestTemperatureSwitchView = (TextTextItemView)findView(R.id.lowest_temperature_switch_view);
        lowestTemperatureSwitchView.setOnCheckedChangedListener(checkedChangedListener);
        lowestTemperatureSwitch = lowestTemperatureSwitchView.getLoadingSwitchView();

        lowestTemperatureSetView = (TextTextItemView)findView(R.id.lowest_temperature_set_view);
        lowestTemperatureSetView.setOnClickListener(this);
        lowestTemperatureValue = lowestTemperatureSetView.getValueView();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Bit 0x01 drives the upper switch and the visibility of its value row, and 0x02 drives
        // the lower ones; the values pass through convertTemperature for display.
        boolean high = (deviceItem.temp_bound_switch & 0x01) != 0;
        boolean low = (deviceItem.temp_bound_switch & 0x02) != 0;

        highestTemperatureSwitch.setSwitchState(high ? 1 : 0);
        highestTemperatureSetView.setVisibility(high ? View.VISIBLE : View.GONE);
        highestTemperatureValue.setText(convertTemperature(deviceItem.high_bound_temp) + "°");

        lowestTemperatureSwitch.setSwitchState(low ? 1 : 0);
        lowestTemperatureSetView.setVisibility(low ? View.VISIBLE : View.GONE);
        lowestTemperatureValue.setText(convertTemperature(deviceItem.low_bound_temp) + "°");

    }

    /**
     * Only the two value rows register this listener, so one of the cases always sets the starting
     * value and the parameter key, and the defaults 25 and "" are overwritten.
     */
    @Override
    public void onClick(View v) {
        int currValue = 25;
        String param = "";
        switch (v.getId()) {
            case R.id.highest_temperature_set_view: {
                currValue = convertTemperature(deviceItem.high_bound_temp);
                param = "high_bound_temp";
            }
            break;

            case R.id.lowest_temperature_set_view: {
                currValue = convertTemperature(deviceItem.low_bound_temp);
                param = "low_bound_temp";
            }
            break;

        }
        // The popup opens at the displayed value and reports the picked number through onResult.
        TemperatureProtectPopupWnd pupupWnd = new TemperatureProtectPopupWnd(activity, getToolbar(), currValue);
        final String paramk = param;
        pupupWnd.setOnValueChangeListener(new TemperatureProtectPopupWnd.OnValueChangeListener() {

            @Override
            public void onResult(final int value) {

                int tempValue;
                // When the language is Chinese, the picked number is converted with
                // celsiusToFahrenheitRounded before it is sent and stored; otherwise it is sent as
                // picked. The row text always shows the picked number.
                if (TextUtil.isChineseLanguage()) {
                    tempValue = TextUtil.celsiusToFahrenheitRounded(value);
                } else {
                    tempValue = value;
                }
                final int newValue = tempValue;
                DeviceApi.setDeviceIntParam(deviceItem, paramk, tempValue, new HttpCallbacks.ResultCallback() {

                    @Override
                    public void onResult(int errCode) {

                        // On success deviceItem and the local store take the sent value, not the
                        // picked one; on failure nothing changes except that a toast is shown.
                        if (ErrorCodes.isSuccessCode(errCode)) {
                            switch (v.getId()) {
                                case R.id.highest_temperature_set_view: {
                                    deviceItem.high_bound_temp = newValue;
                                    highestTemperatureValue.setText(value + "°");
                                }
                                break;

                                case R.id.lowest_temperature_set_view: {
                                    deviceItem.low_bound_temp = newValue;
                                    lowestTemperatureValue.setText(value + "°");
                                }
                                break;

                            }
                            DeviceManager.getInstance().setShareOnLocal(deviceItem, paramk, newValue);

                        } else {
                            ResourceHelper.showShortToastRes(R.string.operate_failed);
                        }

                    }
                });
            }
        });
        pupupWnd.show();
    }

    /**
     * Turns a stored limit into a display number. For language type 2 it is first converted with
     * fahrenheitToCelsius; every value is then rounded to the nearest whole degree, so 71.6 gives
     * 72 when there is no conversion.
     */
    public int convertTemperature(double d) {

        if (TextUtil.getLanguageType() == 2) {
            d = TextUtil.fahrenheitToCelsius(d);
            d = Math.round(d);
        } else {
            d = Math.round(d);
        }

        return (int) d;
    }

}
