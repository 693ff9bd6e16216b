/*
 * Shows and sets the lamp brightness of the DeviceItem held by the hosting LightControlActivity.
 * The device stores brightness as 0–255, while BrightnessBar works in fractions. showBrightness
 * scales the value down when the view is created. onBrightnessChanged scales it back up when a
 * drag finishes, sends it through DeviceApi.setDeviceIntParamById, and writes it into the device
 * item only on success.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.lightcolor.BrightnessBar;

public class WhiteLightFragment extends SwipeBackFragment implements BrightnessBar.OnBrightnessChangedListener {
    private View contentView;
    private TextView brightnessText;
    private BrightnessBar brightnessBar;


    private Dialog progressDialog;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        contentView = inflater.inflate(R.layout.fragment_white_light, container, false);
        // Views must be found and the listener attached before showBrightness sets the bar from the
        // device value.
        findViews();
        showBrightness();
        return contentView;
    }

    private void showBrightness() {
        DeviceItem deviceItem = ((LightControlActivity) getActivity()).getDeviceItem();
        // For example, 128 gives about 0.502 and a "50%" label. The value is kept within 0.01–1,
        // so a stored 300 shows as full and a stored 0 is raised to 0.01.
        float brightness = ((float) deviceItem.light_brightness) / 255;
        if (brightness > 1) {
            brightness = 1;
        } else if (brightness < 0.01) {
            brightness = 0.01f;
        }
        brightnessBar.setBrightness(brightness);

        brightnessText.setText(String.format("%s%%", getString(R.string.text_color_fragment_brightness, "" + (int) (brightness * 100))));
    }

    private void findViews() {
        brightnessText = (TextView) contentView.findViewById(R.id.tv_brightness);
        brightnessBar = (BrightnessBar) contentView.findViewById(R.id.bb_brightness);
        setListeners();
    }

    private void setListeners() {
        brightnessBar.setOnBrightnessChangedListener(this);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onBrightnessChanged(float brightness, boolean bFinished) {
        Logger.info("aaa", "------------------------     " + brightness);
        // The label updates on every change, but a request is sent only when bFinished is true.
        brightnessText.setText(String.format("%s%%", getString(R.string.text_color_fragment_brightness, "" + (int) (brightness * 100))));

        if (bFinished) {
            final DeviceItem deviceItem = ((LightControlActivity) getActivity()).getDeviceItem();
            // Adding 0.5 before truncation rounds to the nearest integer; for example, 0.5 gives
            // 127.5, which becomes 128.
            final float real = brightness * 255;
            progressDialog = DialogUtils.showLoadingDialog(getContext());
            DeviceApi.setDeviceIntParamById(deviceItem.physical_id, "light_brightness", (int) (real + 0.5), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (progressDialog != null) {
                        // The field is cleared so it no longer refers to the dismissed dialog.
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (ErrorCodes.isSuccessCode(result)) {
                        // On failure the device item keeps its old value and no message is shown.
                        deviceItem.light_brightness = (int) (real + 0.5);
                    }
                }
            });
        }
    }
}
