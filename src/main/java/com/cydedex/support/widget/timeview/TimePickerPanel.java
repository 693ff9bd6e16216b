/*
 * Draws a round time-picker dial: a coloured outer ring, a white inner disc, and twelve hour or
 * minute labels on a circle midway between them. The user can drag a white pointer disc around
 * that circle. The pointer position is a single angle in radians, mAngle, which drawing, touch
 * handling, the mode setters and the animator all read and write. Presses and drags on the ring
 * turn the pointer and are reported to an optional listener, and on release the pointer snaps to
 * the nearest hour or minute step. setHourMode and setMinuteMode switch the labels and animate the
 * pointer to a given value.
 */
package com.cydedex.support.widget.timeview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

public class TimePickerPanel extends View {

    private final String TAG = getClass().getSimpleName();

    private OnAngleChangedListener mOnAngleChangedListener;

    /**
     * Pointer angle in radians in screen coordinates: 0 points right and angles grow clockwise
     * because y grows downward. Touch, the setters and adjustAngle keep it in [0, 2π) in minute
     * mode and [0, 4π) in hour mode.
     */
    private float mAngle = 0;
    /**
     * Set in onMeasure to half the measured size, so it is the panel centre used both for drawing
     * and for touch coordinates.
     */
    private float mTranslationOffset; //离开四周边边的距离

    private boolean mUserIsMovingPointer = false;
    private boolean isHour = true;
    /**
     * Label values, indexed in step with mTextPositionPoints, so index 0 is drawn at the top.
     */
    private int[] HOURS_NUMBERS = {12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private int[] MINITES_NUMBERS = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};

    private Path mClipPath = new Path();

    private double RADION_UNIT_ANGLE = 0.5235987755982988; //30度
    private double DEGREE_UNIT_ANGLE = 30;

    /**
     * Touch angle from the previous event of the current drag; each move adds only the difference
     * to mAngle.
     */
    float mStartMoveAngle = 0;

    /**
     * 外环直径
     */
    private int mExternalCircleDiameter;
    private Paint mExtenalCirclePaint;

    /**
     * 内环直径
     */
    private int mInnerCircleDiameter;
    private Paint mInnerCirclePaint;

    /**
     * Squared radii let onTouchEvent hit-test the ring by comparing x*x + y*y directly, with no
     * square root.
     */
    private float mExternalCircleRadiusSquare;
    private float mInnerCircleRadiusSquare;


    /**
     * Diameter of the white pointer disc drawn on the label circle.
     */
    private int mRingCircleDiameter;
    private Paint mRingDotPaint;
    /**
     * Set to (inner + outer) / 4, the radius halfway between the two circle edges, so labels and
     * pointer sit centred in the ring.
     */
    private float mRingCircleRadius;

    private float mRingDotDiameter;

    private Paint mTextPaint;

    /**
     * Label centres relative to the panel centre, computed once in the constructor.
     */
    private Point[] mTextPositionPoints;

    class Point {
        float x;
        float y;
    }

    public interface OnAngleChangedListener {
        void onAngleChanged(boolean isHourMode, float angle);
    }

    public TimePickerPanel(Context context) {
        this(context, null);
    }

    public TimePickerPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePickerPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources resources = getResources();
        mExternalCircleDiameter = resources.getDimensionPixelSize(R.dimen.x276);
        mExtenalCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mExtenalCirclePaint.setColor(resources.getColor(R.color.color_accent));

        mInnerCircleDiameter = resources.getDimensionPixelSize(R.dimen.x192);
        mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInnerCirclePaint.setColor(0xffffffff);
        mInnerCirclePaint.setAlpha(255);


        mExternalCircleRadiusSquare = 1.0f * mExternalCircleDiameter * mExternalCircleDiameter / 4;
        mInnerCircleRadiusSquare = 1.0f * mInnerCircleDiameter * mInnerCircleDiameter / 4;

        mRingCircleDiameter = resources.getDimensionPixelSize(R.dimen.x37);
        // Example: diameters 276 and 192 give a radius of (192 + 276) / 4 = 117, between the inner
        // radius 96 and the outer radius 138.
        mRingCircleRadius = 1.0f * (mInnerCircleDiameter + mExternalCircleDiameter) / 4;
        mRingDotDiameter = 1.5f * resources.getDimensionPixelSize(R.dimen.x1);
        mRingDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingDotPaint.setColor(resources.getColor(R.color.color_accent));

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setTextSize(resources.getDimension(R.dimen.x18));

        mTextPositionPoints = new Point[12];

        final double unitAngle = RADION_UNIT_ANGLE;
        // Point i lies at i * 30° − 90°, so i = 0 is straight up (sin(−π/2) = −1, above the
        // centre) and i = 3 is to the right.
        for (int i = 0; i < mTextPositionPoints.length; i++) {
            mTextPositionPoints[i] = calculatePointerPosition((float) (i * unitAngle - Math.PI / 2), mRingCircleRadius);
        }
        // 4.712389 is 3π/2, which in these screen coordinates puts the pointer above the centre.
        mAngle = 4.712389F;//默认指向12点钟方向

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = mExternalCircleDiameter;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int desiredHeight = mExternalCircleDiameter;
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            desiredWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            desiredWidth = Math.min(desiredWidth, widthSize);
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            desiredHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            desiredHeight = Math.min(desiredHeight, heightSize);
        }
        int desiredSize = Math.min(desiredWidth, desiredHeight);

        setMeasuredDimension(desiredSize, desiredSize);

        mTranslationOffset = 1.0f * desiredSize / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Moving the origin to the panel centre lets every later draw call use centre-relative
        // coordinates.
        canvas.translate(mTranslationOffset, mTranslationOffset);
        drawPanel(canvas);

        drawPanelNumbers(canvas);
    }

    private void drawPanelNumbers(Canvas canvas) {
        Point point = calculatePointerPosition(mAngle, mRingCircleRadius);
        float radius = 1.0f * mRingCircleDiameter / 2;
        canvas.drawCircle(point.x, point.y, radius, mInnerCirclePaint); //画表针

        // Math.round gives degrees; a pointer not on a 30° step gets a small accent dot. Example:
        // minute 7 is 7 * 6 − 90 = −48°, wrapped to 312°, and 312 % 30 = 12, so the dot is drawn.
        if (Math.round(Math.toDegrees(mAngle)) % DEGREE_UNIT_ANGLE != 0) {
            canvas.drawCircle(point.x, point.y, mRingDotDiameter, mRingDotPaint);
        }

        // The clip path is the pointer disc, reused each frame.
        if (mClipPath != null) {
            mClipPath.reset();
            mClipPath.addCircle(point.x, point.y, radius, Path.Direction.CCW);
        }
        canvas.save();
        canvas.clipPath(mClipPath, Region.Op.DIFFERENCE);//画出表针圆外的时间数字
        drawTextNumbers(canvas);
        canvas.restore();

        // The second pass draws only inside the pointer disc in the accent colour, so a label
        // under the white pointer stays readable. The colour is restored afterwards so the next
        // frame's first pass is white again.
        canvas.save();
        canvas.clipPath(mClipPath, Region.Op.INTERSECT);
        int color = mTextPaint.getColor();
        mTextPaint.setColor(getResources().getColor(R.color.color_accent));
        drawTextNumbers(canvas);//画出表针圆内的时间数字，涂的颜色
        canvas.restore();

        mTextPaint.setColor(color);
    }

    private void drawPanel(Canvas canvas) {
        canvas.drawCircle(0, 0, 1.0f * mExternalCircleDiameter / 2, mExtenalCirclePaint);
        canvas.drawCircle(0, 0, 1.0f * mInnerCircleDiameter / 2, mInnerCirclePaint);
    }

    private void drawTextNumbers(Canvas canvas) {
        String text;
        for (int i = 0; i < mTextPositionPoints.length; i++) {
            if (isHour) {
                text = "" + HOURS_NUMBERS[i];
            } else {
                text = "" + MINITES_NUMBERS[i];
            }
            float textWidth = mTextPaint.measureText(text);
            // ascent is negative, so subtracting half of (descent + ascent) centres the text
            // vertically. Example: ascent −14 and descent 4 sum to −10, and the text is drawn 5 px
            // lower.
            float baseline = mTextPaint.descent() + mTextPaint.ascent();
            canvas.drawText(text, mTextPositionPoints[i].x - textWidth / 2,
                    mTextPositionPoints[i].y - baseline / 2, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //request the parent view to stop intercepting the events
        getParent().requestDisallowInterceptTouchEvent(true);
        // Shifting by the centre makes x and y match the centre-relative coordinates used for
        // drawing.
        float x = event.getX() - mTranslationOffset;
        float y = event.getY() - mTranslationOffset;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartMoveAngle = (float) MathUtils.calculateAngle(x, y);//开始角度

                // Only a press between the inner and outer circle starts a drag, and the pointer
                // jumps straight to the pressed angle.
                if ((x * x + y * y <= mExternalCircleRadiusSquare)
                        && (x * x + y * y >= mInnerCircleRadiusSquare)) {
                    mUserIsMovingPointer = true;
                    mAngle = mStartMoveAngle;
                    adjustAngle();
                    if (mOnAngleChangedListener != null) {
                        mOnAngleChangedListener.onAngleChanged(isHour, mAngle);
                    }
                    invalidate();

                } else { //点到的地方不是表盘范围内
                    //let the parent view receive the events again
                    getParent().requestDisallowInterceptTouchEvent(false);
                    // Returning false on the down event means this view receives no more events of
                    // that gesture.
                    return false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mUserIsMovingPointer) {
                    float endMoveangle = (float) MathUtils.calculateAngle(x, y);
                    // Adding only the change since the last event lets mAngle run past 2π in hour
                    // mode, where adjustAngle wraps only at 4π.
                    float moveAngle = endMoveangle - mStartMoveAngle;
                    mStartMoveAngle = endMoveangle;
                    mAngle += moveAngle;
                    adjustAngle();

                    Logger.log(TAG, "mAngle=" + Math.toDegrees(mAngle));
                    if (mOnAngleChangedListener != null) {
                        mOnAngleChangedListener.onAngleChanged(isHour, mAngle);
                    }
                    invalidate();
                } else { //点到的地方不是表盘范围内
                    //let the parent view receive the events again
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mUserIsMovingPointer) {
                    float endMoveangle = (float) MathUtils.calculateAngle(x, y);
                    float moveAngle = endMoveangle - mStartMoveAngle;
                    mStartMoveAngle = endMoveangle;
                    mAngle += moveAngle;
                    adjustAngle();

                    // Snapping can round up to a full 360° or 720°, so adjustAngle runs again to
                    // wrap that back to 0.
                    reviseAngle();
                    adjustAngle();

                    mUserIsMovingPointer = false;
                    invalidate();
                }
                break;
        }

        return true;
    }

    /**
     * Rounds to the nearest step, with halves going up: 30° in hour mode and 6° in minute mode.
     * Example: 52° gives 52 % 30 = 22 ≥ 15, so 60°; 100° gives 100 % 6 = 4 ≥ 3, so 102°. Each
     * caller runs adjustAngle first, so degrees is not negative here.
     */
    private void reviseAngle() {//修正角度
        int degrees = Math.round((float) (Math.toDegrees(mAngle)));
        if (isHour) {
            if (degrees % 30 >= 15) {
                mAngle = (float) Math.toRadians((degrees / 30) * 30 + 30);
                Logger.log("nine:", "nine1:" + ((degrees / 30) * 30 + 30));
            } else {
                mAngle = (float) Math.toRadians(degrees / 30 * 30);
                Logger.log("nine:", "nine2:" + ((degrees / 30) * 30));
            }
        } else {
            if (degrees % 6 >= 3) {
                mAngle = (float) Math.toRadians((degrees / 6) * 6 + 6);
                Logger.log("nine:", "nine1:" + ((degrees / 6) * 6 + 6));
            } else {
                mAngle = (float) Math.toRadians(degrees / 6 * 6);
                Logger.log("nine:", "nine2:" + ((degrees / 6) * 6));
            }
        }
    }

    /**
     * Adds or subtracts one full period once, so it only corrects an angle that is at most one
     * period out of range. Example: −90° in hour mode becomes 630°.
     */
    private void adjustAngle() {
        if (!isHourMode()) {
            if (mAngle >= 2 * Math.PI) { //360度
                mAngle = (float) (mAngle - 2 * Math.PI);
            } else if (mAngle < 0) {
                mAngle = (float) (mAngle + 2 * Math.PI);
            }
        } else {
            if (mAngle >= 4 * Math.PI) { //720度
                mAngle = (float) (mAngle - 4 * Math.PI);
            } else if (mAngle < 0) {
                mAngle = (float) (mAngle + 4 * Math.PI);
            }
        }
    }

    /**
     * The point is placed on the label circle of radius mRingCircleRadius at the given angle,
     * relative to the panel centre.
     */
    private Point calculatePointerPosition(float angle, float radius) {
        Point point = new Point();
        point.x = (float) (mRingCircleRadius * Math.cos(angle));
        point.y = (float) (mRingCircleRadius * Math.sin(angle));
        return point;
    }

    /**
     * Integer.parseInt throws NumberFormatException for text that is not a whole number. Hour h
     * maps to h * 30 − 90 degrees: "3" gives 0 rad (pointing right), "12" gives 270°, and "0"
     * gives −90°, wrapped to 630°.
     */
    public void setHourMode(String time) {
        isHour = true;
        float degrees = Integer.parseInt(time) * 1.0f * 30;
        float startAngle = mAngle;

        // mAngle gets the final value here, but the animator then overwrites it frame by frame,
        // starting from startAngle.
        mAngle = (float) Math.toRadians(degrees - 90);
        adjustAngle();
        reviseAngle();
        adjustAngle();

        changeModeAnimate(startAngle, mAngle);
    }

    public void setMinuteMode(String time) {
        isHour = false;
        // Each minute is 6°: "15" gives 90 − 90 = 0 rad, and "0" gives −90°, wrapped to 270°.
        float degrees = Integer.parseInt(time) * 1.0f * 6;
        float startAngle = mAngle;

        mAngle = (float) Math.toRadians(degrees - 90);
        adjustAngle();
        reviseAngle();
        adjustAngle();

        changeModeAnimate(startAngle, mAngle);
    }

    public boolean isHourMode() {
        return isHour;
    }

    public boolean isMinuteMode() {
        return !isHour;
    }

    public void setOnAngleChagnedListener(OnAngleChangedListener l) {
        mOnAngleChangedListener = l;
    }

    public float getAngle() {
        return mAngle;
    }

    /**
     * Stores the value as given, without wrapping, snapping or a redraw.
     */
    public void setAngle(float angle) {
        mAngle = angle;
    }

    public void changeModeAnimate(float angleStart, float angleEnd) {
        // The setter ignores its target and writes mAngle directly before redrawing. get is not
        // needed because start and end values are passed explicitly.
        Property<Float, Float> mIntPro = new Property<Float, Float>(Float.class, "FloatChange") {
            @Override
            public Float get(Float object) {
                return null;
            }

            @Override
            public void set(Float ob, Float PropertyValue) {
                mAngle = PropertyValue;
                Logger.log(TAG, "=value=" + PropertyValue);
                invalidate();
            }
        };
        // Values are interpolated numerically over 500 ms, so the pointer sweeps in the direction
        // of angleEnd − angleStart, not necessarily the shorter way round.
        ObjectAnimator oa = ObjectAnimator.ofFloat(mAngle, mIntPro, angleStart, angleEnd);
        oa.setDuration(500).start();
    }

}
