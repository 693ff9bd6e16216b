/*
 * Stand-in for the zoomable drawee view of Fresco's samples (com.facebook.samples.zoomable), which
 * was never published to a registry. A real Fresco drawee view that scales and pans its image with
 * a pinch, a drag and the double tap of DoubleTapGestureListener; only the members the project
 * calls, plus what its listener needs.
 */
package com.facebook.samples.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.facebook.drawee.view.GenericDraweeView;

public class ZoomableDraweeView extends GenericDraweeView {

    static final float MAX_SCALE = 2f;

    private final Matrix transform = new Matrix();
    private float scale = 1f;
    private float lastX;
    private float lastY;
    private boolean allowTouchInterceptionWhileZoomed = true;
    private boolean longpressEnabled = true;
    private GestureDetector tapDetector;
    private final ScaleGestureDetector scaleDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        scaleDetector = createScaleDetector(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = createScaleDetector(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = createScaleDetector(context);
    }

    private ScaleGestureDetector createScaleDetector(Context context) {
        return new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * When false, a zoomed image keeps its parent (a pager) from taking the touch stream.
     */
    public void setAllowTouchInterceptionWhileZoomed(boolean allow) {
        allowTouchInterceptionWhileZoomed = allow;
    }

    public void setIsLongpressEnabled(boolean enabled) {
        longpressEnabled = enabled;
        if (tapDetector != null) {
            tapDetector.setIsLongpressEnabled(enabled);
        }
    }

    public void setTapListener(GestureDetector.SimpleOnGestureListener listener) {
        tapDetector = new GestureDetector(getContext(), listener);
        tapDetector.setIsLongpressEnabled(longpressEnabled);
    }

    public boolean isZoomed() {
        return scale > 1f;
    }

    /**
     * Scales the image to newScale (kept between 1 and MAX_SCALE) around the view point (focusX,
     * focusY), then keeps the image covering the view.
     */
    public void zoomTo(float newScale, float focusX, float focusY) {
        // The zoom takes effect at once, while Fresco's sample view animates a double-tap zoom
        // through its animated controller.
        newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
        float factor = newScale / scale;
        scale = newScale;
        transform.postScale(factor, factor, focusX, focusY);
        limitTranslation();
        invalidate();
    }

    /**
     * Bounds the pan by the view's size times the scale, not by the image's bounds as the
     * controller of Fresco's zoomable sample does, so the space around a letterboxed image can be
     * panned into view.
     */
    private void limitTranslation() {
        float[] values = new float[9];
        transform.getValues(values);
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        float dx = Math.max(minX, Math.min(0f, values[Matrix.MTRANS_X])) - values[Matrix.MTRANS_X];
        float dy = Math.max(minY, Math.min(0f, values[Matrix.MTRANS_Y])) - values[Matrix.MTRANS_Y];
        transform.postTranslate(dx, dy);
        if (scale == 1f) {
            transform.reset();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tapDetector == null) {
            return handleZoom(event) || super.onTouchEvent(event);
        }
        tapDetector.onTouchEvent(event);
        handleZoom(event);
        return true;
    }

    private boolean handleZoom(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isZoomed() && !scaleDetector.isInProgress()) {
                    transform.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    limitTranslation();
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        ViewParent parent = getParent();
        if (parent != null && isZoomed() && !allowTouchInterceptionWhileZoomed) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return isZoomed() || scaleDetector.isInProgress();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(transform);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
