/*
 * Draws a horizontal or vertical slider bar with a thumb and reports a brightness value between
 * 0.01 and 1 to a registered listener. Measuring and resizing set the bar length to the view's
 * size along the bar minus a halo margin at each end. They also keep two factors that convert
 * between a pixel offset along the bar and a brightness. Drawing fills the bar up to the pointer
 * with the main color and the rest with a secondary color, then places a thumb drawable at the
 * pointer. Touches move the pointer and pass its coordinate through calculateColor to the
 * listener, unconfirmed while dragging and confirmed on release. setBrightness and setColor let
 * other code drive the pointer and the fill color.
 */
package com.cydedex.support.widget.lightcolor;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.DisplayUtils;

/**
 * Bar view to pick a brightness value
 */
public class BrightnessBar extends View
{
    private static final String STATE_PARENT = "parent";
    private static final String STATE_COLOR = "color";
    private static final String STATE_SATURATION = "saturation";

    /**
     * True means horizontal and false vertical; init reads the actual orientation from the styled
     * attributes and falls back to horizontal.
     */
    private static final boolean ORIENTATION_HORIZONTAL = true;
    private static final boolean ORIENTATION_VERTICAL = false;
    private static final boolean ORIENTATION_DEFAULT = ORIENTATION_HORIZONTAL;

    private Paint             mBarPaint;
    private Paint             mBarPointerPaint;
    private Paint             mBarPointerHaloPaint;
    private RectF             mBarRect                   = new RectF();

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; move events only shift the pointer while it is
     * set.
     */
    private boolean           mIsMovingPointer;
    private int               mColor;
    private int               mSubBarColor;
    private float[]           mHSVColor                  = new float[3];
    /**
     * Changed only by setBrightness, which clamps it to [0.01, 1]; onSizeChanged uses it to place
     * the pointer, and touches do not update it.
     */
    private float             mBrightness                = 1.f;

    private int               mBarPointerHaloRadius;
    /**
     * Pixel coordinate along the bar axis that includes the halo offset, so a pointer inside the
     * bar lies between the halo radius and halo radius plus bar length.
     */
    private int               mBarPointerPosition;
    private int               mBarLength;
    private int               mPreferredBarLength;
    private int               mBarThickness;

    private OnBrightnessChangedListener mOnBrightnessChangedListener;

    /**
     * The first factor is 1 / bar length and the second is the bar length, so brightness is pixel
     * offset times the first factor and offset is brightness times the second.
     */
    private float             mPosToSatFactor;
    private float             mSatToPosFactor;

    private boolean           mOrientation;

    /**
     * Interface for brightness change listener callbacks.
     */
    public interface OnBrightnessChangedListener
    {
        /**
         * Notification that the brightness has changed.
         * 
         * @param brightness The new brightness.
         */
        public void onBrightnessChanged(float brightness, boolean confirmed);
    }

    public BrightnessBar(Context context)
    {
        super(context);
        init(null, 0);
    }

    public BrightnessBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs, 0);
    }

    public BrightnessBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Set the listener that will be notified of changes to the brightness.
     * 
     * @param listener Listener to notify of brightness changes.
     */
    public void setOnBrightnessChangedListener(OnBrightnessChangedListener listener)
    {
        mOnBrightnessChangedListener = listener;
    }

    private void init(AttributeSet attrs, int defStyle)
    {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColorBars, defStyle, 0);
        Resources res = getContext().getResources();

        mBarThickness = a.getDimensionPixelSize(0,
                res.getDimensionPixelSize(R.dimen.x3));
        mBarLength = a.getDimensionPixelSize(1, DisplayUtils.getScreenWidth(getContext()));

        // Kept apart because onMeasure and onSizeChanged overwrite mBarLength, while onMeasure
        // still needs the attribute or screen-width length as its preferred size.
        mPreferredBarLength = mBarLength;

        mBarPointerHaloRadius = a.getDimensionPixelSize(3, res.getDimensionPixelSize(R.dimen.bar_pointer_halo_radius));

        mOrientation = a.getBoolean(4, ORIENTATION_DEFAULT);

        mColor = a.getColor(5, getResources().getColor(R.color.color_accent));
        mSubBarColor = a.getColor(6, getResources().getColor(R.color.gray_9));
        a.recycle();

        mBarPaint = new Paint();
        // Starts the pointer at the far end of the bar, which corresponds to full brightness.
        mBarPointerPosition = mBarLength + mBarPointerHaloRadius;
        mBarPointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPointerHaloPaint.setColor(Color.WHITE);
        mBarPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPointerPaint.setColor(Color.WHITE);

        mPosToSatFactor = 1 / (float) mBarLength;
        mSatToPosFactor = mBarLength / 1.0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Try for a length based on our preferred bar length
        int preferredWidth = mPreferredBarLength + mBarPointerHaloRadius * 2;
        int preferredHeight = mBarPointerHaloRadius * 2;
        // Only the spec along the bar's axis is resolved; the cross-axis spec is never consulted.
        int measureSpec = widthMeasureSpec;
        if(!mOrientation)
        {
            measureSpec = heightMeasureSpec;
        }

        int widthMode = MeasureSpec.getMode(measureSpec);
        int widthSize = MeasureSpec.getSize(measureSpec);

        int width;

        // Measure Width
        if(widthMode == MeasureSpec.EXACTLY)
        {
            // Must be this size
            width = widthSize;
        } else if(widthMode == MeasureSpec.AT_MOST)
        {
            // Can't be bigger than...
            width = Math.min(preferredWidth, widthSize);
        } else
        {
            // Be whatever you want
            width = preferredWidth;
        }

        // The bar length is the measured size minus the pointer halo on both sides
        int allowedBarLength = width - mBarPointerHaloRadius * 2;
        // Provisional length; onSizeChanged recomputes it from the size the view actually
        // receives.
        mBarLength = allowedBarLength;

        if(!mOrientation)
        {
            // Example: halo 20 and a resolved length of 440 give a 400-pixel bar, so the vertical
            // view measures 40 wide by 440 tall.
            setMeasuredDimension(preferredHeight, allowedBarLength + preferredHeight);
        } else
        {
            setMeasuredDimension(allowedBarLength + preferredHeight, preferredHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if(mOrientation)
        {
            mBarLength = w - (2 * mBarPointerHaloRadius);
            // The bar is centred across the view on the line at the halo radius; with halo 20 and
            // thickness 6 it spans 17 to 23, and along the axis from 20 to 20 plus the bar length.
            mBarRect.set(mBarPointerHaloRadius,
                    mBarPointerHaloRadius - (mBarThickness / 2),
                    mBarLength + mBarPointerHaloRadius,
                    mBarPointerHaloRadius + (mBarThickness / 2));
        } else
        {
            mBarLength = h - (2 * mBarPointerHaloRadius);
            mBarRect.set(mBarPointerHaloRadius - (mBarThickness / 2),
            mBarPointerHaloRadius,
            mBarPointerHaloRadius + (mBarThickness / 2),
            mBarLength + mBarPointerHaloRadius);
        }

        // Recomputed because the bar length may differ from the one init used.
        mPosToSatFactor = 1 / (float) mBarLength;
        mSatToPosFactor = mBarLength / 1.0f;

        if(!isInEditMode())
        {
            // Example: bar length 400, halo 20 and brightness 0.5 put the pointer at 400 * 0.5 +
            // 20 = 220.
            mBarPointerPosition = Math.round((mSatToPosFactor * mBrightness) + mBarPointerHaloRadius);
        } else
        {
            // In the layout editor the pointer is drawn at the far end.
            mBarPointerPosition = mBarLength + mBarPointerHaloRadius;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Draw the bar, filled up to the pointer
        mBarPaint.setColor(mColor);
        // The pointer splits the bar into two rectangles: start-to-pointer in mColor,
        // pointer-to-end in mSubBarColor.
        if(mOrientation)
        {
            canvas.drawRect(mBarRect.left, mBarRect.top, mBarPointerPosition, mBarRect.bottom, mBarPaint);

            mBarPaint.setColor(mSubBarColor);
            canvas.drawRect(mBarPointerPosition, mBarRect.top, mBarRect.right, mBarRect.bottom, mBarPaint);
        } else
        {
            canvas.drawRect(mBarRect.left, mBarRect.top, mBarRect.right, mBarPointerPosition, mBarPaint);

            mBarPaint.setColor(mSubBarColor);
            canvas.drawRect(mBarRect.left, mBarPointerPosition, mBarRect.right, mBarRect.bottom, mBarPaint);
        }
        // Restores the fill color, so the next draw does not begin with the secondary color.
        mBarPaint.setColor(mColor);

        // Calculate the center of the pointer.
        int pX;
        if(mOrientation)
        {
            pX = mBarPointerPosition;
        } else
        {
            // In vertical mode the thumb is centred across the bar at the halo radius, and only
            // its position along the axis follows the pointer.
            pX = mBarPointerHaloRadius;
        }
        int pY = mBarPointerPosition;

        Drawable mDrawable = getResources().getDrawable(R.drawable.thumb_saturation_bar);
        mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        // Horizontally the thumb's top sits at half the bar thickness; vertically dY is replaced
        // so the thumb is centred on the pointer.
        float dY = (mBarRect.bottom - mBarRect.top) / 2;
        if(!mOrientation)
        {
            dY = pY - mDrawable.getIntrinsicHeight() / 2;
        }
        canvas.translate(pX - mDrawable.getIntrinsicWidth() / 2, dY);
        mDrawable.draw(canvas);
        // Exactly reverses the earlier translation, returning the canvas to its original origin.
        canvas.translate(mDrawable.getIntrinsicWidth() / 2 - pX, -dY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Stops a parent such as a scrolling container from taking the gesture while the bar is
        // being dragged.
        getParent().requestDisallowInterceptTouchEvent(true);

        // Use the coordinate along the bar's orientation
        float dimen;
        if(mOrientation)
        {
            dimen = event.getX();
        } else
        {
            dimen = event.getY();
        }

        switch(event.getAction())
        {
            // A press inside the bar moves the pointer there at once and reports an unconfirmed
            // value; a press outside still starts a drag.
            case MotionEvent.ACTION_DOWN:
                mIsMovingPointer = true;
                // Check whether the user pressed within the bar
                if(dimen >= mBarPointerHaloRadius && dimen <= mBarPointerHaloRadius + mBarLength)
                {
                    mBarPointerPosition = Math.round(dimen);
                    calculateColor(Math.round(dimen), false);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the bar are ignored, so the pointer stays at its last position
                // inside the bar.
                if(mIsMovingPointer && dimen >= mBarPointerHaloRadius && dimen <= mBarPointerHaloRadius + mBarLength)
                {
                    mBarPointerPosition = Math.round(dimen);
                    calculateColor(Math.round(dimen), false);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release always reports a confirmed value, even outside the bar; calculateColor
                // clamps the coordinate to the bar's ends. The pointer position is not changed
                // here.
                calculateColor(Math.round(dimen), true);
                mIsMovingPointer = false;
                invalidate();
                break;
        }
        // Consuming every event keeps the move and up events for the rest of the gesture coming to
        // this view.
        return true;
    }

    /**
     * Set the color of the sliders and pointers. Useful to change the color in
     * real-time, for instance to match the selected color of a picker.
     * 
     * @param color The new color for the sliders in the picker.
     */
    public void setColor(int color)
    {
        mBarPointerPaint.setColor(color);
        // mColor is the fill drawn from the bar start up to the pointer.
        mColor = color;

        invalidate();
    }

    /**
     * Set the brightness value of the picker. Useful when the brightness value
     * is controlled by another picker in real-time.
     * 
     * @param brightness The brightness value, between 0.01 and 1.0
     */
    public void setBrightness(float brightness)
    {
        // The position is computed from the value as passed, before clamping, and truncated by the
        // int cast; for example, bar length 400, halo 20 and 0.255 give 122.
        mBarPointerPosition = (int) (mSatToPosFactor * brightness + mBarPointerHaloRadius);

        // Clamping only affects the stored mBrightness, which onSizeChanged later uses to place
        // the pointer.
        if (brightness < 0.01f)
            mBrightness = 0.01f;
        else if (brightness > 1.0f)
            mBrightness = 1.0f;
        else
            mBrightness = brightness;
        Logger.log("brightness--------------"+mBrightness);
        invalidate();
    }

    /**
     * Calculate the brightness selected by the pointer on the bar and notify the listener.
     * 
     * @param coord Coordinate of the pointer.
     */
    private void calculateColor(int coord, boolean confirmed)
    {
        // Converts the view coordinate to an offset from the bar start and clamps it to [0, bar
        // length]; for example, halo 20 and coord 15 become 0.
        coord = coord - mBarPointerHaloRadius;
        if (coord < 0)
            coord = 0;
        else if(coord > mBarLength)
            coord = mBarLength;

        // Example: offset 100 on a 400-pixel bar gives 0.25; offset 0 gives 0, which the lower
        // bound raises to 0.01.
        float brightness = mPosToSatFactor * coord;
        if (brightness < 0.01f)
            brightness = 0.01f;
        
        if (brightness > 1)
            brightness = 1;

        // Without a listener the computed value is dropped, because this method stores nothing.
        if(mOnBrightnessChangedListener != null)
            mOnBrightnessChangedListener.onBrightnessChanged(brightness, confirmed);
    }

}
