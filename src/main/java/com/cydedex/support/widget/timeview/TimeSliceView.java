/*
 * Draws one day as a horizontal band across the middle four sixths of the view height, overlaid
 * with shaded time slices and divider lines. onDraw paints in a fixed order: background, then
 * notification slices in gray_1, then camera slices in pink over them, then the left line, dashed
 * dividers and optional bottom line, so each later layer covers the earlier ones. A slice's x
 * position is its fraction of the day's seconds times the view width. The two slice setters redraw
 * only when given a different list object, so changes made to the same list need an explicit
 * invalidate.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

import java.util.List;

public class TimeSliceView extends View {

	private static final String STATE_PARENT = "parent";

	protected List<TimeSliceItem> mSlicesNotiOff = null;
	protected List<TimeSliceItem> mSlicesCameraOff = null;

	private Paint mPaint;
	private Paint mPaintLine;
	private Paint mPaintDashLine;

	private int mViewHeight;
	private int mViewWidth;

	// 竖线显示
	private boolean isDrawLineOverTop = true;
	private boolean isDrawLineOverBottom = true;
	private boolean isDrawLeftLine = true;
	private boolean isDrawBottomLine = false;
	private int colorOn;
	private int colorOff;
	private int colorInvalied;

	public TimeSliceView(Context context) {
		this(context, null);
	}

	public TimeSliceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimeSliceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attributes are read by position 0 to 6, so the order in R.styleable.TimeSliceView must
		// match these assignments.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TimeSliceView);
		isDrawLineOverTop = array.getBoolean(0, isDrawLineOverTop);
		isDrawLineOverBottom = array.getBoolean(1, isDrawLineOverBottom);
		isDrawLeftLine = array.getBoolean(2, isDrawLeftLine);
		isDrawBottomLine = array.getBoolean(3, isDrawBottomLine);
		colorOn = array.getColor(4, colorOn);
		colorOff = array.getColor(5, colorOff);
		colorInvalied = array.getColor(6, colorInvalied);
		array.recycle();

		mPaint = new Paint();
		mPaintLine = new Paint();
		mPaintLine.setStyle(Paint.Style.FILL);
		mPaintLine.setAntiAlias(true);
		mPaintDashLine = new Paint();
		mPaintDashLine.setStyle(Paint.Style.STROKE);
		// Dashes are 10 px long with 15 px gaps.
		mPaintDashLine.setPathEffect(new DashPathEffect(new float[] {10, 15}, 1));

		// Screens 720 px wide or narrower get 1 px lines; wider screens get 2 px.
		if (DisplayUtils.getScreenWidth(getContext()) <= 720) {
			mPaintLine.setStrokeWidth(1);
			mPaintDashLine.setStrokeWidth(1);
		} else {
			mPaintLine.setStrokeWidth(2);
			mPaintDashLine.setStrokeWidth(2);
		}

	}

	public void setNotificationSlices(List<TimeSliceItem> slices) {
		if (mSlicesNotiOff != slices) {
			mSlicesNotiOff = slices;
			invalidate();
		}
	}

	public void setCameraSlices(List<TimeSliceItem> slices) {
		if (mSlicesCameraOff != slices) {
			mSlicesCameraOff = slices;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mViewWidth = getMeasuredWidth();
		mViewHeight = getMeasuredHeight();

		drawBackground(canvas);
		drawLevelSlices(canvas, mSlicesNotiOff, R.color.gray_1);
		drawLevelSlices(canvas, mSlicesCameraOff, R.color.pink);
		drawLeftLine(canvas);
		drawDashLine(canvas);
		drawBottomLine(canvas);
	}

	private void drawBackground(Canvas canvas) {
		mPaint.setColor(getResources().getColor(R.color.sky_blue));
		int top = mViewHeight / 6;
		int bottom = 5 * mViewHeight / 6;
		canvas.drawRect(0, top, mViewWidth, bottom, mPaint);
	}

	private void drawLeftLine(Canvas canvas) {
		int top = mViewHeight / 6;
		mPaintLine.setColor(getResources().getColor(R.color.gray_6));
		if (isDrawLeftLine) {
			if (isDrawLineOverTop) {
				// 竖线顶端半格（灰色）
				canvas.drawLine(0, 0, 0, top, mPaintLine);
			}

			// 竖线一行高度
			canvas.drawLine(0, top, 0, 5 * top, mPaintLine);

			if (isDrawLineOverBottom) {
				// 竖线底端半格（灰色）
				canvas.drawLine(0, 5 * top, 0, mViewHeight, mPaintLine);
			}
		}
	}

	private void drawDashLine(Canvas canvas) {
		Path pathwhiteLine = new Path();
		Path pathdashLine = new Path();
		Path pathdown = new Path();
		int start;
		int top = mViewHeight / 6;
		int bottom = 5 * mViewHeight / 6;
		// Six equal columns of four hours each. The loop places lines at 1/6 through 6/6 of the
		// width, so after integer division the last line falls at or just before the right edge.
		int distribution = mViewWidth / 6;
		int i = 1;

		// 横向竖虚线
		while (i <= 6) {
			start = i * distribution;
			if (isDrawLineOverTop) {
				mPaintDashLine.setColor(getResources().getColor(R.color.gray_6));
				pathwhiteLine.moveTo(start, 0);
				pathwhiteLine.lineTo(start, top);
				canvas.drawPath(pathwhiteLine, mPaintDashLine);
			}
			// Dashes inside the band are white; the segments above and below it are gray_6.
			mPaintDashLine.setColor(getResources().getColor(R.color.white));
			pathdashLine.moveTo(start, top);
			pathdashLine.lineTo(start, bottom);
			canvas.drawPath(pathdashLine, mPaintDashLine);

			if (isDrawLineOverBottom) {
				mPaintDashLine.setColor(getResources().getColor(R.color.gray_6));
				pathdown.moveTo(start, bottom);
				pathdown.lineTo(start, mViewHeight);
				canvas.drawPath(pathdown, mPaintDashLine);
			}
			i++;
		}
	}

	private void drawBottomLine(Canvas canvas) {
		if (isDrawBottomLine) {
			mPaintLine.setColor(getResources().getColor(R.color.gray_6));
			canvas.drawLine(0, 5 * mViewHeight / 6, mViewWidth, 5 * mViewHeight / 6, mPaintLine);
		}
	}

	private void drawLevelSlices(Canvas canvas, List<TimeSliceItem> slices, int resId) {
		if (slices != null && mViewWidth > 0 && mViewHeight > 0) {
			int start = mViewHeight / 6;
			int stop = 5 * mViewHeight / 6;

			for (TimeSliceItem slice : slices) {
				mPaint.setColor(getResources().getColor(resId));

				long startXAxis, stopXAxis;
				// Equal start and end, including both zero, fill the whole width.
				if (slice.start == slice.end) {
					// 未设置
					startXAxis = 0;
					stopXAxis = mViewWidth;
				} else {
					startXAxis = calcPos(mViewWidth, slice.start);
					stopXAxis = calcPos(mViewWidth, slice.end);
				}

				// A start after the end means the range wraps past midnight and is split into two
				// rectangles. Example: on a 600 px view, start 79200 s maps to 550 and end 21600 s
				// to 150, so 0-150 and 550-600 are filled.
				if (startXAxis <= stopXAxis) {
					canvas.drawRect(0 + startXAxis, start, 0 + stopXAxis, stop, mPaint);
				} else {
					canvas.drawRect(0, start, 0 + stopXAxis, stop, mPaint);
					canvas.drawRect(0 + startXAxis, start, 0 + mViewWidth, stop, mPaint);
				}
			}
		}
	}

	private long calcPos(int viewWidth, long seconds) {
		// Zero or negative seconds give x 0, and a full day or more gives the full width. The
		// product is computed as a long, so viewWidth * seconds cannot overflow an int; 43200 s on
		// a 600 px view gives 300.
		if (seconds > 0) {
			if (TimeSliceItem.DAY_SECONDS <= seconds) {
				return viewWidth;
			} else {
				return viewWidth * seconds / TimeSliceItem.DAY_SECONDS;
			}
		} else
			return 0;
	}

	// 是否画竖线从Top或者Bottom开始
	public void setDrawLineOverTop(boolean isDrawLineOverTop) {
		// These flags take effect only on the next draw, since none of these setters invalidate.
		this.isDrawLineOverTop = isDrawLineOverTop;
	}

	public void setDrawLineOverBottom(boolean isDrawLineOverBottom) {
		this.isDrawLineOverBottom = isDrawLineOverBottom;
	}

	// 底部横线
	public void setDrawBottomLine(boolean isDrawBottomLine) {
		this.isDrawBottomLine = isDrawBottomLine;
	}
}
