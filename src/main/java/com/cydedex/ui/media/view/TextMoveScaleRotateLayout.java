/*
 * Moves, scales and rotates only the first child, through its translation, scale and rotation
 * properties, keeping the finger positions, distance and angle of the last event between calls.
 * One finger adds its travel to the translation; with two or more, the change in distance between
 * the first two pointers scales the child and the change in their angle rotates it. Pointer down
 * and up events reset these references, so switching between the modes does not make the child
 * jump.
 */
package com.cydedex.ui.media.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a text view that one finger moves and two fingers scale and rotate.
 */
public class TextMoveScaleRotateLayout extends FrameLayout {

    private float lastX;
    private float lastY;
    private float lastDistance;
    private float lastAngle;

    public TextMoveScaleRotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View target = getChildCount() > 0 ? getChildAt(0) : null;
        if (target == null) {
            // With no child the down event is refused, so the rest of the gesture is not delivered
            // here.
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // Baselines taken when the second finger lands; later moves compare against
                    // them.
                    lastDistance = distance(event);
                    lastAngle = angle(event);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the view carries on the move from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float distance = distance(event);
                    float angle = angle(event);
                    // Skipped while the baseline is zero, when both fingers were at one point;
                    // fingers going from 100 to 150 px apart turn scale 1 into 1.5.
                    if (lastDistance > 0) {
                        float scale = target.getScaleX() * distance / lastDistance;
                        target.setScaleX(scale);
                        target.setScaleY(scale);
                    }
                    // Angles are in degrees from atan2, so a step across plus or minus 180 adds
                    // about 360, which looks the same on screen.
                    target.setRotation(target.getRotation() + angle - lastAngle);
                    lastDistance = distance;
                    lastAngle = angle;
                } else {
                    // getX and getY read the first pointer, which is the one set as reference on
                    // down and after a pointer lifts.
                    target.setTranslationX(target.getTranslationX() + event.getX() - lastX);
                    target.setTranslationY(target.getTranslationY() + event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
