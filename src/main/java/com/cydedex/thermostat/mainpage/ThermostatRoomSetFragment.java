/*
 * Shows and edits room settings for a thermostat hub or one of its accessories: the room name, the
 * vent control mode (auto or manual), a temperature offset, an auto control mode and a manual vent
 * opening. Each getter and setter reads or writes accessItem when it is set, and deviceItem
 * otherwise. refreshViews draws everything from these objects, and the vent sections appear only
 * when hasBoundPassiveVent finds a bound vent. Wheel changes, seek bar changes and mode taps each
 * send one field through DeviceApi.setVentConfig and write it back locally on success. Name,
 * control mode and vent binding open other fragments. Events 8 and 338 trigger reloadDevice, which
 * fetches the device list and redraws.
 */
package com.cydedex.thermostat.mainpage;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.SeekBarTextView;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.thermostat.settings.ArrayWheelAdapter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatRoomSetFragment extends SwipeBackFragment implements View.OnClickListener {
    /**
     * Eleven steps from -5 to 5. celsiusOffsets has the same count in half steps, so one wheel
     * index maps to both: index 7 is "2" here and "1" in celsiusOffsets.
     */
    private static final String[] fahrenheitOffsets = new String[]{"-5", "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4", "5"};
    private static final String[] celsiusOffsets = new String[]{"-2.5", "-2", "-1.5", "-1", "-0.5", "0", "0.5", "1", "1.5", "2", "2.5"};

    private TextTextItemView    locationItem;
    private TextTextItemView    tempOffsetItem;
    private TextTextItemView    controlModeItem;
    private TextTextItemView    bindVentItem;

    private WheelView           tempOffsetWheel;
    private WheelView           tempOffsetUnitWheel;
    private ScrollView          scrollView;

    private View                autoModeText;
    private View                manualModeText;

    private View                ventControlModeLayout;

    private View                autoModeLayout;

    private View                manualModeLayout;

    private SeekBarTextView     ventOpeningSeekBar;




    /**
     * The two offset label lists are filled once in initViews. unitLabels is rebuilt on every
     * refresh and always holds exactly one entry.
     */
    private List<String> fahrenheitLabels = new java.util.ArrayList<>();
    private List<String> celsiusLabels = new java.util.ArrayList<>();
    private List<String> unitLabels = new java.util.ArrayList<>();


    private DeviceItem deviceItem;

    private AccessItem accessItem;

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_room_set, null);
    }

    @Override
    protected void initViews() {
        scrollView              = (ScrollView)findView(R.id.scroll_view);
        locationItem            = (TextTextItemView)findView(R.id.ttiv_thermostat_room_set_location);

        ventControlModeLayout   = findView(R.id.ll_vent_control_mode);
        autoModeText            = findView(R.id.tv_vent_control_mode_auto);
        manualModeText          = findView(R.id.tv_vent_control_mode_manual);
        autoModeLayout          = findView(R.id.ll_vent_control_mode_auto);
        tempOffsetItem          = (TextTextItemView)findView(R.id.ttiv_vent_control_mode_auto_temperature_offset);
        tempOffsetWheel         = (WheelView)findView(R.id.wv_temp_offset);
        tempOffsetUnitWheel     = (WheelView)findView(R.id.wv_temp_offset_unit);
        controlModeItem         = (TextTextItemView)findView(R.id.ttiv_vent_control_mode_auto_control_mode);
        manualModeLayout        = findView(R.id.ll_vent_control_mode_manual);
        ventOpeningSeekBar      = (SeekBarTextView)findView(R.id.seekbar_vent_control_mode_manual_vent_opening);
        bindVentItem            = (TextTextItemView)findView(R.id.ttiv_thermostat_room_set_bind_vent);

        locationItem.setOnClickListener(this);
        autoModeText.setOnClickListener(this);
        // The label is shown in the display unit, but the value sent always comes from
        // fahrenheitOffsets at the same index. For example, index 3 in Celsius mode shows "-1"
        // plus the unit and sends -2.0.
        tempOffsetWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int i) {
                int index = tempOffsetWheel.getCurrentItem();
                String currentValue;
                String unit;
                if (deviceItem.temp_show_type == 0) {
                    currentValue = fahrenheitOffsets[index];
                    unit = getString(R.string.thermostat_setting_tempunit_value);
                } else {
                    currentValue = celsiusOffsets[index];
                    unit = getString(R.string.thermostat_setting_tempunit_valuec);
                }

                tempOffsetItem.setValueText(currentValue + unit);

                sendTempOffset(Double.valueOf(fahrenheitOffsets[index]));
            }
        });
        // While a finger is on the wheel, the ScrollView is asked not to steal the touch, so
        // vertical drags turn the wheel instead of scrolling the page. ACTION_UP hands scrolling
        // back. Returning false lets the wheel still get every event.
        tempOffsetWheel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                int action = ev.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    scrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }

                return false;
            }


        });
        controlModeItem.setOnClickListener(this);
        manualModeText.setOnClickListener(this);
        ventOpeningSeekBar.setOnValueChangedListener(new SeekBarTextView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                sendVentOpenPercent(value);
            }
        });
        bindVentItem.setOnClickListener(this);

        // Must run before initData, because refreshViews builds the wheel adapters from these
        // lists.
        for (int i = 0; i < fahrenheitOffsets.length; ++i) {
            fahrenheitLabels.add(fahrenheitOffsets[i]);
        }

        for (int i = 0; i < celsiusOffsets.length; ++i) {
            celsiusLabels.add(celsiusOffsets[i]);
        }
    }

    @Override
    protected void initData(Bundle arg0) {
        setTitleRes(R.string.txt_thermostat_room_set);

        refreshViews();

    }

    /**
     * Rebuilds both wheel adapters on each call, since temp_show_type can differ after
     * reloadDevice replaces deviceItem.
     */
    private void refreshViews() {
        String roomName = getRoomName();
        locationItem.setValueText(roomName);

        // Cleared first because refreshViews runs again after each reload; otherwise the unit
        // wheel would collect one more unit per refresh.
        unitLabels.clear();
        if (deviceItem.temp_show_type == 0) {
            tempOffsetWheel.setAdapter(new ArrayWheelAdapter(fahrenheitLabels));
            unitLabels.add(getString(R.string.thermostat_setting_tempunit_value));
        } else {
            tempOffsetWheel.setAdapter(new ArrayWheelAdapter(celsiusLabels));
            unitLabels.add(getString(R.string.thermostat_setting_tempunit_valuec));
        }
        tempOffsetWheel.setCyclic(false);

        tempOffsetUnitWheel.setAdapter(new ArrayWheelAdapter(unitLabels));
        tempOffsetUnitWheel.setCyclic(false);

        boolean hasBind = hasBoundPassiveVent();

        int ventCtrlMode = getVentCtrlMode();
        double tempOffset = getTempOffset();
        int controlMode = getControlMode();
        int ventOpenPercent = getVentOpenPercent();





        if (hasBind) {
            ventControlModeLayout.setVisibility(View.VISIBLE);

            updateModeSelection(ventCtrlMode);

            // indexOfTempOffset returns 0 when nothing matches, so an unknown offset shows the
            // first entry, -5 or -2.5.
            int index = indexOfTempOffset(tempOffset);
            String unit;
            if (deviceItem.temp_show_type == 0) {
                unit = getString(R.string.thermostat_setting_tempunit_value);
            } else {
                unit = getString(R.string.thermostat_setting_tempunit_valuec);
            }
            // Picks the label list by temp_show_type, at the same index the wheel is set to below,
            // so the label and the wheel agree.
            String tempOffsetStr = (deviceItem.temp_show_type == 0 ? fahrenheitLabels : celsiusLabels).get(index) + unit;
            tempOffsetItem.setValueText(tempOffsetStr);
            tempOffsetWheel.setCurrentItem(index);

            // A control_mode of 0 shows eco; any other value shows comfortable.
            controlModeItem.setValueText(controlMode == 0 ? R.string.txt_thermostat_room_set_vent_control_mode_auto_control_mode_eco :
                R.string.txt_thermostat_room_set_vent_control_mode_auto_control_mode_comfortable);

            // Setting the seek bar here may call its value listener and send the current value to
            // the hub.
            ventOpeningSeekBar.setValue(ventOpenPercent);

            // Mode 2 shows the auto section; any other value shows the manual one. This is the
            // same split that updateModeSelection uses.
            if (ventCtrlMode == 2) {
                autoModeLayout.setVisibility(View.VISIBLE);
                manualModeLayout.setVisibility(View.GONE);
            } else {
                autoModeLayout.setVisibility(View.GONE);
                manualModeLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a bound vent, the mode switch and both mode sections are all hidden.
            ventControlModeLayout.setVisibility(View.GONE);

            autoModeLayout.setVisibility(View.GONE);
            manualModeLayout.setVisibility(View.GONE);
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ttiv_thermostat_room_set_location:
            // RoomNameFragment posts event 338 after a successful save, and that event makes this
            // screen reload.
            startFragment(RoomNameFragment.newInstance(deviceItem, accessItem));

            break;

        case R.id.tv_vent_control_mode_auto:
            // Auto is sent as 2 and manual as 0, matching the test in updateModeSelection.
            sendVentControlMode(2);
            break;

        case R.id.tv_vent_control_mode_manual:
            sendVentControlMode(0);
            break;

        case R.id.ttiv_vent_control_mode_auto_control_mode:
            startFragment(ControlModeFragment.newInstance(deviceItem, accessItem));
            break;

        case R.id.ttiv_thermostat_room_set_bind_vent:
            startFragment(ThermostatRoomSetBindVentFragment.newInstance(deviceItem, accessItem));
            break;

        default:
            break;
        }
    }

    private void updateModeSelection(int ctrlByVent) {
        // Any value other than 2 counts as manual, so an unexpected stored mode shows the manual
        // section.
        if (ctrlByVent == 2) {
            autoModeText.setSelected(true);
            manualModeText.setSelected(false);

            autoModeLayout.setVisibility(View.VISIBLE);
            manualModeLayout.setVisibility(View.GONE);
        } else {
            autoModeText.setSelected(false);
            manualModeText.setSelected(true);
            autoModeLayout.setVisibility(View.GONE);
            manualModeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view switches only after the server accepts the change, so a failed request leaves the
     * previous mode selected.
     */
    private void sendVentControlMode(final int mode) {
        final Dialog dialog = DialogUtils.showLoadingDialog(activity);

        JSONObject param = new JSONObject();
        try {
            param.put("vent_ctrl_mode", mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // getAccessPhysicalId is null when no accessItem is set, and it is passed on as null.
        DeviceApi.setVentConfig(deviceItem.physical_id, getAccessPhysicalId(),
            param.toString(), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (isStateActive()) {
                        if ((dialog != null) && dialog.isShowing())
                            dialog.dismiss();

                        if (ErrorCodes.isSuccessCode(result)) {
                            updateModeSelection(mode);
                            setVentCtrlMode(mode);
                        } else {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                        }
                    }
                }
            });
    }

    /**
     * On success the local temp_offset_value is updated, and on failure a toast is shown. The
     * label was already updated by the wheel listener.
     */
    private void sendTempOffset(final double value) {
        final Dialog dialog = DialogUtils.showLoadingDialog(activity);

        JSONObject param = new JSONObject();
        try {
            param.put("temp_offset_value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The offset label was already changed by the wheel listener. On failure only a toast
        // appears, and the label keeps the new value.
        DeviceApi.setVentConfig(deviceItem.physical_id, getAccessPhysicalId(),
            param.toString(), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (isStateActive()) {
                        if ((dialog != null) && dialog.isShowing())
                            dialog.dismiss();

                        if (!ErrorCodes.isSuccessCode(result)) {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                        } else if (accessItem != null) {
                            accessItem.temp_offset_value = value;
                        } else {
                            deviceItem.temp_offset_value = value;
                        }
                    }
                }
            });
    }

    /**
     * The seek bar value is sent unchanged. The stored percent is updated only on success.
     */
    private void sendVentOpenPercent(final int percent) {
        final Dialog dialog = DialogUtils.showLoadingDialog(activity);

        JSONObject param = new JSONObject();
        try {
            param.put("vent_open_percent", percent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DeviceApi.setVentConfig(deviceItem.physical_id, getAccessPhysicalId(),
            param.toString(), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (isStateActive()) {
                        if ((dialog != null) && dialog.isShowing())
                            dialog.dismiss();

                        if (ErrorCodes.isSuccessCode(result)) {
                            setVentOpenPercent(percent);
                        } else {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                        }
                    }
                }
            });
    }

    // The offset is kept on the fahrenheit scale; both lists share the same index.
    private int indexOfTempOffset(double offset) {
        // Both sides come from parsing the same strings, so exact double equality matches values
        // that the wheel stored. Any other value falls through to index 0.
        if (deviceItem.temp_show_type == 0) {
            for (int i = 0; i < fahrenheitOffsets.length; ++i) {
                if (offset == Double.valueOf(fahrenheitOffsets[i])) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < celsiusOffsets.length; ++i) {
                if (offset == Double.valueOf(fahrenheitOffsets[i])) {
                    return i;
                }
            }
        }

        return 0;
    }

    private String getRoomName() {
        String result = null;

        if (accessItem != null) {
            result = accessItem.nick_name;
        } else if (deviceItem != null) {
            result = deviceItem.nick_name;
        }

        return result;
    }

    /**
     * Returns the accessory's id when present, otherwise the device's. hasBoundPassiveVent
     * compares bind_did against this value.
     */
    private String getPhysicalId() {
        String result = null;

        if (accessItem != null) {
            result = accessItem.physical_id;
        } else if (deviceItem != null) {
            result = deviceItem.physical_id;
        }

        return result;
    }

    /**
     * Unlike getPhysicalId, this never falls back to the device, so it yields null when no
     * accessory is set.
     */
    private String getAccessPhysicalId() {
        String result = null;

        if (accessItem != null) {
            result = accessItem.physical_id;
        }

        return result;
    }

    /**
     * True when any passive device of type 21 has a bind_did equal, ignoring case, to the id from
     * getPhysicalId. An empty bind_did never matches, and a null list gives false.
     */
    private boolean hasBoundPassiveVent() {
        boolean result = false;

        String hubPhysicalId = getPhysicalId();
        if (deviceItem != null && deviceItem.passive_device != null) {
            for (AccessItem item : deviceItem.passive_device) {
                if (item.device_type == 21 &&
                        !TextUtils.isEmpty(item.bind_did) && item.bind_did.equalsIgnoreCase(hubPhysicalId)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * The getters below share one rule: read accessItem when it is set, otherwise deviceItem.
     */
    private int getVentCtrlMode() {
        int result;
        if (accessItem != null) {
            result = accessItem.vent_ctrl_mode;
        } else {
            result = deviceItem.vent_ctrl_mode;
        }

        return result;
    }

    private void setVentCtrlMode(int mode) {
        if (accessItem != null) {
            accessItem.vent_ctrl_mode = mode;
        } else {
            deviceItem.vent_ctrl_mode = mode;
        }
    }

    public double getTempOffset() {
        double result;
        if (accessItem != null) {
            result = accessItem.temp_offset_value;
        } else {
            result = deviceItem.temp_offset_value;
        }

        return result;
    }

    public int getControlMode() {
        int result;
        if (accessItem != null) {
            result = accessItem.control_mode;
        } else {
            result = deviceItem.control_mode;
        }

        return result;
    }

    public int getVentOpenPercent() {
        int result;
        if (accessItem != null) {
            result = accessItem.vent_open_percent;
        } else {
            result = deviceItem.vent_open_percent;
        }

        return result;
    }

    /**
     * Returns its argument; the one caller here ignores the result.
     */
    public int setVentOpenPercent(int percent) {
        if (accessItem != null) {
            accessItem.vent_open_percent = percent;
        } else {
            deviceItem.vent_open_percent = percent;
        }

        return percent;
    }

    @Override
    protected boolean needsEventBus() {
        // Returning true is what lets onEventBusMessage receive events 8 and 338.
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        super.onEventBusMessage(msg);
        switch (msg.what) {
            case 8:
            case 338:
                reloadDevice();
                // When the device itself is being edited, the label is set at once from the
                // current deviceItem. The reload runs asynchronously, and its refreshViews sets
                // the label again later.
                if (accessItem == null) {
                    controlModeItem.setValueText(deviceItem.control_mode == 0 ?
                        R.string.txt_thermostat_room_set_vent_control_mode_auto_control_mode_eco :
                        R.string.txt_thermostat_room_set_vent_control_mode_auto_control_mode_comfortable);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Replaces deviceItem with the listed device whose physical_id matches, ignoring case, then
     * redraws. accessItem is kept, with only control_mode copied from the fresh hub's passive_device.
     * An empty list or an inactive fragment changes nothing.
     */
    private void reloadDevice() {
        DeviceManager mgr = DeviceManager.getInstance();
        if (mgr != null) {
            mgr.getAllDevices(new DeviceManager.DevicesResultCallback() {
                @Override
                public void onResult(List<DeviceItem> items) {
                    // An empty list, or a reply that arrives after the fragment is inactive,
                    // leaves deviceItem and the views as they were.
                    if (isStateActive() && !TextUtil.isListEmpty(items)) {
                        for (DeviceItem item : items) {
                            if (item.physical_id.equalsIgnoreCase(deviceItem.physical_id)) {
                                // Later reads and writes go to this fresh object, not to the one
                                // passed in the arguments.
                                deviceItem = item;
                                if (accessItem != null) {
                                    for (AccessItem access : deviceItem.passive_device) {
                                        if (access.physical_id.contentEquals(accessItem.physical_id)) {
                                            accessItem.control_mode = access.control_mode;
                                        }
                                    }
                                }
                                // Runs once for each list entry that matches, so a duplicated
                                // physical_id redraws more than once.
                                refreshViews();
                            }
                        }
                    }
                }
            });
        }
    }
}
