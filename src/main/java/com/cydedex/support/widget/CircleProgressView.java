/*
 * Shows an animated circular indicator. It draws a grey base ring, a faint accent sweep that loops
 * around the ring, a solid accent arc that grows over time, and a title in the centre. startTimer
 * creates three TimerScheduler instances: one adds 10 degrees to the looping sweep per tick, one
 * adds 0.6 degrees to the progress arc per tick, and a one-shot cancels both. Each tick sends
 * MSG_TIMER to a Handler, whose invalidate makes onDraw read the new angles. stopTimer and
 * detaching from the window cancel the timers.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.TimerScheduler;

/**
 * 下载进度
 */
public class CircleProgressView extends View {
    private String mTitleText = "Downloading";
    private int mTextTitleSize = 32;
    private int mTextTitleColor = Color.GRAY;

    private int mStrokeWidth = 30;


    private  Paint mPaintTextTitle;
    private static final int TIMER_INTERVAL = 1000;
    private static final int TIMER_INTERVAL_BG = 50;
    //超时9分钟
    private static final int TIMER_OUT_INTERVAL = 9 * TIMER_INTERVAL *60;
    private static final int TOTAL_ANGLES = 360;
    private static final int MSG_TIMER = 1;
    //底层进度圈
    private float mBgProgress = 0;
    //圈子进度
    private float mProgress = 0;


    private Context mContext;
    private int mCircleFillColor;
    private TimerScheduler            mUpdateBgProgressTimer = null;
    private TimerScheduler            mUpdateProgressTimer = null;
    private TimerScheduler            mUpdateProgressTimeoutTimer = null;
    private TimerScheduler.TimerListener onUpdateBgProgressTimerListener = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int nEventID) {
                // The sweep cycles from 0 to 720 in 10-degree steps: the first turn fills the ring
                // and the second erases it, as drawn in onDraw. Float division by 360 equals 2
                // only at exactly 720, which these steps always reach, and the value then resets
                // to 0.
                mBgProgress += 10;
            mHandler.sendEmptyMessage(MSG_TIMER);
            if(mBgProgress/360 == 2 ) {
                mBgProgress = 0;
            }
        }

    };

    private TimerScheduler.TimerListener onUpdateProgressTimerListener = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int nEventID) {
            // The double 0.6 is narrowed back to float by the compound assignment. There is no
            // upper bound here; onDraw skips the arc once the value passes 360.
            mProgress += 0.6;
            mHandler.sendEmptyMessage(MSG_TIMER);
       }

    };

    /**
     * Cancels and clears both animation schedulers, so the arcs keep their last angles.
     */
    private TimerScheduler.TimerListener onUpdateProgressTimeoutListener = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int nEventID) {
            if (mUpdateBgProgressTimer != null) {
                mUpdateBgProgressTimer.cancelAll();
                mUpdateBgProgressTimer = null;
            }
            if (mUpdateProgressTimer != null) {
                mUpdateProgressTimer.cancelAll();
                mUpdateProgressTimer = null;
            }

        }
    };


    /**
     * Timer callbacks only send MSG_TIMER, so invalidate runs on this Handler's looper rather than
     * inside the timer callback.
     */
    Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_TIMER:
                    invalidate();
                    break;
            }
        }
    };



    public CircleProgressView(Context context) {
        this(context, null);
    }


    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        mCircleFillColor = this.mContext.getResources().getColor(R.color.color_accent);

        init(attrs, defStyle);
    }




    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CircleProgressView, defStyle, 0);
        // Attributes are read by index within the CircleProgressView styleable; title size and
        // colour default to their field values.
        String titleText = a.getString(2);
        // 未配置标题时保留默认文字
        if (titleText != null) {
            mTitleText = titleText;
        }
        mTextTitleSize = a.getDimensionPixelSize(3, mTextTitleSize);
        mTextTitleColor = a.getColor(4, mTextTitleColor);
        a.recycle();

        // Set up a default Paint object
        initPaint();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // onMeasure makes the view square, so the oval is a circle inset by half the stroke: 200
        // px with stroke 30 gives bounds from 15 to 185.
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        Paint paint = new Paint();
        RectF oval = new RectF();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0xe9, 0xe9, 0xe9));
        canvas.drawColor(Color.TRANSPARENT);
        //设置画笔的宽度
        paint.setStrokeWidth(mStrokeWidth);
        //圆边
        paint.setStrokeCap(Paint.Cap.ROUND);
        //描边
        paint.setStyle(Paint.Style.STROKE);
        int r = w;
        oval.left = mStrokeWidth/2;
        oval.top = mStrokeWidth/2;
        oval.right = r - mStrokeWidth/2;
        oval.bottom = h - mStrokeWidth/2;

        //底层进度圈
        canvas.save();
            // The full grey base ring starts at the top (-90 degrees).
            canvas.drawArc(oval, -90, TOTAL_ANGLES, false, paint);
        //底层圆绕圈动画
        if(mBgProgress <= 360 ) {
            // While the sweep is between 0 and 360, the faint arc (alpha 50 of 255) grows
            // clockwise from the top.
            paint.setColor(mCircleFillColor);
            paint.setAlpha(50);
            canvas.save();
            canvas.drawArc(oval, -90, mBgProgress, false, paint);
        }else{
            if(mBgProgress < 720){
                paint.setColor(mCircleFillColor);
                paint.setAlpha(50);
                canvas.save();
                // Between 360 and 720, the faint arc starts at the advancing point and ends at the
                // top, so it shrinks. At 450 it starts at 0 degrees and sweeps 270.
                canvas.drawArc(oval, (-90+(mBgProgress%360)), TOTAL_ANGLES -(mBgProgress)%360, false, paint);
            }
            paint.setColor(Color.rgb(0xe9, 0xe9, 0xe9));
            paint.setAlpha(0);
            canvas.save();
            canvas.drawArc(oval, -90, mBgProgress%360, false, paint);
        }

        // Once progress passes 360, the arc is skipped.
        if(mProgress <= TOTAL_ANGLES) {
            paint.setColor(mContext.getResources().getColor(R.color.color_accent));
            canvas.save();
            canvas.drawArc(oval, -90, mProgress, false, paint);
        }
        Paint paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setTextSize(mTextTitleSize);
        paint1.setColor(mCircleFillColor);
        float textWidth = paint1.measureText(mTitleText);
        canvas.save();
        // Centred horizontally by the measured text width, with the baseline half the text size
        // below the vertical centre.
        canvas.drawText(mTitleText, (w-textWidth)/2.0f, h/2 + mTextTitleSize/2, paint1);
        canvas.restore();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Both dimensions become the smaller spec size whatever the mode, so the view is always
        // square.
        width = height = width<height? width : height;
        setMeasuredDimension(width, height);
    }



    private void initPaint() {
        mPaintTextTitle = new Paint();
        mPaintTextTitle.setTextSize(mTextTitleSize);
        mPaintTextTitle.setAntiAlias(true);
        mPaintTextTitle.setColor(mTextTitleColor);
    }

    /**
     * Each scheduler is null-checked, so calling this before startTimer does nothing.
     */
    public void stopTimer() {
        if(mUpdateBgProgressTimer != null){
            mUpdateBgProgressTimer.cancelAll();
            mUpdateBgProgressTimer = null;
        }
        if(mUpdateProgressTimer != null){
            mUpdateProgressTimer.cancelAll();
        }
        if(mUpdateProgressTimeoutTimer != null){
            mUpdateProgressTimeoutTimer.cancelAll();
        }
    }

    /**
     * Overwrites all three scheduler fields with new instances, so stopTimer reaches only the ones
     * from the latest call.
     */
    public void startTimer(){
        mUpdateBgProgressTimer = new TimerScheduler();
        mUpdateBgProgressTimer.scheduleRepeating(onUpdateBgProgressTimerListener, TIMER_INTERVAL/2, TIMER_INTERVAL_BG);

        mUpdateProgressTimer = new TimerScheduler();
        mUpdateProgressTimer.scheduleRepeating(onUpdateProgressTimerListener, 1000, TIMER_INTERVAL);

        mUpdateProgressTimeoutTimer = new TimerScheduler();
        mUpdateProgressTimeoutTimer.scheduleOnce(onUpdateProgressTimeoutListener, TIMER_OUT_INTERVAL);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timers and removes queued MSG_TIMER messages, so no invalidate reaches a
        // detached view.
        stopTimer();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
