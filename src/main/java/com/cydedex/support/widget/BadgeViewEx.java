package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydedex.R;

/**
 * Red badge laid over a target view. Without text it is a small dot; with text it grows to fit.
 * setTargetView wraps the target in a FrameLayout (unless its parent already is one) so that the
 * badge can sit on top of it.
 */
public class BadgeViewEx extends TextView {

    private static final int DOT_SIZE_DP = 8;

    public BadgeViewEx(Context context) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(getResources().getColor(R.color.red));
        setBackgroundDrawable(background);
        setTextColor(getResources().getColor(R.color.white));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setMinWidth(dpToPx(DOT_SIZE_DP));
        setMinHeight(dpToPx(DOT_SIZE_DP));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (TextUtils.isEmpty(getText())) {
            // A plain dot: no padding, fixed size.
            int size = dpToPx(DOT_SIZE_DP);
            setMeasuredDimension(size, size);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Puts the badge over the target. A target whose parent is a FrameLayout gets the badge added
     * beside it; any other target is replaced in its parent by a FrameLayout holding both.
     */
    public void setTargetView(View target) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null) {
            return;
        }
        if (target.getParent() instanceof FrameLayout) {
            ((FrameLayout) target.getParent()).addView(this);
        } else if (target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parent.removeView(target);

            FrameLayout container = new FrameLayout(getContext());
            container.setLayoutParams(targetParams);
            target.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(target);
            container.addView(this);
            parent.addView(container, index);
        }
    }

    /**
     * Margins in dp from the top-left corner of the target.
     */
    public void setBadgeMargin(int leftDp, int topDp, int rightDp, int bottomDp) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.leftMargin = dpToPx(leftDp);
        params.topMargin = dpToPx(topDp);
        params.rightMargin = dpToPx(rightDp);
        params.bottomMargin = dpToPx(bottomDp);
        setLayoutParams(params);
    }

    private int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
