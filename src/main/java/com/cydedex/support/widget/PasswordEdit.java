/*
 * EditText for passwords with an eye icon as its right compound drawable. init() sets a password
 * input type and starts with the text hidden. A tap released on the icon flips mIsPasswordShow,
 * and showPassword then swaps both the icon and the transformation method. setShakeAnimation
 * attaches a short shake built by shakeAnimation.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import com.cydedex.R;

/**
 * 密码输入框,可以通过点击眼睛从显密码转换
 */
public class PasswordEdit extends AppCompatEditText {

    private Drawable mRightDrawable;
    private boolean mIsPasswordShow = false;
    public PasswordEdit(Context context) {
        super(context);
        init();
    }

    public PasswordEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasswordEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }



    private void init() {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        showPassword(false);
    }


    private void showPassword(boolean visible) {
        if (visible) {
            mRightDrawable = getResources().getDrawable(R.drawable.eye_open);
            setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mRightDrawable = getResources().getDrawable(R.drawable.eye_close);
            setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // setCompoundDrawables draws with the bounds it is given, so the icon's intrinsic size is
        // set first. The other three drawables are kept as they were.
        mRightDrawable.setBounds(0, 0, mRightDrawable.getIntrinsicWidth(), mRightDrawable.getIntrinsicHeight());
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], mRightDrawable, getCompoundDrawables()[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Tests whether the release falls in the right padding column that holds the icon.
                // Example: width 400, paddingRight 10 and totalPaddingRight 58 give a hit for X
                // between 342 and 390.
                boolean isInnerWidth = (event.getX() > (getWidth() - getTotalPaddingRight())) && (event.getX() < (getWidth() - getPaddingRight()));
                if (isInnerWidth) {
                    mIsPasswordShow = !mIsPasswordShow;
                    showPassword(mIsPasswordShow);
                }
                break;
            default:
                break;
        }
        // The event still goes to the EditText, so taps also move the cursor and take focus as
        // usual.
        return super.onTouchEvent(event);
    }

    /**
     * 设置晃动
     */
    public void setShakeAnimation() {
        this.setAnimation(shakeAnimation(5));
    }

    /**
     * 晃动动画
     * @param counts 1秒钟晃动多少下
     */
    public Animation shakeAnimation(int counts){
        // Moves the view by up to 10 px right and down. CycleInterpolator(counts) repeats that
        // movement counts times within the 1000 ms duration.
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 10);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(1000);
        return translateAnimation;
    }
}
