/*
 * Draws a square dial of 100 tick lines spread over an arc, with the first mPercent ticks redrawn
 * in a color that blends from a low to a high color tick by tick. Styled attributes set sizes and
 * colors once in init, and the two colors are cached as RGB channels that onDraw and setLineColor
 * share. setPercent changes the count of colored ticks either at once or through a ValueAnimator
 * that rewrites mPercent and invalidates each frame; the other setters likewise store a value and
 * invalidate.
 */
package com.cydedex.support.widget.irrigation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cydedex.R;

/**
 * 灌溉仪表盘
 */
public class IrrigationPanel extends View {
    private Paint mPaintCircle, mPaintPercent, mPaintBgDisk;
    //圆环总的角度大小
    private final float DIAL_TOTAL_DEGREEN_DEFAULT = 300f;
    /**
     * Arc in degrees covered by the 100 ticks; onDraw centers the remaining gap at the bottom.
     */
    private float mDialTotalDegree = DIAL_TOTAL_DEGREEN_DEFAULT;
    /**
     * Number of colored ticks drawn, one per percent.
     */
    private int mPercent = 69;// 百分比
    @ColorInt
    private int mAllLineColor;
    @ColorInt
    private int mPercentLineColorLow;
    @ColorInt
    private int mPercentLineColorHigh;
    private int mAllLineWidth = 8;//大刻度的宽度
    private int mPercentLineWidth = 8;//当前百分比线的宽度
    private int mLineHeight = 80;//圆环大刻度的高度
    /**
     * RGB channels of the low and high colors, read per tick in onDraw; init and setLineColor
     * overwrite them.
     */
    private int mLowR = 0;
    private int mLowG = 255;
    private int mLowB = 0;
    private int mHighR = 225;
    private int mHighG = 0;
    private int mHighB = 0;

    @ColorInt
    private int bgDiskColor;//背景颜色
    private int titleMarginiBottom = 0;//底部偏移
    private int circleMargin = 20;//背景盘的大小偏移
    private float mDialBorderWidth = 15f;//刻度线到边缘的距离
    private ValueAnimator mProgressAnimator;

    public IrrigationPanel(Context context) {
        this(context, null);
    }

    public IrrigationPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IrrigationPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        // Attributes are read by index within PercentDialView, each falling back to the current
        // field value or a fixed color.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PercentDialView, defStyleAttr, 0);
        mPercent = a.getInt(1, 69);
        mAllLineColor = a.getColor(2, Color.GRAY);
        mPercentLineColorLow = a.getColor(3, Color.GREEN);
        mPercentLineColorHigh = a.getColor(4, Color.RED);
        mLineHeight = a.getDimensionPixelOffset(10, mLineHeight);
        mPercentLineWidth = a.getDimensionPixelOffset(11, mPercentLineWidth);
        bgDiskColor = a.getColor(12, Color.WHITE);
        titleMarginiBottom = a.getDimensionPixelOffset(13, titleMarginiBottom);
        circleMargin = a.getDimensionPixelOffset(14, circleMargin);
        mDialBorderWidth = a.getDimension(15, mDialBorderWidth);
        // Channels are split out here so onDraw can blend them with integer math.
        mLowR = Color.red(mPercentLineColorLow);
        mLowG = Color.green(mPercentLineColorLow);
        mLowB = Color.blue(mPercentLineColorLow);
        mHighR = Color.red(mPercentLineColorHigh);
        mHighG = Color.green(mPercentLineColorHigh);
        mHighB = Color.blue(mPercentLineColorHigh);
        a.recycle();
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getMeasuredWidth();// 宽度
        int height = this.getMeasuredHeight();// 高度
        int xCenter = width / 2;// 原点x
        int yCenter = height / 2;// 原点y
        // onMeasure keeps the view square, so half the width is also the largest radius that fits
        // the height.
        int radiusPanel = width / 2;// 面板半径
        canvas.save();
        //所有圆环面板
        canvas.drawCircle(xCenter, yCenter, radiusPanel, mPaintCircle);
        // Inner radius leaves room for the tick length and twice the border, e.g. width 400, tick
        // 80, border 15 gives 200 - 80 - 30 = 90; the background disk is then inset by
        // circleMargin, so 20 leaves radius 70.
        float radius = width / 2 - mLineHeight - mDialBorderWidth * 2;
        canvas.save();
        //数字面板
        canvas.drawCircle(xCenter, yCenter, radius, mPaintCircle);
        canvas.drawOval(new RectF(xCenter - radius + circleMargin, yCenter - radius + circleMargin,
                xCenter + radius - circleMargin, yCenter + radius - circleMargin), mPaintBgDisk);

        //每等分所占的度数
        float eachDGree = mDialTotalDegree/100;
        //偏移到起始位置的度数
        float startRotateDegree = (360-mDialTotalDegree)/2 - 90;
        //先画全部的圆环
        mPaintPercent.setColor(mAllLineColor);
        mPaintPercent.setStrokeWidth(mAllLineWidth);
        canvas.save();
        // Moving the origin to the left edge at mid-height and rotating around (xCenter, 0) turns
        // a horizontal line starting mDialBorderWidth from the edge into a tick pointing at the
        // center; with 300 degrees the start offset is (360 - 300) / 2 - 90 = -60, so the first
        // tick sits 60 degrees below the left side and each 3 degree clockwise step ends 297
        // degrees later, leaving a 60 degree gap at the bottom.
        canvas.translate(0,yCenter);
        canvas.rotate(startRotateDegree,xCenter,0);
        for(int i=0;i<100;i++){
            canvas.drawLine(mDialBorderWidth,0,mDialBorderWidth+mLineHeight,0,mPaintPercent);
            canvas.rotate(eachDGree,xCenter,0);//旋转到下一个刻度
        }
        // Restoring undoes this loop's translate and rotations so the colored pass starts from the
        // same base angle.
        canvas.restore();

        //画已有百分比占比的圆环
        mPaintPercent.setStrokeWidth(mPercentLineWidth);
        canvas.save();
        canvas.translate(0,yCenter);
        canvas.rotate(startRotateDegree,xCenter,0);
        // Colored ticks overlay the gray ones at the same angles, so the loop stops after mPercent
        // of them.
        for(int i=0;i<mPercent;i++){
            // Each channel moves linearly from low toward high by i/100 with integer division;
            // green to red at i = 50 gives (127, 128, 0).
            Integer mixColor = Color.rgb(mLowR + (mHighR - mLowR) * i / 100, mLowG + (mHighG - mLowG) * i / 100,
                    mLowB + (mHighB - mLowB) * i / 100);
            mPaintPercent.setColor(mixColor);
            canvas.drawLine(mDialBorderWidth,0,mDialBorderWidth+mLineHeight,0,mPaintPercent);
            canvas.rotate(eachDGree,xCenter,0);//旋转到下一个刻度
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Both sides take the smaller spec size whatever the mode, e.g. 600 by 400 measures as 400
        // by 400.
        int minSize = width < height ? width : height;
        setMeasuredDimension(minSize, minSize);
    }



    public void setDialTotalDegree(float dialTotalDegree) {
        this.mDialTotalDegree = dialTotalDegree;
        invalidate();
    }
    public void setDialBorderWidth(float dialTotalWidth) {
        this.mDialBorderWidth= dialTotalWidth;
        invalidate();
    }

    /**
     * Set the percent, either directly or animated from 0 over 2 seconds.
     *
     * @param progress The percent, ranging from: [0, 100]
     */
    public void setPercent(int progress, boolean animate) {
        if (mProgressAnimator != null) {
            // Cancels a running animation first so it cannot keep overwriting mPercent after this
            // call.
            mProgressAnimator.cancel();
        }
        if (animate) {
            setAnimation(progress, 2000);
        } else {
            mPercent = progress;
            invalidate();
        }
    }



    public int getPercent() {
        return mPercent;
    }

    private void setAnimation(final int progress, final int duration) {
        // Animates up from 0, not from the current value, and decelerates toward progress.
        mProgressAnimator = ValueAnimator.ofInt(0, progress);
        mProgressAnimator.setDuration(duration);
        mProgressAnimator.setTarget(progress);
        mProgressAnimator.setInterpolator(new DecelerateInterpolator());
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the animated integer and redraws, so getPercent reports the
                // value in flight.
                mPercent = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        mProgressAnimator.start();
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        mPaintCircle = new Paint();
        mPaintCircle.setAntiAlias(true);
        mPaintCircle.setColor(Color.TRANSPARENT);
        mPaintCircle.setStyle(Paint.Style.FILL);

        mPaintPercent = new Paint();
        mPaintPercent.setAntiAlias(true);
        mPaintBgDisk = new Paint();
        mPaintBgDisk.setAntiAlias(true);
        mPaintBgDisk.setColor(bgDiskColor);
    }

    /**
     * The high color comes first; only the cached channels change, which is all onDraw reads.
     */
    public void setLineColor(int highColor,int lowColor){
        mLowR = Color.red(lowColor);
        mLowG = Color.green(lowColor);
        mLowB = Color.blue(lowColor);

        mHighR = Color.red(highColor);
        mHighG = Color.green(highColor);
        mHighB = Color.blue(highColor);
        invalidate();
    }
}
