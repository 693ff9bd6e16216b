/*
 * Draws a pitch-angle gauge: the upper part of a circle outline between two short marks labelled
 * 0° and 180°, with a filled dot that setAngle moves along that arc. The constructor reads the
 * radius from the first AngleIndicator styleable attribute. initData then computes the circle
 * centre, the two end marks and the cut line mTopY. Only after that does initPaint derive the
 * label baseline and the view height from mTopY, so that call order must stay. onMeasure sizes the
 * view from these values, and onDraw paints everything on an offscreen layer.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

/**
 * 俯仰角角度指示View
 */
public class AngleIndicator extends View {

	private float mPadding = 12;
	private float mShapeRadius = 112;
	private float mShapeCircleX = 0;
	private float mShapeCircleY = 0;

	private float mIndicatorCircleX;
	private float mIndicatorCircleY;
	private float mIndicatorCircleRadius = 10;

	private RectF mLRect;
	private RectF mRRect;

	private float mLTextX;
	private float mLTextY;
	private float mRTextX;
	private float mRTextY;

	/**
	 * Angles here are in radians: π/6 (30°) places the left mark, and angle150 below is 5π/6
	 * (150°).
	 */
	private float angle30 = 0.5235988F;
	private static final String mLeftText = "0°";
	private static final String mRightText = "180°";

	private float mTopY;
	private float mBottomY;

	private Paint mShapeCirclePaint;
	private Paint mIndicatorPaint;
	private Paint mRectPaint;
	private Paint mTextPaint;

	private int mMainColor = Color.WHITE;
	private float angle150 = 2.6179938F;

	public AngleIndicator(Context context) {
		this(context, null);
	}

	public AngleIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AngleIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AngleIndicator);
		mShapeRadius = a.getDimension(0, mShapeRadius);
		a.recycle();

		initData();
		initPaint();
	}

	private void initPaint() {
		mShapeCirclePaint = new Paint();
		mShapeCirclePaint.setAntiAlias(true);
		mShapeCirclePaint.setColor(mMainColor);
		mShapeCirclePaint.setStyle(Style.STROKE);
		mShapeCirclePaint.setStrokeWidth(getResources().getDimensionPixelOffset(R.dimen.x1));

		mRectPaint = new Paint();
		mRectPaint.setAntiAlias(true);
		mRectPaint.setColor(0);
		mRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		mIndicatorPaint = new Paint();
		mIndicatorPaint.setAntiAlias(true);
		mIndicatorPaint.setColor(mMainColor);
		mIndicatorPaint.setStyle(Style.FILL);

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(mMainColor);

		mTextPaint.setTextSize(getResources().getDimensionPixelOffset(R.dimen.x6));
		mTextPaint.setTextAlign(Align.CENTER);
		FontMetrics fm = mTextPaint.getFontMetrics();
		// fm.top is negative, so subtracting it sets the baseline where the text's top sits on the
		// cut line; mBottomY adds the descent below that baseline and becomes the measured height.
		mLTextY = mTopY - fm.top; // 0°边的y坐标
		mRTextY = mTopY - fm.top; // 180°边的y坐标
		mBottomY = mLTextY + fm.bottom;
	}

	private void initData() {
		mPadding = getResources().getDimensionPixelOffset(R.dimen.x2);
		mIndicatorCircleRadius = getResources().getDimensionPixelOffset(R.dimen.x2);
		// The centre is inset by radius plus padding from the top-left corner, so the full circle
		// fits inside a square 2·(radius+padding) wide.
		mShapeCircleX = mShapeRadius + mPadding;
		mShapeCircleY = mShapeRadius + mPadding;

		// 左下角 矩形四角坐标
		float lx = (float) (mShapeRadius * Math.cos(angle30));
		float ly = (float) (mShapeRadius * Math.sin(angle30));
		int halfHeight = getResources().getDimensionPixelOffset(R.dimen.x1);
		int halfWidth = getResources().getDimensionPixelOffset(R.dimen.x2);
		// The mark is a rectangle 2·x2 wide and 2·x1 high, centred on the arc point 30° above
		// horizontal on the left; since sin 30° = 0.5, that point lies radius/2 above the centre.
		mLRect = new RectF(mShapeCircleX - lx - halfWidth, mShapeCircleY - ly - halfHeight, mShapeCircleX - lx + halfWidth, mShapeCircleY - ly + halfHeight);
		mLTextX = mShapeCircleX - lx; // 0°边的x坐标

		// 右下角 矩形四角坐标
		float rx = (float) (mShapeRadius * Math.cos(angle150));
		float ry = (float) (mShapeRadius * Math.sin(angle150));
		// cos 150° is negative, so centreX − rx lands right of the centre, mirroring the left mark
		// at the same height.
		mRRect = new RectF(mShapeCircleX - rx - halfWidth, mShapeCircleY - ry - halfHeight, mShapeCircleX - rx + halfWidth, mShapeCircleY - ry + halfHeight);
		mRTextX = mShapeCircleX - rx - getResources().getDimensionPixelSize(R.dimen.x1); // 180°边的x坐标

		// Both marks sit radius/2 above the centre; onDraw erases everything below this line,
		// which leaves an arc from 30° to 150°.
		mTopY = mShapeCircleY - ry;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The parent's measure specs are ignored: the width fits the whole circle, and the height
		// stops at the bottom of the labels.
		int width = (int) (2 * (mShapeRadius + mPadding));
		int height = (int) mBottomY;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// mRectPaint uses CLEAR, which would otherwise erase through to whatever lies under the
		// view; the separate layer confines the erase to this view's own pixels.
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
		// 绘制圆形轮廓
		canvas.drawCircle(mShapeCircleX, mShapeCircleY, mShapeRadius, mShapeCirclePaint);

		// 绘制动点
		canvas.drawCircle(mIndicatorCircleX, mIndicatorCircleY, mIndicatorCircleRadius, mIndicatorPaint);

		// 挖去下方部分
		canvas.drawRect(0, mTopY, getWidth(), getHeight(), mRectPaint);

		// 小矩形
		canvas.drawRect(mLRect, mIndicatorPaint);
		// The marks and labels are drawn after the erase so they are not cleared, while the dot,
		// drawn before it, is hidden whenever it lies below mTopY.
		canvas.drawRect(mRRect, mIndicatorPaint);

		canvas.drawText(mLeftText, mLTextX, mLTextY, mTextPaint);
		canvas.drawText(mRightText, mRTextX, mRTextY, mTextPaint);
		canvas.restoreToCount(layer);

	}

	public void setAngle(float angle, float maxAngle) {
		// A maxAngle of 180 would divide by zero below, and angles outside [0, 180) are rejected;
		// both cases become angle 90 with maxAngle 0, which puts the dot at the top (90°).
		if (maxAngle == 180 || angle < 0 || angle >= 180) {
			angle = 90;
			maxAngle = 0;
		}
		// Maps angle from [maxAngle/2, 180 − maxAngle/2] onto 30°..150° of arc. With maxAngle 0,
		// angle 0 gives 30° (left mark) and angle 90 gives 90° (top). With maxAngle 90, angle 45
		// gives 30° and angle 135 gives (16200 − 5400)/90 + 30 = 150° (right mark); inputs beyond
		// that range land past the marks.
		float temp = (120 * angle - 60 * maxAngle) / (180 - maxAngle) + 30;
		temp = (float) (temp * Math.PI / 180);
		// x uses centreX − R·cos, so 30° falls on the left 0° mark; y subtracts R·sin because
		// screen y grows downward.
		mIndicatorCircleX = mShapeCircleX - (float) (mShapeRadius * Math.cos(temp));
		mIndicatorCircleY = mShapeCircleY - (float) (mShapeRadius * Math.sin(temp));
		invalidate();
	}
}
