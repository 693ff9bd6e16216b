/*
 * Edits a device's location zip code. The field shows the current value, and Save sends the text
 * through DeviceApi.setLocationZipcode only when it differs from the stored value. On server
 * success the zip code is written into deviceItem and saved through DeviceManager.updateDevice,
 * which posts event 8 with the device and closes the screen. A loading dialog appears only when
 * the API call returns true, and the result callback dismisses it.
 */
package com.cydedex.thermostat.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public class LocationFragment extends SwipeBackFragment {

    private DeviceItem deviceItem;

    private EditText zipcodeEdit;
    private TextView toolbarTitle;
    private TextView saveText;

    /**
     * Created the first time a request is accepted and reused after that; it stays null until
     * then.
     */
    Dialog loadingDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_location, container, false);
    }
    @Override protected void initData(Bundle savedInstanceState)
    {
        setTitleText("Location");
    }

    @Override
    protected void initViews() {
        toolbarTitle = (TextView)findView(R.id.common_toolbar_title);
        toolbarTitle.setText("Location");
        zipcodeEdit = (EditText)findView(R.id.et_location);
        zipcodeEdit.setText(deviceItem.location_zipcode);
        saveText = (TextView)findView(R.id.text_save);
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the text equals the stored zip code, no request is sent.
                if(!deviceItem.location_zipcode.equals(zipcodeEdit.getText().toString()))
                    saveLocation(zipcodeEdit.getText().toString());
            }
        });
    }

    private void saveLocation(final String zipcode)
    {

        // setLocationZipcode returns a boolean; the loading dialog is shown only when it returns
        // true.
        if(DeviceApi.setLocationZipcode(deviceItem.physical_id,deviceItem.device_type,zipcode,new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errcode) {
                if(loadingDialog!=null&&loadingDialog.isShowing())
                {
                    loadingDialog.dismiss();
                }
                if(ErrorCodes.isSuccessCode(errcode)) {
                    Log.d("dev", "---result-ok-" + errcode);
                    // deviceItem changes only after the server reports success, so a failed
                    // request leaves it as it was.
                    deviceItem.location_zipcode = zipcode;
                    saveDeviceToDatabase(deviceItem);
                }else
                {
                    Log.d("dev","---result--fail-"+errcode);
                }
            }
        }))
        {
            if(loadingDialog == null)
                loadingDialog = DialogUtils.showLoadingDialog(getContext());
        }
    }
    /**
     * Saves the updated device through DeviceManager. On success it posts EventMessage 8 with the
     * whole DeviceItem and goes back; on failure it shows a centered toast and the screen stays
     * open.
     */
    private void saveDeviceToDatabase(final DeviceItem device) {
        DeviceManager.getInstance().updateDevice(device, new HttpCallbacks.ResultCallback() {
            @Override public void onResult(int errcode) {
                if (ErrorCodes.isSuccessCode(errcode)) {
                    Log.d("dev","---write-datebase-success-"+errcode);
                    PermissionEventBus.post(new EventMessage(8, device));
                    goBack();
                } else {
                    ResourceHelper.showCenteredToast("write-datebase-fail");
                }
            }
        });
    }
}
