/*
 * A horizontal four-stop selector that draws four grey dots joined by a bar, a layered selection
 * circle on the chosen stop and a label under each stop. Each onDraw pass recomputes the label
 * anchors and the square hit boxes from the current width, so checkRects has boxes to test only
 * after the first draw. onTouchEvent, drawSelectedCircle and handleActionUp share mStartX,
 * mIsDragging and mIsValidTouch: a press on the bar moves the circle to the finger and lets it
 * follow, and on release the circle snaps to the nearest stop, whose index goes to the listener.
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

public class FourButtonsView extends View {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Four labels read from the FourButtonsView styleable attributes at indexes 0 to 3; drawText
	 * turns null entries into empty strings.
	 */
	private String[]  mTexts;
	/**
	 * One anchor per stop: x is the stop centre, y is the bottom edge of the view; drawBackground
	 * refills it on every draw.
	 */
	private PointF[] mTextPositionPoints = new PointF[4];
	private Paint mBgPaint;
	private Paint mFgPaint;
	private Paint mSelectPaint;
	private Paint mTextPaint;

	private int mBgDiameter;
	/**
	 * The selection circle is four concentric circles drawn largest first; the third and fourth
	 * read the same dimension, so the fourth covers the third exactly.
	 */
	private int mSelectDiameter;
	private int mSelectDiameter2;
	private int mSelectDiameter3;
	private int mSelectDiameter4;
	private int mBarWidth;

	// circle center X
	private float mSelectCenterX;
	// circle center Y
	private float mSelectCenterY;

	/**
	 * Centre of the first stop, inset by the padding plus the largest selection radius so that
	 * circle fits; the last stop mirrors it at width minus this value.
	 */
	private float mLeftCirleCenterX;

	/**
	 * Equal to the selection radius, so the largest selection circle touches the top edge.
	 */
	private float mLeftCirleCenterY;

	private float mBgCircleRadius;

	private float mHalfBarWidth;

	private float mHorizontalPadding;
	private float mSelectRadius;
	private float mSelectRadius2;
	private float mSelectRadius3;
	private float mSelectRadius4;

	/**
	 * Determines the distance the touch can wander before being counted as
	 * a drag
	 */
	private int mTouchSlop;

	private float mLastMotionX;
	private int mActivePointerId;
	/**
	 * Position of the last motion event.
	 */
	private float mStartX;
	/**
	 * Set once a move after a valid press travels farther than mTouchSlop; while set, the circle
	 * follows the finger.
	 */
	private boolean mIsDragging = false;
	/**
	 * True from a press whose x lies within the first-to-last stop span widened by one selection
	 * radius; the y position is not checked.
	 */
	private boolean mIsValidTouch = false;

	/**
	 * Position of the selected button.
	 */
	private int mClickPosition;

	/**
	 * Square hit boxes, one per stop, rebuilt on every draw.
	 */
	private ArrayList<RectF> mClickRectFs;

	private OnButtonClickListener mOnButtonClickListener;

	/**
	 * Width takes the offered size, or 0 when unspecified; height is the x54 dimension, capped by
	 * the offered size when there is one.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		switch (modeWidth) {
		case MeasureSpec.UNSPECIFIED:
			width = 0;

			break;
		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY:
			width = sizeWidth;
			break;
		}

		switch (modeHeight) {
		case MeasureSpec.UNSPECIFIED:
			height = getResources()
					.getDimensionPixelOffset(R.dimen.x54);
			break;
		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY:
			height = Math.min(
					sizeHeight,
					getResources()
							.getDimensionPixelOffset(R.dimen.x54));

			break;
		}

		setMeasuredDimension(width, height);
	}

	public FourButtonsView(Context context) {
		this(context, null);
	}

	public FourButtonsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FourButtonsView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The four labels are read by index, so the styleable must list them first and in stop
		// order.
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.FourButtonsView);
		mTexts = new String[] {
				array.getString(0),
				array.getString(1),
				array.getString(2),
				array.getString(3) };
		array.recycle();


		Resources resource = this.getResources();
		mBgDiameter = resource.getDimensionPixelSize(R.dimen.x16);
		mSelectDiameter = resource.getDimensionPixelSize(R.dimen.x33);
		mSelectDiameter2 = resource.getDimensionPixelSize(R.dimen.x32);
		mSelectDiameter3 = resource.getDimensionPixelSize(R.dimen.x28);
		mSelectDiameter4 = resource.getDimensionPixelSize(R.dimen.x28);
		mBarWidth = resource.getDimensionPixelSize(R.dimen.x6);

		mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBgPaint.setColor(resource.getColor(R.color.gray_11));
		mFgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFgPaint.setColor(resource.getColor(R.color.white));
		mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSelectPaint.setColor(resource.getColor(R.color.color_accent));
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(resource.getColor(R.color.black));
		mTextPaint.setTextSize(resource.getDimension(R.dimen.text_size_26));
		mHorizontalPadding = resource.getDimension(R.dimen.x20);


		// Float division keeps odd pixel diameters exact, e.g. 33 px gives 16.5.
		mSelectRadius = mSelectDiameter * 1.0f / 2;
		mSelectRadius2 = mSelectDiameter2 * 1.0f / 2;
		mSelectRadius3 = mSelectDiameter3 * 1.0f / 2;
		mSelectRadius4 = mSelectDiameter4 * 1.0f / 2;


		// For example, a 66 px diameter and 40 px padding give a radius of 33 and a first centre
		// at x = 73.
		mLeftCirleCenterX = mSelectRadius + mHorizontalPadding;

		mLeftCirleCenterY = mSelectRadius;

		mBgCircleRadius = mBgDiameter * 1.0f / 2;

		mHalfBarWidth = mBarWidth * 1.0f / 2;



		mSelectCenterX = mLeftCirleCenterX;
		mSelectCenterY = mLeftCirleCenterY;

		final ViewConfiguration configuration = ViewConfiguration.get(context);
		// The paging slop is used as the distance a press must move before it counts as a drag.
		mTouchSlop = ViewConfigurationCompat
				.getScaledPagingTouchSlop(configuration);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The background must draw first, because it fills mTextPositionPoints, which drawText
		// reads, and it rebuilds the hit boxes.
		drawBackground(canvas);

		drawSelectedCircle(canvas);

		drawText(canvas);
	}

	private void drawBackground(Canvas canvas) {

        /* 左側第一個圓形 */
		canvas.drawCircle(mLeftCirleCenterX,mLeftCirleCenterY, mBgCircleRadius, mBgPaint);

        // 左側4個圓形中心點
		canvas.drawCircle(getWidth() * 1.0f / 3, mLeftCirleCenterY,
				mBgCircleRadius, mBgPaint);
		canvas.drawCircle(getWidth() * 2.0f / 3, mLeftCirleCenterY,
				mBgCircleRadius, mBgPaint);
		canvas.drawCircle(getWidth() - mLeftCirleCenterX,mLeftCirleCenterY,
				mBgCircleRadius, mBgPaint);

        // 連接4個圓形中心點的線條
		canvas.drawRect(mLeftCirleCenterX, mLeftCirleCenterY	- mHalfBarWidth,
				getWidth() - mLeftCirleCenterX,
				mLeftCirleCenterY + mHalfBarWidth, mBgPaint);

		// Labels are anchored at the bottom edge; drawText lifts each baseline from there.
		mTextPositionPoints[0] = new PointF(mLeftCirleCenterX, getHeight());
		mTextPositionPoints[1] = new PointF(getWidth() * 1.0f / 3, getHeight());
		mTextPositionPoints[2] = new PointF(getWidth() * 2.0f / 3, getHeight());
		mTextPositionPoints[3] = new PointF(getWidth()	- mLeftCirleCenterX, getHeight());

		calculateClickedBounds(mTextPositionPoints);
	}

	private void drawSelectedCircle(Canvas canvas) {
		// While the finger is down, the circle follows mStartX, clamped to the first and last
		// stops; the clamped value is written back, so handleActionUp snaps from inside the span.
		if (mIsDragging || mIsValidTouch) {

			if (mStartX < mLeftCirleCenterX) {
				mStartX = mLeftCirleCenterX;
			}
			if (mStartX > getWidth() - mLeftCirleCenterX) {
				mStartX = getWidth() - mLeftCirleCenterX;
			}

			canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius, mBgPaint);
			canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius2, mFgPaint);
			canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius3, mSelectPaint);
			canvas.drawCircle(mStartX, mSelectCenterY, mSelectRadius4, mSelectPaint);
		} else {
			// With no active touch, the circle sits on the stop for mClickPosition; a value
			// outside 0 to 3 leaves mSelectCenterX where it was.
			switch (mClickPosition) {
			case 0:
				mSelectCenterX = mLeftCirleCenterX;
				break;
			case 1:
				mSelectCenterX = getWidth() * 1.0f / 3;
				break;
			case 2:
				mSelectCenterX = getWidth() * 2.0f / 3;
				break;
			case 3:
				mSelectCenterX = getWidth() - mLeftCirleCenterX;
				break;
			}
			canvas.drawCircle(mSelectCenterX,  mSelectCenterY, mSelectRadius, mBgPaint);
			canvas.drawCircle(mSelectCenterX,  mSelectCenterY, mSelectRadius2, mFgPaint);
			canvas.drawCircle(mSelectCenterX,  mSelectCenterY, mSelectRadius3, mSelectPaint);
			canvas.drawCircle(mSelectCenterX,  mSelectCenterY, mSelectRadius4, mSelectPaint);
		}

	}

	/**
	 * Must run after drawBackground in the same pass, since it reads the anchors that
	 * drawBackground fills.
	 */
	public void drawText(Canvas canvas) {

		for (int i = 0; i < mTexts.length; i++) {
			if (mTexts[i] == null) {
				mTexts[i] = "";
			}
			float textWidth = mTextPaint.measureText(mTexts[i]);
			// Ascent is negative and descent positive, so the sum is negative, e.g. -24 + 6 = -18;
			// a third of it lifts the baseline 6 px above the bottom edge.
			float baseLine2 = mTextPaint.descent() + mTextPaint.ascent();
			canvas.drawText(mTexts[i], mTextPositionPoints[i].x - textWidth / 2,
          mTextPositionPoints[i].y + baseLine2 / 3,
          mTextPaint);

		}
	}

	/**
	 * Redraws without notifying the listener and without range checks.
	 */
	public void setPosition(int i) {
		mClickPosition = i;
		invalidate();
	}

	public int getPosition() {
		return mClickPosition;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Keeps the parent from taking the gesture, so horizontal drags stay with this view.
		getParent().requestDisallowInterceptTouchEvent(true);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Logger.log("handleActionUp ACTION_DOWN---");
			mStartX = ev.getX();
			mIsDragging = false;
			mIsValidTouch = (mStartX > mLeftCirleCenterX - mSelectRadius)
					&& (mStartX < getWidth() - mLeftCirleCenterX
							+ mSelectRadius);
			invalidate();
			break;
		// Cancel is treated like release: the circle snaps, the listener is notified and the view
		// redraws.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			Logger.log("handleActionUp ACTION_UP---");
			mIsValidTouch = false;
			if (mIsDragging) {
				mIsDragging = false;
			}
			handleActionUp();
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			Logger.log("handleActionUp ACTION_MOVE---mIsDragging="
					+ mIsDragging);

			float x = ev.getX();
			// Before the drag starts, mStartX still holds the press x, so the slop test measures
			// total travel from the press.
			float offset = mStartX - x;

			if (!mIsDragging && mIsValidTouch && Math.abs(offset) > mTouchSlop) {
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
	 * Picks the stop nearest to mStartX; later checks overwrite earlier ones. Every release
	 * notifies the listener, even when the press was outside the bar or the stop did not change.
	 * Example: width 900 and first centre 73 give stops at 73, 300, 600 and 827; mStartX 420 gives
	 * distances 347, 120, 180 and 407, so position 1 wins.
	 */
	private void handleActionUp() {
		float zeroDiffx = mStartX - mLeftCirleCenterX;
		float oneDis = mStartX - (getWidth() * 1.0f / 3);
		float twoDis = mStartX - (getWidth() * 2.0f / 3);
		float threeDis = mStartX - (getWidth() - mLeftCirleCenterX);
		mClickPosition = 0;
		if (Math.abs(twoDis) > Math.abs(zeroDiffx)
				&& Math.abs(oneDis) > Math.abs(zeroDiffx)
				&& Math.abs(threeDis) > Math.abs(zeroDiffx)) {
			mClickPosition = 0;
		}

		if (Math.abs(twoDis) >= Math.abs(oneDis)
				&& Math.abs(zeroDiffx) >= Math.abs(oneDis)
				&& Math.abs(threeDis) > Math.abs(oneDis)) {
			mClickPosition = 1;
		}

		if (Math.abs(zeroDiffx) > Math.abs(twoDis)
				&& Math.abs(oneDis) > Math.abs(twoDis)
				&& Math.abs(threeDis) > Math.abs(twoDis)) {
			mClickPosition = 2;
		}

		if (Math.abs(zeroDiffx) > Math.abs(threeDis)
				&& Math.abs(oneDis) > Math.abs(threeDis)
				&& Math.abs(twoDis) > Math.abs(threeDis)) {
			mClickPosition = 3;
		}

		if (mOnButtonClickListener != null) {
			mOnButtonClickListener.onClick(mClickPosition);
		}
	}

	/**
	 * Each box is a square of side twice the selection radius, centred on the stop's x and on the
	 * circle row.
	 */
	public void calculateClickedBounds(PointF[] pointfArray) {
		mClickRectFs = new java.util.ArrayList<RectF>();
		for (int i = 0; i < pointfArray.length; i++) {
			RectF r = new RectF(pointfArray[i].x - mSelectRadius,
					mLeftCirleCenterY - mSelectRadius,
					pointfArray[i].x + mSelectRadius, mLeftCirleCenterY
							+ mSelectRadius);
			mClickRectFs.add(r);
		}
	}

	/**
	 * Returns true if the event falls inside a stop's box and is not a cancel; it selects that
	 * stop and notifies the listener only when the index differs from the current one.
	 */
	public boolean checkRects(MotionEvent ev) {
		boolean ishandler = false;
		if (mClickRectFs != null && mClickRectFs.size() > 0) {
			for (int i = 0; i < mClickRectFs.size(); i++) {
				RectF r = mClickRectFs.get(i);
				if (r.contains(ev.getX() + 0.5f, ev.getY() + 0.5f)
						&& ev.getAction() != MotionEvent.ACTION_CANCEL) {

					if (mClickPosition != i) {
						this.setPosition(i);
						Logger.log("setPosition i=" + i);
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClick(i);
						}
					}

					ishandler = true;
					break;
				}
			}
		}

		return ishandler;
	}

	public void setOnButtonClickListener(OnButtonClickListener listener) {
		mOnButtonClickListener = listener;
	}

	/**
	 * Receives the chosen stop index, from 0 for the leftmost to 3 for the rightmost.
	 */
	public interface OnButtonClickListener {
		public void onClick(int position);
	}

}
