/*
 * Draws an indeterminate spinner whose whole state comes from the time since construction, so
 * startTime is the only changing field and no animator is kept. onSizeChanged fits a centred
 * square inside the padding and insets it by half the stroke width so the stroke is not clipped.
 * onDraw works out rotation and sweep from elapsed uptime, paints the faint ring and then the arc,
 * and posts the next frame while the view is shown. onVisibilityChanged restarts that self-posting
 * loop when the view becomes visible, because onDraw stops posting once isShown() is false.
 */
package com.cydedex.support.widget.smartlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

/**
 * Indeterminate circular progress: an accent-coloured arc that turns around a faint ring and
 * grows and shrinks while it turns. It animates only while it is shown.
 */
public class CircularProgress extends View {

    /** One full turn of the arc, in ms. */
    private static final long ROTATION_PERIOD = 1333;
    /** One grow-and-shrink cycle of the arc, in ms. */
    private static final long SWEEP_PERIOD = 2000;
    /**
     * Limits of the arc's sweep in degrees: the cosine in onDraw gives 20 at phase 0, rises to 280
     * at half a period and falls back.
     */
    private static final float MIN_SWEEP = 20f;
    private static final float MAX_SWEEP = 280f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private long startTime;

    public CircularProgress(Context context) {
        super(context);
        init();
    }

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Four dp in pixels, e.g. 8 px at density 2.0; the ring and the arc share this width so
        // they line up.
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(getResources().getColor(R.color.color_accent));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(getResources().getColor(R.color.color_accent));
        // Same colour as the arc at alpha 0x33 (51 of 255, a fifth of full opacity), so the ring
        // reads as a track behind it.
        ringPaint.setAlpha(0x33);
        startTime = SystemClock.uptimeMillis();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = arcPaint.getStrokeWidth() / 2f;
        // Largest square inside the padding; e.g. 200x100 with no padding gives size 100, left 50
        // and top 0, and an 8 px stroke turns the bounds into 54,4 to 146,96.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // E.g. at 2000 ms elapsed, 2000 % 1333 = 667, so the rotation is about 180 degrees while
        // the sweep is back at its 20 degree minimum.
        float rotation = 360f * (elapsed % ROTATION_PERIOD) / ROTATION_PERIOD;
        // The sweep follows a cosine wave between MIN_SWEEP and MAX_SWEEP.
        double phase = 2 * Math.PI * (elapsed % SWEEP_PERIOD) / SWEEP_PERIOD;
        float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * (float) (1 - Math.cos(phase)) / 2f;
        canvas.drawOval(bounds, ringPaint);
        // Subtracting 90 moves the start to 12 o'clock, because drawArc measures 0 degrees from 3
        // o'clock.
        canvas.drawArc(bounds, rotation - 90f, sweep, false, arcPaint);
        // Posting only while shown ends the frame loop for a hidden view.
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            invalidate();
        }
    }
}
