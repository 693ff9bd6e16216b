/*
 * Draws a square gauge: a translucent outer disk, an inner disk with a coloured background,
 * centred title, value and unit text, and a ring of 100 tick marks spread over a configurable
 * sweep. init reads the styled attributes first and then builds the paints, so the paints pick up
 * the attribute sizes and colours. setPercent and setTextValue start a 2000 ms decelerating count
 * from 0 to the target. Each animation frame writes mPercent or mTextValue and invalidates. onDraw
 * reads those fields to colour the first mPercent ticks along a low-to-high colour gradient and to
 * print the number.
 */
package com.cydedex.support.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cydedex.R;

public class PercentDialView extends View {

    private Paint mPaintTextTitle;
    private Paint mPaintTextValue;
    private Paint mPaintTextUnit;
    private Paint mPaintPercent;
    private Paint mPaintCircle;
    private Paint mPaintBgDisk;

    private String mTextTitle = "";
    private String mTextValue = "";
    private String mTextUnit = "";

    /**
     * Default sweep of the tick scale in degrees; the remaining 60 degrees form the gap in the
     * ring.
     */
    private final float DIAL_TOTAL_DEGREEN_DEFAULT = 300f;

    private int mTextTitleSize = 64;
    private int mTextValueSize = 144;
    private int mTextUnitSize = 64;
    private int titleColor;
    private int dataColor;
    private int bgDiskColor;

    /**
     * Sweep used by onDraw; the 100 ticks share it, so the spacing between ticks is one hundredth
     * of it.
     */
    private float mDialTotalDegree = DIAL_TOTAL_DEGREEN_DEFAULT;
    /**
     * Number of gradient ticks drawn from the start of the scale; it changes through the animator,
     * rising from 0 to the setPercent target.
     */
    private int mPercent = 0;
    /**
     * Stroke width of the background ticks; no attribute sets it.
     */
    private int mAllLineWidth = 3;
    private int mAllLineColor;
    private int mPercentLineColorLow;
    private int mPercentLineColorHigh;
    private int mPercentLineWidth = 3;
    /**
     * Length in pixels of each tick, measured inward from the border gap.
     */
    private int mLineHeight = 80;
    /**
     * RGB channels of the low and high percent colours; init always overwrites these defaults from
     * the attribute colours.
     */
    private int mLowR = 0, mLowG = 255, mLowB = 0;
    private int mHighR = 225, mHighG = 0, mHighB = 0;

    /**
     * Selects which field an animation frame writes: TYPE_TEXT writes mTextValue, TYPE_PERCENT
     * writes mPercent.
     */
    private final static int TYPE_TEXT = 1;
    private final static int TYPE_PERCENT = 2;
    private ValueAnimator mProgressAnimator;
    private int titleMarginiBottom = 0;
    /**
     * Inset in pixels of the background disk from the inner circle; it also shifts both text
     * baselines.
     */
    private int circleMargin = 20;
    /**
     * Gap between the view edge and the outer end of each tick; twice this value is subtracted
     * again for the inner radius.
     */
    private float mDialBorderWidth = 15;

    public PercentDialView(Context context) {
        this(context, null);
    }

    public PercentDialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        // Attributes are read by index from R.styleable.PercentDialView; dimension reads fall back
        // to the current field values, so the field initialisers act as defaults.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PercentDialView, defStyleAttr, 0);

        mTextTitle = a.getString(0);
        // A missing title becomes an empty string, so measureText and drawText in onDraw always
        // get a string.
        if (mTextTitle == null) {
            mTextTitle = "";
        }
        mPercent = a.getInt(1, 0);

        mAllLineColor = a.getColor(2, Color.GRAY);
        mPercentLineColorLow = a.getColor(3, Color.GREEN);
        mPercentLineColorHigh = a.getColor(4, Color.RED);

        mTextTitleSize = a.getDimensionPixelSize(5, mTextTitleSize);
        mTextValueSize = a.getDimensionPixelSize(7, mTextValueSize);
        mTextUnitSize = a.getDimensionPixelSize(9, mTextUnitSize);

        titleColor = a.getColor(6, Color.GRAY);
        dataColor = a.getColor(8, Color.BLACK);

        mLineHeight = a.getDimensionPixelOffset(10, mLineHeight);
        mPercentLineWidth = a.getDimensionPixelOffset(11, mPercentLineWidth);

        bgDiskColor = a.getColor(12, Color.GRAY);

        titleMarginiBottom = a.getDimensionPixelOffset(13, titleMarginiBottom);

        circleMargin = a.getDimensionPixelOffset(14, circleMargin);

        mDialBorderWidth = a.getDimension(15, mDialBorderWidth);

        // The low and high colours are split into channels once here, so onDraw can interpolate
        // per tick without extracting them on every frame.
        mLowR = Color.red(mPercentLineColorLow);
        mLowG = Color.green(mPercentLineColorLow);
        mLowB = Color.blue(mPercentLineColorLow);

        mHighR = Color.red(mPercentLineColorHigh);
        mHighG = Color.green(mPercentLineColorHigh);
        mHighB = Color.blue(mPercentLineColorHigh);

        a.recycle();

        // 初始化画笔
        initPaint();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // onMeasure forces the measured size to be square, so the width alone sets every radius
        // below.
        final int measureWidth = getMeasuredWidth();
        final int measureHeight = getMeasuredHeight();
        final int centerWidth = measureWidth / 2;
        final int centerHeight = measureHeight / 2;

        // The outer disk fills the whole square; for example, a 600 px view gives radius 300.
        final float defRadius = measureWidth / 2;
        canvas.save();
        canvas.drawCircle(centerWidth, centerHeight, defRadius, mPaintCircle);
        // Leaves room for the tick band plus a border gap on each side: 600 px, lineHeight 80 and
        // border 15 give 300 − 80 − 30 = 190.
        final float centerRadius = measureWidth / 2 - mLineHeight - mDialBorderWidth * 2;
        canvas.save();
        canvas.drawCircle(centerWidth, centerHeight, centerRadius, mPaintCircle);
        // The background disk is the inner circle shrunk by circleMargin on every side, e.g. 190 −
        // 20 = 170.
        canvas.drawOval(new RectF(centerWidth - centerRadius + circleMargin, centerHeight - centerRadius + circleMargin, centerWidth + centerRadius - circleMargin, centerHeight + centerRadius - circleMargin), mPaintBgDisk);

        final float widthText = mPaintTextTitle.measureText(mTextTitle);
        final Paint.FontMetrics fontMetrics = mPaintTextTitle.getFontMetrics();
        // Text height is bottom minus top minus leading; it is used only to place the two lines
        // around the centre.
        final float textHeight = (fontMetrics.bottom - fontMetrics.top - fontMetrics.leading);

        final Paint.FontMetrics fontMetricsValue = mPaintTextValue.getFontMetrics();
        final float textHeightValue = (fontMetricsValue.bottom - fontMetricsValue.top - fontMetricsValue.leading);

        final float totalHeight = textHeight + textHeightValue;
        final float widthValue = mPaintTextValue.measureText(mTextValue);

        // The title baseline sits above centre and the value baseline below it. For example, title
        // height 20, value height 40, circleMargin 20 and no title margin give totalHeight 60, a
        // title baseline at centre − (40 − 30 + 20)/2 = centre − 15 and a value baseline at centre
        // + (30 + 20)/2 = centre + 25.
        canvas.drawText(mTextTitle, centerWidth - widthText / 2, centerHeight - (textHeightValue - totalHeight / 2 + circleMargin) / 2 - titleMarginiBottom, mPaintTextTitle); // 在中间位置绘制提示文字
        canvas.drawText(mTextValue, centerWidth - widthValue / 2, centerHeight + (totalHeight / 2 + circleMargin) / 2, mPaintTextValue);
        // The value alone is centred; the unit starts at the value's right edge, on the same
        // baseline.
        canvas.drawText(mTextUnit, centerWidth - widthValue / 2 + mPaintTextValue.measureText(mTextValue), centerHeight + (totalHeight / 2 + circleMargin) / 2, mPaintTextUnit);


        // The default sweep of 300 gives 3 degrees between ticks and a start rotation of (360 −
        // 300)/2 − 90 = −60.
        final float rotateDeer = mDialTotalDegree / 100f;
        final float startRotateDeer = (360f - mDialTotalDegree) / 2f - 90f;

        mPaintPercent.setColor(mAllLineColor);
        mPaintPercent.setStrokeWidth(mAllLineWidth);
        canvas.save();
        // Translating to the vertical centre and rotating about (centerWidth, 0) turns the canvas
        // about the view centre. A line at y = 0 from x = mDialBorderWidth is therefore a radial
        // tick at the left edge. The −60 start moves it toward the lower left, and each positive
        // step moves it clockwise, which centres the gap at the bottom.
        canvas.translate(0, centerHeight);
        canvas.rotate(startRotateDeer, centerWidth, 0);
        // All 100 background ticks are drawn first; the coloured pass then paints over the same
        // positions.
        for(int i = 0; i < 100; i++) {
            canvas.drawLine(mDialBorderWidth, 0, mDialBorderWidth + mLineHeight, 0, mPaintPercent);
            canvas.rotate(rotateDeer, centerWidth, 0);
        }
        // Restoring undoes the translate and every rotation, so the coloured pass starts from the
        // same frame.
        canvas.restore();

        mPaintPercent.setStrokeWidth(mPercentLineWidth);
        canvas.save();
        canvas.translate(0, centerHeight);
        canvas.rotate(startRotateDeer, centerWidth, 0);
        // Tick i gets a colour i/100 of the way from low to high, using integer arithmetic, so a
        // tick's colour depends on its position and not on the current percent. From green to red,
        // i = 50 gives r = 50·255/100 = 127 and g = 255 + 50·(−255)/100 = 128.
        for(int i = 0; i < mPercent; i++){
            int r = mLowR + i * (mHighR - mLowR) / 100;
            int g = mLowG + i * (mHighG - mLowG) / 100;
            int b = mLowB + i * (mHighB - mLowB) / 100;
            Integer color = Color.rgb(r, g, b);
            mPaintPercent.setColor(color);
            canvas.drawLine(mDialBorderWidth, 0, mDialBorderWidth + mLineHeight, 0, mPaintPercent);
            canvas.rotate(rotateDeer, centerWidth, 0);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);


        // Takes the smaller spec size for both sides and ignores the spec modes, so the view is
        // always square.
        final int measureSize = measuredWidth < measuredHeight ? measuredWidth : measuredHeight;

        setMeasuredDimension(measureSize, measureSize); // 设置宽高为相等值
    }

    /**
     * For example, 270 gives 2.7 degrees per tick and a start rotation of 45 − 90 = −45.
     */
    public void setDialTotalDegree(final float degree) {
        mDialTotalDegree = degree;
        invalidate();
    }

    /**
     * Moves the ticks inward and shrinks the inner disk by twice the value, because onDraw derives
     * both from it.
     */
    public void setDialBorderWidth(final float width) {
        mDialBorderWidth = width;
        invalidate();
    }

    /**
     * Animates mPercent from 0 over 2000 ms, so the ticks fill in progressively and the stored
     * value reaches percent only at the end.
     */
    public void setPercent(final int percent) {
        setAnimation(percent, 2000, TYPE_PERCENT);
    }

    /**
     * Shows the number counting up from 0 to value over 2000 ms; each frame stores the decimal
     * string in mTextValue.
     */
    public void setTextValue(final int value) {
        setAnimation(value, 2000, TYPE_TEXT);
    }

    /**
     * A null unit throws NullPointerException from toString.
     */
    public void setTextUnit(final CharSequence unit) {
        mTextUnit = unit.toString();
        invalidate();
    }

    /**
     * The value goes straight to Paint.setTextSize, which takes pixels, so no density scaling is
     * applied; setTextUnitSize below works the same way.
     */
    public void setTextValueSize(final int sizeDpi) {
        mTextValueSize = sizeDpi;
        mPaintTextValue.setTextSize(mTextValueSize);
        invalidate();
    }

    public void setTextUnitSize(final int sizeDpi) {
        mTextUnitSize = sizeDpi;
        mPaintTextUnit.setTextSize(mTextUnitSize);
        invalidate();
    }

    /**
     * Each call builds a new ValueAnimator from 0 to target. The listener captures type to decide
     * which field each frame writes, and invalidate then schedules onDraw to show it.
     */
    private void setAnimation(final int target, final int duration, final int type) {
        mProgressAnimator = ValueAnimator.ofInt(0, target);
        mProgressAnimator.setDuration(duration);
        mProgressAnimator.setTarget(target);
        mProgressAnimator.setInterpolator(new DecelerateInterpolator());
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                if (type == TYPE_PERCENT) {
                    mPercent = (int)animation.getAnimatedValue();
                }else{
                    mTextValue = "" + (int) animation.getAnimatedValue();
                }
                invalidate(); // 强制重绘
            }
        });
        mProgressAnimator.start();
    }

    /**
     * Must run after the attributes are read, because the paints copy the sizes and colours from
     * those fields. The half-transparent white circle paint is shared by the outer and inner
     * circles, so the inner area receives it twice.
     */
    private void initPaint() {
        mPaintCircle = new Paint();
        mPaintCircle.setAntiAlias(true);
        mPaintCircle.setColor(Color.WHITE);
        mPaintCircle.setAlpha(127);
        mPaintCircle.setStyle(Paint.Style.FILL);

        mPaintPercent = new Paint();
        mPaintPercent.setAntiAlias(true);

        mPaintTextTitle = new Paint();
        mPaintTextTitle.setTextSize(mTextTitleSize);
        mPaintTextTitle.setAntiAlias(true);
        mPaintTextTitle.setColor(titleColor);

        mPaintTextValue = new Paint();
        mPaintTextValue.setTextSize(mTextValueSize);
        mPaintTextValue.setAntiAlias(true);
        mPaintTextValue.setColor(dataColor);

        mPaintTextUnit = new Paint();
        mPaintTextUnit.setTextSize(mTextUnitSize);
        mPaintTextUnit.setAntiAlias(true);

        mPaintBgDisk = new Paint();
        mPaintBgDisk.setAntiAlias(true);
        mPaintBgDisk.setAlpha(180);
        mPaintBgDisk.setColor(bgDiskColor);
    }
}
