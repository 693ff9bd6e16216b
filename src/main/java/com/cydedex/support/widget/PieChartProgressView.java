/*
 * Draws a stroked circle outline and a filled wedge that grows clockwise from the top as progress
 * rises, both in one colour. setProgress checks and clamps the value, configureAttrs converts it
 * to an angle, and onDraw reads that angle.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

// 自定义饼状图上的进度条
public class PieChartProgressView extends View{
	private float mProgress = 0;
	private float mMaxProgress = 100;
	private int mColor = 0x80deeeef;
	private int mStrokeWidth = 8;
	private float mRadius = 0f;
	private float mProgressAngle = 0;
	private RectF mRectProgress = null;
	
	public PieChartProgressView(Context context){
		super(context);
	}
	
	public PieChartProgressView(Context context, AttributeSet attrs){
		super(context, attrs);
		// Only colour index 0 is read; the one-argument constructor keeps the default colour.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PieChartProgressView);
		mColor = a.getColor(0, mColor);
		a.recycle();
		configureAttrs();
	}
	
	private void configureAttrs() {
		try{
			// Progress 25 of 100 gives a 90-degree wedge.
			mProgressAngle = (mProgress / mMaxProgress) * 360;
		}catch(Exception e){
			e.printStackTrace();
		}
	};
	
	@Override
	protected void onDraw(Canvas canvas) {
		// 计算绘制时的宽度，唯独要排出padding
		int mWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int mHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		
		//1. 画最外围的轮廓
		Paint mCirclePaint = new Paint();
		RectF mRectf = new RectF();
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setColor(mColor);
		mCirclePaint.setStrokeWidth(mStrokeWidth);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		
		// The outline is inset by half the stroke (integer 4 for 8), so the stroke, centred on the
		// path, stays inside the padded area.
		mRectf.left = mStrokeWidth / 2;
		mRectf.top = mStrokeWidth / 2;
		mRectf.right = mWidth - mStrokeWidth / 2;
		mRectf.bottom = mHeight - mStrokeWidth / 2;
		canvas.save();
		canvas.drawArc(mRectf, -90, 360, false, mCirclePaint);
		
		//2. 画内部扇形
		//计算半径
		float adj = mStrokeWidth / 2;
		// Width 200 with stroke 8 gives 100 − 8 − 4 = 88, leaving a gap inside the ring; only the
		// width sets this radius.
		mRadius = mWidth / 2 - mStrokeWidth - adj;
		
		mRectProgress = new RectF(mWidth / 2 - mRadius
								, mHeight / 2 - mRadius
								, mWidth / 2 + mRadius
								, mHeight / 2 + mRadius);
		
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(mColor);
		canvas.drawArc(mRectProgress, -90, mProgressAngle, true, mPaint);
	}

	/**
	 * Negative progress throws, and anything above the maximum is clamped to it; postInvalidate
	 * allows the call from a non-UI thread.
	 */
	public synchronized void setProgress(float progress){
		if(progress < 0){
			throw new IllegalArgumentException("progress not less than 0");
		}
		if(progress > mMaxProgress){
			progress = mMaxProgress;
		}
		if(progress <= mMaxProgress){
			mProgress = progress;
		}
		configureAttrs();
		postInvalidate();
	}
}
