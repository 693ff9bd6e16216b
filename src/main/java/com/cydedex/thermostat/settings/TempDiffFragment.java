/*
 * Lets the user pick a thermostat's temperature differential from a four-entry picker, then saves
 * it to the server and to the local device store. Picker labels depend on temp_show_type: 0 shows
 * ±1 to ±4, and any other value shows ±0.5 to ±2.0. The value sent is always taken by index from
 * diffValues, which runs from 1.0 to 4.0. On a success code the new value is written into
 * deviceItem and persisted through DeviceManager. A successful persist posts event 8 with the item
 * and returns to the previous screen.
 */
package com.cydedex.thermostat.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timepick.PickerView;

import java.util.ArrayList;
import java.util.List;

public class TempDiffFragment extends SwipeBackFragment implements View.OnClickListener{
    private TextView titleView;
    private TextView saveView;
    private PickerView picker;
    private TextView unitView;
    private TextTextItemView diffItem;
    private DeviceItem deviceItem;
    private List<String> options = new ArrayList<>();

    /**
     * The three arrays are index-aligned: picker position i shows plusMinusOptions[i] or
     * plusMinusOptionsCelsius[i] and submits diffValues[i].
     */
    final String[] plusMinusOptions = new String[]{"±1", "±2", "±3", "±4"};
    final String[] plusMinusOptionsCelsius = new String[]{"±0.5", "±1.0", "±1.5", "±2.0"};
    final String[] diffValues = new String[]{"1.0", "2.0", "3.0", "4.0"};

    Dialog loadingDialog=null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // deviceItem comes from the arguments; initViews builds the picker and labels only when it
        // is non-null.
        deviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_temperature_diff,container, false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText("Temperature Differential");
    }

    @Override
    protected void initViews() {
        titleView = (TextView) findView(R.id.common_toolbar_title);
        titleView.setText("Temperature Differential");
        picker = (PickerView) findView(R.id.pv_ther_diff);
        diffItem = (TextTextItemView) findView(R.id.tti_diff);
        unitView = (TextView) findView(R.id.txt_unit);
        saveView = (TextView) findView(R.id.text_save);
        saveView.setOnClickListener(this);
        picker.setRecycle(false);
        if(deviceItem!=null) {
            loadOptions();
            picker.setData(options);
            // Preselects the stored differential; the same index also supplies the summary label.
            int selected = findIndex(deviceItem.temp_differential);
            picker.setSelected(selected);
            if(deviceItem.temp_show_type == 0) {
                diffItem.setValueText(options.get(selected) + " " + getString(R.string.thermostat_setting_tempunit_value));
                unitView.setText(getString(R.string.thermostat_setting_tempunit_value));
            } else {
                diffItem.setValueText(options.get(selected) + " " + getString(R.string.thermostat_setting_tempunit_valuec));
                unitView.setText(getString(R.string.thermostat_setting_tempunit_valuec));
            }
            picker.setOnSelectListener(new PickerView.onSelectListener(){
                @Override
                public void onSelect(View view, String text) {
                    // Reads the index from the picker rather than the text argument and maps it
                    // through the array matching the unit, so the label agrees with loadOptions.
                    int selected = picker.getSelected();
                    if(deviceItem.temp_show_type == 0) {
                        diffItem.setValueText(plusMinusOptions[selected]+" "+getString(R.string.thermostat_setting_tempunit_value));
                    } else {
                        diffItem.setValueText(plusMinusOptionsCelsius[selected]+" "+getString(R.string.thermostat_setting_tempunit_valuec));
                    }
                }
            });
        }
    }

    /**
     * Appends to options without clearing the list, so it depends on being called only once per
     * instance.
     */
    private void loadOptions(){
        if(deviceItem.temp_show_type == 0) {
            for (int i = 0; i<plusMinusOptions.length;i++){
                options.add(plusMinusOptions[i]);
            }
        } else {
            for (int i = 0; i<plusMinusOptionsCelsius.length;i++){
                options.add(plusMinusOptionsCelsius[i]);
            }
        }
    }

    /**
     * Matches on String.valueOf text, so 2.0 gives "2.0" and index 1, while 2.5 or 0.5 finds no
     * match and falls back to index 0.
     */
    private int findIndex(double value) {
        String str = String.valueOf(value);
        int index = 0;
        for (int i = 0; i<diffValues.length;i++){
            if(str.equals(diffValues[i])) {
                index = i;
                break;
            }
        }

        return index;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_save:
                submitTempDiff();
                break;

            default:
                break;
        }
    }

    private void submitTempDiff(){
        int selected = picker.getSelected();
        // selected indexes diffValues directly, so position 2 sends "3.0" whichever unit the
        // labels show.
        final String result = diffValues[selected];
        Log.d("thermostat","---result-Temp-"+result);

        // The loading dialog is shown only when setTempDifferential returns true and no dialog
        // exists yet; the callback dismisses it before checking the result.
        if(DeviceApi.setTempDifferential(deviceItem.physical_id, deviceItem.device_type, result, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(resultCode)) {

                    // The in-memory item changes only after the server reports success, so a
                    // failed call leaves the previous differential in place.
                    deviceItem.temp_differential = Double.parseDouble(result);
                    persistDevice(deviceItem);

                } else {
                    ResourceHelper.showShortToast("set tempdiff fail");
                }

            }
        })&&loadingDialog == null){
            loadingDialog = DialogUtils.showLoadingDialog(getContext());
        }

    }

    private void persistDevice(final DeviceItem item){
        DeviceManager.getInstance().updateDevice(item, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                // Only a success code posts event 8 with the updated item and leaves the screen;
                // any other code does nothing here.
                if (ErrorCodes.isSuccessCode(resultCode)){
                    Log.d("thermostat","---write-datebase-success-"+resultCode);
                    PermissionEventBus.post(new EventMessage(8,item));
                    goBack();
                }

            }
        });
    }
}
