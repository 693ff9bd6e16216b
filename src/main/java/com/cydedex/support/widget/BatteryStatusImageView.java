/*
 * Shows a battery gauge built from an inflated layout: one image for the charge level and one
 * charging bolt that is shown or hidden. setChargingLevel and setChargingStatus each change one
 * part. setChargingLevelAndStatus changes both and also hides the gauge for an unsupported
 * battery. setBatteryLevel separately makes the whole view blink by chaining two alpha animations
 * that restart each other until stopGleam clears the shared isGleam flag.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.data.BatteryLevel;

/**
 * 电池View(闪电符号，电池电量图片)
 */
public class BatteryStatusImageView extends LinearLayout {

    private ImageView mIvBatteryLevel;
    private ImageView mIvBatteryCharging;

    private Animation animationIn;
    private Animation animationOut;
    /**
     * Shared with both animation listeners; while it is true, each finished fade starts the
     * opposite one.
     */
    private boolean isGleam = false; // 默认值

    public BatteryStatusImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout is inflated without a parent and then added, so its root takes this
        // LinearLayout's default layout parameters rather than any from its XML.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_battery_status, null);
        mIvBatteryLevel = (ImageView) view.findViewById(R.id.iv_battery_level);
        mIvBatteryCharging = (ImageView) view.findViewById(R.id.iv_battery_status_charging);
        addView(view);
    }

    public BatteryStatusImageView(Context context) {
        this(context, null);
    }

    public BatteryStatusImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 修改电池电量显示图片，并重新渲染画面
     * 
     * @param batteryLevel 电池电量等级
     */
    public void setChargingLevel(BatteryLevel batteryLevel) {
        // batteryLevel must not be null, since switching on a null enum throws
        // NullPointerException. Values not listed, such as UNSUPPORT, leave the image unchanged.
        // This method never sets visibility, so an image hidden by UNSUPPORT stays hidden.
        switch (batteryLevel) {
            case FULL:
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_full);
                break;
            case HIGH_80:
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_high_80);
                break;
            case HIGH_75:
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_high_75);
                break;
            case HIGH_50:
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_high_50);
                break;
            case LOW: // low
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_low);
                break;
            case EMPTY:
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_urgent);
                break;
        }
        invalidate();
    }

    /**
     * 修改电池充电状态，是否显示“充电闪电标志”
     * 
     * @param isCharging 是否正在充电
     */
    public void setChargingStatus(boolean isCharging) {
        // Only the bolt changes here; a level image hidden earlier by UNSUPPORT stays hidden.
        mIvBatteryCharging.setVisibility(isCharging ? VISIBLE : GONE);
        invalidate();
    }

    /***
     * 设置电池电量及充电状态.
     * 
     * @param isCharging
     * @param batteryLevel
     */
    public void setChargingLevelAndStatus(BatteryLevel batteryLevel, boolean isCharging) {
        // The bolt is set first so the UNSUPPORT case below can override it. Every supported level
        // makes the level image visible again, undoing an earlier UNSUPPORT.
        mIvBatteryCharging.setVisibility(isCharging ? VISIBLE : GONE);
        switch (batteryLevel) {
            case FULL:
                mIvBatteryLevel.setVisibility(View.VISIBLE);
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_full);
                break;
            case HIGH_80:
                mIvBatteryLevel.setVisibility(View.VISIBLE);
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_high_80);
                break;
            case HIGH_75:
                mIvBatteryLevel.setVisibility(View.VISIBLE);
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_high_75);
                break;
            case HIGH_50:
                mIvBatteryLevel.setVisibility(View.VISIBLE);
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_high_50);
                break;
            case LOW: // low
                mIvBatteryLevel.setVisibility(View.VISIBLE);
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_low);
                break;
            case EMPTY:
                mIvBatteryLevel.setVisibility(View.VISIBLE);
                mIvBatteryLevel.setImageResource(R.drawable.icon_battery_level_urgent);
                break;
            case UNSUPPORT:
                mIvBatteryLevel.setVisibility(View.GONE);
                mIvBatteryCharging.setVisibility(View.GONE);//如果电池不支持,充电水印也不显示
                break;
            default:
                break;
        }
        invalidate();
    }

    public void setBatteryLevel(int level) {
        // Only level 3 starts blinking, and any other value stops it; each call with 3 builds a
        // new pair of animations and replaces the stored pair.
        if (level == 3) {
            isGleam = true;
            // animationIn fades from opaque to transparent and animationOut fades back, each
            // lasting 500 ms with accelerating speed, so one blink cycle takes one second.
            animationIn = getAlphaAnimationIn();
            animationOut = getAlphaAnimationOut();
            animationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Ending one fade starts the other, which forms an endless loop that only
                    // isGleam breaks.
                    if (isGleam) {
                        BatteryStatusImageView.this.startAnimation(animationIn);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            animationIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isGleam) {
                        BatteryStatusImageView.this.startAnimation(animationOut);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            this.setAnimation(animationIn);
            this.setAnimation(animationOut);
        } else {
            stopGleam();
        }

    }

    public void stopGleam() {
        // The flag is cleared before cancelling, so an end callback raised by the cancel cannot
        // start the other fade again.
        isGleam = false;
        if (animationIn != null) {
            animationIn.cancel();
        }
        if (animationOut != null) {
            animationOut.cancel();
        }
    }

    private Animation getAlphaAnimationIn() {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(500);
        return animation;
    }

    private Animation getAlphaAnimationOut() {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(500);
        return animation;
    }
}
