/*
 * A horizontal slider view with a rounded track and a circular thumb, sized from a fixed track
 * length rather than from the parent's measure spec. Touches other than a release go to a
 * GestureDetector whose down and scroll callbacks move the thumb position, and onDraw paints the
 * filled part of the track up to that position. The value is derived from the thumb position by
 * getValue when asked for. The listener is told on release, and only when the value differs from
 * the last recorded one.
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

public class SeekBarView extends View {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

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

    private OnValueChangedListener mOnValueChangedListener;

    /**
     * 两端圆的半径
     */
    private float mShapeCircleRadius = 5;

    /**
     * 进度条长度
     */
    private float mLength = 700;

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

    public SeekBarView(Context context) {
        this(context, null);
    }

    public SeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint();
        initData(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A press outside mRangeX leaves the thumb in place, but returning true keeps the
                // gesture alive so later scrolls still move it.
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
                // Clamps to the track range; with offsetX 40 and mLength 700 the thumb centre
                // stays between 40 and 740.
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
     * Attributes are read by numeric index from the SeekBarView styleable. When attributes are
     * present but the length is not set, the length falls back to the x250 dimension; the 700
     * field default applies only when there are no attributes at all.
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
            mLength = array.getDimension(1, getResources().getDimensionPixelOffset(R.dimen.x250));
            array.recycle();
        }

        // The track starts one thumb radius in so the thumb is not clipped at the minimum; these
        // bounds limit every touch.
        offsetX = mCircleRadiusMain;
        mRangeX[0] = offsetX;
        mRangeX[1] = mLength + offsetX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paints are rebuilt from the colour fields each draw because drawPointer changes
        // mCirclePaint1, and the bar goes first so the thumb sits over the track.
        initPaint();

        drawBar(canvas);

        drawPointer(canvas);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's spec is ignored: the width is both caps, the track and the thumb diameter
        // (10 + 700 + 80 = 790 with defaults), and the height is only the thumb diameter.
        setMeasuredDimension((int) (mShapeCircleRadius * 2 + mLength + mCircleRadiusMain * 2), (int) (mCircleRadiusMain * 2));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The release is not passed to the detector; it is where a value change is reported.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            gestureDetector.onTouchEvent(event);
        } else {
            // mLastNum is updated here only when a listener exists, so the comparison is against
            // the last reported or set value.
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

        mBarPaint1.setAntiAlias(true);
        mBarPaint2.setAntiAlias(true);
        mCirclePaint1.setAntiAlias(true);
        mCirclePaint2.setAntiAlias(true);

        mBarPaint1.setColor(mBarColorMain);
        mBarPaint2.setColor(mBarColorSub);

        mCirclePaint1.setStyle(Paint.Style.STROKE);
        mCirclePaint1.setColor(mCircleColorMain);
        mCirclePaint2.setColor(mCircleColorSub);
    }

    private void drawBar(Canvas canvas) {
        // canvas.getHeight() / 2 is integer division; with the default 80-pixel height the centre
        // is 40, equal to the thumb radius, so the thumb spans the full height.
        canvas.drawCircle(offsetX + mShapeCircleRadius, canvas.getHeight() / 2, mShapeCircleRadius, mBarPaint2);
        canvas.drawCircle(offsetX + mShapeCircleRadius + mLength, canvas.getHeight() / 2, mShapeCircleRadius, mBarPaint1);

        canvas.drawRect(offsetX + mShapeCircleRadius, canvas.getHeight() / 2 - mShapeCircleRadius, offsetX + mShapeCircleRadius + mLength, canvas.getHeight() / 2 + mShapeCircleRadius, mBarPaint1);

        // The filled part is drawn over the full track, from the start up to the thumb centre.
        canvas.drawRect(offsetX + mShapeCircleRadius, canvas.getHeight() / 2 - mShapeCircleRadius, mPositionX, canvas.getHeight() / 2 + mShapeCircleRadius, mBarPaint2);
    }

    private void drawPointer(Canvas canvas) {

        // A ring in the track colour is drawn, then a white disc of the same radius over it, then
        // the inner disc in mCircleColorSub, all centred on the thumb.
        mCirclePaint1.setStyle(Paint.Style.STROKE);
        mCirclePaint1.setColor(mBarColorMain);
        canvas.drawCircle(mPositionX, canvas.getHeight() / 2, mCircleRadiusMain, mCirclePaint1);

        mCirclePaint1.setStyle(Paint.Style.FILL);
        mCirclePaint1.setColor(Color.WHITE);
        canvas.drawCircle(mPositionX, canvas.getHeight() / 2, mCircleRadiusMain, mCirclePaint1);

        canvas.drawCircle(mPositionX, canvas.getHeight() / 2, mCircleRadiusSub, mCirclePaint2);
    }

    /**
     * Changes only the range; the thumb is not moved, so getValue maps the same position onto the
     * new range.
     */
    public void setMinValue(int min) {
        mMin = min;
    }

    public void setMaxValue(int max) {
        mMax = max;
    }

    /**
     * Scales the fraction of the track left of the thumb into min..max and truncates it. A
     * fraction within 1% of the end snaps to 1, so on a 700-pixel track a thumb 695 past the start
     * reads 100, not 99.
     */
    public int getValue() {
        float value = (mPositionX - offsetX) / (mLength);
        if (1 - value < 0.01f) {
            value = 1f;
        }
        return (int) ((mMax - mMin) * value + mMin);
    }

    /**
     * Values at or beyond a bound pin the thumb to that end; others map linearly, e.g. value 50
     * with min 0, max 100, mLength 700 and offsetX 40 puts the thumb at 390.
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
