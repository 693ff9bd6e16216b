/*
 * Lets the user view and change a device's night vision mode, night level and, for type 35, the
 * light-off-after time. initViews sets labels and listeners, then calls loadNightVision. That
 * method fetches the device and fills nightVisionMode, nightLevel and lightOffIndex through
 * updateModeUi, setNightLevel and setLightOffAfter. Taps on the three option texts go through
 * onClick(View) to switchMode, and taps on the three-button rows go through onClick(int) to
 * sendNightLevel or sendLightOffAfter. Type 30 sends changes through bindDevicesToHub with a JSON
 * array built for channelId; other types set one named parameter with setDeviceParamById.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.ThreeButtonsView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NightVisionFragment extends SwipeBackFragment implements View.OnClickListener, ThreeButtonsView.OnButtonClickListener {
    private TextView autoText;
    private TextView onText;
    private TextView offText;
    private View autoContainer;
    private ThreeButtonsView autoModeButtons;
    private ThreeButtonsView autoModeNewButtons;
    private TextView hintText;
    private TextView hintBottomText;
    private TextView modeText;
    /**
     * Holds the most recent loading dialog; each request replaces it, and each callback dismisses
     * whatever the field holds when its response arrives.
     */
    private Dialog loadingDialog;
    private String deviceId;
    /**
     * Device type from the arguments: 30 selects the hub write path and the channel lookup on
     * load, 35 selects the double-light labels and the light-off-after value.
     */
    private int type;
    /**
     * Channel on the parent device; type 30 uses it to find the matching passive_device entry, and
     * it is written into every hub JSON payload.
     */
    private int channelId;
    private DeviceItem deviceItem;
    /**
     * Current mode code as last drawn by updateModeUi, 1 before the device loads; onClick(View)
     * compares against it to skip resending the active mode, and onClick(int) uses it to decide
     * what a button-row tap means.
     */
    private int nightVisionMode = 1;
    /**
     * Last confirmed night level; sendNightLevel sends nothing when the tapped position equals it.
     */
    private int nightLevel = 0;
    private int lightOffIndex = 0;

    /**
     * The argument keys written here must match the ones onCreate reads back, or the fragment gets
     * null and 0 values.
     */
    public static NightVisionFragment newInstance(String deviceId, int type, int channelId) {
        NightVisionFragment fragment = new NightVisionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_device_id", deviceId);
        bundle.putInt("type", type);
        bundle.putInt("EXTRA_CHANNEL_ID", channelId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getArguments().getString("extra_device_id");
        type = getArguments().getInt("type");
        channelId = getArguments().getInt("EXTRA_CHANNEL_ID");
        // Without this, onPrepareOptionsMenu is not called and the menu entry it hides stays
        // visible.
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_night_vision, null);
    }

    @Override
    protected void initViews() {
        autoText = (TextView) findView(R.id.tv_night_vision_auto);
        onText = (TextView) findView(R.id.tv_night_vision_on);
        offText = (TextView) findView(R.id.tv_night_vision_off);
        autoContainer = findView(R.id.ll_auto_container);
        autoModeButtons = (ThreeButtonsView) findView(R.id.tbv_night_vision_auto_mode);
        autoModeNewButtons = (ThreeButtonsView) findView(R.id.tbv_night_vision_auto_mode_new);
        hintText = (TextView) findView(R.id.tv_hint);
        hintBottomText = (TextView) findView(R.id.tv_hint_bottom);
        modeText = (TextView) findView(R.id.tv_mode);
        // The labels key on the argument type, while updateModeUi and onClick(View) key on the
        // loaded deviceItem.device_type.
        if (type == 35) {
            autoText.setText(R.string.txt_night_vision_auto_double_light);
            onText.setText(R.string.txt_night_vision_always_on_double_light);
            offText.setText(R.string.txt_night_vision_always_off_double_light);
            modeText.setVisibility(View.VISIBLE);
        } else {
            modeText.setVisibility(View.GONE);
        }
        setListeners();
        // Runs last so the views are found and the listeners set before the response callback
        // touches them.
        loadNightVision();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // Hides the entry with id Menu.FIRST + 4, if the menu contains one.
            MenuItem item = menu.findItem(Menu.FIRST + 4);
            if (item != null) item.setVisible(false);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_setting_item_night_vision);
    }

    public void setListeners() {
        autoText.setOnClickListener(this);
        onText.setOnClickListener(this);
        offText.setOnClickListener(this);
        autoModeButtons.setOnButtonClickListener(this);
        autoModeNewButtons.setOnButtonClickListener(this);
    }

    public void loadNightVision() {
        loadingDialog = DialogUtils.showLoadingDialog(getContext());
        DeviceApi.queryDevicesByIds(deviceId, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int code, JSONObject content) {
                // Dismissed before the code check so the dialog closes on success and failure
                // alike.
                loadingDialog.dismiss();
                if (ErrorCodes.isSuccessCode(code)) {
                    try {
                        JSONArray array = content.getJSONArray("data");
                        // Only the first element of data is read; an empty array or a parse error
                        // throws JSONException, which is logged and leaves deviceItem unchanged
                        // (null on first load), leading to the error toast below.
                        JSONObject obj = array.getJSONObject(0);
                        deviceItem = DeviceItem.createFromJson(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (deviceItem != null) {
                        // For type 30 the values come from the first passive_device entry whose
                        // channel_id equals channelId; if none matches, no field or view changes
                        // and the defaults stay.
                        if (type == 30) {
                            if (deviceItem.passive_device != null) {
                                for (AccessItem item : deviceItem.passive_device) {
                                    if (item.channel_id == channelId) {
                                        updateModeUi(item.nightvision);
                                        setNightLevel(item.night_level);
                                        break;
                                    }
                                }
                            } else {
                                ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                            }
                        } else {
                            // Other types read the values from the device itself, and only type 35
                            // also shows a light-off-after value.
                            updateModeUi(deviceItem.nightvision);
                            setNightLevel(deviceItem.night_level);
                            if (type == 35) {
                                setLightOffAfter(deviceItem.light_off_after);
                            }
                        }
                    } else {
                        ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                    }
                } else {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * Redraws the options for a mode code and stores that code as nightVisionMode; each case
     * starts from resetOptionColors, so only the chosen option ends highlighted.
     */
    private void updateModeUi(int mode) {
        resetOptionColors();
        nightVisionMode = mode;
        //  1=auto ;2=always_on ;3=closed;4=dl auto;5=dl AwayOn
        switch (mode) {
            // For device_type 35, mode 1 is what the off option sends (see onClick(View)), so it
            // highlights offText and shows the level row and the sensitivity section; other
            // devices highlight autoText instead.
            case 1:
                if (deviceItem.device_type == 35) {
                    autoModeNewButtons.setVisibility(View.GONE);
                    autoModeButtons.setVisibility(View.VISIBLE);
                    autoContainer.setVisibility(View.VISIBLE);
                    offText.setTextColor(Color.WHITE);
                    offText.setBackgroundColor(getResources().getColor(R.color.color_accent));
                    hintText.setText(R.string.tips_txt_night_vision_auto);
                    hintBottomText.setText(R.string.tips_txt_night_vision_auto_light_strength_desc);
                    findView(R.id.ll_sensitivity).setVisibility(View.VISIBLE);
                } else {
                    autoContainer.setVisibility(View.VISIBLE);
                    autoText.setTextColor(Color.WHITE);
                    autoText.setBackgroundColor(getResources().getColor(R.color.color_accent));
                }
                break;
            case 2:
                autoContainer.setVisibility(View.GONE);
                onText.setTextColor(Color.WHITE);
                onText.setBackgroundColor(getResources().getColor(R.color.color_accent));
                break;
            case 3:
                autoContainer.setVisibility(View.GONE);
                offText.setTextColor(Color.WHITE);
                offText.setBackgroundColor(getResources().getColor(R.color.color_accent));
                break;
            // Mode 4 shows the light-off-after row autoModeNewButtons in place of the level row
            // autoModeButtons.
            case 4:
                autoModeNewButtons.setVisibility(View.VISIBLE);
                autoModeButtons.setVisibility(View.GONE);
                autoContainer.setVisibility(View.VISIBLE);
                findView(R.id.ll_sensitivity).setVisibility(View.VISIBLE);
                autoText.setTextColor(Color.WHITE);
                autoText.setBackgroundColor(getResources().getColor(R.color.color_accent));
                hintText.setText(R.string.tips_txt_night_vision_auto_dl);
                hintBottomText.setText(R.string.tips_txt_night_vision_auto_light_strength_desc_dl);
                break;
            // Mode 5 keeps the container visible but makes the sensitivity section INVISIBLE, so
            // it still takes its space; hintBottomText keeps whatever the previous mode set.
            case 5:
                hintText.setText(R.string.tips_txt_night_vision_awayson_dl);
                autoContainer.setVisibility(View.VISIBLE);
                findView(R.id.ll_sensitivity).setVisibility(View.INVISIBLE);
                onText.setTextColor(Color.WHITE);
                onText.setBackgroundColor(getResources().getColor(R.color.color_accent));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until loadNightVision has produced a deviceItem, because the mode
        // mapping below and every send read it.
        if (deviceItem == null) {
            return;
        }
        // Maps each option to a mode code by device_type: for 35, auto, on and off send 4, 5 and
        // 1; for others, 1, 2 and 3. Tapping the option that is already active sends nothing.
        switch (v.getId()) {
            case R.id.tv_night_vision_auto:
                if (deviceItem.device_type == 35) {
                    if (nightVisionMode != 4) {
                        switchMode(4);
                    }
                } else {
                    if (nightVisionMode != 1) {
                        switchMode(1);
                    }
                }
                break;
            case R.id.tv_night_vision_on:
                if (deviceItem.device_type == 35) {
                    if (nightVisionMode != 5) {
                        switchMode(5);
                    }
                } else {
                    if (nightVisionMode != 2) {
                        switchMode(2);
                    }
                }
                break;
            case R.id.tv_night_vision_off:
                if (deviceItem.device_type == 35) {
                    if (nightVisionMode != 1) {
                        switchMode(1);
                    }
                } else {
                    if (nightVisionMode != 3) {
                        switchMode(3);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(final int position) {
        if (nightVisionMode == 1) {
            sendNightLevel(position);
        } else if (nightVisionMode == 4) {
            sendLightOffAfter(position);
        } else if (nightVisionMode == 1 && type == 35) {
            sendNightLevel(position);
        }
    }

    /**
     * On success setNightLevel stores the new level and moves the level row; on failure the
     * message for the code is shown and nightLevel keeps its old value.
     */
    private void sendNightLevel(final int position) {
        if (nightLevel != position) {
            loadingDialog = DialogUtils.showLoadingDialog(activity);
            if (type == 30) {
                // -1 for the mode makes buildNightVisionJson leave nightvision out, so the payload
                // carries only night_level.
                DeviceApi.bindDevicesToHub(deviceItem, buildNightVisionJson(-1, position), new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int code) {
                        loadingDialog.dismiss();
                        if (ErrorCodes.isSuccessCode(code)) {
                            setNightLevel(position);
                            ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(code));
                        }
                    }
                });
            } else {
                DeviceApi.setDeviceParamById(deviceId, type, "night_level", position, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int code) {
                        loadingDialog.dismiss();
                        if (ErrorCodes.isSuccessCode(code)) {
                            Logger.debug("succeed to operate==========position=" + position);
                            setNightLevel(position);
                            ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(code));
                        }
                    }
                });
            }
        }
    }

    private void sendLightOffAfter(final int position) {
        // Turns a button position into the value sent: 0→10, 1→30, 2→60, and any other position
        // falls back to 30. setLightOffAfter maps these values back when loading.
        final int param;
        if (position == 0) {
            param = 10;
        } else if (position == 1) {
            param = 30;
        } else if (position == 2) {
            param = 60;
        } else {
            param = 30;
        }
        loadingDialog = DialogUtils.showLoadingDialog(activity);
        if (type == 30) {
            DeviceApi.bindDevicesToHub(deviceItem, buildLightOffJson(param), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int code) {
                    loadingDialog.dismiss();
                    if (ErrorCodes.isSuccessCode(code)) {
                        // On success the current mode is redrawn; lightOffIndex is not updated
                        // here.
                        updateModeUi(nightVisionMode);
                        ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(code));
                    }
                }
            });
        } else {
            DeviceApi.setDeviceParamById(deviceId, type, "light_off_after", param, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int code) {
                    loadingDialog.dismiss();
                    if (ErrorCodes.isSuccessCode(code)) {
                        Logger.debug("succeed to operate==========nightvision=" + position);
                        updateModeUi(nightVisionMode);
                        ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(code));
                    }
                }
            });
        }
    }

    /**
     * Puts all three option texts back to black on white before one is highlighted.
     */
    public void resetOptionColors() {
        autoText.setBackgroundColor(Color.WHITE);
        onText.setBackgroundColor(Color.WHITE);
        offText.setBackgroundColor(Color.WHITE);

        autoText.setTextColor(Color.BLACK);
        onText.setTextColor(Color.BLACK);
        offText.setTextColor(Color.BLACK);
    }

    /**
     * Level values are used directly as button positions, so level 2 moves the row to its third
     * button.
     */
    public void setNightLevel(int level) {
        nightLevel = level;
        autoModeButtons.setPosition(level);
    }

    /**
     * Turns a stored value into a row position: 10→0, 30→1, 60→2; any other value, for example 45,
     * gives 0.
     */
    public void setLightOffAfter(int param) {
        int value = 0;
        if (param == 10) {
            value = 0;
        } else if (param == 30) {
            value = 1;
        } else if (param == 60) {
            value = 2;
        }
        lightOffIndex = value;
        autoModeNewButtons.setPosition(value);
    }

    /**
     * nightVisionMode changes only through updateModeUi on success, so a failed request leaves the
     * old mode drawn and selected.
     */
    public void switchMode(final int mode) {
        loadingDialog = DialogUtils.showLoadingDialog(activity);
        if (type == 30) {
            // -1 for the level leaves night_level out of the payload, so only nightvision is sent.
            DeviceApi.bindDevicesToHub(deviceItem, buildNightVisionJson(mode, -1), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int code) {
                    loadingDialog.dismiss();
                    if (ErrorCodes.isSuccessCode(code)) {
                        updateModeUi(mode);
                        ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(code));
                    }
                }
            });
        } else {
            DeviceApi.setDeviceParamById(deviceId, type, "nightvision", mode, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int code) {
                    loadingDialog.dismiss();
                    if (ErrorCodes.isSuccessCode(code)) {
                        Logger.debug("succeed to operate==========nightvision=" + mode);
                        updateModeUi(mode);
                        ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(code));
                    }
                }
            });
        }
    }

    /**
     * Builds a one-element JSON array holding physical_id, channel_id and light_off_after, the
     * same shape buildNightVisionJson produces.
     */
    private String buildLightOffJson(int offValue) {
        JSONArray array = new JSONArray();
        try {
            JSONObject object = new JSONObject();
            // Starts from the parent's physical_id and swaps in the one from the passive_device
            // entry on channelId, if there is one. When passive_device is null the loop throws,
            // the catch logs it, and "[]" is returned.
            String physical_id = deviceItem.physical_id;
            for (AccessItem item : deviceItem.passive_device) {
                if (item.channel_id == channelId) {
                    physical_id = item.physical_id;
                    break;
                }
            }
            object.put("physical_id", physical_id);
            object.put("channel_id", channelId);
            if (offValue != -1) {
                object.put("light_off_after", offValue);
            }
            array.put(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Each argument set to -1 is left out of the object, so one builder serves both mode and level
     * changes; for example, (2, -1) yields an object with physical_id, channel_id and nightvision
     * 2 only.
     */
    private String buildNightVisionJson(int nightVision, int nightLevel) {
        JSONArray array = new JSONArray();
        try {
            JSONObject object = new JSONObject();
            // Uses the same physical_id lookup as buildLightOffJson, with the same fallback and
            // the same "[]" result when passive_device is null.
            String physical_id = deviceItem.physical_id;
            for (AccessItem item : deviceItem.passive_device) {
                if (item.channel_id == channelId) {
                    physical_id = item.physical_id;
                    break;
                }
            }
            object.put("physical_id", physical_id);
            object.put("channel_id", channelId);
            if (nightVision != -1) {
                object.put("nightvision", nightVision);
            }
            if (nightLevel != -1) {
                object.put("night_level", nightLevel);
            }
            array.put(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }
}
