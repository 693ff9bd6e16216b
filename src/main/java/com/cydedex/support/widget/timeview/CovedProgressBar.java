/*
 * Draws a horizontal pill-shaped progress bar. The layers are an outer border pill in
 * mBorderColor, a white interior inset by mInnerStroke, and an inner bar in mBarColor, gapped from
 * the border by mDistance and filled in proportion to mProgress. Progress changes through the
 * range-checked setmProgress or through setDone, which animates to 100 and then calls the
 * listener. onDraw ends by calling invalidate, so the view redraws continuously; that is how the
 * values written by setDone's update listener reach the screen.
 */
package com.cydedex.support.widget.timeview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cydedex.R;

import java.text.DecimalFormat;

/**
 * circular round rect progress bar.
 * 
 */
public class CovedProgressBar extends View {
	/** paint tool. */
	private Paint mPaint = new Paint();
	/** the inner stroke width of progress. */
	private float mInnerStroke = 2;
	/** the border distance between border stroke. */
	private float mDistance = 8;
	/** the current progress, 0-100. */
	private float mProgress = 98;
	/** the border color of progress. */
	private int mBorderColor = 0xFF888888;
	/** progress color. */
	private int mBarColor = 0xFFFF5A00;
	/** Whether show progress digit. */
	private boolean mShowText = true;
	/** progress digit color. */
	private int mTextColor = 0xFF000000;
	/** progress digit size. */
	private float mTextSize = 50.0f;

	/**
	 * Keeps the field defaults: progress 98, text shown, text size 50.
	 */
	public CovedProgressBar(Context context) {
		super(context);

	}
	
	public CovedProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads styled attributes by index into the fields. Its defaults differ from the field
		// initialisers: text hidden, progress 0 and text size 40.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CovedProgressBar);
		mTextSize = array.getDimension(0, 40);
		mTextColor = array.getColor(5, 0xFF000000);
		mBarColor = array.getColor(3, 0xFFFF5A00);
		mBorderColor = array.getColor(4, 0xFF888888);
		mDistance = array.getDimension(1, 8);
		mShowText = array.getBoolean(6, false);
		mProgress = array.getFloat(2, 0.0f);
		// Recycling hands the TypedArray back to the framework; it must not be read after this.
		array.recycle();
	}
	
	/**
	 * get the current progress, 0-100.
	 * @return progress
	 */
	public synchronized float getmProgress() {
		return mProgress;
	}

	
	/**
	 *  set the progress, which must be within 0-100.
	 * @param mProgress  new point of progress. 
	 */
	public synchronized void setmProgress(float mProgress) {
		// Values outside 0-100 throw instead of being clamped. postInvalidate lets this be called
		// from a thread other than the UI thread.
		if(mProgress >= 0 && mProgress <= 100){
			this.mProgress = mProgress;
			postInvalidate();
		}
		else{
			throw new IllegalArgumentException("Please transform the value to 0-100");
		}
	}


	/**
	 * animates the progress to 100 and calls the listener when the animation ends.
	 * @param listener on end callback 
	 */
	public void setDone(final OnFinishListener listener){
		// Animates from the current progress up to 100 over 500 ms, slowing down toward the end.
		ValueAnimator endAnimator = ValueAnimator.ofFloat(mProgress,100).setDuration(500);
		endAnimator.setInterpolator(new DecelerateInterpolator());
		endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Writes the field directly, skipping the setter's lock, range check and
				// invalidate. The continuous invalidate in onDraw shows the new value.
				mProgress = (float)animation.getAnimatedValue();
			}
		});
		endAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// The listener must be non-null. It runs only on end, not on cancel.
				listener.onFinish();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		endAnimator.start();
		
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setAntiAlias(true);
		
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		
		// leftArcRadius is the outer radius (half the height, integer division) and rightArcRadius
		// is the bar's cap radius. For width 300, height 60 and mDistance 8 these give 30, 22, a
		// barLength of 284 and a straight section of 240.
		float leftArcRadius = height/2;
		float barLength = width - 2*mDistance;
		float rightArcRadius = height/2 - mDistance;
		float topBottomLineLength = width -2*mDistance - 2*rightArcRadius;
		
		// Both rects are circles of diameter 2*rightArcRadius holding the bar's end caps. With the
		// sample sizes, the left one spans 8..52 and the right one spans 248..292.
		RectF mLeftSectorRect = new RectF(mDistance, mDistance, leftArcRadius + rightArcRadius, leftArcRadius + rightArcRadius);
		RectF mRightSectorRect = new RectF(width -2*leftArcRadius + mDistance, mDistance, width -  mDistance, rightArcRadius+leftArcRadius);
		
		// The filled length along the bar; for example, 50% of 284 is 142. At 0 none of the three
		// regions below draws.
		float progressDes = mProgress * barLength / 100.0f;
		
		//draw border
		mPaint.setColor(mBorderColor);
		canvas.drawCircle(leftArcRadius, leftArcRadius, leftArcRadius, mPaint);
		canvas.drawCircle(width - leftArcRadius, height - leftArcRadius, leftArcRadius, mPaint);
		canvas.drawRect(leftArcRadius,0, width-leftArcRadius, height, mPaint);
		
		//draw background
		mPaint.setColor(0xFFFFFFFF);
		canvas.drawCircle(leftArcRadius, leftArcRadius, leftArcRadius - mInnerStroke, mPaint);
		canvas.drawCircle(width - leftArcRadius, height - leftArcRadius, leftArcRadius - mInnerStroke, mPaint);
		canvas.drawRect(leftArcRadius, mInnerStroke,width-leftArcRadius, height-mInnerStroke, mPaint);
		//draw progress bar 
		mPaint.setColor(mBarColor);
		float mLeftAreaStartArc;
		float mLeftAreaEndArc;
		//in left side, and progress is less than arc radius.
		if(progressDes <= rightArcRadius && progressDes > 0){
			float dx = rightArcRadius - progressDes;
			float degree = (float) (Math.asin(dx/rightArcRadius)/(Math.PI/180.0));
			mLeftAreaStartArc =-90.0f -180.0f + degree;
			mLeftAreaEndArc = -90.0f-degree;
			canvas.drawArc(mLeftSectorRect, mLeftAreaStartArc, mLeftAreaEndArc - mLeftAreaStartArc, false, mPaint);
		} else {
			// Half-circle defaults that the right-cap calculation below relies on.
			mLeftAreaEndArc = -90.0f;
			mLeftAreaStartArc = -270.0f;
		}
		//in left side,and progress is more than arc radius,but before the right arc
		if(progressDes > rightArcRadius && progressDes <= barLength-rightArcRadius){
			canvas.drawArc(mLeftSectorRect, -270.0f, 180.0f, true,mPaint);
			float dx = progressDes - rightArcRadius;
			canvas.drawRect(leftArcRadius,mDistance,leftArcRadius+dx,leftArcRadius+rightArcRadius, mPaint);
		}
		//in right side
		if(progressDes > barLength-rightArcRadius && progressDes <= barLength){
			canvas.drawArc(mLeftSectorRect, -270.0f, 180.0f, true, mPaint);
			canvas.drawRect(leftArcRadius, mDistance, leftArcRadius+topBottomLineLength, leftArcRadius+rightArcRadius, mPaint);
			float dx = progressDes - topBottomLineLength - rightArcRadius;
			float degree = (float) (Math.asin(dx / rightArcRadius) / (Math.PI / 180.0));
			float mRightAreaStartArc = mLeftAreaStartArc - degree;
			canvas.drawArc(mRightSectorRect, mRightAreaStartArc, degree + mLeftAreaEndArc - mRightAreaStartArc, false, mPaint);
		}
		//draw progress point
		if(mShowText){
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(mTextSize);
			// Shows a whole-number percentage with no decimals.
			String text = new DecimalFormat("0").format(mProgress)+"%";
			float textWidth = mPaint.measureText(text);
			// Centred horizontally. The baseline sits half a text size below the vertical centre
			// to roughly centre the digits.
			canvas.drawText(text,(width-textWidth)/2,leftArcRadius+mTextSize/2,mPaint);
		}
		
		// Schedules the next frame at once, so drawing never stops while the view is shown.
		invalidate();
	}

	//Animation finished listener
	public interface OnFinishListener{
		void onFinish();
	}
	
}
