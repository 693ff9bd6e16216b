/*
 * Lets the user pick how long the buzzer sounds, from 10 to 120 seconds in steps of 10, using a
 * NumberPicker that shows string labels. When the right toolbar button is pressed, the choice is
 * sent to the server through DeviceApi as a one-element JSON array. On success the fragment posts
 * event 10 with the chosen value and goes back, and the previous screen uses that event to update
 * its label and its AccessItem.
 */
package com.cydedex.ui.devset.buzzer2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 闹铃时间
 */
public class BuzzerTimeFragment extends CustomToolbarFragment {
    private NumberPicker picker;
    private TextTextItemView lastForItem;
    private DeviceItem deviceItem;
    private AccessItem accessItem;

    /**
     * Filled in initViews and used as the picker's displayed values, so picker index i maps to
     * timeOptions[i].
     */
    private String[] timeOptions = new String[12];

    public static BuzzerTimeFragment newInstance(DeviceItem item, AccessItem ac)
    {
        BuzzerTimeFragment fragment = new BuzzerTimeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putSerializable("access_item", ac);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_sound_light_time, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.alarm_settings);

        // Index 0 becomes "10", index 1 becomes "20" and so on, up to index 11, which becomes
        // "120".
        for (int i=0; i<12; i++){
            timeOptions[i] = String.valueOf((i+1) * 10);
        }

        picker = (NumberPicker) findView(R.id.number_picker);
        lastForItem = (TextTextItemView) findView(R.id.ittv_buzzing_last_for);
        picker.setDisplayedValues(timeOptions);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(0);
        picker.setMaxValue(timeOptions.length - 1);
        // Converts seconds to an index, so 30 gives 30/10-1 = 2; integer division rounds values
        // that are not multiples of ten down, so 35 also gives index 2.
        picker.setValue(accessItem.buzzer_last/10-1);

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only the label changes here; nothing is saved until onRightClick.
                lastForItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time,
                        timeOptions[picker.getValue()]));
            }
        });
        lastForItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time,
                accessItem.buzzer_last+""));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    private void saveBuzzerTime(final String timeValue) {
        // The server request carries the JSON from buildTimeJson, and only a success code posts
        // the event and leaves the screen.
        DeviceApi.bindDevicesToHub(deviceItem, buildTimeJson(accessItem, timeValue), new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errCode) {
                if (ErrorCodes.isSuccessCode(errCode)) {
                    // The posted value is read from the picker again at callback time, rather than
                    // taken from timeValue.
                    PermissionEventBus.post(new EventMessage(10, timeOptions[picker.getValue()]));
                    goBack();
                }
                else {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * For physical_id "abc" and timeValue "30" this returns
     * [{"physical_id":"abc","buzzer_last":30}], with buzzer_last stored as a number.
     */
    private String buildTimeJson(AccessItem item, String timeValue){
        JSONArray timeSetJson = new JSONArray();
        JSONObject object = new JSONObject();
        try {
            object.put("physical_id", item.physical_id);
            object.put("buzzer_last", Integer.valueOf(timeValue));
            timeSetJson.put(object);
        } catch (JSONException e) {
            // When the put fails, the array may stay empty and is still returned and sent.
            e.printStackTrace();
        }
        Logger.d("BuzzerTime", "timeSetJson = "+timeSetJson.toString());
        return timeSetJson.toString();
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        // Saves whatever option the picker currently shows.
        saveBuzzerTime(timeOptions[picker.getValue()]);
    }
}
