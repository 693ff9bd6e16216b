/*
 * Keeps each thumb as a fraction from 0 to 1 of the value range and converts it with toValue to ms
 * and with toScreen to an x position, so the stored selection does not depend on the view's width.
 * A press picks the thumb near the touch, each move sets that thumb's fraction through moveThumb,
 * and the release moves it once more, reports and clears the pressed thumb. onDraw reads the same
 * fractions to dim what lies outside the thumbs and to frame the selected part.
 */
package com.cydedex.ui.media.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two thumbs selecting a range of a video, in ms. The values run from absoluteMin at paddingX
 * px to absoluteMax at paddingX px from the right edge, and the thumbs never come closer than the
 * minimum cut time.
 */
public class RangeSeekBar extends View {

    public enum Thumb { MIN, MAX }

    public interface OnRangeSeekBarChangeListener {
        /**
         * action is the MotionEvent action that moved the thumb, and isMin tells whether it was the
         * left one.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, Thumb pressedThumb);
    }

    private final long absoluteMin;
    private final long absoluteMax;
    private final int paddingX;

    /**
     * The selection as fractions of absoluteMax - absoluteMin, both kept in 0 to 1 with
     * normalizedMin never above normalizedMax; the setters only clamp against each other, and the
     * minimum cut time is applied by moveThumb during a drag.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    private long minCutTime = 0;
    private boolean notifyWhileDragging = false;
    /**
     * Null while no thumb is held; it also picks the pressed colour in onDraw and the isMin flag
     * in the callback.
     */
    private Thumb pressedThumb = null;
    private OnRangeSeekBarChangeListener listener;

    private final float density;
    private final float thumbWidth;
    private final float lineWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RangeSeekBar(Context context, long absoluteMin, long absoluteMax, int paddingX) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        this.paddingX = paddingX;
        density = context.getResources().getDisplayMetrics().density;
        thumbWidth = 12 * density;
        lineWidth = 2 * density;
        setFocusable(true);
    }

    public long getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public long getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setSelectedMinValue(long value) {
        // With absoluteMin 0 and absoluteMax 10000, a value of 12000 becomes 1 in toNormalized and
        // is then capped at normalizedMax, say 0.8, so the minimum reads back as 8000.
        normalizedMin = Math.max(0d, Math.min(toNormalized(value), normalizedMax));
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        normalizedMax = Math.min(1d, Math.max(toNormalized(value), normalizedMin));
        invalidate();
    }

    /**
     * The shortest range the thumbs may select, in ms.
     */
    public void setMin_cut_time(long minCutTime) {
        this.minCutTime = minCutTime;
    }

    /**
     * Without it, only the press and the release are reported.
     */
    public void setNotifyWhileDragging(boolean notify) {
        this.notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the bar asks for just its two paddings, which leaves a zero-length
        // track; any other mode takes the offered size.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? 2 * paddingX : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (64 * density) : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = toScreen(normalizedMin);
        float maxX = toScreen(normalizedMax);
        float height = getHeight();

        // Outside the range is dimmed.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(0x99, 0, 0, 0));
        // The dimmed bands start and end at the paddings, so the padding strips themselves are not
        // dimmed.
        canvas.drawRect(paddingX, 0, minX, height, paint);
        canvas.drawRect(maxX, 0, getWidth() - paddingX, height, paint);

        paint.setColor(Color.WHITE);
        canvas.drawRect(minX, 0, maxX, lineWidth, paint);
        canvas.drawRect(minX, height - lineWidth, maxX, height, paint);

        // The min thumb is drawn just left of its position and the max thumb just right, so
        // neither covers the selected span.
        drawThumb(canvas, minX - thumbWidth, Thumb.MIN == pressedThumb);
        drawThumb(canvas, maxX, Thumb.MAX == pressedThumb);
    }

    private void drawThumb(Canvas canvas, float left, boolean pressed) {
        paint.setColor(pressed ? Color.LTGRAY : Color.WHITE);
        rect.set(left, 0, left + thumbWidth, getHeight());
        canvas.drawRoundRect(rect, 2 * density, 2 * density, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = thumbAt(event.getX());
                if (pressedThumb == null) {
                    // Returning false on the down event means the rest of this gesture is not
                    // delivered here.
                    return false;
                }
                setPressed(true);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the drag away from the thumb.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                notifyListener(MotionEvent.ACTION_DOWN);
                break;

            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    moveThumb(event.getX());
                    if (notifyWhileDragging) {
                        notifyListener(MotionEvent.ACTION_MOVE);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    moveThumb(event.getX());
                    // A cancel is reported as ACTION_UP too, and pressedThumb is cleared only
                    // after reporting so the listener still learns which thumb moved.
                    notifyListener(MotionEvent.ACTION_UP);
                    pressedThumb = null;
                    setPressed(false);
                    invalidate();
                }
                break;
        }
        return true;
    }

    private Thumb thumbAt(float x) {
        // Each thumb's centre lies half a thumb width outside the selection edge, and a touch
        // within one thumb width of it counts, so with 12 dp thumbs the hit zone is 24 dp wide.
        boolean onMin = Math.abs(x - (toScreen(normalizedMin) - thumbWidth / 2)) <= thumbWidth;
        boolean onMax = Math.abs(x - (toScreen(normalizedMax) + thumbWidth / 2)) <= thumbWidth;
        if (onMin && onMax) {
            // Both thumbs sit together; the side of the touch decides.
            return x < toScreen(normalizedMin) ? Thumb.MIN : Thumb.MAX;
        }
        return onMin ? Thumb.MIN : (onMax ? Thumb.MAX : null);
    }

    private void moveThumb(float x) {
        // The minimum cut time as a fraction: over 0 to 60000 ms a 3000 ms cut gives 0.05, so with
        // the max at 0.5 the min thumb stops at 0.45; an empty range gives no gap and avoids
        // dividing by zero.
        double minGap = absoluteMax > absoluteMin ? (double) minCutTime / (absoluteMax - absoluteMin) : 0d;
        double value = screenToNormalized(x);
        if (pressedThumb == Thumb.MIN) {
            normalizedMin = Math.max(0d, Math.min(value, normalizedMax - minGap));
        } else {
            normalizedMax = Math.min(1d, Math.max(value, normalizedMin + minGap));
        }
        invalidate();
    }

    private void notifyListener(int action) {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), action,
                    pressedThumb == Thumb.MIN, pressedThumb);
        }
    }

    private long toValue(double normalized) {
        // Rounds to the nearest ms, so 0.12345 of 0 to 10000 gives 1234.5 and then 1235.
        return Math.round(absoluteMin + normalized * (absoluteMax - absoluteMin));
    }

    private double toNormalized(long value) {
        // Equal bounds put every value at 0 rather than dividing by zero.
        if (absoluteMax == absoluteMin) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (double) (value - absoluteMin) / (absoluteMax - absoluteMin)));
    }

    private float toScreen(double normalized) {
        return (float) (paddingX + normalized * (getWidth() - 2 * paddingX));
    }

    private double screenToNormalized(float x) {
        // Before layout, or when the paddings fill the width, every x maps to 0.
        float range = getWidth() - 2 * paddingX;
        if (range <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - paddingX) / range));
    }
}
