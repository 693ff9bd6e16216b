/*
 * A switch-like view drawn entirely from its measured height. It draws a rounded track two heights
 * wide, filled with mBgColor when on or gray_2 when off, and places the switcher icon in the right
 * square when on and the left square when off. setBgColor and setLightOn store their state and
 * invalidate the view. Touches are not handled here, so the state changes only through setLightOn.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

public class LightSwitcherView extends View {

    /**
     * As an ARGB int, -1 is opaque white, used as the on colour until setBgColor is called.
     */
    private int mBgColor = -1;
    private boolean isLightOn = true;
    private Paint mBackgroudPaint;

    public LightSwitcherView(Context context) {
        super(context);
        init();
    }

    public LightSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LightSwitcherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBackgroudPaint = new Paint();
        // onDraw replaces this colour on every pass, so the initial blue is never shown.
        mBackgroudPaint.setColor(Color.BLUE);
        mBackgroudPaint.setAntiAlias(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getMeasuredHeight();
        Logger.log("height:" + height + ",measuredWidth" + getMeasuredWidth());
        Drawable bgDrawable = getResources().getDrawable(R.drawable.icon_light_switcher);

        if (isLightOn) {
            // With height 40, the icon covers x 40 to 80 when on and x 0 to 40 when off.
            bgDrawable.setBounds(height, 0, height * 2, height);
            mBackgroudPaint.setColor(mBgColor);
        } else {
            bgDrawable.setBounds(0, 0, height, height);
            mBackgroudPaint.setColor(getResources().getColor(R.color.gray_2));
        }

        // The track has straight edges from x = h/2 to 1.5h, closed by right and left semicircles
        // drawn inside the two h×h squares; for h = 40 it spans x 0 to 80. Any width beyond twice
        // the height is left blank.
        Path path = new Path();
        path.moveTo(height * 1.0f / 2.0f, 0);
        path.lineTo(height * 1.5f, 0);
        RectF rightArc = new RectF(height * 1.0f, 0, height * 2.0f, height);
        path.arcTo(rightArc, -90, 180);
        path.moveTo(height * 1.5f, height);
        path.lineTo(height * 1.0f / 2.0f, height);
        RectF leftArc = new RectF(0, 0, height, height);
        path.arcTo(leftArc, 90, 180);
        path.close();
        canvas.drawPath(path, mBackgroudPaint);

        // Drawn after the track, so the icon sits on top of it.
        bgDrawable.draw(canvas);
    }

    public void setBgColor(int bgColor) {
        this.mBgColor = bgColor;
        invalidate();
    }

    public void setLightOn(boolean on) {
        this.isLightOn = on;
        invalidate();
    }

    public boolean isLightOn() {
        return isLightOn;
    }
}
