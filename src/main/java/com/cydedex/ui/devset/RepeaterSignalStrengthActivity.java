/*
 * Lets the user view and change a repeater's signal strength among three levels, shown as three
 * buttons with pulsing wave animations. Signal levels 1 to 3 map to button modes 0 to 2.
 * setSignalMode applies a mode to the buttons, the background colour and the detail text. On start
 * the screen shows the level from the intent's DeviceItem, then re-queries the device by
 * physical_id and applies the fresh level. A tap submits the matching level through
 * setDeviceIntParam; on success the new mode is applied, and on failure the mode held before the
 * tap is restored.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.SignalThreeButtonsView;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class RepeaterSignalStrengthActivity extends BaseActivity2 implements SignalThreeButtonsView.OnButtonClickListener
{
    /**
     * The mode shown now, 0 to 2, updated by setSignalMode; onClick passes it as previousMode so a
     * failure can be rolled back.
     */
    private int currentMode = 0;

    private int savedMode = 0;

    private DeviceItem device;

    private ImageView waveView;

    private ImageView waveView2;

    private SignalThreeButtonsView signalButtons;

    private TextView detailText;

    private RelativeLayout containerLayout;

    /**
     * Shared by the load and the submit requests; dismissProgress dismisses it and clears the
     * field.
     */
    private Dialog progressDialog;
    
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        setContentView(R.layout.fragment_repeater_signal_strength_setting);

        mImmersionBar.statusBarColor(R.color.transparent)
                                   .init();

        //获取设备数据
        Intent intent = getIntent();
        if (intent != null)
        {
            // The DeviceItem must come as the extra "device_item"; loadDevice reads its
            // signal_intensity and physical_id.
            device = (DeviceItem)intent.getSerializableExtra("device_item");
        }
        else
        {
            finish();
        }

        initViews();
        bindButtonListener();
        loadDevice();
    }

    private void initViews()
    {
        setTitle(R.string.title_repeater_signal_strength);
        signalButtons = (SignalThreeButtonsView)findViewById(R.id.stbv);
        waveView = (ImageView)findViewById(R.id.iv_repeater_signal_strength_wave);
        waveView2 = (ImageView)findViewById(R.id.iv_repeater_signal_strength_wave2);
        detailText = (TextView)findViewById(R.id.tv_repeater_signal_strength_detail);
        containerLayout = (RelativeLayout)findViewById(R.id.rl_container);
    }

    private void bindButtonListener()
    {
        signalButtons.setOnButtonClickListener(this);
    }

    private void loadDevice()
    {
        // Shows the cached level at once, so the screen has a mode while the query runs.
        applySignalLevel(device.signal_intensity);

        progressDialog = DialogUtils.showLoadingDialog(this);
        DeviceApi.queryDevicesByIds(device.physical_id, new HttpRequestManager.ResultCallback()
        {
            @Override
            public void onHttpResult(int resultCode, final JSONObject result)
            {
                progressDialog.dismiss();
                if (ErrorCodes.isSuccessCode(resultCode))
                {
                    try
                    {
                        // Only the first entry of "data" is used; it is passed to Nson.fromJson
                        // with the existing device, and the level is then read from device again.
                        JSONObject itemJson = result.getJSONArray("data").getJSONObject(0);
                        Nson.fromJson(device, itemJson);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Runs even if parsing threw, and applies whatever level device now holds.
                    applySignalLevel(device.signal_intensity);
                }
                else
                {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });

        // The animations start at once, without waiting for the query.
        startWaveAnimations();
    }

    private void applySignalLevel(int signalLevel)
    {
        // Level to mode: 1 gives 0, 2 gives 1, 3 gives 2; any other value leaves the display
        // unchanged.
        switch (signalLevel)
        {
        case 1:
            setSignalMode(0);
            break;
        case 2:
            setSignalMode(1);
            break;
        case 3:
            setSignalMode(2);
            break;

        default:
            break;
        }
    }

    private void startWaveAnimations()
    {
        waveView.startAnimation(createWaveAnimation());
        // The second wave matches the first but starts 500 ms later, so the two pulses alternate.
        waveView2.startAnimation(createDelayedWaveAnimation());
        createDelayedWaveAnimation();
    }

    private void stopWaveAnimations()
    {
        waveView.clearAnimation();
        waveView2.clearAnimation();
    }

    /********************************* Animations **********************************/
    private AnimationSet createDelayedWaveAnimation()
    {
        // Scales from 1 to 2.5 around the centre while fading from 1 to 0 over 1000 ms, repeating
        // without end; the 500 ms offset, half the duration, puts this wave half a cycle behind
        // createWaveAnimation.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2.5f, 1, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f,
                                                           Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);

        alphaAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1000);
        scaleAnimation.setDuration(1000);
        scaleAnimation.setStartOffset(500);
        alphaAnimation.setStartOffset(500);
        // false lets each child animation keep its own interpolator rather than sharing one.
        AnimationSet animatonSet = new AnimationSet(false);
        animatonSet.addAnimation(alphaAnimation);
        animatonSet.addAnimation(scaleAnimation);

        return animatonSet;
    }

    private AnimationSet createWaveAnimation()
    {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2.5f, 1, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f,
                                                           Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);

        alphaAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1000);
        scaleAnimation.setDuration(1000);
        AnimationSet animatonSet = new AnimationSet(false);
        animatonSet.addAnimation(alphaAnimation);
        animatonSet.addAnimation(scaleAnimation);

        return animatonSet;
    }

    @Override
    public void onClick(int btnIndex)
    {
        // Button 0, 1 or 2 gives level 1, 2 or 3; any other index leaves the level at 0, and that
        // 0 is still submitted.
        int signalLevel = 0;

        switch (btnIndex)
        {
        case 0:
            signalLevel = 1;
            break;
        case 1:
            signalLevel = 2;
            break;
        case 2:
            signalLevel = 3;
            break;

        default:
            break;
        }
        progressDialog = DialogUtils.showLoadingDialog(this);
        // currentMode still holds the mode from before the tap, so it is passed as the rollback
        // target.
        submitSignalMode(btnIndex, currentMode, signalLevel);
    }

    public void setSignalMode(int signalMode)
    {
        // Both mode fields and the button position are updated before the colours and text change.
        signalButtons.setPosition(signalMode);
        currentMode = signalMode;
        savedMode = signalMode;

        // Mode 0 is green with the eco text, 1 blue with balance, 2 purple with strong; other
        // values only move the buttons and set the fields.
        switch (signalMode)
        {
        case 0:
            containerLayout.setBackgroundColor(getResources().getColor(R.color.green_deep));
            detailText.setText(R.string.txt_repeater_signal_strength_eco_detail);
            break;
        case 1:
            containerLayout.setBackgroundColor(getResources().getColor(R.color.blue));
            detailText.setText(R.string.txt_repeater_signal_strength_balance_detail);
            break;
        case 2:
            containerLayout.setBackgroundColor(getResources().getColor(R.color.purple));
            detailText.setText(R.string.txt_repeater_signal_strength_strong_detail);
            break;

        default:
            break;
        }

        signalButtons.invalidate();
    }

    public void submitSignalMode(final int signalMode, final int previousMode, final int signalLevel)
    {
        // Sends the level under the key "signal_intensity"; the callback dismisses the dialog
        // before anything else.
        DeviceApi.setDeviceIntParam(device, "signal_intensity", signalLevel, new HttpCallbacks.ResultCallback()
        {
            @Override
            public void onResult(int resultCode)
            {
                dismissProgress();

                if (ErrorCodes.isSuccessCode(resultCode))
                {
                    // Uses the same level-to-mode mapping as applySignalLevel, then shows a
                    // success toast.
                    switch (signalLevel)
                    {
                    case 1:
                        setSignalMode(0);
                        break;
                    case 2:
                        setSignalMode(1);
                        break;
                    case 3:
                        setSignalMode(2);
                        break;

                    default:
                        break;
                    }

                    ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                }
                else
                {
                    // Example: mode 1 is shown, the user taps button 2, the request fails, and the
                    // screen returns to mode 1 with the blue background.
                    setSignalMode(previousMode);
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);

                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears both wave animations when the screen is destroyed.
        stopWaveAnimations();
    }

    private void dismissProgress()
    {
        // Nulling the field makes a second call do nothing.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
