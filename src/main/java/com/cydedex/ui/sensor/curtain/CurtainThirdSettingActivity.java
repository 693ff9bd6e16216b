/*
 * Drives a curtain control screen. It reads hub and device identifiers from the launching intent,
 * asks the server for the device's access record to pick the starting curtain frame, and sends
 * open, stop or close commands when the matching buttons are tapped. Each command first starts or
 * stops a looping frame animation on the curtain image. It then posts a one-element JSON array,
 * built by buildCommandJson, through DeviceApi.bindDevicesToHubById. When the server answers, the
 * open and close handlers stop the animation and pin the final frame before showing a toast. The
 * animators are kept in fields so stopAnimation can cancel whichever one is running, and every
 * handler relies on initViewsAndEvents having bound the views first.
 */
package com.cydedex.ui.sensor.curtain;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurtainThirdSettingActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * Two layered images whose drawable is swapped frame by frame; the curtain image follows the
     * access record and the curtain buttons, and the sheer image moves only through the "Sheer"
     * tag of startAnimation.
     */
    private ImageView curtainImage, sheerImage;// curtainView
    private ImageView curtainOpenButton, curtainStopButton, curtainCloseButton;
    private ImageView sheerOpenButton, sheerStopButton, sheerCloseButton;
    private String deviceId;
    private int deviceType;
    /**
     * First entry of the access query result; null until loadAccessItem succeeds with a non-empty
     * list, and refreshCurtainIcon does nothing while it is null.
     */
    private AccessItem accessItem;
    /**
     * Running frame animators, or null when none runs for that image; stopAnimation cancels and
     * clears them.
     */
    private ObjectAnimator curtainAnimator, sheerAnimator;
    private String hubId;
    private int hubType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        // The layout must be set before bindViews, since every findViewById there searches it.
        setContentView(R.layout.activity_curtain_third_setting);
        mImmersionBar.statusBarColor(R.color.transparent)
                .init();
        setTitle(R.string.title_device_list_functon_curtain);
        // Views are bound and listeners attached before the access query is sent, so its callback
        // and any click find the image fields already set.
        bindViews();
        bindClickListeners();
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("extra_device_id");
        // Missing integer extras fall back to -1 and missing strings to null; all four values are
        // passed unchanged to every server call below.
        deviceType = intent.getIntExtra("extra_device_type", -1);
        hubId = intent.getStringExtra("extra_device_hub_id");
        hubType = intent.getIntExtra("extra_device_hub_type", -1);
        loadAccessItem();
    }

    private void bindViews() {
        curtainImage = (ImageView) findViewById(R.id.iv_curtain_curtain);
        sheerImage = (ImageView) findViewById(R.id.iv_curtain_sheer);
        curtainOpenButton = (ImageView) findViewById(R.id.iv_curtain_open);
        curtainStopButton = (ImageView) findViewById(R.id.iv_curtain_stop);
        curtainCloseButton = (ImageView) findViewById(R.id.iv_curtain_close);
        sheerOpenButton = (ImageView) findViewById(R.id.iv_sheer_open);
        sheerStopButton = (ImageView) findViewById(R.id.iv_sheer_stop);
        sheerCloseButton = (ImageView) findViewById(R.id.iv_sheer_close);
        // Default frames shown until the access record arrives: curtain frame 4, between frame 1
        // (shown after open) and frame 7 (shown after close), and sheer frame 6.
        curtainImage.setImageResource(R.drawable.anim_curtain_curtain_4);
        sheerImage.setImageResource(R.drawable.anim_curtain_sheer_6);
    }

    private void bindClickListeners() {
        curtainOpenButton.setOnClickListener(this);
        curtainStopButton.setOnClickListener(this);
        curtainCloseButton.setOnClickListener(this);
        sheerOpenButton.setOnClickListener(this);
        sheerStopButton.setOnClickListener(this);
        sheerCloseButton.setOnClickListener(this);
    }

    /**
     * Fetches the device's access records for this hub and device. A successful reply with a null
     * or empty list closes the screen, and a failed reply only shows an error toast and leaves the
     * default frames in place.
     */
    public void loadAccessItem() {
        DeviceApi.queryPassiveAccess(hubId, hubType, deviceId, deviceType, new HttpCallbacks.ModelListCallback<AccessItem>() {

            @Override
            public void onResult(int state, List<AccessItem> list) {
                if (ErrorCodes.isSuccessCode(state)) {
                    Logger.log("mDeviceId="+deviceId);

                    if (list != null && list.size() > 0) {
                        // Only the first record is used; any further entries are ignored.
                        accessItem = list.get(0);
                        refreshCurtainIcon();
                    } else
                        finish();
                } else {

                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }
    private void refreshCurtainIcon() {
        if (accessItem != null) {

            // Maps the stored mode onto the frames the command replies pin: mode 1 shows frame 1,
            // as after an open (which sends mode 1), and mode 2 shows frame 7, as after a close
            // (which sends mode 2); any other mode keeps the frame already set.
            switch(accessItem.curtain_mode){
                case 1:
                    curtainImage.setImageResource(R.drawable.anim_curtain_curtain_1);break;
                case 2:
                    curtainImage.setImageResource(R.drawable.anim_curtain_curtain_7);break;
                default:break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_curtain_open:
                //curtain
                startAnimation("Curtain",0);
                // Open: the animation was started with ifOpen 0, which animates 7 down toward 0,
                // and the command carries curtain_mode 1.
                DeviceApi.bindDevicesToHubById(hubId, hubType,buildCommandJson(1), new HttpCallbacks.ResultCallback() {

                    @Override
                    public void onResult(int state) {
                        // Runs for either result, so a failed command still stops the animation
                        // and shows frame 1; only the toast tells success from failure.
                        stopAnimation("Curtain");
                        curtainImage.setImageResource(R.drawable.anim_curtain_curtain_1);
                        if (ErrorCodes.isSuccessCode(state)) {
                            ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(state));
                        }
                    }
                });
                break;
            case R.id.iv_curtain_stop:
                // Stop cancels the animation at once, leaving whichever frame was last drawn, and
                // sends curtain_mode 0; the reply only chooses the toast.
                stopAnimation("Curtain");
                DeviceApi.bindDevicesToHubById(hubId, hubType,buildCommandJson(0), new HttpCallbacks.ResultCallback() {

                    @Override
                    public void onResult(int state) {
                        if (ErrorCodes.isSuccessCode(state)) {
                            ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(state));
                        }
                    }
                });
                break;
            case R.id.iv_curtain_close:
                startAnimation("Curtain",1);
                // Close: ifOpen 1 animates 1 up toward 8, and the command carries curtain_mode 2.
                DeviceApi.bindDevicesToHubById(hubId, hubType,buildCommandJson(2), new HttpCallbacks.ResultCallback() {

                    @Override
                    public void onResult(int state) {
                            // As with open, both outcomes stop the animation and pin frame 7.
                            stopAnimation("Curtain");
                            curtainImage.setImageResource(R.drawable.anim_curtain_curtain_7);
                        if (ErrorCodes.isSuccessCode(state)) {
                            ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(state));
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Builds the request body as a JSON array holding one object; for example, device "d1" and
     * mode 2 give [{"physical_id":"d1","curtain_mode":2}]. If a put throws, the trace is printed
     * and the returned array may be the empty "[]".
     */
    private String buildCommandJson(int curtainMode) {
        JSONArray devJsonArray = new JSONArray();
        try {
            JSONObject devJsonObject = new JSONObject();

                devJsonObject.put("physical_id", deviceId);
                devJsonObject.put("curtain_mode", curtainMode);
                devJsonArray.put(devJsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return devJsonArray.toString();
    }

    /**
     * Starts a looping frame animation for the image chosen by the tag, "Curtain" or "Sheer"; any
     * other tag does nothing. A non-zero ifOpen animates the value from 1 to 8, zero animates it
     * from 7 to 0, and each pass lasts 2500 ms.
     */
    public void startAnimation(String string,int ifOpen){
        int start,stop;
        // Values 0 and 8 have no frame in setFrameImage, so at the end of a pass the image holds
        // frame 1 or 7; for example, ifOpen 0 draws 7, 6, ... 1 and then keeps 1 until the pass
        // restarts at 7.
        if(ifOpen != 0){
            start = 1;
            stop = 8;
        }else{
             start = 7;
             stop = 0;
        }

        if (string.equals("Curtain")) {
            stopAnimation("Curtain");
            // The property's setter turns each animated integer into a drawable through
            // setFrameImage; start and end values are passed explicitly, and the getter just
            // returns null.
            curtainAnimator = ObjectAnimator.ofInt(curtainImage, new Property<ImageView, Integer>(Integer.class, "Curtain") {
                @Override
                public Integer get(ImageView object) {
                    return null;
                }

                @Override
                public void set(ImageView object, Integer value) {
                    setFrameImage(object, value, "Curtain");
                }
            }, new int[]{start, stop});
            // The animation repeats with no end, so only stopAnimation ends it. Calling start
            // again cancels the earlier animator before the field is replaced.
            curtainAnimator.setDuration(2500);
            curtainAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            curtainAnimator.start();
        } else if (string.equals("Sheer")) {
            // Same range, timing and looping as the curtain branch, drawing from the sheer
            // drawable set.
            sheerAnimator = ObjectAnimator.ofInt(sheerImage, new Property<ImageView, Integer>(Integer.class, "Sheer") {
                @Override
                public Integer get(ImageView object) {
                    return null;
                }

                @Override
                public void set(ImageView object, Integer value) {
                    setFrameImage(object, value, "Sheer");
                }
            }, new int[]{start, stop});
            sheerAnimator.setDuration(2500);
            sheerAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            sheerAnimator.start();
        }

    }

    /**
     * Shows frame 1 to 7 of the drawable set named by the tag. Any other value, including the 0
     * and 8 reached at the ends of a pass, and any other tag leave the image unchanged.
     */
    private void setFrameImage(ImageView imageView, Integer value, String string) {

        switch (value) {
            case 1:
                if (string.equals("Curtain")) imageView.setImageResource(R.drawable.anim_curtain_curtain_1);
                else if (string.equals("Sheer")) imageView.setImageResource(R.drawable.anim_curtain_sheer_1);
                break;
            case 2:
                if (string.equals("Curtain")) imageView.setImageResource(R.drawable.anim_curtain_curtain_2);
                else if (string.equals("Sheer")) imageView.setImageResource(R.drawable.anim_curtain_sheer_2);
                break;
            case 3:
                if (string.equals("Curtain")) imageView.setImageResource(R.drawable.anim_curtain_curtain_3);
                else if (string.equals("Sheer")) imageView.setImageResource(R.drawable.anim_curtain_sheer_3);
                break;
            case 4:
                if (string.equals("Curtain")) imageView.setImageResource(R.drawable.anim_curtain_curtain_4);
                else if (string.equals("Sheer")) imageView.setImageResource(R.drawable.anim_curtain_sheer_4);
                break;
            case 5:
                if (string.equals("Curtain")) imageView.setImageResource(R.drawable.anim_curtain_curtain_5);
                else if (string.equals("Sheer")) imageView.setImageResource(R.drawable.anim_curtain_sheer_5);
                break;
            case 6:
                if (string.equals("Curtain")) imageView.setImageResource(R.drawable.anim_curtain_curtain_6);
                else if (string.equals("Sheer")) imageView.setImageResource(R.drawable.anim_curtain_sheer_6);
                break;
            case 7:
                if (string.equals("Curtain")) imageView.setImageResource(R.drawable.anim_curtain_curtain_7);
                else if (string.equals("Sheer")) imageView.setImageResource(R.drawable.anim_curtain_sheer_7);
                break;
            default:break;
        }
    }

    /**
     * Cancels and clears the animator for the given tag; the image keeps whatever frame was last
     * set, and a call with no animator running does nothing.
     */
    public void stopAnimation(String string) {
        if(string.equals("Curtain")){
            if(curtainAnimator != null) {
                curtainAnimator.cancel();
                curtainAnimator = null;
            }
        }
        if(string.equals("Sheer")){
            if(sheerAnimator != null){
                sheerAnimator.cancel();
                sheerAnimator = null;
            }
        }
    }

}
