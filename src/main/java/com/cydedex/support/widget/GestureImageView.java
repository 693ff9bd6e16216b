package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

/**
 * ImageView that can be zoomed with two fingers or a double tap and dragged while zoomed. A
 * single tap is delivered as a click. The image is fitted inside the view, or stretched to fill
 * it when setStretchBmpInHorizontal(true) is set. With a WRAP_CONTENT height the view takes the
 * height that keeps the image's aspect ratio at the given width.
 */
public class GestureImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /** Fitted (or stretched) placement of the image, the state at zoom 1. */
    private final Matrix baseMatrix = new Matrix();
    /** User zoom and drag on top of baseMatrix. */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final RectF displayRect = new RectF();

    private boolean stretchBmpInHorizontal = false;
    /** Zoom applied once when the next image is placed; -1 means none (zoom 1). */
    private float startingScale = -1f;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /** True while the current drag moves towards a side the zoomed image already touches. */
    private boolean dragPastEdge;

    public GestureImageView(Context context) {
        super(context);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                dragPastEdge = false;
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between the fitted image and a 2x zoom around the tap point.
                if (getScale() > 1f) {
                    suppMatrix.reset();
                    applyMatrix();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                dragPastEdge = getScale() > 1f && distanceX != 0
                        && !canScrollHorizontally(distanceX > 0 ? 1 : -1);
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * true stretches the image to the view's width and height; false fits it inside the view
     * keeping its aspect ratio.
     */
    public void setStretchBmpInHorizontal(boolean stretch) {
        if (stretchBmpInHorizontal != stretch) {
            stretchBmpInHorizontal = stretch;
            requestLayout();
            updateBaseMatrix();
        }
    }

    /**
     * The zoom the next image starts at, relative to the fitted size. -1 (or anything below 1)
     * starts it fitted.
     */
    public void setStartingScale(float scale) {
        startingScale = scale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (suppMatrix == null) {
            // Called from the ImageView constructor, before this class is set up.
            return;
        }
        suppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // The view always draws through its own matrix.
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (drawable == null || heightMode == MeasureSpec.EXACTLY || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) ((float) width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        ViewParent parent = getParent();
        if (parent != null) {
            // While zoomed the drag belongs to the image, unless it already touches the side the
            // finger moves towards; then a pager around it may take the swipe.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                parent.requestDisallowInterceptTouchEvent(false);
            } else {
                parent.requestDisallowInterceptTouchEvent((getScale() > 1f && !dragPastEdge) || event.getPointerCount() > 1);
            }
        }
        return handled;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = getDisplayRect();
        if (rect == null || getScale() <= 1f) {
            return false;
        }
        return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
    }

    private float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = scale * factor;
        if (target > MAX_SCALE) {
            factor = MAX_SCALE / scale;
        } else if (target < 1f) {
            factor = 1f / scale;
        }
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        baseMatrix.reset();
        float scaleX = (float) viewWidth / drawableWidth;
        float scaleY = (float) viewHeight / drawableHeight;
        if (stretchBmpInHorizontal) {
            baseMatrix.postScale(scaleX, scaleY);
        } else {
            float scale = Math.min(scaleX, scaleY);
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, (viewHeight - drawableHeight * scale) / 2f);
        }
        baseMatrix.postTranslate(getPaddingLeft(), getPaddingTop());

        if (startingScale > 1f) {
            suppMatrix.reset();
            zoomBy(Math.min(startingScale, MAX_SCALE), getWidth() / 2f, getHeight() / 2f);
            startingScale = -1f;
        } else {
            applyMatrix();
        }
    }

    /**
     * Keeps the zoomed image covering the view where it is larger than the view, and centred
     * where it is smaller, then draws with the combined matrix.
     */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            float dx = 0;
            float dy = 0;
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            suppMatrix.postTranslate(dx, dy);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }

    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(suppMatrix);
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(displayRect);
        return displayRect;
    }
}
