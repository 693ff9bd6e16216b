/*
 * Draws a horizontal track with a filled part and a draggable knob bitmap, and maps horizontal
 * touch positions to an integer value between mStartProgress and mMaxProgress. Touch events call
 * judgePosition, which turns x into a value and passes it to setSelectProgress. There the value is
 * clamped, reported to the listener and followed by a redraw. onDraw calls initValues on every
 * pass to rebuild the track, fill and knob rectangles from the current size and value.
 * judgePosition relies on the width that initValues last stored.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;

import java.math.BigDecimal;

public class ClipSeekBar extends View {

    private static final String TAG = ClipSeekBar.class.getSimpleName();
    /**
     * Upper end of the scale when the layout supplies none.
     */
    private static final int DEFAULT_MAX_VALUE = 10;

    /**
     * Set from the view width in initValues during each draw, so it stays 0 until the first draw.
     */
    private int mViewWidth;                                 //绘制区域宽度
    private int mViewHeight;                                //绘制区域高度（滑块图片高度）

    private int mWidth;                                     //控件宽度
    private int mHeight;                                    //控件高度

    private int mBitmapWidth;
    private int mBitmapHeight;

    //Canvans paint
    private Paint mTickBarPaint;                            //刻度线画笔
    private Paint mProgressPaint;                           //进度画笔

    private float mProgressHeight;                          //进度线高度
    private int mTickBarColor;                              //刻度线颜色

    private int mProgressColor;                             //进度线颜色

    private int mMaxProgress = DEFAULT_MAX_VALUE;                         //最大
    private int mStartProgress;                             //起始坐标
    private int mSelectProgress;                            //当前位置

    private Bitmap mBitmap;                                 //滑块图片
    private float mCirclePotionX;                           //滑块位置X

    private RectF mCircleRecf;                             //滑块的区域
    private RectF mProgressRecf;                            //进度线的区域
    private RectF mTickBarRecf;                             //刻度线的区域

    private OnProgressChangeListener mOnProgressChangeListener;

    public ClipSeekBar(Context context) {
        this(context, null);
    }

    public ClipSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    //初始化布局
    private void init(Context context, AttributeSet attrs) {
        // Attributes are read by index 0 to 6 of the styleable; the drawable at index 6 must be a
        // BitmapDrawable for the cast below.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ClipSeekBar);
        mTickBarColor = array.getColor(0, getResources().getColor(R.color.orange));       //刻度线颜色
        mProgressHeight = (float) array.getDimensionPixelOffset(1, 0);                     //进度线高度
        mProgressColor = array.getColor(2, getResources().getColor(R.color.white));        //进度线颜色
        mSelectProgress = array.getInt(3, 0);                                              //当前刻度
        mStartProgress = array.getInt(4, 0);                                               //起始刻度
        mMaxProgress = array.getInt(5, DEFAULT_MAX_VALUE);                                 //最大刻度
        Drawable drawable = array.getDrawable(6);                                          //滑块图片
        if (drawable != null) {
            mBitmap = ((BitmapDrawable) drawable).getBitmap();
            mBitmapWidth = mBitmap.getWidth();
            mBitmapHeight = mBitmap.getHeight();
        }
        initView();
        array.recycle();
    }

    private void initView() {
        mProgressPaint = new Paint();
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setStyle(Paint.Style.FILL);
        mProgressPaint.setAntiAlias(true);
        mTickBarPaint = new Paint();
        mTickBarPaint.setColor(mTickBarColor);
        mTickBarPaint.setStyle(Paint.Style.FILL);
        mTickBarPaint.setAntiAlias(true);
        mTickBarRecf = new RectF();
        mProgressRecf = new RectF();
        mCircleRecf = new RectF();
    }

    //触摸事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        // Stops a scrolling parent from taking over horizontal drags once this view has received
        // the touch.
        getParent().requestDisallowInterceptTouchEvent(true); //通知父类不要拦截滑动事件
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                judgePosition(x);
                break;
            case MotionEvent.ACTION_MOVE:
                judgePosition(x);
                break;
            // Lifting the finger reports the final value, on top of the reports setSelectProgress
            // already made for each change during the drag.
            case MotionEvent.ACTION_UP:
                if (mOnProgressChangeListener != null) {
                    mOnProgressChangeListener.onChange(mSelectProgress);
                }
                break;
            default:
                // Other actions, such as cancel, go to the default View handling.
                return super.onTouchEvent(event);
        }
        return true;
    }

    //计算刻度值
    private void judgePosition(float x) {
        int progress;
        // The usable range for x runs from half a knob width past the left padding to half a knob
        // width before the right padding; the halves use integer division.
        float myCenterPoint = mBitmapWidth / 2 + getPaddingLeft(); //实际的刻度锚点
        float myCircleWidth = mViewWidth - getPaddingRight() - mBitmapWidth / 2;  //右边
        progress = mSelectProgress;
        if (x >= myCenterPoint && x <= myCircleWidth) {
            // This scale runs from mStartProgress to mMaxProgress.
            double vulue = mStartProgress + (x - myCenterPoint) / (myCircleWidth - myCenterPoint) * (mMaxProgress - mStartProgress);
            BigDecimal b = new BigDecimal(vulue);
            progress = b.setScale(0, BigDecimal.ROUND_HALF_UP).intValue(); //保留0位小数,四舍五入
        } else if (x < myCenterPoint) {
            // Left of the range this writes 0, and setSelectProgress then raises it to
            // mStartProgress if that is higher.
            progress = 0;
        } else if (x > myCircleWidth) {
            progress = mMaxProgress;
        }
        // Only a changed value triggers the clamp, the listener call and the redraw.
        if (progress != mSelectProgress)
            setSelectProgress(progress);
    }

    //返回view大小
    private int getMySize(int defaultSize, int measureSpec) {
        int mySize = defaultSize;
        int mode = MeasureSpec.getMode(measureSpec); //测量类型
        int size = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            // Only an exact size at least as large as the default is used; an exact height of 30
            // with a 48 pixel knob gives 48, and so does any AT_MOST or UNSPECIFIED spec.
            case MeasureSpec.EXACTLY: { //固定大小且不小于默认大小时使用该大小，否则使用默认大小
                if (size >= defaultSize) {
                    mySize = size;
                }
                break;
            }
        }
        return mySize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //根据传进来的宽高MeasureSpec来计算出宽高的SIZE

        int widthSize = getMySize(0, widthMeasureSpec);
        // Width defaults to 0, so it comes only from an exact width spec; height never drops below
        // the knob bitmap's height.
        int heightSize = getMySize(mBitmapHeight, heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        mWidth = w;
        mHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initValues(mWidth, mHeight);
        // The whole track is drawn first in the tick colour, and the filled part is layered on top
        // only when the value is past the start.
        canvas.drawRoundRect(mTickBarRecf, mProgressHeight / 2, mProgressHeight / 2, mTickBarPaint);//绘画刻度

        if (mSelectProgress > mStartProgress) {
            // The offscreen layer is bounded by the fill rectangle, so the track shape drawn next
            // is cut off at the filled length.
            int saved = canvas.saveLayer(mProgressRecf, mProgressPaint, Canvas.ALL_SAVE_FLAG);
            canvas.drawRoundRect(mTickBarRecf, mProgressHeight / 2, mProgressHeight / 2, mProgressPaint); //绘画进度
            // SRC_ATOP paints the rectangle only where the rounded track already has pixels in the
            // layer, so the fill keeps the track's rounded left end.
            mProgressPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(mProgressRecf, mProgressPaint);
            // The same paint is used for the knob bitmap below, so the transfer mode must be
            // cleared before the layer is restored.
            mProgressPaint.setXfermode(null);
            canvas.restoreToCount(saved);
        }

        if (mBitmap != null) { //绘画小球
            // The knob bitmap is centred on the knob rectangle built in initValues.
            canvas.drawBitmap(mBitmap, mCircleRecf.centerX() - mBitmapWidth / 2, mCircleRecf.centerY() - mBitmapHeight / 2, mProgressPaint);
        }
    }

    private void initValues(int w, int h) {
        int circlePadding = 20;                              // 让圆和两边有一定的空间，可以看出来圆滑线块在移动
        mViewWidth = w;                        // 绘制区域宽度为控件宽度
        mViewHeight = mBitmapHeight;
        // Knob centre is the value's fraction of the range times the full width; with width 440, a
        // scale of 0 to 10 and value 5 this is 220, while value 0 gives 0, which is clamped to the
        // track's left end below.
        mCirclePotionX = ((float) (mSelectProgress - mStartProgress) / (mMaxProgress - mStartProgress)) * mViewWidth; //计算小球位置

        // The track spans from half a knob width in from the left edge to half a knob width short
        // of the right edge, and is centred vertically on the knob height with the configured
        // thickness.
        mTickBarRecf.set(mBitmapWidth / 2, (mViewHeight - mProgressHeight) / 2, mViewWidth - mBitmapWidth / 2, mProgressHeight / 2 + mViewHeight / 2);

        if (mCirclePotionX < mTickBarRecf.left) {
            mCirclePotionX = mTickBarRecf.left;
        } else if (mCirclePotionX > mTickBarRecf.right) {
            mCirclePotionX = mTickBarRecf.right;
        }
        mProgressRecf.set(mBitmapWidth / 2, (mViewHeight - mProgressHeight) / 2, mCirclePotionX, mProgressHeight / 2 + mViewHeight / 2);
        // The knob rectangle is one knob width around the clamped centre and the knob's full
        // height.
        mCircleRecf.set(mCirclePotionX - mBitmapWidth / 2, 0, mCirclePotionX + mBitmapWidth / 2, mBitmapHeight);
        // Track and fill are widened by circlePadding on each side only after the knob position is
        // fixed, so at either end the knob sits inside the track rather than on its tip.
        mTickBarRecf.left = mTickBarRecf.left - circlePadding;
        mTickBarRecf.right = mTickBarRecf.right + circlePadding;
        mProgressRecf.left = mProgressRecf.left - circlePadding;
        mProgressRecf.right = mProgressRecf.right + circlePadding;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener onProgressChangeListener) {
        this.mOnProgressChangeListener = onProgressChangeListener;
    }

    public interface OnProgressChangeListener {
        void onChange(int value);
    }

    /**
     * @return 最大刻度值
     */
    public int getMaxProgress() {
        return mMaxProgress;
    }

    /**
     * 设置最大刻度
     *
     * @param max 最大刻度值
     */
    public void setMaxProgress(int max) {
        // Only stores the value; the current selection stays as it is, and the next draw uses the
        // new range.
        mMaxProgress = max;
    }

    /**
     * 设置当前刻度
     *
     * @param selectProgress 当前刻度值
     */
    public void setSelectProgress(int selectProgress) {
        setSelectProgress(selectProgress, true);
    }

    /**
     * 设置当前刻度和最大刻度
     *
     * @param selectProgress 当前刻度值
     * @param max            最大刻度值
     */
    public void setProgress(int selectProgress, int max) {
        // The maximum is set before clamping, so the new value is checked against the new range.
        mMaxProgress = max;
        setSelectProgress(selectProgress, true);
    }

    /**
     * 设置当前刻度
     *
     * @param selectProgress 当前刻度值
     * @param aniamte        是否通知监听
     */
    public void setSelectProgress(int selectProgress, boolean aniamte) {
        getSelectProgressValue(selectProgress);

        // The boolean only decides whether the listener hears about the change; the clamp and the
        // redraw happen either way.
        if (null != mOnProgressChangeListener && aniamte) {
            mOnProgressChangeListener.onChange(mSelectProgress);
        }
        ClipSeekBar.this.invalidate();
    }

    //进行设置值时候的判断
    private void getSelectProgressValue(int selectProgress) {
        mSelectProgress = selectProgress;
        // Clamps to the range from mStartProgress to mMaxProgress: with a scale of 0 to 10, 12
        // becomes 10 and -3 becomes 0.
        if (mSelectProgress > mMaxProgress) {
            mSelectProgress = mMaxProgress;
        } else if (mSelectProgress <= mStartProgress) {
            mSelectProgress = mStartProgress;
        }
    }

    /**
     * @return 返回当前刻度
     */
    public int getSelectProgress() {
        return mSelectProgress;
    }

    /**
     * @return 返回起始刻度
     */
    public int getStartProgress() {
        return mStartProgress;
    }
}
