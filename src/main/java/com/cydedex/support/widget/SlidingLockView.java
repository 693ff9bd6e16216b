/*
 * Draws a pill-shaped slide-to-unlock control and turns a horizontal drag of its thumb into a
 * locked or unlocked result. onTouchEvent stores the finger position in mStartX and invalidates.
 * onDraw then paints the gradient track, and drawThumb places the thumb from mStartX, fades the
 * hint text and arrow as the thumb moves right, and swaps in the end drawable once the thumb
 * reaches the right edge. On release the same right-edge test sets isUnlocked, and the registered
 * OnLockListener receives the result. The host can call setUnlocked(false) to reset the control,
 * or setShowAutoLockText to show a formatted text while the thumb sits at the unlocked end.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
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

public class SlidingLockView extends View {

    private final String TAG = this.getClass().getSimpleName();

    /* 滑动解锁控件 */
    private Drawable mThumbDrawable, mThumbDrawableEnd, mArrowDrawable;

    /**
     * Thumb centre in view coordinates; 0 is the resting position at the left, and every draw
     * reads mStartX to place the thumb.
     */
    private float mStartX, mStartY;
    private boolean mIsDragging = false;
    /**
     * Set only when the down lands on the thumb; without it a move never shifts the thumb and a
     * release never unlocks.
     */
    private boolean mIsValidTouch = false;
    /**
     * When false, down and move events are ignored and a release reports nothing, though the view
     * still consumes every event.
     */
    private boolean mTouchable = true;

    /**
     * Horizontal distance a finger must travel before a drag begins, taken from the platform's
     * scaled paging slop.
     */
    private int mTouchSlop;

    /* 是否已解锁 */
    private boolean isUnlocked = false;

    private Paint mBackgroudPaint;
    private Shader mShader;
    private int[] mColors;

    private Paint mTextPaint;

    private String mSlidingText = "";

    private Paint mAutoLockTextPaint;

    /* 自动锁定文本 */
    private String mAutoLockText = "";
    /**
     * Format string from the styled attribute at index 4; setShowAutoLockText fills it with the
     * lock time to build mAutoLockText.
     */
    private String mAutoLockTextPreformat = "";
    /**
     * drawThumb clears this whenever the thumb is not at the unlocked end, so the text stays only
     * while the thumb sits there.
     */
    private boolean showAutoLockText = false;

    public SlidingLockView(Context context) {
        this(context, null);
    }

    public SlidingLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by index: 0 locked thumb, 1 unlocked thumb, 2 arrow, 3 hint text, 4
        // auto-lock format, 5 text size; a missing drawable or string falls back to a built-in
        // default.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingLockView);

        mThumbDrawable = a.getDrawable(0);
        if(mThumbDrawable == null) {
            mThumbDrawable = getResources().getDrawable(R.drawable.icon_sliding_lock_locked);
        }

        mThumbDrawableEnd = a.getDrawable(1);
        if(mThumbDrawableEnd == null) {
            mThumbDrawableEnd = getResources().getDrawable(R.drawable.icon_sliding_lock_unlocked);
        }

        mArrowDrawable = a.getDrawable(2);
        if(mArrowDrawable == null) {
            mArrowDrawable = getResources().getDrawable(R.drawable.icon_sliding_lock_arrow);
        }

        mSlidingText = a.getString(3);
        if(mSlidingText == null) {
            mSlidingText = "";
        }
        mAutoLockTextPreformat = a.getString(4);
        if(mAutoLockTextPreformat == null) {
            mAutoLockTextPreformat = "";
        }

        // Defaults to 12 pixels and is shared by both text paints.
        int textSize = a.getDimensionPixelSize(5, 12);
        a.recycle();

        mBackgroudPaint = new Paint();
        mBackgroudPaint.setColor(getResources().getColor(R.color.color_accent));
        mBackgroudPaint.setAntiAlias(true);

        // Gradient colours run from the accent colour at the left edge to the thumb background
        // colour at the right.
        mColors = new int[] {
                getResources().getColor(R.color.color_accent),
                getResources().getColor(R.color.sliding_lock_thumb_bg)
            };

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(getResources().getColor(R.color.white));
        mTextPaint.setTextSize(textSize);
        mTextPaint.setAlpha(255);

        mAutoLockTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAutoLockTextPaint.setColor(getResources().getColor(R.color.white));
        mAutoLockTextPaint.setTextSize(textSize);
        mAutoLockTextPaint.setAlpha(255);

        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));

    }

    /**
     * Width is at least three thumb widths plus 2 pixels, and height is capped at the thumb height
     * plus 2; under UNSPECIFIED these sizes are used as they are. For a 40×40 thumb with an exact
     * 300×60 spec, preWidth is 122 and preHeight 42, giving 300×42.
     */
    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {

        final int wMode = MeasureSpec.getMode(wMeasureSpec);
        final int wSize = MeasureSpec.getSize(wMeasureSpec);

        final int hMode = MeasureSpec.getMode(hMeasureSpec);
        final int hSize = MeasureSpec.getSize(hMeasureSpec);

        int preWidth = mThumbDrawable.getIntrinsicWidth() *3 + 2;
        int preHeight = mThumbDrawable.getIntrinsicHeight() + 2;

        int dWidth = preWidth;
        int dHeight = preHeight;

        switch(wMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
            	dWidth = Math.max(wSize, preWidth);
                break;
        }

        switch (hMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
            	dHeight = Math.min(hSize, preHeight);
                break;
        }

        setMeasuredDimension(dWidth, dHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        drawBackground(canvas);
        drawThumb(canvas);

    }

    /**
     * Builds a capsule outline from the top edge between the end caps, a right half-circle as tall
     * as the view, the bottom edge back, and a left half-circle, then fills it with the horizontal
     * gradient.
     */
    private void drawBackground(Canvas canvas) {
        int width = getMeasuredHeight();
        int height = getMeasuredHeight();

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        Path path = new Path();
        path.moveTo(height * 1.0f / 2, 0);
        path.lineTo(w - height / 2, 0);
        path.arcTo(new RectF(w - height * 1.0f , 0, w, height), -90f, 180f);

        path.moveTo(w - height / 2, h);
        path.lineTo(height * 1.0f / 2, height);
        path.arcTo(new RectF(0, 0, width, height), 90f, 180f);
        path.close();

        // The shader is built on the first draw from the width at that moment and is reused for
        // every later draw.
        if(mShader == null) {
            mShader = new LinearGradient(0, 0, w, 0, mColors, null, Shader.TileMode.CLAMP);
        }

        mBackgroudPaint.setShader(mShader);

        canvas.drawPath(path, mBackgroudPaint);
    }

    /**
     * Draws the hint text centred in the view and the arrow just to its right, one letter "i"
     * width apart, both at the given alpha so they fade together. descent plus ascent is negative,
     * so subtracting a third of it moves the baseline slightly below the centre line.
     */
    public void drawText(Canvas canvas, int moveRatio) {
        mTextPaint.setAlpha(moveRatio);
        float strWidth = mTextPaint.measureText(mSlidingText);
        float strHeight = mTextPaint.descent() + mTextPaint.ascent();

        canvas.drawText(mSlidingText,
        		    getMeasuredWidth() / 2 - strWidth / 2.0f,
        		    getMeasuredHeight() / 2 - strHeight / 3.0f,
                mTextPaint);

        float iWidth = mTextPaint.measureText("i");

        mArrowDrawable.setBounds(
        		(int)(getMeasuredWidth() / 2 + strWidth / 2.0f + iWidth),
        		getMeasuredHeight() / 2 - mArrowDrawable.getIntrinsicHeight() / 2,
        		(int)(strWidth / 2.0f + getMeasuredWidth() / 2 + iWidth) + mArrowDrawable.getIntrinsicWidth(),
                getMeasuredHeight() / 2 + mArrowDrawable.getIntrinsicHeight() / 2
        		);
        mArrowDrawable.setAlpha(moveRatio);
        mArrowDrawable.draw(canvas);
    }

    /**
     * Centred like the hint text but always fully opaque and drawn after it; at the unlocked end
     * the hint has alpha 0, so only this text shows.
     */
    public void drawAutoLockText(Canvas canvas) {
        mAutoLockTextPaint.setAlpha(255);
        float strWidth = mAutoLockTextPaint.measureText(mAutoLockText);
        float strHeight = mAutoLockTextPaint.descent() + mAutoLockTextPaint.ascent();

        canvas.drawText(mAutoLockText,
                getMeasuredWidth() / 2 - strWidth / 2.0f,
                getMeasuredHeight() / 2 - strHeight / 3.0f,
                mAutoLockTextPaint);
    }

    /**
     * Chooses one of three thumb states from mStartX. Within half a thumb of the left edge, the
     * thumb rests at the left. Within half a thumb of the right edge, the end drawable is pinned
     * to the right and the view counts as unlocked. Between the two, the thumb is centred on
     * mStartX.
     */
    private void drawThumb(Canvas canvas) {

        int w = getMeasuredWidth();

        boolean unlocked = false;
        int moveRatio = 255;

        if(mStartX < mThumbDrawable.getIntrinsicWidth() / 2) {
            mThumbDrawable.setBounds(1, 1, mThumbDrawable.getIntrinsicWidth(), mThumbDrawable.getIntrinsicHeight());
            showAutoLockText = false;
        } else if(mStartX >= w - mThumbDrawable.getIntrinsicWidth() / 2) {
            mThumbDrawableEnd.setBounds(
            		w - mThumbDrawableEnd.getIntrinsicWidth() - 1,
            		1,
            		w - mThumbDrawableEnd.getIntrinsicWidth() - 1 + mThumbDrawableEnd.getIntrinsicWidth(),
                mThumbDrawableEnd.getIntrinsicHeight());
            unlocked = true;
            // Alpha 0 hides the hint text and arrow completely at the end.
            moveRatio = 0;
        } else {
            // Alpha falls as the thumb travels along the track of w minus one thumb width. With w
            // 300, a 40-pixel thumb and mStartX 170, (170 - 20 + 0.5) / 260 × 255 + 0.5 truncates
            // to 148, so alpha is 108; at mStartX 20 the product truncates to 0 and alpha is 256.
            moveRatio = 256 - (int)(((mStartX - mThumbDrawable.getIntrinsicWidth() * 1.0f / 2.0f + 0.5f) / (w * 1.0f - mThumbDrawable.getIntrinsicWidth())) * 255.0f + 0.5f);
            mThumbDrawable.setBounds(
            		(int)(mStartX - mThumbDrawable.getIntrinsicWidth() / 2 + 0.5f),
            		1,
                (int)(mStartX - mThumbDrawable.getIntrinsicWidth() / 2 + 0.5f) + mThumbDrawable.getIntrinsicWidth(),
                mThumbDrawable.getIntrinsicHeight());
            showAutoLockText = false;
        }

        // The text is drawn before the thumb, so the thumb covers it where they overlap.
        drawText(canvas, moveRatio);

        if(showAutoLockText) {
            drawAutoLockText(canvas);
        }

        if(unlocked) {
            mThumbDrawableEnd.draw(canvas);
        } else {
            mThumbDrawable.draw(canvas);
        }

    }

    /**
     * Claims the whole gesture: the parent is asked not to intercept on every event and true is
     * always returned, so a scrolling container cannot take over the slide.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(true);

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(mTouchable) {
                    Logger.debug("handleActionUp ACTION_DOWN---");
                    mStartX = event.getX();
                    mStartY = event.getY();

                    mIsDragging = false;
                    mIsValidTouch = false;

                    // The down counts only if this expression of the offset from the resting
                    // centre (height/2, height/2) is below the square of half the thumb width.
                    if (
                            ((mStartX - getHeight()/2) * (mStartX - getHeight()/2)
                                    +
                                    (mStartY - getHeight() /2)
                                            + (mStartY - getHeight() / 2))
                            <
                            (mThumbDrawable.getIntrinsicWidth() * mThumbDrawable.getIntrinsicWidth() / 4.0f))
                    {
                        mIsValidTouch = true;
                    }

                    if (mIsValidTouch) {
                        invalidate();
                    }
                }


                break;
            case MotionEvent.ACTION_MOVE:
                if(mTouchable) {
                    Logger.debug("handleActionUp ACTION_MOVE---mIsDragging=" + mIsDragging);
                    float x = event.getX();
                    float y = event.getX();

                    // Until dragging starts, mStartX still holds the down position, so the slop is
                    // measured from where the finger first landed; after that the thumb follows
                    // the finger directly.
                    float deltaValue = mStartX - x;

                    if (!mIsDragging && mIsValidTouch && Math.abs(deltaValue) > mTouchSlop) {
                        mIsDragging = true;
                    }

                    if (mIsDragging && mIsValidTouch) {
                        mStartX = x;
                        mStartY = y;

                        invalidate();
                    }
                }

                break;
            // Cancel is handled like a release, so the same right-edge test decides the result.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Logger.debug("handleActionUp ACTION_UP---");
                if(mTouchable) {
                	// Unlocks only when the last tracked position is within half a thumb of the
                	// right edge; any other release zeroes mStartX, which snaps the thumb back to
                	// the start.
                	if(mIsValidTouch && mStartX >= getMeasuredWidth() - mThumbDrawable.getIntrinsicWidth() / 2) {
                        isUnlocked = true;
                    } else {
                        isUnlocked = false;
                        mStartX = 0.0f;
                        mStartY = 0.0f;
                    }

                    // Fires on every release while touchable, with false for a failed slide as
                    // well as true for a success.
                    if(mOnLockListener != null) {
                        mOnLockListener.onResult(this, isUnlocked);
                    }
                }

                // These flags are cleared even when the view is not touchable, so one gesture's
                // state cannot carry into the next.
                mIsValidTouch = false;

                if (mIsDragging) {
                    mIsDragging = false;
                }

                invalidate();

                break;
        }

        return true;
    }

    public void setTouchable(boolean touchable) {
        this.mTouchable = touchable;
    }

    public boolean getTouchable() {
        return mTouchable;
    }

    /**
     * Replaces only the locked thumb; the unlocked end drawable keeps the one set from attributes.
     */
    public void setThumbDrawble(int drawbleId) {
        mThumbDrawable = getResources().getDrawable(drawbleId);
        invalidate();
    }

    /**
     * Only false resets anything: touch is re-enabled, the thumb returns to the left and the
     * auto-lock text is hidden. Passing true just records the flag and leaves the thumb where it
     * is.
     */
    public void setUnlocked(boolean unlocked) {
        this.isUnlocked = unlocked;

        if(!unlocked) {
            setTouchable(true);
            mStartX = 0.0f;
            mStartY = 0.0f;

            showAutoLockText = false;
        }

        invalidate();
    }

    /**
     * The text is rebuilt from the format even when hiding it, and drawThumb clears the flag again
     * unless the thumb sits at the unlocked end.
     */
    public void setShowAutoLockText(boolean showAutoLockText, int autoLockTime) {
        mAutoLockText = String.format(mAutoLockTextPreformat, autoLockTime);
        this.showAutoLockText = showAutoLockText;

        invalidate();
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    /* 解锁接口 */
    public interface OnLockListener {
        /**
         * view is this control, and unlocked equals isUnlocked() at the moment of the call.
         */
        public void onResult(View view, boolean unlocked);
    }

    private OnLockListener mOnLockListener;

    public void setOnLocklistener(OnLockListener l) {
    	this.mOnLockListener = l;
	}
}
