/*
 * Keeps the selected value and a pixel offset from its rest position. Finger moves and the
 * settling animation both go through moveBy, which turns every half item of offset into a step of
 * the value and reports it. On lift, settle animates to a row boundary a distance sized by the
 * fling velocity, and its end handler zeroes the offset and sends the final reports. onDraw reads
 * both fields to draw the rows.
 */
package com.cydedex.support.widget.lightcolor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cydedex.R;

/**
 * Vertical wheel of the values 0 to 100. The selected value sits in the middle in the accent
 * colour, with fainter neighbours above and below. While a finger drags or flings it, every
 * change of the selected value is reported with moving=true, and once the wheel comes to rest
 * the value is reported again with moving=false. The touch listener hears true when a finger
 * goes down and false when the wheel has come to rest after the finger lifted.
 */
public class LoopView extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(int index, boolean moving);
    }

    public interface motionAction_up_listener {
        void actionUpListener(boolean down);
    }

    private static final int ITEM_COUNT = 101;
    private static final int VISIBLE_ITEMS = 5;
    private static final int TEXT_COLOR = 0xff333333;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedItem = 0;
    /**
     * Pixel shift of the rows from rest; a positive value moves them down, toward lower values,
     * and moveBy keeps it within half an item.
     */
    private float offset = 0;
    private float lastY;
    private boolean touching;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;
    /**
     * Animated value already passed to moveBy, so each update moves the wheel only by the
     * difference.
     */
    private float animatedDistance;

    private OnItemSelectedListener listener;
    private motionAction_up_listener motionUpListener;

    public LoopView(Context context) {
        super(context);
        init();
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setMotionUp(motionAction_up_listener listener) {
        this.motionUpListener = listener;
    }

    /**
     * Shows the value without telling the listener. Ignored while the user moves the wheel, so
     * that an update from elsewhere does not fight the finger.
     */
    public void setPosition(int position) {
        if (touching || (animator != null && animator.isRunning())) {
            return;
        }
        setInitPosition(position);
    }

    /**
     * Shows the value without telling the listener, stopping any movement.
     */
    public void setInitPosition(int position) {
        if (animator != null) {
            // Cancelling stops a settle before its end handler reports, so no moving=false report
            // follows.
            animator.cancel();
        }
        selectedItem = Math.max(0, Math.min(ITEM_COUNT - 1, position));
        offset = 0;
        invalidate();
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    private float getItemHeight() {
        // Content height split into five rows. It is 0 before layout, which moveBy treats as
        // nothing to move.
        return (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / VISIBLE_ITEMS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = getItemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int accent = getResources().getColor(R.color.color_accent);
        // Three rows on each side, one beyond the visible five, so rows sliding in at the edges
        // are drawn too; values below 0 or above 100 are skipped.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = selectedItem + i;
            if (index < 0 || index >= ITEM_COUNT) {
                continue;
            }
            float y = centerY + i * itemHeight + offset;
            // Example with 40px rows: a row 80px from the centre has distance 80/120 ≈ 0.67,
            // giving text size ≈ 14.7px and alpha ≈ 136, while the centre row has size 20 and
            // alpha 255.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * half));
            paint.setTextSize(itemHeight * 0.5f * (1f - 0.4f * distance));
            // The centre row keeps the accent colour only while it is less than half an item away
            // from rest.
            paint.setColor(i == 0 && Math.abs(offset) < itemHeight / 2f ? accent : TEXT_COLOR);
            paint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(String.valueOf(index), centerX, y - (fm.ascent + fm.descent) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                if (animator != null) {
                    // A finger on a moving wheel stops it where it is, and the cancelled settle
                    // reports nothing.
                    animator.cancel();
                }
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                if (motionUpListener != null) {
                    motionUpListener.actionUpListener(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveBy(event.getY() - lastY);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                // A unit of 1000 gives pixels per second. The tracker is recycled and dropped so
                // the next gesture obtains a new one.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                settle(velocity);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Moves the wheel; every half item crossed changes the value by one, down to 0 and up to 100.
     */
    private void moveBy(float dy) {
        float itemHeight = getItemHeight();
        if (itemHeight <= 0) {
            return;
        }
        int before = selectedItem;
        offset += dy;
        // Example with 40px rows at value 10: dy 30 makes the offset 30, beyond the 20px half, so
        // the value becomes 9 and the offset -10. At 0 or 100 the offset is pinned at the half
        // instead.
        while (offset > itemHeight / 2f) {
            if (selectedItem == 0) {
                offset = itemHeight / 2f;
                break;
            }
            selectedItem--;
            offset -= itemHeight;
        }
        while (offset < -itemHeight / 2f) {
            if (selectedItem == ITEM_COUNT - 1) {
                offset = -itemHeight / 2f;
                break;
            }
            selectedItem++;
            offset += itemHeight;
        }
        invalidate();
        // Several steps in one move give a single report with the final value.
        if (selectedItem != before && listener != null) {
            listener.onItemSelected(selectedItem, true);
        }
    }

    private void settle(float velocity) {
        float itemHeight = getItemHeight();
        // Example: 2000 px/s with 40px rows gives 300 / 40 = 7.5, rounded to 8 extra items in the
        // direction of the fling.
        int extraItems = itemHeight > 0 ? Math.round(velocity * 0.15f / itemHeight) : 0;
        extraItems = Math.max(-ITEM_COUNT, Math.min(ITEM_COUNT, extraItems));
        // Subtracting the current offset makes the total travel end on a row boundary; with offset
        // -10, 8 items give 330px.
        float distance = extraItems * itemHeight - offset;
        animatedDistance = 0;
        animator = ValueAnimator.ofFloat(0, distance);
        // 150ms plus 40ms per item, at most 800ms; 8 items take 470ms.
        animator.setDuration(Math.min(800, 150 + Math.abs(extraItems) * 40));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                moveBy(value - animatedDistance);
                animatedDistance = value;
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each animator has its own flag, because a cancelled animation still gets
            // onAnimationEnd, which must then not report.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                // Clears any offset left by float error or by the pinning at either end, so the
                // value sits exactly in the centre.
                offset = 0;
                invalidate();
                if (listener != null) {
                    listener.onItemSelected(selectedItem, false);
                }
                if (motionUpListener != null) {
                    motionUpListener.actionUpListener(false);
                }
            }
        });
        animator.start();
    }
}
