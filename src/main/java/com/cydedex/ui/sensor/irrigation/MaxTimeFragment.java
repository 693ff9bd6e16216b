/*
 * Edits an irrigation accessory's maximum run time in minutes. In onCreate it swaps the device
 * argument for the DeviceManager copy and reads the matching accessory's max_run_time, which is
 * stored in seconds, converting it to minutes. A TimeView picker shows the value capped at 240 and
 * records each selection in maxRunTime. The toolbar's left action leaves without saving. The right
 * action sends the value back in seconds through DeviceApi.setHubDevices, and on success saves the
 * minutes in UserPrefs, updates the device's passive_device entry and returns.
 */
package com.cydedex.ui.sensor.irrigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timepick.TimeView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaxTimeFragment extends CustomToolbarFragment {

    private TextTextItemView maxTimeItem;
    private RelativeLayout timeContainer;
    private TimeView timeView;
    /**
     * Held in minutes; converted to seconds only when building the request and when updating the
     * device.
     */
    private int maxRunTime = 0;
    private DeviceItem deviceItem;
    private AccessItem accessItem;

    public static MaxTimeFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        MaxTimeFragment fragment = new MaxTimeFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("access_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        // From here on deviceItem is the DeviceManager copy, so later updates edit the shared
        // device object rather than the deserialized argument.
        deviceItem = DeviceManager.getInstance().getDevice(deviceItem.physical_id);
        accessItem = (AccessItem) getSerializableArg("access_item");

        DeviceItem deviceItem_temp = DeviceManager.getInstance().getDevice(deviceItem.physical_id);
        if (deviceItem_temp != null) {

            AccessItem accessItemObj;
            for (int i = 0; deviceItem_temp.passive_device != null && i < deviceItem_temp.passive_device.size(); i++) {
                accessItemObj = deviceItem.passive_device.get(i);
                if (accessItem.physical_id.equals(accessItemObj.physical_id)) {

                    // Seconds become minutes by integer division, which truncates: 5400 becomes
                    // 90, and 150 becomes 2.
                    maxRunTime = accessItemObj.max_run_time / 60;
                }
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.irrigation_fragment_max_time, null);
        return view;
    }

    @Override
    protected void initViews() {

        maxTimeItem = (TextTextItemView) findView(R.id.item_max_time);
        maxTimeItem.setValueText(getString(R.string.txt_water_max_time_value, 0));

        timeContainer = (RelativeLayout) findView(R.id.rl_time);
        timeView = new TimeView(getContext(), timeContainer);

        // Shown in minutes and capped at 240.
        int maxTime = (maxRunTime > 240) ? 240 : maxRunTime;
        showMaxTime(maxTime);
        // The picker is never given 0; an empty value starts it at 1 minute.
        timeView.setDefaultValue((maxTime == 0) ? 1 : maxTime);
        timeView.setOnMinSelectListener(new TimeView.OnMinSelectListener() {

            @Override
            public void onMinSelect(int position) {
                showMaxTime(position);
                // The picked value replaces maxRunTime without any conversion, so it is already in
                // minutes.
                maxRunTime = position;
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_water_setting_max_time);
    }

    private void showMaxTime(int time) {
        maxTimeItem.setValueText(getString(R.string.txt_water_max_time_value, time));
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {

        // The request body is a one-element array holding the accessory's physical_id and its
        // max_run_time in seconds.
        JSONArray accessArray = new JSONArray();
        try {
            JSONObject accessObject = new JSONObject();
            accessObject.put("physical_id", accessItem.physical_id);
            // A zero is raised to 1 before sending, so the smallest value saved is 60 seconds. For
            // example, 90 minutes is sent as 5400.
            maxRunTime = (maxRunTime == 0) ? 1 : maxRunTime;
            accessObject.put("max_run_time", maxRunTime * 60);
            accessArray.put(accessObject);

        } catch (Exception e) {
            e.printStackTrace();
        }

        DeviceApi.setHubDevices(deviceItem.physical_id, deviceItem.device_type, accessArray.toString(),
                new HttpRequestManager.ResultCallback() {

                    @Override
                    public void onHttpResult(int result_code, JSONObject result) {
                        if (ErrorCodes.isSuccessCode(result_code)) {

                            // The key joins the fixed prefix, the device physical_id and the
                            // accessory physical_id, so each accessory under each device has its
                            // own entry; the value is in minutes.
                            UserPrefs.getPrefs().putInt(
                                    "key_max_water_time" + deviceItem.physical_id + accessItem.physical_id, maxRunTime);

                            for (int i = 0; deviceItem.passive_device != null && i < deviceItem.passive_device.size(); i++) {

                                AccessItem accessItemObj;
                                accessItemObj = deviceItem.passive_device.get(i);
                                if (accessItem.physical_id.equals(accessItemObj.physical_id)) {

                                    // Stored in seconds to match the format read in onCreate.
                                    deviceItem.passive_device.get(i).max_run_time = maxRunTime * 60;
                                    DeviceManager.getInstance().updateDevice(deviceItem, null);
                                }
                            }

                            ResourceHelper.showShortToastRes(R.string.errcode_100100074);

                            // Only a successful save leaves the screen; on failure the user stays
                            // with the value still selected.
                            goBack();
                        } else {
                            ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                        }
                    }
                });
    }
}
