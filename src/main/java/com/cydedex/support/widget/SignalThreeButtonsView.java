/*
 * A horizontal three-stop selector that paints a rounded gradient bar across its width and a thumb
 * drawable that either follows the finger or rests at the left, center or right stop. onTouchEvent
 * moves mStartX while a drag is active and redraws. On release, handleActionUp snaps
 * mClickPosition to the nearest stop and tells the listener. Separately, calculateClickedBounds
 * builds square hit areas around caller-given points, and checkRects tests events against them;
 * checkRects returns false until calculateClickedBounds has run. The measured height is the
 * thumb's intrinsic height, capped by the parent's limit.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;

public class SignalThreeButtonsView extends View
{
    private final String     TAG = getClass().getSimpleName();

    /**
     * Taken from the styleable array at index 3, or from a default resource; its intrinsic size
     * drives the measured height, the bar's end insets and every thumb bound.
     */
    private Drawable         mThumbDrawable;

    private int              mBgDiameter;
    /**
     * Only this diameter feeds the geometry: its half, mSelectRadius1, places the end stops and
     * sizes the touch and hit areas.
     */
    private int              mSelectDiameter1;
    private int              mSelectDiameter2;
    private int              mSelectDiameter3;
    private int              mBarWidth;                                  // 背景Bar的宽度
    private Paint            mBgPaint;
    /**
     * Three colors spread by the gradient from the left thumb center to the right thumb center.
     */
    private int[]            mBgColors;
    private Paint            mFgPaint;
    private Paint            mSelectPaint;
    private Paint            mTextPaint;

    private float            mHorizontalPadding;                         // 水平padding
    private float            mSelectRadius1;//                           圆点半径
    private float            mSelectRadius2;//                           圆点半径
    private float            mSelectRadius3;//                           圆点半径
    /**
     * The left stop's x; the right stop is its mirror at getWidth() minus this value, and the
     * center stop is getWidth() / 2.
     */
    private float            mLeftCirleCenterX;                          // 左边圆圈的圆心X坐标
    private float            mLeftCirleCenterY;                          // 左边圆圈的圆心Y坐标
    private float            mBgCircleRadius;                            // 外圆半径
    private float            mHalfBarWidth;                              // 背景Bar的高度的一半
    private float            mSelectCenterX;                             // 选中圆圈的圆心X坐标
    private float            mSelectCenterY;                             // 选中圆圈的圆心Y坐标
    private PointF[]         mTextPositionPoints = new PointF[3];

    /**
     * The x of the down event, then the latest finger x while dragging; drawThumb and
     * handleActionUp both read it.
     */
    private float            mStartX;
    private float            mLastMotionX;
    private int              mActivePointerId;

    /**
     * The resting stop, 0 (left), 1 (center) or 2 (right); any other value matches no case in
     * drawThumb, so the thumb keeps its previous bounds.
     */
    private int              mClickPosition;
    private int              mTouchSlop;
    private boolean          mIsDragging = false;
    /**
     * True when the down lands between the outer edges of the two end stop circles; only such a
     * touch can start a drag or move the thumb.
     */
    private boolean          mIsValidTouch = false;
    /**
     * Corner radius of the bar's rounded ends.
     */
    private float            circleAngleRadius;

    /**
     * Built on the first draw from the width at that moment and reused on later draws.
     */
    private Shader mShader;

    public SignalThreeButtonsView(Context context)
    {
        this(context, null);
    }

    public SignalThreeButtonsView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SignalThreeButtonsView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SignalThreeButtonsView);
        mThumbDrawable = a.getDrawable(3);
        // The TypedArray must be recycled once the drawable has been read.
        a.recycle();


        final Resources res = getResources();

        if (null == mThumbDrawable)
        {
            mThumbDrawable = res.getDrawable(R.drawable.repeater_signal_strength_pb_item);
        }

        mBgDiameter = res.getDimensionPixelSize(R.dimen.x16);
        mSelectDiameter1 = res.getDimensionPixelSize(R.dimen.x33);
        mSelectDiameter2 = res.getDimensionPixelSize(R.dimen.x32);
        mSelectDiameter3 = res.getDimensionPixelSize(R.dimen.x28);
        mBarWidth = res.getDimensionPixelSize(R.dimen.x16);

        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgPaint.setColor(res.getColor(R.color.color_accent));

        mBgColors = new int[] {
                res.getColor(R.color.green_deep),
                res.getColor(R.color.blue),
                res.getColor(R.color.purple),
        };

        mFgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFgPaint.setColor(res.getColor(R.color.white));

        mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectPaint.setColor(res.getColor(R.color.color_accent));

        mHorizontalPadding = 0;
        mSelectRadius1 = mSelectDiameter1 * 1.0f / 2;
        mSelectRadius2 = mSelectDiameter2 * 1.0f / 2;
        mSelectRadius3 = mSelectDiameter3 * 1.0f / 2;
        // With zero padding the left stop center is (r, r); for example, if x33 resolves to 33 px,
        // it is (16.5, 16.5).
        mLeftCirleCenterX = mSelectRadius1 + mHorizontalPadding;
        mLeftCirleCenterY = mSelectRadius1;

        mBgCircleRadius = mBgDiameter * 1.0f / 2;
        mHalfBarWidth = mBarWidth * 1.0f / 2;

        mSelectCenterX = mLeftCirleCenterX;
        mSelectCenterY = mLeftCirleCenterY;
        circleAngleRadius = res.getDimension(R.dimen.x2);
        // Paging touch slop, used to tell a drag from a tap.
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Height starts at the thumb's intrinsic height; width stays 0 under UNSPECIFIED.
        int finalH = mThumbDrawable.getIntrinsicHeight();
        int finalW = 0;
        switch (widthSpecMode)
        {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                finalW = widthSpecSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }

        switch (heightSpecMode)
        {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                // The height never exceeds the parent's limit; for example, a 60 px thumb under
                // AT_MOST 40 measures 40.
                finalH = Math.min(heightSpecSize, finalH);
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }
        setMeasuredDimension(finalW, finalH);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        drawBackground(canvas);
        drawThumb(canvas);

    }

    /**
     * 绘制背景bar
     *
     * @param canvas
     */
    private void drawBackground(Canvas canvas)
    {
        // 首次绘制时创建渐变色
        if (mShader == null)
        {
            // The gradient runs from half a thumb width to the width minus half a thumb width, so
            // each end color sits under the thumb at an end stop; for example, width 300 and thumb
            // 40 give 20 to 280.
            mShader = new LinearGradient(mThumbDrawable.getIntrinsicWidth() / 2, 0,
                                         getWidth() - mThumbDrawable.getIntrinsicWidth() / 2, 0,
                                         mBgColors, null, Shader.TileMode.CLAMP);
            // All shapes below use this paint. A central rect, two narrow end strips and four
            // corner circles of radius circleAngleRadius together form a bar mBarWidth high,
            // vertically centered, with rounded corners.
            mBgPaint.setShader(mShader);
        }
        // 绘制中间矩形
        canvas.drawRect(mThumbDrawable.getIntrinsicWidth() / 2 + circleAngleRadius, getHeight() / 2 - mHalfBarWidth, getWidth() - mThumbDrawable.getIntrinsicWidth() / 2 - circleAngleRadius, getHeight() / 2
                + mHalfBarWidth, mBgPaint);
        // 绘制右侧矩形
        canvas.drawRect(getWidth() - mThumbDrawable.getIntrinsicWidth() / 2 - circleAngleRadius, getHeight() / 2 - mHalfBarWidth + circleAngleRadius, getWidth() - mThumbDrawable.getIntrinsicWidth() / 2, getHeight() / 2 + mHalfBarWidth
                - circleAngleRadius, mBgPaint);
        // 绘制左侧矩形
        canvas.drawRect(mThumbDrawable.getIntrinsicWidth() / 2, getHeight() / 2 - mHalfBarWidth + circleAngleRadius, mThumbDrawable.getIntrinsicWidth() / 2 + circleAngleRadius, getHeight() / 2 + mHalfBarWidth
                - circleAngleRadius, mBgPaint);
        //左上圆弧
        canvas.drawCircle(mThumbDrawable.getIntrinsicWidth() / 2 + circleAngleRadius, getHeight() / 2 - mHalfBarWidth + circleAngleRadius, circleAngleRadius, mBgPaint);
        //左下圆弧
        canvas.drawCircle(mThumbDrawable.getIntrinsicWidth() / 2 + circleAngleRadius, getHeight() / 2 + mHalfBarWidth - circleAngleRadius, circleAngleRadius, mBgPaint);
        //右上圆弧
        canvas.drawCircle(getWidth() - mThumbDrawable.getIntrinsicWidth() / 2 - circleAngleRadius, getHeight() / 2 - mHalfBarWidth + circleAngleRadius, circleAngleRadius, mBgPaint);
        //右下圆弧
        canvas.drawCircle(getWidth() - mThumbDrawable.getIntrinsicWidth() / 2 - circleAngleRadius, getHeight() / 2 + mHalfBarWidth - circleAngleRadius, circleAngleRadius, mBgPaint);
    }

    /**
     * 绘制拖动按钮
     *
     * @param canvas
     */
    private void drawThumb(Canvas canvas)
    {
        // During a valid touch or a drag, the thumb follows mStartX instead of the stored stop.
        if (mIsDragging || mIsValidTouch)
        {
            // At or left of the left stop center, the thumb is pinned flush to the left edge.
            if (mStartX <= mLeftCirleCenterX)
            {
                mThumbDrawable.setBounds(0, getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2, mThumbDrawable.getIntrinsicWidth(), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
            }
            else if (mStartX > getWidth() - mLeftCirleCenterX)
            {
                // Past the right stop center, it is pinned flush to the right edge.
                mThumbDrawable.setBounds(getWidth() - mThumbDrawable.getIntrinsicWidth(), getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2, getWidth(), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
            }
            else
            {
                // Otherwise it is centered on the finger, truncated to int; for example, x = 150
                // with a 40 px thumb gives 130 to 170.
                mThumbDrawable.setBounds((int) (mStartX - mThumbDrawable.getIntrinsicWidth() / 2), getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2, (int) (mStartX + mThumbDrawable.getIntrinsicWidth() / 2), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
            }
        }
        else
        {
            // Resting state: the thumb sits at the stop in mClickPosition, vertically centered.
            switch (mClickPosition)
            {
                case 0:
                    mThumbDrawable.setBounds(0, getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2, mThumbDrawable.getIntrinsicWidth(), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
                    break;
                case 1:
                    mThumbDrawable.setBounds(getWidth() / 2 - mThumbDrawable.getIntrinsicWidth() / 2, getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2, getWidth() / 2 + mThumbDrawable.getIntrinsicWidth() / 2, getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
                    break;
                case 2:
                    mThumbDrawable.setBounds(getWidth() - mThumbDrawable.getIntrinsicWidth(), getHeight() / 2 - mThumbDrawable.getIntrinsicHeight() / 2, getWidth(), getHeight() / 2 + mThumbDrawable.getIntrinsicHeight() / 2);
                    break;
            }
        }
        // Draws with whatever bounds were set last.
        mThumbDrawable.draw(canvas);
    }

    /**
     * No range check and no listener call; it only stores the value and redraws.
     */
    public void setPosition(int position)
    {
        mClickPosition = position;
        invalidate();
    }

    public int getPosition()
    {
        return mClickPosition;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Keeps parents from intercepting the gesture, so horizontal drags stay with this view.
        getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                Logger.d("handleActionUp ACTION_DOWN---");
                mStartX = event.getX();
                // Drag state is reset on each down; a drag only starts after the slop is passed.
                mIsDragging = false;
                // 判断此次滑动是否为拖动
                mIsValidTouch = (mStartX > mLeftCirleCenterX - mSelectRadius1 && mStartX < getWidth() - mLeftCirleCenterX + mSelectRadius1);
                // On a valid touch, the redraw moves the thumb straight to the touch x.
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:  //事件取消处理和事件抬起处理相同
            case MotionEvent.ACTION_UP:
                Logger.d("handleActionUp ACTION_UP---");
                // Clearing this sends the next draw back to the snapped stop.
                mIsValidTouch = false;
                if (mIsDragging)
                {
                    mIsDragging = false;
                }
                // 手指释放时，计算当前位移属于哪一个等级
                handleActionUp();
                // Redraws at the stop chosen by handleActionUp.
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.d("handleActionUp ACTION_MOVE---mIsDragging=" + mIsDragging);
                float curX = event.getX();
                // mStartX is not updated before dragging starts, so the slop is measured from the
                // down position.
                float diff = mStartX - curX;
                // 处于非拖动状态下，判断此次滑动是否为拖动
                if (!mIsDragging && mIsValidTouch && Math.abs(diff) > mTouchSlop)
                {
                    // Once set, this stays true until up or cancel.
                    mIsDragging = true;
                }
                if (mIsDragging)
                {
                    // Only a drag moves the thumb; small movements before the slop leave it at the
                    // down x.
                    mStartX = curX;
                    invalidate();
                }
                break;
        }

        // Consuming every event lets the view receive the up even for touches outside the valid
        // range, so a tap anywhere snaps to its nearest stop.
        return true;
    }

    /**
    根据手指抬起时的位置选出最近的档位，并通知监听器
    **/
    private void handleActionUp()
    {
        // Signed distances from the finger to the three stop centers.
        float leftDiff = mStartX - mLeftCirleCenterX;
        float centerDiff = mStartX - getWidth() * 1.0f / 2;
        float rightDiff = mStartX - (getWidth() - mLeftCirleCenterX);
        mClickPosition = 0;
        // Ties go to the center because its test uses <=. For example, at width 300 with stops at
        // 16.5, 150 and 283.5, x = 220 gives 203.5, 70 and 63.5, so stop 2 is chosen.
        if (Math.abs(leftDiff) < Math.abs(rightDiff) && Math.abs(leftDiff) < Math.abs(centerDiff)) mClickPosition = 0;
        if (Math.abs(centerDiff) <= Math.abs(leftDiff) && Math.abs(centerDiff) <= Math.abs(rightDiff)) mClickPosition = 1;
        if (Math.abs(rightDiff) < Math.abs(leftDiff) && Math.abs(rightDiff) < Math.abs(centerDiff)) mClickPosition = 2;

        // The listener is notified on every release, even when the stop is unchanged.
        if (mOnButtonClickListener != null)
        {
            mOnButtonClickListener.onClick(mClickPosition);
        }
    }

    /**
     * Stays null until calculateClickedBounds runs; each list index is the stop position that
     * checkRects passes on.
     */
    private ArrayList<RectF> mClickRectFs;

    /**
     * One square of side 2 × mSelectRadius1 is built per point, centered on the point's x and the
     * left stop's y; the point's y is not used.
     */
    public void calculateClickedBounds(PointF[] pointFs)
    {
        mClickRectFs = new ArrayList<>();
        for (int i = 0; i < pointFs.length; i++)
        {
            RectF rectF = new RectF(pointFs[i].x - mSelectRadius1, mLeftCirleCenterY - mSelectRadius1, pointFs[i].x + mSelectRadius1, mLeftCirleCenterY + mSelectRadius1);
            mClickRectFs.add(rectF);
        }
    }

    /**
     * @param event
     * @return true 已处理, false 未处理
     */
    public boolean checkRects(MotionEvent event)
    {

        if (mClickRectFs != null && mClickRectFs.size() > 0)
        {
            for (int i = 0; i < mClickRectFs.size(); i++)
            {
                // The first matching rect wins, so where rects overlap, the lower index is chosen;
                // cancel events never match.
                if (mClickRectFs.get(i).contains(event.getX() + 0.5f, event.getY() + 0.5f) && event.getAction() != MotionEvent.ACTION_CANCEL)
                {
                    // The listener fires only on a change, but a hit on the current stop still
                    // counts as handled.
                    if (mClickPosition != i)
                    {
                        setPosition(i);
                        Logger.d("setPosition i=" + i);
                        if (mOnButtonClickListener != null)
                        {
                            mOnButtonClickListener.onClick(i);
                        }
                    }
                    return true;
                }
            }
        }
        // Nothing matched, or no bounds have been computed.
        return false;
    }

    /**
     * Receives the chosen stop index, 0 to 2 from handleActionUp, or a list index from checkRects.
     */
    public interface OnButtonClickListener
    {
        public void onClick(int position);
    }

    /**
     * A single listener; the setter replaces it, and passing null stops notifications.
     */
    private OnButtonClickListener mOnButtonClickListener;

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener)
    {
        mOnButtonClickListener = onButtonClickListener;
    }
}
