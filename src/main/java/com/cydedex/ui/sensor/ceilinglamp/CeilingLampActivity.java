/*
 * Shows and toggles the on/off state of one lamp accessory attached to a hub device. The device
 * and the accessory both arrive as serialized intent extras. loadLampState queries the accessory
 * list through DeviceApi to read the current switch value, and each button click sends the
 * opposite state through bindDevicesToHub as the JSON built by buildLampJson. The lampState field
 * holds the last state confirmed by a successful reply, and updateLampView is the only place that
 * changes it, so the image, the button's selected state and the next command stay in step.
 */
package com.cydedex.ui.sensor.ceilinglamp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CeilingLampActivity extends BaseActivity2 {

    private ImageButton switchButton;
    private ImageView lampImage;

    /**
     * Stays off until a query or command reply says otherwise; the click handler reads it to
     * choose which state to request.
     */
    private LampState lampState = LampState.LAMP_OFF;

    private DeviceItem device;
    private AccessItem access;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_ceiling_lamp);
        setTitle(R.string.txt_ceiling_lamp);
        mToolbar.setBackgroundResource(R.drawable.transparent);
        lampImage = (ImageView) findViewById(R.id.image);
        switchButton = (ImageButton) findViewById(R.id.iv_turn_off);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is not changed here: it only flips when the server reply succeeds, so a
                // failed command leaves the old state showing and the next click requests the same
                // change again.
                sendLampCommand(lampState == LampState.LAMP_OFF ? LampState.LAMP_ON : LampState.LAMP_OFF);
            }
        });
        loadLampState();
    }

    private void loadLampState() {
        // Both extras must be present, because access is dereferenced on the next line and device
        // in the query call.
        device = (DeviceItem) getSerializeFromExtra("device_item");
        access = (AccessItem) getSerializeFromExtra("extra_access_item");
        setTitle(access.device_name);
        DeviceApi.queryPassiveAccess(device.physical_id, device.type(), access.physical_id, access.device_type, new HttpCallbacks.ModelListCallback<AccessItem>() {
            @Override
            public void onResult(int errorCode, final List<AccessItem> items) {
                // A failed query only shows a toast and leaves the lamp in its current state,
                // which is off on first load.
                if (ErrorCodes.isSuccessCode(errorCode)) {
                    if (items != null) {
                        for (int i = 0; i < items.size(); i++) {
                            // The fresh entry is picked by physical_id; if no item matches, or the
                            // list is null, the view keeps its initial off state.
                            if (access.physical_id.equals(items.get(i).physical_id)) {
                                access = items.get(i);
                                // Only light_switch == 1 counts as on; 0 or any other value shows
                                // the lamp as off.
                                updateLampView(access.light_switch == 1? LampState.LAMP_ON : LampState.LAMP_OFF);
                                break;
                            }
                        }
                    }
                } else {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    private void sendLampCommand(final LampState lampState) {
        DeviceApi.bindDevicesToHub(device, buildLampJson(lampState), new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errorCode) {
                if (ErrorCodes.isSuccessCode(errorCode)) {
                    updateLampView(lampState);
                } else {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * Keeps the image, the button's selected flag and lampState together, so the next click always
     * sends the opposite of what is shown.
     */
    private void updateLampView(LampState state) {
        lampImage.setImageResource(state == LampState.LAMP_OFF? R.drawable.light_switch_off : R.drawable.bg_sunlight);
        lampState = state;
        switchButton.setSelected(state == LampState.LAMP_ON);
    }

    /**
     * Builds a one-element array; turning the lamp on gives [{"physical_id":<accessory
     * id>,"light_switch":1}]. If a put throws, the exception is logged and the array is returned
     * without the object.
     */
    private String buildLampJson(LampState state) {
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        try {
            object.put("physical_id", access.physical_id);
            object.put("light_switch", state == LampState.LAMP_ON ? 1 : 0);
            array.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    public enum LampState {
        LAMP_OFF,
        LAMP_ON,
    }
}
