/*
 * Lets the user pick one of three frame rates, 10, 20 or 25, for a device through a three-button
 * control. The cached device value is shown at once. A fresh query then merges the server copy
 * into the device and selects again. updateSelection keeps currentFrameRate and the selected
 * button in step. A click maps the button to a rate and saves it only when it differs from
 * currentFrameRate; the reply either confirms the new selection or restores the previous one.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.ThreeButtonsView;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * 帧率设置
 */
public class FrameRateSettingFragment extends SwipeBackFragment implements ThreeButtonsView.OnButtonClickListener {

    private ThreeButtonsView buttonsView;
    private DeviceItem device;
    private Dialog loadingDialog = null;
    /**
     * The last rate applied to the buttons, 0 until loadFrameRate runs. It lets onClick skip saves
     * that change nothing and lets a failed save restore the old button.
     */
    private int currentFrameRate = 0;

    public static FrameRateSettingFragment newInstance(DeviceItem item) {
        FrameRateSettingFragment fragment = new FrameRateSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_frame_rate_setting, container, false);
    }

    @Override
    protected void initViews() {
        // Views must be bound first, because loadFrameRate selects a button straight away.
        findViews();
        loadFrameRate();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    private void findViews() {
        setTitleRes(R.string.txt_setting_item_frame_rate);
        buttonsView = (ThreeButtonsView) findView(R.id.tbv_sound_detection_sensitivity);
        buttonsView.setOnButtonClickListener(this);
    }

    private void loadFrameRate() {
        // The cached value is shown before the request, so the screen has a selection while the
        // dialog is up.
        updateSelection(device.frame_rate);
        loadingDialog = DialogUtils.showLoadingDialog(activity);
        // 每次进来都获取设备的帧率，用以获取最新的
        DeviceApi.queryDevicesByIds(device.physical_id, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int error_code, JSONObject data) {
                loadingDialog.dismiss();
                if (ErrorCodes.isSuccessCode(error_code)) {
                    try {
                        // The reply's "data" array is read for its first element, whose fields are
                        // copied over the in-memory device.
                        JSONObject result = data.getJSONArray("data").getJSONObject(0);
                        Nson.fromJson(device, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateSelection(device.frame_rate);
                } else {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    private void updateSelection(int rate) {
        currentFrameRate = rate;
        // 10 selects button 0 and 25 selects button 2; 20 and any other value select button 1.
        // currentFrameRate keeps the raw value, so with a stored 15 the middle button shows, yet
        // tapping it still saves 20.
        switch (rate) {
            case 10:
                selectButton(0);
                break;
            case 20:
            default:
                selectButton(1);
                break;
            case 25:
                selectButton(2);
                break;
        }
    }

    public void selectButton(int position) {
        buttonsView.setPosition(position);
    }

    @Override
    public void onClick(int which) {
        // The starting value of 10 covers any button index outside 0 to 2.
        int newRate = 10;
        switch (which) {
            case 0:
                newRate = 10;
                break;
            case 1:
                newRate = 20;
                break;
            case 2:
                newRate = 25;
                break;
        }

        // Tapping the rate that is already selected sends nothing and shows no dialog.
        if (newRate != currentFrameRate) {
            loadingDialog = DialogUtils.showLoadingDialog(activity);
            saveFrameRate(newRate);
        }
    }

    public void saveFrameRate(final int frameRate) {
        DeviceApi.setDeviceIntParam(device, "frame_rate", frameRate, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int error_code) {
                dismissLoadingDialog();
                if (ErrorCodes.isSuccessCode(error_code)) {
                    // Only the three known rates change the selection; every rate sent from
                    // onClick is one of them.
                    switch (frameRate) {
                        case 10:
                        case 20:
                        case 25:
                            updateSelection(frameRate);
                            break;
                        default:
                            break;
                    }
                    ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                } else {
                    // currentFrameRate still holds the old rate after a failure, so this puts the
                    // previous button back.
                    updateSelection(currentFrameRate);
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
