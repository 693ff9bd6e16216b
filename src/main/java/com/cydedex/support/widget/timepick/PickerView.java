/*
 * Keeps a selected index and a pixel offset; onDraw draws items selected-3 to selected+3 shifted
 * by the offset, wrapping indices when recycle is on and skipping those out of range when it is
 * off. Drags go through moveBy, which adds to the offset and moves the selection each time the
 * offset passes half an item, so the offset stays within half an item height. On release settle
 * animates a slowing run, again through moveBy, that ends on an item boundary; only if no new
 * touch cancels it is the offset reset and the listener called. setData and setSelected change the
 * state without calling the listener.
 */
package com.cydedex.support.widget.timepick;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of text items. The selected item sits in the middle, large and in the accent
 * colour; its neighbours get smaller and fainter with distance. Dragging or flinging moves the
 * wheel; when it comes to rest on an item the listener is told. By default the wheel loops; with
 * setRecycle(false) it stops at the first and last item.
 */
public class PickerView extends View {

    public interface onSelectListener {
        void onSelect(View view, String text);
    }

    /** Items shown in the view's height. */
    private static final int VISIBLE_ITEMS = 5;
    private static final int TEXT_COLOR = 0xff333333;

    /**
     * One Paint, set again for size, colour and alpha before each item is drawn.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> data = new ArrayList<>();
    private int selected = 0;
    private boolean recycle = true;
    private onSelectListener selectListener;

    /** Distance the wheel is moved from the selected item's resting place, in px. */
    private float offset = 0;
    /**
     * Y of the previous touch event; each move is applied as the change since then.
     */
    private float lastY;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;
    /**
     * Animated value already passed to moveBy, so each update applies only the new increment.
     */
    private float animatedDistance;

    public PickerView(Context context) {
        super(context);
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setData(List<String> data) {
        this.data = data == null ? new ArrayList<String>() : data;
        selected = 0;
        offset = 0;
        invalidate();
    }

    public void setSelected(int index) {
        // Indices out of range are ignored, so on an empty list every call does nothing.
        if (index >= 0 && index < data.size()) {
            selected = index;
            offset = 0;
            invalidate();
        }
    }

    public int getSelected() {
        return selected;
    }

    /**
     * true (the default) makes the wheel loop from the last item to the first.
     */
    public void setRecycle(boolean recycle) {
        this.recycle = recycle;
        invalidate();
    }

    public void setOnSelectListener(onSelectListener listener) {
        this.selectListener = listener;
    }

    private float getItemHeight() {
        // One fifth of the padded height; e.g. 250 px with no padding gives 50 px rows.
        return (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / VISIBLE_ITEMS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data.isEmpty()) {
            return;
        }
        float itemHeight = getItemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float maxTextSize = itemHeight * 0.5f;
        int accent = getResources().getColor(R.color.color_accent);
        // half is 3, one past the two items on each side of the middle, so an extra item at each
        // edge fills the gap while the wheel is dragged.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = selected + i;
            if (recycle) {
                // The double modulo keeps the index non-negative: with 12 items, -2 becomes ((-2 %
                // 12) + 12) % 12 = 10.
                index = ((index % data.size()) + data.size()) % data.size();
            } else if (index < 0 || index >= data.size()) {
                continue;
            }
            float y = centerY + i * itemHeight + offset;
            // Scale and alpha fall off with the distance from the middle.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * half));
            float scale = 1f - 0.4f * distance;
            paint.setTextSize(maxTextSize * scale);
            // Only the selected item gets the accent, and only while the wheel is less than half a
            // row from rest.
            paint.setColor(i == 0 && Math.abs(offset) < itemHeight / 2f ? accent : TEXT_COLOR);
            paint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // drawText takes a baseline, so subtracting half of ascent plus descent centres the
            // glyphs on y.
            canvas.drawText(data.get(index), centerX, y - (fm.ascent + fm.descent) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for an empty list leaves the gesture to the parent.
        if (data.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a running settle; its end listener then skips the offset reset
                // and the callback.
                if (animator != null) {
                    animator.cancel();
                }
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                moveBy(event.getY() - lastY);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                settle(velocity);
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture on this view.
        return true;
    }

    /**
     * Moves the wheel; every half item crossed changes the selection by one.
     */
    private void moveBy(float dy) {
        float itemHeight = getItemHeight();
        // Before layout the height is 0, and the loops below could never bring the offset back in
        // range.
        if (itemHeight <= 0) {
            return;
        }
        offset += dy;
        // A positive offset means the items moved down, so the one above becomes selected: with 50
        // px rows, offset 30 passes 25, the selection drops by one and the offset becomes -20.
        while (offset > itemHeight / 2f) {
            if (!recycle && selected == 0) {
                // Without looping, the wheel stops half a row past the first item.
                offset = Math.min(offset, itemHeight / 2f);
                break;
            }
            selected = recycle ? (selected - 1 + data.size()) % data.size() : selected - 1;
            offset -= itemHeight;
        }
        while (offset < -itemHeight / 2f) {
            if (!recycle && selected == data.size() - 1) {
                offset = Math.max(offset, -itemHeight / 2f);
                break;
            }
            selected = recycle ? (selected + 1) % data.size() : selected + 1;
            offset += itemHeight;
        }
        invalidate();
    }

    /**
     * Runs on from the release with the fling velocity and comes to rest on an item.
     */
    private void settle(float velocity) {
        float itemHeight = getItemHeight();
        // The wheel runs on for 0.15 s of the fling, rounded to whole items: 2000 px/s with 50 px
        // rows gives round(300 / 50) = 6 items.
        int extraItems = itemHeight > 0 ? Math.round(velocity * 0.15f / itemHeight) : 0;
        // At most one full list in either direction.
        extraItems = Math.max(-data.size(), Math.min(data.size(), extraItems));
        // Subtracting the current offset makes the total travel end on a row boundary, so moveBy
        // leaves the offset at 0 at the end.
        final float distance = extraItems * itemHeight - offset;
        animatedDistance = 0;
        animator = ValueAnimator.ofFloat(0, distance);
        // 150 ms plus 60 ms per item, capped at 800 ms; 6 items take 510 ms.
        animator.setDuration(Math.min(800, 150 + Math.abs(extraItems) * 60));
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
            // Animator calls onAnimationEnd after onAnimationCancel, so this flag keeps a
            // cancelled run from snapping to rest and calling the listener.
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
                // Clears any rounding left after the last update.
                offset = 0;
                invalidate();
                if (selectListener != null && !data.isEmpty()) {
                    selectListener.onSelect(PickerView.this, data.get(selected));
                }
            }
        });
        animator.start();
    }
}
