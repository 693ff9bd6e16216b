/*
 * A TextView that follows a one-finger drag by shifting its own layout bounds by the raw-screen
 * distance moved since the last event. The bounds are clamped to x 0–720 and y 0–1280.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class MoveTextView  extends TextView {
    public MoveTextView(Context context, AttributeSet attrs ) {
        super(context, attrs);
    }

    private int lastX = 0;
    private int lastY = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // The action is not masked, so pointer-down and pointer-up events of extra fingers fall to
        // default.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves; view-relative
                // coordinates would shift under the finger.
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();

                break;
            case MotionEvent.ACTION_MOVE:
                int newX = (int) event.getRawX();
                int newY = (int) event.getRawY();
                int dx = newX - lastX;
                int dy = newY - lastY;

                int l = getLeft() + dx;
                int r = getRight() + dx;
                int t = getTop() + dy;
                int b = getBottom() + dy;

                // Each clamp keeps the size. For example, left 10 with dx -30 gives l -20, which
                // becomes 0 with r set to the width.
                if (l < 0) {
                    l = 0;
                    r = l + getWidth();
                }

                if (r > 720) {
                    r = 720;


                    l = r - getWidth();
                }

                if (t < 0) {
                    t = 0;
                    b = t + getHeight();
                }
                if (b > 1280) {
                    b = 1280;
                    t = b - getHeight();
                }

                // Positions the view through layout() directly, not through its layout params, so
                // a later layout pass of the parent can place it back.
                layout(l, t, r, b);

                // Stored after the move so the next delta is measured from this event.
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            default:
                break;
        }
        return true;
    }
}
