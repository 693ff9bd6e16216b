package com.cydedex.support.widget.recycle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * RecyclerView that tells a listener how a touch on it develops: checking(true) when a finger
 * goes down (a tap is still possible), then disable() and checking(false) once the finger moves
 * sideways past the touch slop (a swipe, during which an enclosing pull-to-refresh should not
 * pull), and enable() when a touch ends without such a swipe.
 */
public class TouchableRecyclerView extends RecyclerView {

    public interface CannPullListener {
        void enable();

        void checking(boolean click);

        void disable();
    }

    private CannPullListener cannPullListener;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean swiping;

    public TouchableRecyclerView(Context context) {
        this(context, null);
    }

    public TouchableRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCannPullListener(CannPullListener listener) {
        this.cannPullListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (cannPullListener != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    swiping = false;
                    cannPullListener.checking(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(ev.getX() - downX);
                    float dy = Math.abs(ev.getY() - downY);
                    if (!swiping && dx > touchSlop && dx > dy) {
                        swiping = true;
                        cannPullListener.disable();
                        cannPullListener.checking(false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // After a swipe the list may still be flinging; the caller's idle scroll
                    // state re-enables pulling then.
                    if (!swiping) {
                        cannPullListener.enable();
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
