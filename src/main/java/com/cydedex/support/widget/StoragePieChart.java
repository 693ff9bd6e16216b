/*
 * Draws storage use as a two-part pie. The used share is a sector of a larger circle starting at
 * twelve o'clock, and the remaining share is a sector of a smaller circle pushed outward along its
 * own bisector. setmUsedStorage clamps the value, configureAttrs turns it into sweep angles and
 * that push offset, and onDraw reads them to build the two bounding rectangles.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

public class StoragePieChart extends View {
    private float mUsedStorage = 100.0f;
    private float mAvailableStorage = 0.0f;
    private float mTotalStorage = 100.0f;
    private int mFillColorUsedCircle = 0xff9ad6ea;
    private int mFillColorAvailableCircle = 0x80edeeef;
    private float mRadiusBigCircle = 0.0f;
    private float mRadiusSmallCircle = 0.0f;
    private double mUsedRadian = 0.0;
    private float mUsedAngle = 0.0f;
    private float mRvailableAngle = 0.0f;
    /**
     * Push distance in pixels for the available sector, read from the styled attribute at index 2
     * with 12 as the default.
     */
    private float mOffset = 12;
    private float mOffsetX = 0.0f;
    private float mOffsetY = 0.0f;

    private RectF mRectUsed = null;
    private RectF mRectAvailable = null;

    /**
     * This constructor skips configureAttrs, so both sweep angles stay 0 and nothing visible is
     * drawn until setmUsedStorage is called.
     */
    public StoragePieChart(Context context) {
        super(context);
    }

    public StoragePieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StoragePieChart);
        mFillColorUsedCircle = typedArray.getColor(0, mFillColorUsedCircle);
        mFillColorAvailableCircle = typedArray.getColor(1, mFillColorAvailableCircle);
        mOffset = typedArray.getDimensionPixelOffset(2, (int)mOffset);
        typedArray.recycle();

        configureAttrs();
    }

    /**
     * Derives both angles from the used share of the total. With a total of 100 and 25 used, the
     * used sweep is 90 degrees and the available sweep 270, and with mOffset 12 both offsets are
     * 12 times sin or cos of 45 degrees, about 8.49.
     */
    private void configureAttrs() {
        mAvailableStorage = mTotalStorage - mUsedStorage;
        try {
            mUsedRadian = 2 * Math.PI * (mUsedStorage/mTotalStorage);
            mUsedAngle = 360 * (mUsedStorage/mTotalStorage);
            mRvailableAngle = 360 - mUsedAngle;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mOffsetX = (float)(Math.sin(mUsedRadian/2)*mOffset);
        mOffsetY = (float)(Math.cos(mUsedRadian/2)*mOffset);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        int temp = Math.min(width, height);

        // The used circle's diameter is 95% of the shorter padded side and the available circle's
        // is 90%.
        mRadiusBigCircle = (float)(temp*0.95/2);
        mRadiusSmallCircle = (float)(temp*0.9/2);

        mRectUsed = new RectF(width/2 - mRadiusBigCircle, height/2 - mRadiusBigCircle,
                width/2 + mRadiusBigCircle, height/2 + mRadiusBigCircle);
        // Shifting left by mOffsetX and down by mOffsetY moves the smaller circle away from the
        // used sector, toward the middle of the available sector.
        mRectAvailable = new RectF(width/2 - mRadiusSmallCircle - mOffsetX, height/2 - mRadiusSmallCircle + mOffsetY,
                width/2 + mRadiusSmallCircle - mOffsetX, height/2 + mRadiusSmallCircle + mOffsetY);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(mFillColorUsedCircle);

        canvas.drawArc(mRectUsed, -90.0f,  mUsedAngle, true, paint);

        paint.setColor(mFillColorAvailableCircle);

        canvas.drawArc(mRectAvailable, (-90.0f + mUsedAngle), mRvailableAngle, true, paint);
    }




    public float getmTotalStorage() {
        return mTotalStorage;
    }

    /**
     * Rejects negatives and clamps values above the total, so 150 with a total of 100 becomes 100
     * and fills the whole circle; postInvalidate lets it be called off the UI thread.
     */
    public synchronized void setmUsedStorage(float usedStorage) {
        if (usedStorage < 0.0f) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (usedStorage > mTotalStorage) {
            mUsedStorage = mTotalStorage;
        }
        if (usedStorage <= mTotalStorage) {
            mUsedStorage = usedStorage;
        }

        configureAttrs();

        postInvalidate();
    }

    public float getmUsedStorage() {
        return mUsedStorage;
    }

}
