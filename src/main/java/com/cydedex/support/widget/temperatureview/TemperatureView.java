/*
 * Combines a TemperaturePanel with a value label, a caption and plus and minus buttons in one
 * inflated layout. A click reads the panel's current percent and steps it by one within limits
 * that depend on TextUtil.getLanguageType. It then pushes the new value to the panel and label
 * through setPercent and reports it with mUnit to the OnValueChangeListener. setEnable swaps icon
 * and colour sets, mirrors the enabled flag into selected state and blanks the readout when
 * disabling.
 */
package com.cydedex.support.widget.temperatureview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;

/**
 * Function: 温度控制控件
 */
public class TemperatureView extends FrameLayout implements View.OnClickListener {

    /**
     * Sent unchanged to the listener on each click; setUnit only stores it.
     */
    private int mUnit = UNIT_FAHRENHEIT;
    public static final int UNIT_DEGREE = 0;
    public static final int UNIT_FAHRENHEIT = 1;
    private static final int TYPE_VALUE = 0;
    private static final int TYPE_TEXT = 1;

    private TemperaturePanel mPanel;
    private TextView mTvValue;
    private TextView mTvText;
    private TextView mTvUnit;
    private ImageView mIvPlus;
    private ImageView mIvMinus;

    /**
     * onClick refreshes this from the panel before stepping, so a step starts from the value the
     * panel holds.
     */
    private int mPercent;
    private int mText;
    /**
     * When false, onClick ignores both buttons.
     */
    private boolean mEnable = true;

    /**
     * mValueAnimator holds only value-label animations, so setPercent can cancel them without
     * touching caption animations.
     */
    private ValueAnimator mProgressAnimator;
    private ValueAnimator mValueAnimator;
    private OnValueChangeListener mListener;

    public TemperatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TemperatureView(Context context) {
        this(context, null);
    }

    public TemperatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        inflate(getContext(), R.layout.media_layout_percent_view, this);
        initViews();
        initListeners();
    }

    private void initViews() {
        mPanel = (TemperaturePanel) findViewById(R.id.panel);
        mTvValue = (TextView) findViewById(R.id.tv_value);
        mTvUnit = (TextView) findViewById(R.id.tv_unit);
        mTvText = (TextView) findViewById(R.id.tv_text);
        mIvPlus = (ImageView) findViewById(R.id.iv_plus);
        mIvMinus = (ImageView) findViewById(R.id.iv_minus);
        invalidate();
    }

    private void initListeners() {
        mIvMinus.setOnClickListener(this);
        mIvPlus.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mEnable) {
            // Reading from the panel picks up whatever value a running panel animation has
            // reached.
            mPercent = mPanel.getPercent();

            switch (v.getId()) {
                case R.id.iv_plus:

                    // When getLanguageType returns 2, plus stops at 37: at 37 the click returns
                    // without updating or notifying, and above 37 the value is clamped to 37
                    // instead of incremented. A return of 1 works the same way with 98, and other
                    // results have no upper limit.
                    if (TextUtil.getLanguageType() == 2) {
                        if (mPercent == 37) {
                            return;
                        } else if (mPercent > 37) {
                            mPercent = 37;
                            break;
                        }

                    }
                    if (TextUtil.getLanguageType() == 1) {
                        if (mPercent == 98) {
                            return;
                        } else if (mPercent > 98) {
                            mPercent = 98;
                            break;
                        }
                    }

                    mPercent++;
                    break;
                case R.id.iv_minus:


                    // Minus mirrors this with floors of 15 for type 2 and 59 for type 1; for
                    // example, type 1 at 50 jumps up to 59 instead of going to 49.
                    if (TextUtil.getLanguageType() == 2) {
                        if (mPercent == 15) {
                            return;
                        } else if (mPercent < 15) {
                            mPercent = 15;
                          break;
                        }
                    }
                    if (TextUtil.getLanguageType() == 1) {
                        if (mPercent == 59) {
                            return;
                        } else if (mPercent < 59) {
                            mPercent = 59;
                            break;
                        }
                    }
                    mPercent--;
                    break;
            }
            setPercent(mPercent, false);

            // Notified only after the views are updated, and not at all on the early returns
            // above.
            if (mListener != null) {
                mListener.onValueChange(mPercent, mUnit);
            }
        }
    }

    /**
     * 设置进度（带动画效果）
     *
     * @param percent 百分比：0~100
     */
    public void setPercent(int percent, boolean isAnimation) {
        // Stops an earlier label count-up so it cannot overwrite the new value; the panel cancels
        // its own percent animation.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        mPercent = percent;
        mPanel.setPercent(mPercent, isAnimation);
        if (isAnimation) {
            setAnimation(mPercent, 2000, TYPE_VALUE);
        } else {
            mTvValue.setText("" + mPercent);
        }
    }

    /**
     * 设置文字
     */
    public void setText(int text, boolean isAnimation) {
        mText = text;
        if (isAnimation) {
            setAnimation(mText, 2000, TYPE_TEXT);
        } else {
            // Caption is the string resource formatted with the value, and the animated path
            // counts it up from 0 instead.
            mTvText.setText(ResourceHelper.getStringFormat(R.string.txt_thermostat_main_mins_to,mText));
        }

    }

    /**
     * Builds a new decelerating animator from 0 to the target, and each update writes either the
     * value label or the formatted caption.
     */
    private void setAnimation(int text, int duration, final int type) {
        mProgressAnimator = ValueAnimator.ofInt(0, text);
        if (type == TYPE_VALUE) {
            mValueAnimator = mProgressAnimator;
        }
        mProgressAnimator.setDuration(duration);
        mProgressAnimator.setTarget(text);
        mProgressAnimator.setInterpolator(new DecelerateInterpolator());
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int v = (Integer) animation.getAnimatedValue();
                if (type == TYPE_VALUE) {
                    mTvValue.setText("" + v);
                } else {
                    mTvText.setText(ResourceHelper.getStringFormat(R.string.txt_thermostat_main_mins_to,v));
                }
            }
        });
        mProgressAnimator.start();
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    public interface OnValueChangeListener {
        void onValueChange(int percent, int unit);
    }

    /**
     * 设置是否可用
     *
     * @param enable
     */
    public void setEnable(boolean enable,boolean isCutOff) {
        mEnable = enable;
        // isCutOff picks the heat icons and orange selectors; otherwise the default icons and
        // accent selectors are used.
        if (isCutOff) {
            mIvPlus.setImageResource(R.drawable.icon_thermostat_percentview_plus_heat);
            mIvMinus.setImageResource(R.drawable.icon_thermostat_percentview_minus_heat);
            mTvValue.setTextColor(ResourceHelper.getAppResources().getColorStateList(R.color.color_selector_orange_gray_));
            mTvUnit.setTextColor(ResourceHelper.getAppResources().getColorStateList(R.color.color_selector_orange_gray_));
        }else {
            mIvPlus.setImageResource(R.drawable.icon_thermostat_percentview_plus);
            mIvMinus.setImageResource(R.drawable.icon_thermostat_percentview_minus);
            mTvValue.setTextColor(ResourceHelper.getAppResources().getColorStateList(R.color.color_selector_accent_gray_));
            mTvUnit.setTextColor(ResourceHelper.getAppResources().getColorStateList(R.color.color_selector_accent_gray_));
        }


        // Selected state follows enable, so the colour state lists set above can switch colours.
        mIvPlus.setSelected(enable);
        mIvMinus.setSelected(enable);
        mTvValue.setSelected(enable);
        mTvUnit.setSelected(enable);




        // setPercent(0, false) clears the panel's coloured ticks and writes 0 to the label, so
        // "--" and the empty caption must be set after it.
        if (!enable) {
            // 默认“没开”灰色
            setPercent(0, false);
            mTvValue.setText("--");
            mTvText.setText("");
        }
    }

    /**
     * 设置单位
     *
     * @param unit
     */
    public void setUnit(int unit) {
        mUnit = unit;
    }

    public void setLineColor(int highColor, int lowColor) {
        // High colour comes first, matching the panel's setLineColor.
        mPanel.setLineColor(highColor, lowColor);
    }


}
