/*
 * Draws a track, optional ticks, a thumb and a value bubble, and turns touches into values.
 * Touches set progressFloat, the exact position, and updateProgress rounds and clamps it into
 * progress, calling the listener only when that whole number changes. setProgress takes the same
 * path with fromUser false. The track's ends and the measured height are derived from the thumb
 * radius and the bubble size.
 */
package com.cydedex.support.widget.indicator_seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;

/**
 * Seek bar over whole numbers from min to max (android:min, android:max and android:progress,
 * default 0, 100 and 0) with a bubble above the thumb showing the value. Every whole number is a
 * section: while dragging, the thumb follows the finger and each change of the value is reported;
 * on release the thumb settles on the value. With at most 20 sections each gets a tick mark.
 */
public class IndicatorSeekBar extends View {

    public interface OnSeekBarChangeListener {
        /**
         * Called after progress has changed, with progressFloat being the exact value that
         * produced it.
         */
        void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUser);

        /**
         * thumbPosOnTick counts sections from 0 at min; textBelowTick is the value as text.
         */
        void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUser);

        /**
         * thumbPosition is the value counted from min, read before the touch moves the thumb.
         */
        void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosition);

        void onStopTrackingTouch(IndicatorSeekBar seekBar);
    }

    /**
     * Changes the look of a bar; the changes show after apply().
     */
    public class Builder {

        /**
         * Starts from the bar's colour at the moment the Builder is made, so apply() without any
         * setter changes nothing.
         */
        private int indicatorTextColor = IndicatorSeekBar.this.indicatorTextColor;

        public Builder setIndicatorTextColor(int color) {
            indicatorTextColor = color;
            return this;
        }

        public void apply() {
            IndicatorSeekBar.this.indicatorTextColor = indicatorTextColor;
            invalidate();
        }
    }

    /** Framework attributes, in ascending id order as obtainStyledAttributes needs. */
    private static final int[] ATTRS = {android.R.attr.max, android.R.attr.progress, android.R.attr.min};
    private static final int MAX_TICKS = 20;
    private static final int TRACK_COLOR = 0xffdddddd;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubble = new RectF();
    private final float density;
    private final float thumbRadius;
    private final float trackHeight;
    private final float bubblePadding;
    private final int accentColor;
    private int indicatorTextColor = Color.WHITE;

    private int min;
    private int max;
    private int progress;
    /** The thumb's exact value while dragging. */
    private float progressFloat;
    private boolean dragging;
    private OnSeekBarChangeListener listener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        thumbRadius = 9 * density;
        trackHeight = 3 * density;
        bubblePadding = 6 * density;
        accentColor = getResources().getColor(R.color.color_accent);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // Indexes follow the order of ATTRS, and the defaults apply to attributes absent from the
        // XML.
        max = a.getInt(0, 100);
        int initial = a.getInt(1, 0);
        min = a.getInt(2, 0);
        a.recycle();
        // An inverted range collapses to the single value min, which onDraw handles by placing the
        // thumb at the track's left end.
        if (max < min) {
            max = min;
        }
        // Clamping needs min and max, so it must come after they are read and fixed.
        progress = clamp(initial);
        progressFloat = progress;
    }

    public Builder getBuilder() {
        return new Builder();
    }

    public void setOnSeekChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Moves the thumb to the value, kept within min and max.
     */
    public void setProgress(int value) {
        // progressFloat is set first because updateProgress derives progress from it; the listener
        // hears nothing if the value is unchanged.
        progressFloat = clamp(value);
        updateProgress(false);
        invalidate();
    }

    private int clamp(int value) {
        return Math.max(min, Math.min(max, value));
    }

    private float getTrackLeft() {
        // The track is inset by the thumb radius plus half the bubble, so neither runs out of the
        // view when the thumb is at an end.
        return getPaddingLeft() + thumbRadius + bubbleHalfWidth();
    }

    private float getTrackRight() {
        return getWidth() - getPaddingRight() - thumbRadius - bubbleHalfWidth();
    }

    private float bubbleHalfWidth() {
        // Sized on the text of max, with padding on each side.
        return textPaint.measureText(String.valueOf(max)) / 2f + bubblePadding;
    }

    private float getTrackY() {
        // The track's centre line sits one thumb radius above the bottom padding, leaving the
        // space above it for the bubble.
        return getHeight() - getPaddingBottom() - thumbRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float bubbleHeight = fm.descent - fm.ascent + 2 * bubblePadding;
        // Bubble height plus the 4dp gap plus the thumb's diameter, the same stack onDraw builds
        // upward from the track. The width comes from the parent's spec.
        int height = (int) (bubbleHeight + 4 * density + 2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getTrackLeft();
        float right = getTrackRight();
        float y = getTrackY();
        // Example: min 0, max 100, progressFloat 25 and a track from 20 to 220 give fraction 0.25
        // and thumbX 70.
        float fraction = max == min ? 0f : (progressFloat - min) / (max - min);
        float thumbX = left + (right - left) * fraction;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TRACK_COLOR);
        canvas.drawRect(left, y - trackHeight / 2f, right, y + trackHeight / 2f, paint);
        paint.setColor(accentColor);
        canvas.drawRect(left, y - trackHeight / 2f, thumbX, y + trackHeight / 2f, paint);

        int sections = max - min;
        if (sections > 0 && sections <= MAX_TICKS) {
            float tickRadius = trackHeight;
            // Draws sections + 1 ticks, one per whole value including both ends; ticks at or left
            // of the thumb take the accent colour.
            for (int i = 0; i <= sections; i++) {
                float x = left + (right - left) * i / sections;
                paint.setColor(x <= thumbX ? accentColor : TRACK_COLOR);
                canvas.drawCircle(x, y, tickRadius, paint);
            }
        }

        paint.setColor(accentColor);
        canvas.drawCircle(thumbX, y, thumbRadius, paint);

        // the bubble above the thumb
        String text = String.valueOf(dragging ? Math.round(progressFloat) : progress);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textWidth = textPaint.measureText(text);
        // The bubble's bottom is 4dp above the thumb, and its width follows the text, centred on
        // the thumb.
        float bubbleBottom = y - thumbRadius - 4 * density;
        float bubbleTop = bubbleBottom - (fm.descent - fm.ascent) - 2 * bubblePadding;
        bubble.set(thumbX - textWidth / 2f - bubblePadding, bubbleTop, thumbX + textWidth / 2f + bubblePadding, bubbleBottom);
        canvas.drawRoundRect(bubble, 4 * density, 4 * density, paint);
        textPaint.setColor(indicatorTextColor);
        // Centres the text vertically: ascent is negative, so with ascent -12 and descent 3 the
        // baseline falls 4.5px below the bubble's centre.
        canvas.drawText(text, thumbX, bubble.centerY() - (fm.ascent + fm.descent) / 2f, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture during a drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this, progress - min);
                }
                // Tracking on down makes a tap move the thumb straight to the touched value.
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackTouch(event.getX());
                dragging = false;
                // Snaps the drawn thumb from the exact finger position to the whole value.
                progressFloat = progress;
                invalidate();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return true;
        }
    }

    private void trackTouch(float x) {
        float left = getTrackLeft();
        float right = getTrackRight();
        // Outside the track the fraction is held at 0 or 1, and a track with no length gives 0.
        // Example: with a track from 20 to 220, min 0 and max 10, x 130 gives 0.55 and
        // progressFloat 5.5, which rounds to 6.
        float fraction = right <= left ? 0f : Math.max(0f, Math.min(1f, (x - left) / (right - left)));
        progressFloat = min + fraction * (max - min);
        updateProgress(true);
        invalidate();
    }

    private void updateProgress(boolean fromUser) {
        int value = clamp(Math.round(progressFloat));
        // Equal values report nothing, so moving within one value's range stays silent.
        if (value != progress) {
            progress = value;
            if (listener != null) {
                listener.onProgressChanged(this, progress, progressFloat, fromUser);
                listener.onSectionChanged(this, progress - min, String.valueOf(progress), fromUser);
            }
        }
    }
}
