/*
 * A horizontally scrolling, zoomable time-axis View. It keeps its scroll target in a Scroller and
 * hands time-to-position mapping, content height and drawing to a TimeAxisController. One-finger
 * drags go through the GestureDetector to smoothScrollBy, which clamps the target between
 * mMinScroll and mMaxScroll, and computeScroll then moves the view frame by frame. A second finger
 * switches mTouchMode to zoom, which is reported to the zoom listener and blocks drag scrolling
 * until a delayed handler message resets the mode. mMaxScroll is valid only after setTimeRange or
 * a successful setStretchScale has computed it from the end time.
 */
package com.cydedex.support.widget.timeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Scroller;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

import java.util.List;

/**
 * 可滚动、可缩放的时间轴View
 */
public class TimeAxisScroll extends View
{
    /**
     * Upper bound for the scroller's final x, set from the end time's position. While it and
     * mMinScroll are both zero, smoothScrollBy pulls every target back to 0.
     */
    protected int             mMaxScroll      = 0;
    protected float           mPaddingTop     = 0;
    protected float           mPaddingBottom  = 0;
    /**
     * Shared by onTouchEvent, the gesture listener, onScrollChanged and mHandler. MODE_ZOOM blocks
     * drag scrolling and scroll-listener callbacks.
     */
    private int mTouchMode                    = MODE_NULL;
    protected int             mBoundColor     = DEF_BOUND_COLOR;
    /** 背景填充色 */
    protected int             mBkgColor       = DEF_BKG_FILL_COLOR;
    private GestureDetector mGesDetector;
    private OnScrollListener  mOnScrollListener  = null;
    private OnTouchDragListener mOnDragListener    = null;
    private OnTouchZoomListener mOnZoomListener    = null;
    private OnArrivedEdgeListener mEdgeListener      = null;
    private static final int MODE_NULL        = 0;
    private static final int MODE_DRAG        = 1;
    private static final int MODE_ZOOM        = 2;
    /**
     * Milliseconds that zoom mode outlasts a lifted pointer, so the remaining finger's motion is
     * not taken as a drag.
     */
    private static final int ACTION_POINTER_UP_DELAY_INTERVAL     = 1000;
    /** 边界线画笔 */
    private Paint             mBoundPaint;
    /**
     * Lower bound for the scroller's final x. Nothing in this class changes it from 0.
     */
    protected int             mMinScroll      = 0;

    /**
     * Its final x is the scroll target that smoothScrollBy and smoothScrollTo build on, even while
     * an animation is still running.
     */
    private Scroller mScroller;

    public TimeAxisScroll(Context context, AttributeSet attr)
    {
        super(context, attr);
        initAttrs(attr);
        mScroller = new Scroller(context);
        mGesDetector = new GestureDetector(context, new CustomGestureListener());
        // Screen width serves as the first padding value until onSizeChanged replaces it with half
        // the view width.
        int screenWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();//获得屏幕宽度
        mTimeAxisController = new TimeAxisController(context, attr);
        mTimeAxisController.setPadding(screenWidth / 2, screenWidth / 2);
    }

    private TimeAxisController mTimeAxisController;

    private void initAttrs(AttributeSet attr) {
        if (attr != null)
        {
            // Padding, line colour and fill colour come from the TimeAxisView styleable. Defaults
            // are used when there is no AttributeSet or an attribute is absent.
            TypedArray array = getContext().obtainStyledAttributes(attr, R.styleable.TimeAxisView);
            try
            {
                float paddingTop = array.getDimension(R.styleable.TimeAxisView_padding_top, DEF_PADDING_TOP);
                float paddingBot = array.getDimension(R.styleable.TimeAxisView_padding_bottom, DEF_PADDING_BOTTOM);
                int boundColor = array.getColor(R.styleable.TimeAxisView_bound_color, DEF_BOUND_COLOR);
                int bkgColor = array.getColor(R.styleable.TimeAxisView_bkg_color, DEF_BKG_FILL_COLOR);
                setBoundColor(boundColor);
                setFillBgColor(bkgColor);
                setPaddingTB(paddingTop, paddingBot);
            }
            finally
            {
                // Recycled in finally so the TypedArray is returned even if a setter throws.
                array.recycle();
            }
        }
    }

    /**
     * 平滑滑动至指定位置
     *
     * @param x x坐标
     */
    public void smoothScrollTo(int x)
    {
        // Measured from the final x, not the current scroll, so a running animation is redirected.
        // Example: final 300, x 500 gives dx 200.
        smoothScrollBy(x - mScroller.getFinalX());
    }

    /**
     * 平滑滑动
     *
     * @param dx
     */
    public void smoothScrollBy(int dx)
    {
        if (dx != 0)
        {
            // Clamp to the upper bound. Example: mMaxScroll 1000, final 950, dx 100 gives dx 50.
            if (mMaxScroll < mScroller.getFinalX() + dx)
            {
                dx = mMaxScroll - mScroller.getFinalX();
            }
            // Clamp to the lower bound. Example: final 30, dx -80, mMinScroll 0 gives dx -30.
            if (mScroller.getFinalX() + dx < mMinScroll)
            {
                dx = mMinScroll - mScroller.getFinalX();
            }
        }
        Logger.d("TimeAxisView", "----------dx:" + dx);
        if (dx != 0)
        {
            // Starts from the previous final x, so chained calls add up. postInvalidate leads to
            // computeScroll, which performs the movement.
            mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx, 0);
            postInvalidate();
        }
    }

    public void setScaleRange(float min, float max)
    {
        mTimeAxisController.setScaleRange(min, max);
    }

    public void setTimeRange(final long begin, final long end)
    {
        mTimeAxisController.setTimeRange(begin, end);
        // The scroll limit follows the end time's position at the current scale.
        mMaxScroll = mTimeAxisController.timeToPosition(end);
    }

    public List<List<TimeSliceItem>> getSectionByOfftime()
    {
        return mTimeAxisController.getRegionOfftime();
    }

    public void setSectionByOfftime(List<List<TimeSliceItem>> offTimeRegion)
    {
        mTimeAxisController.setRegionOfftime(offTimeRegion);
        invalidate();
    }

    public void setClipTimeRegion(TimeSliceItem item)
    {
        mTimeAxisController.setClipRegionTime(item);
        invalidate();
    }

    public void removeClipTimeRegion()
    {
        mTimeAxisController.removeClipTimeRegion();
        invalidate();
    }

    public void addSectionByOfftime(List<TimeSliceItem> region)
    {
        mTimeAxisController.addRegionOfftime(region);
        invalidate();
    }

    public boolean setStretchScale(float scale, long destTime)
    {
        // The controller reports whether the scale actually changed. Only then are the limit and
        // position recomputed.
        boolean isScale = mTimeAxisController.setStretchScale(scale);
        if (isScale)
        {
            // The end time's position moves with the scale, so the limit is recomputed before
            // repositioning.
            mMaxScroll = mTimeAxisController.timeToPosition(mTimeAxisController.getEndTime());
            // A destTime earlier than the begin time leaves the scroll target where it was.
            if (mTimeAxisController.getBeginTime() <= destTime) {
                int mSlideDx = mTimeAxisController.timeToPosition(destTime);
                // A zero-length startScroll sets the final x straight to destTime's position, and
                // the next computeScroll jumps there. This value is not clamped to mMaxScroll.
                mScroller.startScroll(mSlideDx, mScroller.getFinalY(), 0, 0);
            }
            postInvalidate();
        }
        return isScale;
    }

    public PointF getScaleRange()
    {
        return mTimeAxisController.getScaleRange();
    }

    public float getStretchScale()
    {
        return mTimeAxisController.getStretchScale();
    }

    public long getBeginTime()
    {
        return mTimeAxisController.getBeginTime();
    }

    public long getEndTime()
    {
        return mTimeAxisController.getEndTime();
    }

    public long positionToTime(int position)
    {
        return mTimeAxisController.positionToTime(position);
    }

    public int timeToPosition(long time)
    {
        return mTimeAxisController.timeToPosition(time);
    }

    public void setTimeAxisScrollOnlyContentVisible(boolean isOnlyContentVisible)
    {
        if (isOnlyContentVisible)
        {
            // Content-only mode drops the vertical padding. Otherwise the padding comes from
            // dimension resources.
            mPaddingTop = 0;
            mPaddingBottom = 0;
        } else
        {
            mPaddingTop = getResources().getDimensionPixelOffset(R.dimen.TimeAxisViewNew_scrollPaddingTop);
            mPaddingBottom = getResources().getDimensionPixelOffset(R.dimen.TimeAxisViewNew_scrollPaddingBottom);
        }
        // The controller is told as well, so its content height can follow the mode.
        mTimeAxisController.setTimeAxisScrollOnlyContentVisible(isOnlyContentVisible);
        setPaddingTB(mPaddingTop, mPaddingBottom);
        invalidate();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Horizontal changes only, and none while zooming, so scale-driven jumps are not reported
        // as scrolls.
        if (mTouchMode != MODE_ZOOM && mOnScrollListener != null && l != oldl)
        {
            mOnScrollListener.onScrollChanged(l, oldl);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Half the view width on each side, passed to the controller's setPadding.
        mTimeAxisController.setPadding(w / 2, w / 2);
        // The background bitmap is rebuilt at the new size, so colour changes appear only after a
        // size change.
        setBackgroundDrawable(createBackgroundDrawable(w, h));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @SuppressLint({"WrongCall", "DrawAllocation"})
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        final int save = canvas.save();
        // The clip's left edge follows the horizontal scroll offset, so the controller draws only
        // the visible window.
        final Rect clipBounds = canvas.getClipBounds();
        // Shifted right to the visible left edge plus left padding, and down by the top padding,
        // so the controller draws in local coordinates.
        canvas.translate(clipBounds.left + getPaddingLeft(), mPaddingTop);
        mTimeAxisController.onDraw(canvas, clipBounds.left, clipBounds.width());
        // Restores the canvas so the translation does not leak into later drawing.
        canvas.restoreToCount(save);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int defWidth = TimeAxisScroll.this.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int defHeight = calcLayoutHeight(heightMeasureSpec);
        setMeasuredDimension(defWidth, defHeight);
    }

    /**
     * 设置当前View的高度
     *
     * @param heightMeasureSpec 父布局
     * @return 返回高度
     */
    private int calcLayoutHeight(int heightMeasureSpec)
    {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // EXACTLY uses the parent's size. AT_MOST and UNSPECIFIED both use padding plus the
        // controller's content height, without the AT_MOST limit.
        return heightMode == MeasureSpec.EXACTLY ? heightSize : getPaddingTop()
                + getPaddingBottom() + mTimeAxisController.calcContentHeight();
    }

    @Override
    public void computeScroll()
    {
        // True while the animation runs. scrollTo applies the current x, which fires
        // onScrollChanged, and postInvalidate asks for the next frame.
        if (mScroller.computeScrollOffset())
        {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    /**
     * Created on the thread that builds the view. Its only job is ending zoom mode after the
     * post-pointer-up delay.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_DEAL_ACTION_POINTER_UP_DELAY:
                    // The delay has passed since a pointer lifted, so drags are accepted again.
                    mTouchMode = MODE_NULL;
                    break;
                default:
                    break;
            }
        }
    };

    public void setOnTouchDragListener(OnTouchDragListener l)
    {
        mOnDragListener = l;
    }

    public void setOnTouchZoomListener(OnTouchZoomListener l)
    {
        mOnZoomListener = l;
    }

    public void setOnScrollListener(OnScrollListener l)
    {
        mOnScrollListener = l;
    }

    public void setOnArrivedEdgeListener(OnArrivedEdgeListener l)
    {
        mEdgeListener = l;
    }

    public static interface OnScrollListener
    {
        public void onScrollChanged(int l, int oldl);
    }

    public static interface OnTouchDragListener
    {
        void onTouchStart(MotionEvent e);

        void onDragFinish(MotionEvent e);
    }

    public static interface OnTouchZoomListener
    {
        void onZoomStart(MotionEvent e);

        void onZoomMove(MotionEvent e);

        /**
         * 有一个点离开屏幕就算完成
         *
         * @param e
         */
        void onZoomFinish(MotionEvent e);
    }

    public static interface OnArrivedEdgeListener
    {
        /**
         * isMax is true with the end time, false with the begin time.
         */
        public void onArrived(boolean isMax, long time);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean b = false;
        if (isEnabled())
        {
            final int action = event.getActionMasked();
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture cancels any pending reset, so the drag mode set here is not
                    // wiped mid-drag.
                    mHandler.removeMessages(MSG_DEAL_ACTION_POINTER_UP_DELAY);
                    mTouchMode = MODE_DRAG;
                    if (mOnDragListener != null)
                    {
                        mOnDragListener.onTouchStart(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // After a zoom the mode is still MODE_ZOOM, so the final up does not report
                    // onDragFinish.
                    if (mTouchMode == MODE_DRAG)
                    {
                        mTouchMode = MODE_NULL;
                        if (mOnDragListener != null)
                        {
                            mOnDragListener.onDragFinish(event);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mTouchMode = MODE_ZOOM;
                    if (mOnZoomListener != null)
                    {
                        mOnZoomListener.onZoomStart(event);
                    }
                    b = true;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Zoom mode is kept after a pointer lifts. The delayed message clears it
                    // unless a new ACTION_DOWN arrives first.
                    mTouchMode = MODE_ZOOM;
                    if (mOnZoomListener != null)
                    {
                        mOnZoomListener.onZoomFinish(event);
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_DEAL_ACTION_POINTER_UP_DELAY, ACTION_POINTER_UP_DELAY_INTERVAL);
                    b = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves count as zoom only with at least two pointers still down. Otherwise
                    // they fall through to the gesture detector.
                    if (mTouchMode == MODE_ZOOM && 2 <= event.getPointerCount())
                    {
                        if (mOnZoomListener != null)
                        {
                            mOnZoomListener.onZoomMove(event);
                        }
                        b = true;
                    }
                    break;
                default:
                    break;
            }
        }

        // Zoom events are consumed above and never reach the detector. Down, up and one-finger
        // moves do.
        if (!b)
        {
            b = mGesDetector.onTouchEvent(event);
        }
        return b;
    }

    /** 滑动手势 */
    class CustomGestureListener implements GestureDetector.OnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning true claims the gesture, so later moves reach onScroll.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (isEnabled() && mTouchMode != MODE_ZOOM)
            {
                // distanceX is the previous x minus the current x, so dragging left gives a
                // positive value and scrolls toward later times. The fraction is truncated.
                final int delta = (int) distanceX;
                smoothScrollBy(delta);
                if (mEdgeListener != null)
                {
                    // Checked after smoothScrollBy has updated the final x. Example: max 1000,
                    // final 990, delta 20 gets clamped to final 1000, and 1000 + 20 > 1000 reports
                    // the end edge. It keeps firing on each move pressed against the edge.
                    if (mMaxScroll < mScroller.getFinalX() + delta)
                    {
                        mEdgeListener.onArrived(true, mTimeAxisController.getEndTime());
                    }
                    // The same test against the lower bound reports the begin time.
                    if (mScroller.getFinalX() + delta < mMinScroll)
                    {
                        mEdgeListener.onArrived(false, mTimeAxisController.getBeginTime());
                    }
                }
            }
            // Returning false leaves the scroll event unconsumed by the detector.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
        }
    }

    /** 背景 */
    private Drawable createBackgroundDrawable(int width, int height)
    {
        Logger.d("width = " + width + " -- height = " + height);
        // The bitmap matches the view size, is filled with mBkgColor and has bound lines at the
        // top and bottom edges. With stroke width 4, part of each line lies outside the bitmap.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(mBkgColor);
        c.drawLine(0, 0, width, 0, getBoundPaint());
        c.drawLine(0, height, width, height, getBoundPaint());
        return new BitmapDrawable(b);
    }

    /** 设置背景填充色 */
    private void setFillBgColor(int bkgColor)
    {
        // Only stores the colour. It appears on the next createBackgroundDrawable.
        if (mBkgColor != bkgColor)
        {
            mBkgColor = bkgColor;
        }
    }


    /** 设置线的颜色 */
    private void setBoundColor(int boundColor)
    {
        if (mBoundColor != boundColor)
        {
            mBoundColor = boundColor;
            // Dropping the cached paint makes getBoundPaint rebuild it with the new colour.
            mBoundPaint = null;
        }
    }

    private void setPaddingTB(float paddingTop, float paddingBottom)
    {
        if (mPaddingTop != paddingTop)
        {
            mPaddingTop = paddingTop;
        }
        if (mPaddingBottom != paddingBottom)
        {
            mPaddingBottom = paddingBottom;
        }
        // Fractions are truncated when the float padding is passed on as View padding.
        setPadding(getPaddingLeft(), (int) mPaddingTop, getPaddingLeft(), (int) mPaddingBottom);
    }

    private static final int MSG_DEAL_ACTION_POINTER_UP_DELAY     = 1;
    /** 默认的线颜色 */
    public static final int DEF_BOUND_COLOR       = 0xffd0d0d0;
    /** 默认的背景填充色 */
    public static final int DEF_BKG_FILL_COLOR    = 0xff181b1c;
    public static final int DEF_PADDING_TOP       = 0;
    public static final int DEF_PADDING_BOTTOM    = 0;

    /** 获取线的画笔 */
    private Paint getBoundPaint()
    {
        // Created lazily and cached. The colour is read only when it is created, which is why
        // setBoundColor clears it.
        if (mBoundPaint == null)
        {
            mBoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBoundPaint.setAntiAlias(true);
            mBoundPaint.setColor(mBoundColor);
            mBoundPaint.setStyle(Paint.Style.FILL);
            mBoundPaint.setStrokeWidth(4);
        }
        return mBoundPaint;
    }
}
