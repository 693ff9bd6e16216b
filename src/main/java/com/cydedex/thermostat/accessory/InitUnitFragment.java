/*
 * Collects the temperature unit for a thermostat being set up, then sends it to the server
 * together with the zip code and name passed in as arguments. Tapping a row updates selectedUnit
 * and the two row highlights, and tapping done calls setDeviceLocation. On a success code the
 * owned-device list is refreshed and an event is posted. The full device list is then searched for
 * the same physical_id, so the home screen opens with that item and the hosting activity finishes.
 * A failure code dismisses the loading dialog and shows the error message for that code.
 */
package com.cydedex.thermostat.accessory;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.thermostat.mainpage.ThermostatHomeActivity;

import java.util.List;

public class InitUnitFragment extends SwipeBackFragment implements View.OnClickListener {
    private TextTextItemView fahrenheitItem;
    private TextTextItemView celsiusItem;
    private View doneView;

    private DeviceItem deviceItem;
    private String zipCode;
    private String deviceName;
    private int selectedUnit = 0; // 0 = Fahrenheit, 1 = Celsius
    private Dialog loadingDialog;

    /**
     * Packs the three values into the argument bundle under the same keys that initData reads
     * back.
     */
    public static InitUnitFragment newInstance(DeviceItem deviceItem, String zipCode, String deviceName) {
        InitUnitFragment fragment = new InitUnitFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putString("extra_zip_code", zipCode);
        bundle.putString("extra_name", deviceName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_init_unit, null);
    }

    @Override
    protected void initViews() {
        fahrenheitItem = (TextTextItemView) findView(R.id.item_unit_fahrenheit);
        celsiusItem = (TextTextItemView) findView(R.id.item_unit_celsius);
        doneView = findView(R.id.tv_done);

        fahrenheitItem.setOnClickListener(this);
        celsiusItem.setOnClickListener(this);
        doneView.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_thermostat_init_3);
        // Defaults to Fahrenheit before the arguments are read, so done sends 0 if the user never
        // taps a row.
        selectUnit(0);

        deviceItem = (DeviceItem) getSerializableArg("device_item");
        zipCode = getStringArg("extra_zip_code");
        deviceName = getStringArg("extra_name");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_done:
                submitLocation();
                break;

            case R.id.item_unit_fahrenheit:
                selectUnit(0);
                break;

            case R.id.item_unit_celsius:
                selectUnit(1);
                break;
        }
    }

    /**
     * Keeps exactly one row highlighted; any value other than 0 highlights Celsius, while
     * selectedUnit stores the value exactly as given.
     */
    private void selectUnit(int unit) {
        selectedUnit = unit;
        if (unit == 0) {
            fahrenheitItem.setSelect(true);
            celsiusItem.setSelect(false);
        } else {
            fahrenheitItem.setSelect(false);
            celsiusItem.setSelect(true);
        }
    }

    private void submitLocation() {
        // The dialog is dismissed only on the failure path; on success it stays showing while the
        // device list refreshes and the next screen opens.
        loadingDialog = DialogUtils.showLoadingDialog(activity);
        DeviceApi.setDeviceLocation(deviceItem.physical_id, deviceItem.type(), zipCode, deviceName, selectedUnit, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                // Drops the result if the fragment is no longer active, so no toast or refresh
                // starts after the user has left.
                if (!isStateActive()) return;
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    refreshDevices();
                } else {
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
                }
            }
        });
    }

    private void refreshDevices() {
        // Only the cached callback acts; onOwnedDevices is empty, so posting the event and
        // navigating depend on onOwnedDevicesCached alone.
        DeviceManager.getInstance().getOwnedDevices(new DeviceManager.OwnedDevicesCallback() {
            @Override
            public void onOwnedDevices(int resultCode, boolean bchanged, List<DeviceItem> devices) {
            }

            @Override
            public void onOwnedDevicesCached(boolean bchanged, List<DeviceItem> devices) {
                // Posts event code 338 before navigating, so listeners receive it before this
                // activity finishes.
                PermissionEventBus.post(new EventMessage(338));
                openThermostatHome();
            }
        });
    }

    private void openThermostatHome() {
        // Looks the device up again by physical_id so the home screen receives the item from the
        // device list rather than the argument copy; an empty list or no match leaves this screen
        // open.
        DeviceManager.getInstance().getAllDevices(new DeviceManager.DevicesResultCallback() {
            @Override
            public void onResult(List<DeviceItem> devices) {
                if (!isStateActive()) return;
                if (!TextUtil.isListEmpty(devices))
                {
                    for (DeviceItem deviceItem : devices) {
                        // Compares against the outer field through InitUnitFragment.this, because
                        // the loop variable shadows it.
                        if (!deviceItem.physical_id.equals(InitUnitFragment.this.deviceItem.physical_id)) continue;
                        Intent intent = new Intent(activity, ThermostatHomeActivity.class);
                        intent.putExtra("device_item", deviceItem);
                        activity.startActivity(intent);
                        finishActivity();
                    }
                }
            }
        });
    }
}
