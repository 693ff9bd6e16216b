/*
 * Lets the user pick a low and a high temperature bound for a thermostat device on two wheel
 * pickers, shows each choice in a row, and sends both to the server. initViews builds the wheel
 * lists through initWheelValues from the device's temp_show_type, positions each wheel from the
 * stored bounds and the temp_bound_switch bits, and wires row taps that swap which picker layout
 * is visible. On save, onClick builds a switch mask and two value strings, and saveSafetyTemp
 * sends them with DeviceApi.setThermostatBound behind a loading dialog. On success the values are
 * copied into the shared DeviceItem, and saveToDatabase persists it, posts event 8 and leaves the
 * screen.
 */
package com.cydedex.thermostat.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SafeTempFragment extends SwipeBackFragment implements View.OnClickListener {

    private WheelView minValueRightWheel;
    private WheelView maxValueWheel;
    private DeviceItem device;
    private WheelView minUnitWheel;
    private WheelView minValueWheel;
    private TextTextItemView minItemView;
    private WheelView maxUnitWheel;
    private WheelView minValueLeftWheel;
    private WheelView maxValueLeftWheel;
    private WheelView maxValueRightWheel;
    private TextTextItemView maxItemView;

    private TextView toolbarTitle;
    private TextView saveButton;
    private LinearLayout minLayout;
    private LinearLayout maxLayout;

    /**
     * Copied from device.temp_show_type in initWheelValues; 0 selects the whole-number lists and
     * any other value selects the decimal lists.
     */
    private int tempShowType = 0;

    /**
     * In every array the minimum lists hold "OFF" at index 0 and the maximum lists hold it at the
     * last index; updateValueText and onClick depend on these positions.
     */
    private String[] celsiusValues = new String[]{"OFF", "2.0", "2.5", "3.0", "3.5", "4.0", "4.5", "5.0", "5.5", "6.0", "6.5", "7.0"};
    private String[] fahrenheitValues = new String[]{"35.0", "35.5", "36.0", "36.5", "37.0", "37.5", "38.0", "38.5", "39.0", "39.5", "40.0", "OFF"};
    private String[] minTempValues = new String[]{"OFF", "35", "36", "37", "38", "39", "40", "41", "42", "43", "44", "45"};
    private String[] maxTempValues = new String[]{"95", "96", "97", "98", "99", "100", "101", "102", "103", "104", "105", "OFF"};
    /**
     * Starting wheel positions computed in initViews from the device's stored bounds.
     */
    private int minIndex = 0;
    private int maxIndex = 0;

    /**
     * Built in initWheelValues: unitValues holds a single unit string, and spacerValues holds
     * twelve blank entries for the side wheels.
     */
    private List<String> minValues;
    private List<String> maxValues;
    private List<String> unitValues;
    private List<String> spacerValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device comes from the "device_item" argument; initViews and initWheelValues read it
        // without a null check.
        device = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent, so the root view's layout attributes are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.fragment_thermostat_safe_temp, null);
        return view;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText("Safety Temperatures");
    }

    @Override
    protected void initViews() {
        toolbarTitle = (TextView) findView(R.id.common_toolbar_title);
        toolbarTitle.setText("Safety Temperatures");

        maxItemView = (TextTextItemView) findView(R.id.tti_safety_Maximum);
        minItemView = (TextTextItemView) findView(R.id.tti_safety_Minimum);
        maxItemView.setOnClickListener(this);
        minItemView.setOnClickListener(this);

        maxLayout = (LinearLayout) findView(R.id.ll_max);
        minLayout = (LinearLayout) findView(R.id.ll_min);


        minValueWheel = (WheelView) findView(R.id.wheelview_value_min);
        maxValueWheel = (WheelView) findView(R.id.wheelview_value_max);
        minValueLeftWheel = (WheelView) findView(R.id.wheelview_value_left);
        minValueRightWheel = (WheelView) findView(R.id.wheelview_value_right);
        minUnitWheel = (WheelView) findView(R.id.wheelview_unit_min);
        maxUnitWheel = (WheelView) findView(R.id.wheelview_unit_max);
        maxValueLeftWheel = (WheelView) findView(R.id.wheelview_value_left_max);
        maxValueRightWheel = (WheelView) findView(R.id.wheelview_value_right_max);

        saveButton = (TextView) findView(R.id.text_save);
        saveButton.setOnClickListener(this);

        // Must run before the adapters below are set, because it creates the lists they wrap.
        initWheelValues();


        minValueWheel.setAdapter(new ArrayWheelAdapter<>(minValues));
        minValueWheel.setCyclic(false);
        minValueWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateValueText(0);
            }
        });
        // Bit 0x02 means the low bound is on; findIndex then matches the integer part of
        // low_bound_temp in minTempValues, e.g. 38.0 gives "38" at index 4. With the bit clear,
        // index 0 selects "OFF".
        if ((device.temp_bound_switch & 0x02) > 0)
            minIndex = findIndex(device.low_bound_temp, minTempValues);
        else
            minIndex = 0;
        minValueWheel.setCurrentItem(minIndex);


        minUnitWheel.setAdapter(new ArrayWheelAdapter<>(unitValues));
        minUnitWheel.setCyclic(false);

        minValueLeftWheel.setAdapter(new ArrayWheelAdapter<>(spacerValues));
        minValueLeftWheel.setCyclic(false);
        minValueRightWheel.setAdapter(new ArrayWheelAdapter<>(spacerValues));
        minValueRightWheel.setCyclic(false);

        maxValueWheel.setAdapter(new ArrayWheelAdapter<>(maxValues));
        maxValueWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateValueText(1);
            }
        });
        // Bit 0x01 means the high bound is on, e.g. 101.0 gives "101" at index 6 of maxTempValues;
        // with the bit clear the wheel starts on the last entry, "OFF".
        if ((device.temp_bound_switch & 0x01) > 0)
            maxIndex = findIndex(device.high_bound_temp, maxTempValues);
        else
            maxIndex = maxValues.size() - 1;
        maxValueWheel.setCurrentItem(maxIndex);
        maxValueWheel.setCyclic(false);


        maxUnitWheel.setAdapter(new ArrayWheelAdapter<>(unitValues));
        maxUnitWheel.setCyclic(false);

        maxValueLeftWheel.setAdapter(new ArrayWheelAdapter<>(spacerValues));
        maxValueLeftWheel.setCyclic(false);
        maxValueRightWheel.setAdapter(new ArrayWheelAdapter<>(spacerValues));
        maxValueRightWheel.setCyclic(false);

        // The selection listeners fire only on user scrolls, so both rows are filled once here;
        // the minimum row starts highlighted, as after tapping it.
        updateValueText(0);
        updateValueText(1);
        minItemView.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
        maxItemView.getValueView().setTextColor(getResources().getColor(R.color.gray));
    }

    // Fills the wheel value lists for the device's temperature unit.
    private void initWheelValues() {
        minValues = new ArrayList<>();
        maxValues = new ArrayList<>();
        unitValues = new ArrayList<>();
        spacerValues = new ArrayList<>();
        tempShowType = device.temp_show_type;

        // Both branches add twelve spacer entries, one per value in each array, so the side wheels
        // have the same length as the value wheel.
        if (tempShowType == 0) {
            for (int i = 0; i < 12; i++) {
                spacerValues.add(" ");
            }
            Collections.addAll(minValues, minTempValues);
            Collections.addAll(maxValues, maxTempValues);
            unitValues.add(getString(R.string.thermostat_setting_tempunit_value));
        } else {
            for (int i = 0; i < 12; i++) {
                spacerValues.add(" ");
            }
            Collections.addAll(minValues, celsiusValues);
            Collections.addAll(maxValues, fahrenheitValues);
            unitValues.add(getString(R.string.thermostat_setting_tempunit_valuec));
        }
    }

    /**
     * Type 0 refreshes the minimum row and type 1 the maximum row. The "OFF" position shows the
     * bare text, while other positions get the unit appended, e.g. index 4 in mode 0 shows "38"
     * followed by the unit string.
     */
    private void updateValueText(int type) {
        if (type == 0) {
            if (minValueWheel.getCurrentItem() == 0) {
                minItemView.setValueText(minValues.get(minValueWheel.getCurrentItem()));
            } else {
                minItemView.setValueText(minValues.get(minValueWheel.getCurrentItem()) + unitValues.get(minUnitWheel.getCurrentItem()));
            }
        } else if (type == 1) {
            if (maxValueWheel.getCurrentItem() == maxValues.size() - 1) {
                maxItemView.setValueText(maxValues.get(maxValueWheel.getCurrentItem()));
            } else {
                maxItemView.setValueText(maxValues.get(maxValueWheel.getCurrentItem()) + unitValues.get(maxUnitWheel.getCurrentItem()));
            }
        }
    }

    /**
     * Created only while null, so it is made at most once per fragment; the callbacks dismiss it
     * but keep the reference.
     */
    Dialog progressDialog = null;

    /**
     * Truncates value to an int and compares its decimal string with each entry, returning the
     * first match, e.g. 38.7 gives "38". When nothing matches it returns 0.
     */
    private int findIndex(double value, String[] tempValue) {
        int index = 0;
        String a = "" + (int) value;
        for (int i = 0; i < tempValue.length; i++) {
            if (a.equals(tempValue[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Bit 0x02 enables the low bound, bit 0x01 the high bound.
        int switchField = 3;
        String lowTemp;
        String highTemp;
        switch (id) {
            case R.id.text_save:
                lowTemp = minTempValues[minValueWheel.getCurrentItem()];
                // An "OFF" low bound keeps only bit 0x01 and sends "0", e.g. low OFF with high 100
                // sends mask 1, "0" and "100".
                if ("OFF".equals(lowTemp)) {
                    switchField &= 0x01;
                    lowTemp = "0";
                }
                highTemp = maxTempValues[maxValueWheel.getCurrentItem()];
                // An "OFF" high bound keeps only bit 0x02 and sends "0"; if both bounds are OFF
                // the mask becomes 0.
                if ("OFF".equals(highTemp)) {
                    switchField &= 0x02;
                    highTemp = "0";
                }
                saveSafetyTemp(switchField, lowTemp, highTemp);
                break;
            case R.id.tti_safety_Minimum:
                // Tapping a row shows its picker layout, hides the other one, and colors that
                // row's value with the accent color.
                minLayout.setVisibility(View.VISIBLE);
                maxLayout.setVisibility(View.GONE);
                minItemView.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
                maxItemView.getValueView().setTextColor(getResources().getColor(R.color.gray));
                break;
            case R.id.tti_safety_Maximum:
                minLayout.setVisibility(View.GONE);
                maxLayout.setVisibility(View.VISIBLE);
                maxItemView.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
                minItemView.getValueView().setTextColor(getResources().getColor(R.color.gray));
                break;
        }

    }

    /**
     * DeviceApi reports whether the request was issued, and the dialog is shown only in that case.
     * The callback dismisses the dialog and, on success, writes the mask and parsed bounds into
     * device so it matches what was sent, then persists it. A failure is only logged, and the
     * screen stays open.
     */
    public void saveSafetyTemp(final int switchField, final String lowTemp, final String highTemp) {
        Log.d("andy", "Switch:" + switchField + "---TempLow:" + lowTemp + "---TempHigh:" + highTemp);
        boolean success = DeviceApi.setThermostatBound(device.physical_id, device.device_type, switchField, lowTemp, highTemp, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    Log.d("andy", "---result-ok-" + resultCode);
                    device.temp_bound_switch = switchField;
                    // A bound sent as "OFF" was replaced by "0", so it is stored as 0.0 with its
                    // switch bit cleared.
                    device.low_bound_temp = Double.parseDouble(lowTemp);
                    device.high_bound_temp = Double.parseDouble(highTemp);
                    saveToDatabase(device);

                } else {
                    Log.d("andy", "---result--fail-" + resultCode);
                }
            }
        });

        if (success && progressDialog == null) {
            progressDialog = DialogUtils.showLoadingDialog(getContext());
        }
    }

    /**
     * Persists the updated device through DeviceManager. On success it posts EventMessage code 8
     * carrying the device and calls goBack. On failure it shows a centered toast and stays on this
     * screen.
     */
    private void saveToDatabase(final DeviceItem deviceItem) {
        DeviceManager.getInstance().updateDevice(deviceItem, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    Log.d("andy", "---write-datebase-success-" + resultCode);
                    PermissionEventBus.post(new EventMessage(8, deviceItem));
                    goBack();
                } else {
                    ResourceHelper.showCenteredToast("write-datebase-fail");
                }
            }
        });
    }

}
