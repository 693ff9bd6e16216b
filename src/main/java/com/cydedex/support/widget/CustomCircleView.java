/*
 * Draws a filled circle of fixed radius in the middle of the view and, when selected, a drawable
 * centred over it. setCircleColor changes the fill, keeping a minimum saturation for the painted
 * colour. It also remembers the exact colour it was given, which getCircleColor returns. Both
 * setters cause a redraw.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

public class CustomCircleView extends View {
    private int mCircleColor;
    private int mRingColor;
    private float mStrokeWidth;          //画笔宽
    private float mInStrokeWidth;        //里层画笔宽
    private float mRadius;               //半径
    private float mRingRadius;           //大半径
    private float mInRingRadius;         //小半径
    private int mXCenter;
    private int mYCenter;
    private Paint mCirclePaint;
    private Paint mRingPaint;
    private Paint mInPaint;
    private int mFlag = 0;
    private boolean mSelected = false;

    public CustomCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TasksCompletedView, 0, 0);
        // The radius comes from a dimension resource and the stroke width is fixed at 2, so the
        // ring radii sit half a stroke outside and inside the circle.
        mRadius = getContext().getResources().getDimension(R.dimen.x16);
        mStrokeWidth = (float) 2;
        mInStrokeWidth = mStrokeWidth;
        mCircleColor = getContext().getResources().getColor(R.color.color_accent);
        mRingColor = getContext().getResources().getColor(R.color.white);
        mRingRadius = mRadius + mStrokeWidth / 2;
        mInRingRadius = mRadius - mStrokeWidth / 2;
    }

    private void initVariable() {
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        mInPaint = new Paint();
        mInPaint.setAntiAlias(true);
        mInPaint.setColor(mRingColor);
        mInPaint.setStyle(Paint.Style.STROKE);
        mInPaint.setStrokeWidth(mInStrokeWidth * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The centre is recomputed on each draw, so the circle stays centred after a size change.
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;
        canvas.drawCircle(mXCenter, mYCenter, mRadius, mCirclePaint);

        if (mSelected) {
            Drawable bmpDraw = getResources().getDrawable(R.drawable.arrow_custom_circle_view_selected);
            // Example: a 64 by 64 view with a 24 by 24 drawable gives a left and top of 20, which
            // puts the drawable's centre on the circle's centre.
            int left = mXCenter - bmpDraw.getIntrinsicWidth() / 2;
            int top = mYCenter - bmpDraw.getIntrinsicHeight() / 2;
            int with = bmpDraw.getIntrinsicWidth();
            int height = bmpDraw.getIntrinsicHeight();
            // Bounds start at the origin and the canvas is moved instead; translating back
            // afterwards leaves the canvas as it was for any later drawing.
            bmpDraw.setBounds(0, 0, with, height);
            canvas.translate(left, top);
            bmpDraw.draw(canvas);
            canvas.translate(-left, -top);
        }
    }

    public void setCircleColor(int color, int flag) {
        // The flag is only stored here.
        mFlag = flag;
        mCircleColor = color;
        float[] hsv = new float[3];
        Color.colorToHSV(mCircleColor, hsv);

        // Saturation under 0.1 is raised to 0.1 for the paint only, so white or grey inputs are
        // drawn with a faint tint of their hue; mCircleColor keeps the exact colour passed in.
        if (hsv[1] < 0.1f) {
            hsv[1] = 0.1f;
            int hsvColor = Color.HSVToColor(hsv);
            mCirclePaint.setColor(hsvColor);
        } else {
            mCirclePaint.setColor(mCircleColor);
        }

        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    @Override
    public void setSelected(boolean selected) {
        this.mSelected = selected;
        // Keeps the selection in the flag that onDraw reads, then redraws.
        invalidate();
    }
}
