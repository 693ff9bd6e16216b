/*
 * Lets the user switch a thermostat between Fahrenheit (0) and Celsius (1) and saves the choice.
 * Row taps only change selectedUnit and the check icons. Save sends the unit with setTempShowType
 * when it differs from the device's temp_show_type; otherwise it shows a toast naming the current
 * unit. On a success code the unit is stored on deviceItem and persisted through DeviceManager. A
 * successful persist posts event 8 with the item and returns to the previous screen, and a failed
 * persist shows a toast.
 */
package com.cydedex.thermostat.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class TempUnitFragment extends SwipeBackFragment implements View.OnClickListener{
    private ImageView fahrenheitImage;
    private ImageView celsiusImage;
    private RelativeLayout fahrenheitLayout;
    private RelativeLayout celsiusLayout;
    private TextView titleView;
    final String[] diffOptionsF = new String[]{"1.0", "2.0", "3.0", "4.0"};
    final String[] diffOptionsC = new String[]{"0.5", "1.0", "1.5", "2.0"};
    /**
     * Indexed by selectedUnit, so 0 gives °F and 1 gives °C.
     */
    final String[] unitLabels = new String[]{"°F", "°C"};
    private TextView saveView;
    private DeviceItem deviceItem;
    /**
     * 0 is Fahrenheit and 1 is Celsius, the same values that are sent and stored as
     * temp_show_type.
     */
    private int selectedUnit = 0;

    Dialog loadingDialog=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_temperature_unit, container, false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText("Temperature units");
    }

    @Override
    protected void initViews() {
        titleView = (TextView) findView(R.id.common_toolbar_title);
        titleView.setText("Temperature units");
        fahrenheitLayout = (RelativeLayout) findView(R.id.rl_tempunit_f);
        celsiusLayout = (RelativeLayout) findView(R.id.rl_tempunit_c);
        fahrenheitImage = (ImageView) findView(R.id.img_tempunit_f);
        celsiusImage = (ImageView) findView(R.id.img_tempunit_c);
        saveView = (TextView) findView(R.id.text_save);
        saveView.setOnClickListener(this);
        fahrenheitLayout.setOnClickListener(this);
        celsiusLayout.setOnClickListener(this);
        // Any temp_show_type other than 1, including unexpected values, starts on Fahrenheit.
        if(deviceItem.temp_show_type != 1) { //Fahrenheit
            selectedUnit = 0;
        } else { //Celsius
            selectedUnit = 1;
        }
        updateUnitIcons(selectedUnit);
    }

    private void updateUnitIcons(int unit) {
        // INVISIBLE rather than GONE keeps the layout of both rows unchanged when the check moves.
        fahrenheitImage.setVisibility(unit == 0 ? View.VISIBLE : View.INVISIBLE);
        celsiusImage.setVisibility(unit == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_save:
                // Compares the stored type with the selection: a stored 0 with Fahrenheit selected
                // shows the toast instead of calling the server.
                if(deviceItem.temp_show_type != selectedUnit) {
                    saveUnit(selectedUnit);
                } else {
                    ResourceHelper.showCenteredToast("Current unit is " + unitLabels[selectedUnit]);
                }
                break;

            case R.id.rl_tempunit_f:
                selectedUnit = 0;
                updateUnitIcons(selectedUnit);
                break;
            case R.id.rl_tempunit_c:
                selectedUnit = 1;
                updateUnitIcons(selectedUnit);
                break;

            default:
                break;
        }
    }

    public void saveUnit(final int unit){
        Log.d("thermostat","---physical_id-"+deviceItem.physical_id);
        // The loading dialog is created only if setTempShowType returns true and no dialog exists
        // yet; the callback dismisses it first.
        if(DeviceApi.setTempShowType(deviceItem.physical_id, deviceItem.device_type, unit, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    Log.d("thermostat","---result-ok-"+resultCode);

                    // The item changes only after the server accepts the unit, so on failure the
                    // old unit stays and the code is only logged.
                    deviceItem.temp_show_type = unit;
                    persistDevice(deviceItem);

                } else {
                    Log.d("thermostat","---result--fail-"+resultCode);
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
                if (ErrorCodes.isSuccessCode(resultCode)){
                    Log.d("thermostat","---write-datebase-success-"+resultCode);
                    PermissionEventBus.post(new EventMessage(8,item));
                    goBack();
                } else {
                    ResourceHelper.showCenteredToast("write-datebase-fail");
                }

            }
        });
    }

}
