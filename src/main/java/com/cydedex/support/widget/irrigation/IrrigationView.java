/*
 * Shows a minute count from 0 to 60 that plus and minus icons step by one, and mirrors it as a
 * percentage on an IrrigationPanel. Taps go through onClick to setMin(boolean, boolean), which
 * clamps the count, updates panel and text at once and notifies the listener. setMin(int) sets a
 * value directly with a count-up animation. Both paths share mMode-free state in mMin and cancel
 * mProgressAnimator before writing new text.
 */
package com.cydedex.support.widget.irrigation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;

public class IrrigationView extends FrameLayout implements View.OnClickListener {

    private ValueAnimator mProgressAnimator;
    private IrrigationPanel mPanel;
    private TextView mTvValue;
    private ImageView mIvPlus;
    private ImageView mIvMinus;

    /**
     * Current minute count; the click path keeps it within 0 to 60.
     */
    private int mMin = 0;
    private OnValueChangeListener mListener;

    public interface OnValueChangeListener{
        public void onValueChange(int min);
    }

    public IrrigationView(Context context) {
        this(context,null);
    }

    public IrrigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public IrrigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation must come before the findViewById lookups below, which would otherwise find
        // nothing.
        View.inflate(getContext(), R.layout.layout_irrigation_view, this);

        mPanel = (IrrigationPanel)findViewById(R.id.panel);
        mTvValue = (TextView)findViewById(R.id.tv_value);
        mIvPlus  = (ImageView)findViewById(R.id.iv_plus);
        mIvMinus = (ImageView)findViewById(R.id.iv_minus);
        mIvMinus.setOnClickListener(this);
        mIvPlus.setOnClickListener(this);

    }

    private int getMinFromPercent(int percent){
        return percent * 60 / 100;
    }

    private int getPercentFromMin(int min){
        // Integer division truncates: 30 min gives 50, while 7 min gives 700 / 60 = 11.
        return min * 100 / 60;
    }

    /**
     * Counts the text from 0 up to progress over duration ms, slowing near the end; cancelling the
     * previous animator first keeps two animations from writing the text at once.
     */
    private void setAnimation(int progress, int duration) {
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
        mProgressAnimator = ValueAnimator.ofInt(0, progress);
        mProgressAnimator.setDuration(duration);
        mProgressAnimator.setTarget(progress);
        mProgressAnimator.setInterpolator(new DecelerateInterpolator());
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int min = (Integer) animation.getAnimatedValue();
                mTvValue.setText(String.valueOf(min));
            }
        });
        mProgressAnimator.start();
    }

    private void setMin(boolean animation, boolean increase){
        // At a bound the step is dropped and the listener is not called, e.g. plus at 60 does
        // nothing.
        if ((increase && mMin >= 60) || (!increase && mMin <=0)){
            return;
        }else if (increase){
            mMin++;
        }else{
            mMin--;
        }
        mPanel.setPercent(getPercentFromMin(mMin),animation);
        if (animation){
            setAnimation(mMin,2000);
        }else{
            // Cancel so a running count-up cannot later overwrite the value written below.
            if (mProgressAnimator != null) {
                mProgressAnimator.cancel();
            }
            mTvValue.setText(String.valueOf(mMin));
        }
        if (mListener != null){
            mListener.onValueChange(mMin);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_minus:
                setMin(false,false);
                break;
            case R.id.iv_plus:
                setMin(false,true);
                break;
            default:
                break;
        }
    }

    /**
     * Accepts 1 to 60 only and ignores other values; unlike the click path it animates and does
     * not notify the listener.
     */
    public void setMin(int value){
        if (value > 0 && value <= 60){
            mMin = value;
            mPanel.setPercent(getPercentFromMin(mMin), true);
            setAnimation(mMin,2000);
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener mListener) {
        this.mListener = mListener;
    }


}
