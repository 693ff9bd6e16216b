/*
 * Draws a three-stop selector: a horizontal bar joining three small circles at the left, middle
 * and right, a larger thumb of three nested circles over the selected stop, and a label centered
 * under each stop. onDraw paints the track, the thumb and the labels in that order, and the track
 * pass also computes the label anchors and hit rectangles that later steps read. A press inside
 * the track range jumps the thumb to the finger, a drag past the touch slop makes it follow, and
 * release snaps it to the nearest stop and reports that index to the OnButtonClickListener.
 * setPosition selects a stop directly, without notifying.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;

public class ThreeButtonsView extends View{
    private final String TAG = getClass().getSimpleName();

    private Paint mBgPaint;
    private Paint mFgPaint;
    private Paint mSelectPaint;
    private Paint mTextPaint;

    /**
     * Pixel sizes read from dimension resources; the three selection diameters are drawn as nested
     * rings, outermost first.
     */
    private int mBgDiameter;
    private int mSelectDiameter1;
    private int mSelectDiameter2;
    private int mSelectDiameter3;
    private int mBarWidth;

    private float mHorizontalPadding;
    private float mSelectRadius1;
    private float mSelectRadius2;
    private float mSelectRadius3;
    private float mHalfBarWidth;
    private float mBgCircleRadius;

    /**
     * Center of the left stop; the right stop is mirrored at getWidth() minus this X, and all
     * three stops share this Y.
     */
    private float mLeftCirleCenterX;
    private float mLeftCirleCenterY;
    /**
     * X of the current touch while pressed or dragging; drawSelectedCircle clamps it to the outer
     * stops and handleActionUp reads it to pick the nearest stop.
     */
    private float mStartX;
    private float mSelectCenterX;
    private float mSelectCenterY;

    /**
     * Selected stop index, expected to be 0 (left), 1 (middle) or 2 (right).
     */
    private int mClickPosition;

    /**
     * Label anchors, one per stop, filled by drawBackground on every draw; the three entries line
     * up with the three mTexts entries.
     */
    private  PointF[] mTextPositionPoints = new PointF[3];
    private String[] mTexts;

    /**
     * Square hit areas around each stop, rebuilt on each draw and read by checkRects; null before
     * the first draw.
     */
    private ArrayList<RectF> mClickRectFs;

    /**
     * mIsValidTouch is set by a press within the track range, and mIsDragging turns on once such a
     * press has moved past mTouchSlop; while either is true the thumb follows mStartX instead of
     * sitting on mClickPosition.
     */
    private boolean mIsDragging = false;
    private float mLastMotionX;
    private boolean mIsValidTouch = false;
    private int mActivePointerId;
    private int mTouchSlop;

    /* 点击位置*/
    private OnButtonClickListener mOnButtonClickListener;

    public ThreeButtonsView(Context context) {
        this(context, null);
    }

    public ThreeButtonsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreeButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The three labels come from the styleable's first three attributes in declaration order;
        // missing ones are null and become empty strings in drawText.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThreeButtonsView);
        mTexts = new String[]{a.getString(0), a.getString(1), a.getString(2)};
        a.recycle();

        final Resources res = getResources();

        mBgDiameter = res.getDimensionPixelSize(R.dimen.x16);
        mSelectDiameter1 = res.getDimensionPixelSize(R.dimen.x33);
        mSelectDiameter2 = res.getDimensionPixelSize(R.dimen.x32);
        mSelectDiameter3 = res.getDimensionPixelSize(R.dimen.x28);
        mBarWidth = res.getDimensionPixelSize(R.dimen.x6);

        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgPaint.setColor(res.getColor(R.color.gray_11));

        mFgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFgPaint.setColor(res.getColor(R.color.white));

        mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectPaint.setColor(res.getColor(R.color.color_accent));

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(res.getColor(R.color.black));
        mTextPaint.setTextSize(res.getDimension(R.dimen.text_size_26));


        mHorizontalPadding = res.getDimension(R.dimen.x20);
        mSelectRadius1 = (mSelectDiameter1 * 1.0f / 2);
        mSelectRadius2 = (mSelectDiameter2 * 1.0f / 2);
        mSelectRadius3 = (mSelectDiameter3 * 1.0f / 2);
        // Placing the left center one outer radius plus the padding in from the edge, and one
        // outer radius down from the top, keeps the largest thumb ring inside the view when it
        // sits on an end stop.
        mLeftCirleCenterX = (mSelectRadius1 + mHorizontalPadding);
        mLeftCirleCenterY = mSelectRadius1;
        mBgCircleRadius = (mBgDiameter * 1.0f / 2);
        mHalfBarWidth = (mBarWidth * 1.0f / 2);

        mSelectCenterX = mLeftCirleCenterX;
        mSelectCenterY = mLeftCirleCenterY;

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Paging touch slop: the distance a press must move before it counts as a drag.
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSize;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Height defaults to a fixed dimension; width is taken from the parent.
        int measureHeight = getResources().getDimensionPixelOffset(R.dimen.x54);
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                break;
            // With no width constraint the view measures zero wide, because the track spans
            // whatever width it is given.
            case MeasureSpec.UNSPECIFIED:
            default:
                widthSize = 0;
                break;
        }

        switch (heightMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                // A parent limit smaller than the fixed height wins.
                measureHeight = Math.min(heightSize, getResources().getDimensionPixelOffset(R.dimen.x54));
                break;
            default:
                break;
        }

        setMeasuredDimension(widthSize, measureHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: drawBackground fills the mTextPositionPoints that drawText reads, and the
        // thumb must be painted over the track.
        drawBackground(canvas);
        drawSelectedCircle(canvas);
        drawText(canvas);
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawCircle(mLeftCirleCenterX, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);
        canvas.drawCircle(getWidth() * 1.0f / 2, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);
        canvas.drawCircle(getWidth() - mLeftCirleCenterX, mLeftCirleCenterY, mBgCircleRadius, mBgPaint);
        canvas.drawRect(mLeftCirleCenterX, mLeftCirleCenterY - mHalfBarWidth, getWidth() - mLeftCirleCenterX, mLeftCirleCenterY + mHalfBarWidth, mBgPaint);

        // Labels are anchored at the bottom edge under each stop's X; they are recomputed here so
        // they follow size changes.
        mTextPositionPoints[0] = new PointF(mLeftCirleCenterX, getHeight());
        mTextPositionPoints[1] = new PointF(getWidth() * 1.0f / 2, getHeight());
        mTextPositionPoints[2] = new PointF(getWidth() - mLeftCirleCenterX, getHeight());

        calculateClickedBounds(mTextPositionPoints);
    }

    private void drawSelectedCircle(Canvas canvas) {
        // Released: the thumb snaps to the stop for mClickPosition. Values outside 0 to 2 match no
        // case and leave the thumb where it was last placed.
        if (!mIsDragging && !mIsValidTouch) { // 松手
            switch (mClickPosition) {
                case 0:
                    mSelectCenterX = mLeftCirleCenterX;
                    break;
                case 1:
                    mSelectCenterX = getWidth() * 1.0f / 2;
                    break;
                case 2:
                    mSelectCenterX = getWidth() - mLeftCirleCenterX;
                    break;
            }

            // The largest ring is drawn first so each smaller one paints over it, giving a rim in
            // the track color, a white ring and an accent-colored core.
            canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius1, mBgPaint);
            canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius2, mFgPaint);
            canvas.drawCircle(mSelectCenterX, mSelectCenterY, mSelectRadius3, mSelectPaint);
        }else { //滑动
            // Pressed or dragging: clamping writes back into mStartX, so a release past either end
            // snaps to that end stop.
            if (mStartX < mLeftCirleCenterX) {
                mStartX = mLeftCirleCenterX;
            }
            if (mStartX > getWidth() - mLeftCirleCenterX) {
                mStartX = getWidth() - mLeftCirleCenterX;
            }

            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius1, mBgPaint);
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius2, mFgPaint);
            canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius3, mSelectPaint);
        }
    }

    public void drawText(Canvas canvas) {
        for (int i = 0; i < mTexts.length; i++) {
            // Null labels are replaced in place so measureText and drawText always receive a
            // string.
            if (mTexts[i] == null) {
                mTexts[i] = "";
            }

            float textWidth = mTextPaint.measureText(mTexts[i]);
            // ascent is negative, so this sum is usually negative and a third of it lifts the
            // baseline above the bottom edge; for example, ascent -30 and descent 8 put the
            // baseline 22/3, about 7.3 px, up.
            float height = mTextPaint.descent() + mTextPaint.ascent();

            canvas.drawText(mTexts[i], mTextPositionPoints[i].x - (textWidth / 2), height / 3 + mTextPositionPoints[i].y, mTextPaint);
        }
    }

    /**
     * Selects a stop and redraws without calling the listener; the index is not range-checked.
     */
    public void setPosition(int position) {
        mClickPosition = position;
        invalidate();
    }

    public int getPosition() {
        return mClickPosition;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Requested on every event so an enclosing parent cannot intercept the gesture mid-drag.
        getParent().requestDisallowInterceptTouchEvent(true);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.debug("handleActionUp ACTION_DOWN---");
                mStartX = ev.getX();
                mIsDragging = false;
                // A press counts only if it lands between the outer edges of the end stops'
                // largest ring; otherwise the thumb stays put until release, when handleActionUp
                // still snaps to the nearest stop.
                mIsValidTouch = (mStartX > (mLeftCirleCenterX - mSelectRadius1)) && (mStartX < getWidth() - mLeftCirleCenterX + mSelectRadius1)? true : false;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Logger.debug("handleActionUp ACTION_UP---");
                // Cancel is handled like a release, so it also selects a stop and notifies the
                // listener.
                mIsValidTouch = false;
                if (mIsDragging) {
                    mIsDragging = false;
                }
                handleActionUp();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.debug("handleActionUp ACTION_MOVE---mIsDragging=" + mIsDragging);
                final float x = ev.getX();
                // Before dragging starts, mStartX still holds the press X, so the slop is measured
                // from the press point; afterwards mStartX tracks each move.
                final float dx = mStartX - x;
                if (!mIsDragging && mIsValidTouch && Math.abs(dx) > mTouchSlop) {
                    mIsDragging = true;
                }

                if (mIsDragging) {
                    mStartX = x;
                    invalidate();
                }
                break;
        }
        return true;
    }

    /**
     * Picks the stop nearest mStartX by comparing its distance to each stop's X. Example: width
     * 300 with the left center at 40 gives stops at 40, 150 and 260; mStartX 95 is 55 from both
     * left and middle, so the tie goes to the middle and the result is 1.
     */
    private void handleActionUp() {
        float left = mStartX - mLeftCirleCenterX;
        float center = mStartX - getWidth() * 1.0f / 2;
        float right = mStartX - (getWidth() - mLeftCirleCenterX);

        mClickPosition = 0;
        if (Math.abs(right) > Math.abs(left) && Math.abs(center) > Math.abs(left)) {
            mClickPosition = 0;
        }

        // Ties involving the middle stop resolve to the middle; the right stop wins only with a
        // distance strictly smaller than both others.
        if (Math.abs(right) >= Math.abs(center) && Math.abs(left) >= Math.abs(center)) {
            mClickPosition = 1;
        }

        if (Math.abs(left) > Math.abs(right) && Math.abs(center) > Math.abs(right)) {
            mClickPosition = 2;
        }

        // The listener is told on every release, even when the stop did not change.
        if (mOnButtonClickListener != null) {
            mOnButtonClickListener.onClick(mClickPosition);
        }
    }

    /**
     * Builds one square per anchor, with sides equal to the outer thumb diameter, centered on the
     * anchor's X at the track's Y.
     */
    public void calculateClickedBounds(PointF[] points) {
       mClickRectFs = new ArrayList<>(); 
        for (int i = 0; i < points.length; i++) {
            RectF rectF = new RectF(points[i].x - mSelectRadius1, mLeftCirleCenterY - mSelectRadius1,
                    points[i].x + mSelectRadius1, mLeftCirleCenterY + mSelectRadius1);
            mClickRectFs.add(rectF);
        }
    }

    public boolean checkRects(MotionEvent ev) {
        if (mClickRectFs != null && mClickRectFs.size() > 0) {
            for (int i = 0; i < mClickRectFs.size(); i++) {
                // The event point is shifted by half a pixel before the test, and cancel events
                // never match a rectangle.
                if (!mClickRectFs.get(i).contains(ev.getX() + 0.5f, ev.getY() + 0.5f) || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    continue;
                }

                // Selects and notifies only on a change, but any hit returns true; a miss on every
                // rectangle, or no rectangles yet, returns false.
                if (mClickPosition != i) {
                    setPosition(i);
                    Logger.debug("setPosition i=" + i);
                    if (mOnButtonClickListener != null) {
                        mOnButtonClickListener.onClick(i);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        mOnButtonClickListener = onButtonClickListener;
    }

    public interface OnButtonClickListener {

        void onClick(int position);
    }
}
