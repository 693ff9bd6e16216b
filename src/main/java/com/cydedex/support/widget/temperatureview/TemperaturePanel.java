/*
 * Draws a square gauge: a filled background disk, a ring of 100 grey ticks spread over an arc
 * whose gap is at the bottom, and over them the first mPercent ticks coloured along a gradient
 * from a low colour to a high one. init reads sizes and colours from the PercentDialView styleable
 * and builds the paints before the first draw. onMeasure keeps the view square so the centre and
 * radius used in onDraw line up. Setters change the arc span, the inset, the percent or the
 * gradient and then invalidate, and setPercent can animate the percent up from 0.
 */
package com.cydedex.support.widget.temperatureview;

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

/**
 * Function:仪表盘控件
 */
public class TemperaturePanel extends View {

        /**
         * Arc span in degrees until setDialTotalDegree changes it; the remaining 60 degrees form
         * the gap at the bottom of the dial.
         */
        private final float DIAL_TOTAL_DEGREE_DEFAULT = 300;

        /**
         * Selects the field an animation drives: TYPE_TEXT writes mTextValue and TYPE_PERCENT
         * writes mPercent.
         */
        private static final int TYPE_TEXT = 1;
        private static final int TYPE_PERCENT = 2;

        private String mTextTitle = "Now 69°";
        private String mTextValue = "69";
        private String mTextUnit = "°";
        //字体大小
        private int mTextTitleSize = 64;
        private int mTextValueSize = 144;
        private int mTextUnitSize = 64;
        //圆弧角度范围
        private float mDialTotalDegree = DIAL_TOTAL_DEGREE_DEFAULT;
        //进度百分比
        private int mPercent = 69;
        //画笔
        private Paint mPaintPercent;//刻度画笔
        private Paint mPaintTextTitle;//文字画笔
        private Paint mPaintTextValue;//文字画笔
        private Paint mPaintTextUnit;//文字画笔
        private Paint mPaintBgDisk;
        //刻度颜色及宽度
        private int mAllLineColor;
        private int mAllLineWidth = 2;
        private int mPercentLineColorLow;
        private int mPercentLineColorHigh;
        private int mPercentLineWidth = 3;
        /**
         * Length in pixels of each tick, measured inward from mDialBorderWidth toward the centre.
         */
        private int mLineHeight = 80;


        /**
         * Gradient endpoints split into channels so onDraw can interpolate each one; init and
         * setLineColor overwrite these defaults.
         */
        private int mLowR = 0;
        private int mLowG = 255;
        private int mLowB = 0;

        private int mHighR = 225;
        private int mHighG = 0;
        private int mHighB = 0;


        /**
         * Distance in pixels from the view's left edge, before rotation, to the outer end of each
         * tick; init reads it from the temperature_scale_left_margin attribute.
         */
        private float mDialBorderWidth = 15;
        private int bgDiskColor;
        private int titleColor;
        private int dataColor;
    private int titleMarginBottom = 0;
    /**
     * Extra inset that shrinks the background disk inside the tick ring.
     */
    private int circleMargin = 20;

    /**
     * mProgressAnimator holds the latest animation of either type, while mPercentAnimator holds
     * only percent animations, so setPercent can cancel those.
     */
    private ValueAnimator mProgressAnimator;
    private ValueAnimator mPercentAnimator;


        public TemperaturePanel(Context context) {
            this(context, null);
        }

        public TemperaturePanel(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public TemperaturePanel(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(attrs, defStyleAttr);
        }

        /**
         * 初始化
         *
         * @param attrs
         * @param defStyleAttr
         */
        private void init(AttributeSet attrs, int defStyleAttr) {


            // Attributes missing from the XML fall back to the defaults given here or to the field
            // initialisers; a missing temperature_text leaves mTextTitle null.
            TypedArray ta = getContext().obtainStyledAttributes(attrs,
                    R.styleable.PercentDialView, defStyleAttr, 0);
            mTextTitle = ta.getString(R.styleable.PercentDialView_temperature_text);
            mPercent = ta.getInt(R.styleable.PercentDialView_temperature_percent, 69);
            mAllLineColor = ta.getColor(R.styleable.PercentDialView_temperature_all_line_color, Color.GRAY);
            mPercentLineColorLow = ta.getColor(R.styleable.PercentDialView_temperature_start_line_color, Color.GREEN);
            mPercentLineColorHigh = ta.getColor(R.styleable.PercentDialView_temperature_end_line_color, Color.RED);
            mTextTitleSize = ta.getDimensionPixelSize(R.styleable.PercentDialView_temperature_text_title_size, mTextTitleSize);
            mTextValueSize = ta.getDimensionPixelSize(R.styleable.PercentDialView_temperature_text_value_size, mTextValueSize);
            mTextUnitSize = ta.getDimensionPixelSize(R.styleable.PercentDialView_temperature_text_unit_size, mTextUnitSize);
            titleColor = ta.getColor(R.styleable.PercentDialView_temperature_text_title_color, Color.GRAY);
            dataColor = ta.getColor(R.styleable.PercentDialView_temperature_text_value_color, Color.BLACK);

            mLineHeight = ta.getDimensionPixelOffset(R.styleable.PercentDialView_temperature_scale_line_height, mLineHeight);
            mPercentLineWidth = ta.getDimensionPixelOffset(R.styleable.PercentDialView_temperature_scale_line_width, mPercentLineWidth);


            bgDiskColor = ta.getColor(R.styleable.PercentDialView_temperature_bg_disk_color, Color.WHITE);
            titleMarginBottom = ta.getDimensionPixelOffset(R.styleable.PercentDialView_temperature_text_title_margin_bottom,titleMarginBottom);
            circleMargin = ta.getDimensionPixelOffset(R.styleable.PercentDialView_temperature_circle_margin,circleMargin);

            mDialBorderWidth = ta.getDimension(R.styleable.PercentDialView_temperature_scale_left_margin, mDialBorderWidth);

            mLowR = Color.red(mPercentLineColorLow);
            mLowG = Color.green(mPercentLineColorLow);
            mLowB = Color.blue(mPercentLineColorLow);

            mHighR = Color.red(mPercentLineColorHigh);
            mHighG = Color.green(mPercentLineColorHigh);
            mHighB = Color.blue(mPercentLineColorHigh);
            // Recycled only after every attribute has been copied into fields, which initPaint
            // then uses.
            ta.recycle();

            initPaint();
        }

        /**
         * 初始化画笔
         */
        private void initPaint() {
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
            mPaintBgDisk .setAntiAlias(true);
            mPaintBgDisk.setColor(bgDiskColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Relies on onMeasure having made width and height equal, so the radius is taken from
            // width alone.
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int cx = width / 2;
            int cy = height / 2;
            // For width 400, mLineHeight 80 and border 15 the radius is 200 - 80 - 30 = 90, and a
            // circleMargin of 20 shrinks the disk to radius 70.
            float radius = width / 2 - mLineHeight - mDialBorderWidth*2;

            RectF rectF = new RectF(
                    cx - radius + circleMargin,
                    cy - radius + circleMargin,
                    cx + radius - circleMargin,
                    cy + radius - circleMargin
            );

            canvas.drawOval(rectF, mPaintBgDisk);

            // With the default 300 degrees the ticks are 3 degrees apart, and startLine is (360 -
            // 300) / 2 - 90 = -60.
            float sweepLine = mDialTotalDegree / 100f;
            float startLine = (360f - mDialTotalDegree) / 2f;
            startLine -= 90f;

            mPaintPercent.setColor(mAllLineColor);
        mPaintPercent.setStrokeWidth(mAllLineWidth);

        canvas.save();
        // With the origin at the left edge at mid-height, a line along the x axis from
        // mDialBorderWidth is a tick pointing at the centre, and rotating about (cx, 0) swings it
        // round the view centre.
        canvas.translate(0, cy);
        // A tick at 9 o'clock turned by -60 degrees sits near 7 o'clock; each later rotation moves
        // clockwise, so at 300 degrees the ticks run over the top to near 5 o'clock.
        canvas.rotate(startLine, cx, 0);
        for (int i = 0; i < 100; i++)
        {
            canvas.drawLine(mDialBorderWidth, 0, mDialBorderWidth + mLineHeight, 0, mPaintPercent);
            canvas.rotate(sweepLine,cx, 0);
        }
        // Undoes the translate and the rotations so the coloured pass starts again from the first
        // tick position.
        canvas.restore();

        mPaintPercent.setStrokeWidth(mPercentLineWidth);

            canvas.save();
            canvas.translate(0, cy);
            canvas.rotate(startLine, cx, 0);
            mPaintPercent.setStrokeWidth(5);
            // One coloured tick per percent point, drawn over the grey ones; a percent of 0 or
            // less draws none.
            for (int i = 0; i < mPercent; i++)
            {
                // Per-channel linear interpolation with integer division: with low (0, 255, 0) and
                // high (255, 0, 0), tick 50 gets r = 12750 / 100 = 127 and g = 255 - 127 = 128.
                Integer r = mLowR   + (mHighR-mLowR)*i/100;
                Integer g = mLowG   + (mHighG-mLowG)*i/100;
                Integer b = mLowB   + (mHighB-mLowB)*i/100;
                Integer color = Color.rgb(r,g,b);
                mPaintPercent.setColor(color);
                canvas.drawLine(mDialBorderWidth, 0, mDialBorderWidth + mLineHeight, 0, mPaintPercent);
                canvas.rotate(sweepLine,cx, 0);
            }
            canvas.restore();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // An UNSPECIFIED height falls back to the width, so a width of 400 with unbounded
            // height measures 400 by 400; otherwise the smaller side wins.
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecSize = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? widthSpecSize : MeasureSpec.getSize(heightMeasureSpec);

                int width = widthSpecSize < heightSpecSize ? widthSpecSize : heightSpecSize;
                setMeasuredDimension(width, width);

        }

        /**
         * 设置角度范围
         *
         * @param dialTotalDegree 默认300
         */
        public void setDialTotalDegree(float dialTotalDegree) {
            mDialTotalDegree = dialTotalDegree;
            invalidate();
        }

        /**
         * 设置距离边距宽度
         *
         * @param dialBorderWidth 距离边框的宽度
         */
        public void setDialBorderWidth(float dialBorderWidth) {
            mDialBorderWidth = dialBorderWidth;
            invalidate();
        }

        /**
         * 设置进度百分比
         *
         * @param dialPercent
         */
        public void setPercent(int dialPercent, boolean isAnimation) {
            // Cancelling first stops an earlier percent animation from writing mPercent after this
            // call.
            if (mPercentAnimator != null) {
                mPercentAnimator.cancel();
            }
            if (isAnimation){
             // Counts up from 0, not from the current percent, over 2 s.
             setAnimation(dialPercent, 2000, TYPE_PERCENT);
            }else {
                mPercent = dialPercent;
                invalidate();
            }
        }

        public int getPercent() {
            return mPercent;
        }

        /**
         * 设置中间文字
         */
        public void setTextValue(int text) {
            // Counts mTextValue up from 0 over 2 s without cancelling an earlier text animation.
            setAnimation(text, 2000, TYPE_TEXT);
        }

        public void setTextUnit(CharSequence unit){
            // unit must be non-null, since toString is called on it directly.
            mTextUnit = unit.toString();
            invalidate();
        }

        /**
         * @param size  字体大小(像素值)
         */
        public void setTextValueSize(int size){
            mTextValueSize = size;
            mPaintTextValue.setTextSize(mTextValueSize);
            invalidate();
        }

        /**
         * @param size  字体大小(像素值)
         */
        public void setTextUnitSize(int size){
            mTextUnitSize = size;
            mPaintTextUnit.setTextSize(mTextUnitSize);
            invalidate();
        }

        /**
         * Each call builds a new decelerating animator from 0 to the target; every update writes
         * the field chosen by type and invalidates so onDraw runs again.
         */
        private void setAnimation(int text, int duration, final int type) {
            mProgressAnimator = ValueAnimator.ofInt(0, text);
            if (type == TYPE_PERCENT) {
                mPercentAnimator = mProgressAnimator;
            }
            mProgressAnimator.setDuration(duration);
            mProgressAnimator.setTarget(text);
            mProgressAnimator.setInterpolator(new DecelerateInterpolator());
            mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (type == TYPE_PERCENT){
                        mPercent = (Integer) animation.getAnimatedValue();
                    } else {
                        mTextValue = "" + (Integer) animation.getAnimatedValue();
                    }
                    invalidate();
                }
            });
            mProgressAnimator.start();
        }
        /**
         * Takes the high colour first, and keeps only the RGB channels because onDraw rebuilds
         * colours with Color.rgb.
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
