/*
 * A horizontal slider view that draws a rounded track, a circular thumb and the current value as a
 * percentage label under the thumb. Touches other than a release go to a GestureDetector whose
 * down and scroll callbacks move the thumb position, which onDraw reads to paint the filled part
 * of the track and to place the label. The value is not stored while dragging: getValue derives it
 * from the thumb position, the track length and the min and max. The listener is told on release,
 * and only when that value differs from the last one recorded. onMeasure sizes the track from the
 * width the parent offers and then re-places the thumb for the last value.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;

/**
 * 显示进度条文字的进度条
 */

public class SeekBarTextView extends View {

    /**
     * 变化监听
     */
    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    /**
     * Fed every touch event except the release; its down and scroll callbacks are the only places
     * a drag moves mPositionX.
     */
    private GestureDetector gestureDetector;
    /**
     * 绘制进度条
     */
    private Paint mBarPaint1;
    /**
     * 绘制进度条
     */
    private Paint mBarPaint2;
    /**
     * 绘制圆盘
     */
    private Paint mCirclePaint1;
    /**
     * 绘制圆盘
     */
    private Paint mCirclePaint2;
    /**
     * 绘制文字
     */
    private Paint mProgressPaint;

    /**
     * Stored by setOnValueChangedListener and called from onTouchEvent on release.
     */
    private OnValueChangedListener mOnValueChangedListener;

    /**
     * 两端圆的半径
     */
    private float mShapeCircleRadius = 5;

    /**
     * 进度条长度
     */
    private float mLength = 0;

    /**
     * 最小值
     */
    private int mMin = 0;
    /**
     * 最大值
     */
    private int mMax = 100;

    /**
     * 记录最新值用于判断是否处发回调
     */
    private int mLastNum = 0;

    /***************************** 颜色 **********************/
    /**
     * 两端进度条颜色
     */
    private int mBarColorMain = 0xffddddDD;
    /**
     * Paints the filled part of the track left of the thumb and the start cap.
     */
    private int mBarColorSub = 0xff00a8e2;
    /**
     * 中间圆盘颜色
     */
    private int mCircleColorMain = Color.WHITE;
    /**
     * Fills the inner thumb disc of radius mCircleRadiusSub.
     */
    private int mCircleColorSub = 0xff00a8e2;

    /**
     * 主盘子半径
     */
    private float mCircleRadiusMain = 40;
    /**
     * 子盘子半径
     */
    private float mCircleRadiusSub = 35;

    /**
     * 字体大小 (px)
     */
    private int mProgressTextSize = 40;

    /**
     * 进度文字与圆盘的距离 (px)
     */
    private int mProgressTextMargin = 20;

    /**
     * 获取X的范围
     */
    private float offsetX;

    /**
     * 进度条开始与结束的位置
     */
    private float[] mRangeX = new float[3];

    /**
     * 触摸位置
     */
    private float mPositionX = 150;

    public SeekBarTextView(Context context) {
        this(context, null);
    }

    public SeekBarTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint();
        initData(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A press outside mRangeX leaves the thumb where it is, but returning true keeps
                // the gesture alive so a later scroll can still move it.
                if (e.getX() >= mRangeX[0] && e.getX() <= mRangeX[1]) {
                    mPositionX = e.getX();
                }
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Clamps to the range between mRangeX[0] and mRangeX[1]; with offsetX 40 and
                // mLength 510, a finger at x 700 pins the thumb at 550.
                mPositionX = Math.max(mRangeX[0], Math.min(e2.getX(), mRangeX[1]));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

    }

    /**
     * Reads the styleable by numeric index, so each index must match the attribute order declared
     * for SeekBarView; attributes that are not set keep the field defaults. The range is
     * recomputed afterwards because mCircleRadiusMain and mLength may have changed.
     */
    private void initData(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SeekBarView);
            mCircleColorMain = array.getColor(4, mCircleColorMain);
            mCircleColorSub = array.getColor(5, mCircleColorSub);
            mCircleRadiusMain = array.getDimension(6, mCircleRadiusMain);
            mCircleRadiusSub = array.getDimension(7, mCircleRadiusSub);
            mBarColorMain = array.getColor(2, mBarColorMain);
            mBarColorSub = array.getColor(3, mBarColorSub);
            mShapeCircleRadius = array.getDimension(0, mShapeCircleRadius);
            mLength = array.getDimension(1, mLength);
            array.recycle();
        }

        updateRange();
    }

    /**
     * The track starts one thumb radius in from the left edge so the thumb is not clipped at the
     * minimum; mRangeX[0] and mRangeX[1] bound the thumb centre, e.g. radius 40 and length 510
     * give 40 to 550.
     */
    private void updateRange() {
        offsetX = mCircleRadiusMain;
        mRangeX[0] = offsetX;
        mRangeX[1] = mLength + offsetX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paints are rebuilt from the colour fields before every draw because drawPointer changes
        // mCirclePaint1; the call order bar, pointer, text is the layering order.
        initPaint();
        drawBar(canvas);
        drawPointer(canvas);
        drawProgress(canvas);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An UNSPECIFIED width yields 0 from measureSpec, and Math.max keeps mLength from going
        // negative when the width is smaller than the caps plus the thumb.
        mLength = Math.max(0, measureSpec(widthMeasureSpec) - mShapeCircleRadius * 2 - mCircleRadiusMain * 2);
        updateRange();
        // Re-places the thumb for the last value, since a new mLength moves where that value sits
        // on the track.
        setValue(mLastNum);
        // Width adds both end caps and the thumb diameter to mLength, so a width spec of 600 gives
        // mLength 600 - 10 - 80 = 510 and width 600. Height leaves room below the thumb for the
        // percentage text and its margins.
        setMeasuredDimension((int) (mShapeCircleRadius * 2 + mLength + mCircleRadiusMain * 2), (int) (mCircleRadiusMain * 2 + getTextHeight() + mProgressTextMargin * 2));
    }

    /**
     * EXACTLY and AT_MOST both take the parent's size, so the view fills the offered width;
     * UNSPECIFIED gives 0.
     */
    private int measureSpec(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                return size;
            case MeasureSpec.UNSPECIFIED:
            default:
                return 0;
        }
    }

    /**
     * Takes the height from the paint's font metrics (bottom minus top), falling back to the raw
     * text size only while the paint does not exist.
     */
    private float getTextHeight() {
        float height = mProgressTextSize;
        if (mProgressPaint != null) {
            Paint.FontMetrics fontMetrics = mProgressPaint.getFontMetrics();
            height = fontMetrics.bottom - fontMetrics.top;
        }
        return height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event but the release goes to the detector; the release is not passed on and is
        // where the listener fires.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            gestureDetector.onTouchEvent(event);
        } else {
            // getValue is recomputed from the thumb position; mLastNum is updated here only when a
            // listener exists, so without one it keeps the value set by setValue.
            if (mOnValueChangedListener != null && getValue() != mLastNum) {
                mOnValueChangedListener.onValueChanged(getValue());
                mLastNum = getValue();
            }
        }
        return true;
    }

    private void initPaint() {
        mBarPaint1 = new Paint();
        mBarPaint2 = new Paint();
        mCirclePaint1 = new Paint();
        mCirclePaint2 = new Paint();
        mProgressPaint = new Paint();

        mBarPaint1.setAntiAlias(true);
        mBarPaint2.setAntiAlias(true);
        mCirclePaint1.setAntiAlias(true);
        mCirclePaint2.setAntiAlias(true);
        mProgressPaint.setAntiAlias(true);

        mBarPaint1.setColor(mBarColorMain);
        mBarPaint2.setColor(mBarColorSub);

        mCirclePaint1.setStyle(Paint.Style.STROKE);
        mCirclePaint1.setColor(mCircleColorMain);
        mCirclePaint2.setColor(mCircleColorSub);

        mProgressPaint.setColor(mBarColorMain);
        mProgressPaint.setTextSize(mProgressTextSize);
        mProgressPaint.setStyle(Paint.Style.FILL);
    }

    private void drawBar(Canvas canvas) {
        // Centres the bar in the height above the label, so the thumb and the text share the
        // view's height.
        float centerY = (canvas.getHeight() - getTextHeight()) / 2;

        canvas.drawCircle(offsetX + mShapeCircleRadius, centerY, mShapeCircleRadius, mBarPaint2);
        // The start cap uses the filled colour and the end cap the track colour, so each matches
        // the part of the track it closes.
        canvas.drawCircle(offsetX + mShapeCircleRadius + mLength, centerY, mShapeCircleRadius, mBarPaint1);

        // The full track is drawn first and the filled part over it, from the start to the thumb
        // centre; reversing the two would hide the fill.
        canvas.drawRect(offsetX + mShapeCircleRadius, centerY - mShapeCircleRadius, offsetX + mShapeCircleRadius + mLength, centerY + mShapeCircleRadius, mBarPaint1);

        canvas.drawRect(offsetX + mShapeCircleRadius, centerY - mShapeCircleRadius, mPositionX, centerY + mShapeCircleRadius, mBarPaint2);
    }

    private void drawPointer(Canvas canvas) {
        float centerY = (canvas.getHeight() - getTextHeight()) / 2;

        mCirclePaint1.setStyle(Paint.Style.STROKE);
        mCirclePaint1.setColor(mBarColorMain);
        canvas.drawCircle(mPositionX, centerY, mCircleRadiusMain, mCirclePaint1);

        mCirclePaint1.setStyle(Paint.Style.FILL);
        mCirclePaint1.setColor(Color.WHITE);
        canvas.drawCircle(mPositionX, centerY, mCircleRadiusMain, mCirclePaint1);

        canvas.drawCircle(mPositionX, centerY, mCircleRadiusSub, mCirclePaint2);
    }

    private void drawProgress(Canvas canvas) {
        float centerY = (canvas.getHeight() - getTextHeight()) / 2;

        mProgressPaint.setColor(mBarColorMain);
        mProgressPaint.setTextSize(mProgressTextSize);
        mProgressPaint.setStyle(Paint.Style.FILL);
        String num = getValue() + "%";
        float w = mProgressPaint.measureText(num);
        // The x centres the label on the thumb; the baseline sits below the thumb centre by its
        // radius, the margin and half the text height.
        canvas.drawText(num, mPositionX - w / 2, centerY + mCircleRadiusMain + mProgressTextMargin + getTextHeight() / 2, mProgressPaint);
    }

    /**
     * Changes only the range; the thumb is not moved, so the next getValue maps the same position
     * onto the new range.
     */
    public void setMinValue(int min) {
        mMin = min;
    }

    public void setMaxValue(int max) {
        mMax = max;
    }

    /**
     * Scales the fraction of the track left of the thumb into min..max and truncates it. A
     * fraction within 1% of the end snaps to 1, so with mLength 510 and the thumb 507 past the
     * start, 0.994 becomes 1 and the value is 100 instead of 99.
     */
    public int getValue() {
        float value = (mPositionX - offsetX) / (mLength);
        if (1 - value < 0.01f) {
            value = 1f;
        }
        return (int) ((mMax - mMin) * value + mMin);
    }

    /**
     * Values at or beyond a bound pin the thumb to that end; others map linearly, e.g. min 0, max
     * 100, value 25, mLength 510 and offsetX 40 give 167.5. The value is recorded as given, even
     * when out of range.
     */
    public void setValue(int value) {
        if (value >= mMax) {
            mPositionX = mRangeX[1];
        } else if (value <= mMin) {
            mPositionX = mRangeX[0];
        } else {
            mPositionX = mLength * (value - mMin) / (mMax - mMin) + offsetX;
        }
        mLastNum = value;
    }

    /**
     * Only the first non-null listener is kept; later calls leave it unchanged.
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        if (mOnValueChangedListener == null) {
            mOnValueChangedListener = listener;
        }
    }
}
