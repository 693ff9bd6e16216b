/*
 * Draws a weekly schedule grid of seven weekday rows by twenty-four hour columns. Each schedule
 * point appears as a filled circle showing its rounded temperature, shifted right inside its hour
 * cell by its minute. setData groups the points into maps using a cell key from
 * ThermoScheduleUtil.toTriangleIndex. Every onDraw walks that map, paints the points and rebuilds
 * mClickDataList with their on-screen hit squares. When scrolling is enabled, touches drag the
 * grid sideways through mOffset and scrollTo. A tap without a drag is matched against those
 * squares to notify the listener and, in edit mode, to remove the tapped point and regroup the
 * rest.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.devset.thermostat.ThermoSchedulePoint;
import com.cydedex.ui.devset.thermostat.ThermoScheduleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TimePointView extends View {

	/**
	 * Number of hour columns; the touch clamp also uses it to work out how far the grid can
	 * scroll, through COLUME_TIMES * mUnitSize.
	 */
	private static final int COLUME_TIMES = 24;

	private static final int ROW_WEEKS = 7;

	/**
	 * Row labels in row order, so row index 0 uses R.string.sun and 6 uses R.string.sat; the array
	 * length must stay equal to ROW_WEEKS.
	 */
	private static final int[] WEEK_TEXT_RES_ID = { R.string.sun, R.string.mon,
			R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat };

	public interface OnPointItemClickListener {
		void onClickItem(ThermoSchedulePoint data);
	}

	private OnPointItemClickListener mOnItemClickListener = null;

	private boolean mEditable = false;

	private boolean mScrollEnable = false;

	private int mUnitSize;

	/**
	 * Pixels per minute inside one hour cell; with a 120 px cell this is 2, so a point at minute
	 * 30 sits 60 px right of its minute-0 position.
	 */
	private float mUnitSizeDis;

	private float mRadiusCircle;

	/**
	 * Half a cell, used both as the margin before the first hour column and as the circle radius
	 * before the inset is subtracted.
	 */
	private float mSpareSize;

	private Paint mPointBgPaint;

	private Paint mCirclePaint;

	private Paint mTextPaint;

	private Paint mDeletePaint;

	/**
	 * Same list object that was handed to setData; edit-mode taps remove from it in place, so the
	 * caller's list changes too.
	 */
	private List<ThermoSchedulePoint> mDataList = null;

	private HashMap<Integer, List<ThermoSchedulePoint>> maps = new HashMap<Integer, List<ThermoSchedulePoint>>();

	private Paint mDividerPaint;

	private Paint mWeekBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Horizontal scroll amount, kept between zero and a negative bound by handleTouchEvent;
	 * anything drawn at x - mOffset stays pinned to the left edge of the screen.
	 */
	private float mOffset;

	private float mStartX;

	private float mStartY;

	private boolean mIsTouch;

	private int mMeasuredWidth;

	private int mWeekWidth;

	/**
	 * Last x that counted for drag detection; a move more than 1 px away from it turns the gesture
	 * into a drag.
	 */
	private float mLastDragX = -1;

	/**
	 * Hit squares from the latest onDraw; null when there is no data, so taps only match after a
	 * draw has run.
	 */
	private List<ClickDataItem> mClickDataList = null;

	private boolean mIsDrag;

	/**
	 * Pairs a point with the square around its circle, kept in view coordinates so it can be
	 * compared directly with MotionEvent.getX and getY.
	 */
	private class ClickDataItem {
		public Rect rect;
		public ThermoSchedulePoint data;

		public ClickDataItem(Rect rect, ThermoSchedulePoint data) {
			this.rect = rect;
			this.data = data;
		}
	}

	public TimePointView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mWeekBgPaint.setColor(getResources().getColor(R.color.smoke_white));
		mPointBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPointBgPaint.setColor(getResources().getColor(R.color.white));
		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint.setColor(getResources().getColor(R.color.blue));
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextSize(50);
		mTextPaint.setColor(getResources().getColor(R.color.text_color_white));
		mDeletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDeletePaint.setColor(Color.RED);
		mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDividerPaint.setColor(getResources().getColor(R.color.divider_line));
	}

	public TimePointView(Context context) {
		this(context, null);
	}

	public TimePointView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Sizes are read again on every draw, so mUnitSize, mSpareSize and mMeasuredWidth stay
		// zero until the first onDraw, and the scroll clamp depends on them.
		mMeasuredWidth = getMeasuredWidth();
		mUnitSize = getResources().getDimensionPixelOffset(R.dimen.time_view_one_line_height);
		mWeekWidth = getResources().getDimensionPixelOffset(R.dimen.time_view_week_width);
		mSpareSize = mUnitSize / 2;
		mRadiusCircle = mSpareSize;

		// drawText measures the text before it sets its own size, so the paint must already be at
		// 35 here for the temperature labels to be centred correctly.
		mTextPaint.setTextSize(35);
		mUnitSizeDis = mUnitSize / 60f;
		// Squares are rebuilt from scratch on each draw because their positions depend on the
		// current mOffset.
		if (!TextUtil.isListEmpty(mClickDataList)) {
			mClickDataList.clear();
		}

		if (!TextUtil.isListEmpty(mDataList)) {
			List<ThermoSchedulePoint> datas;
			for (int i = 0; i < COLUME_TIMES; i++) {
				for (int j = 0; j < ROW_WEEKS; j++) {
					int key = ThermoScheduleUtil.toTriangleIndex(j, i);
					if (maps.containsKey(key)) {
						datas = maps.get(key);
						for (ThermoSchedulePoint data : datas) {
							// Traced for a 120 px cell: unitSize is 15, the drawn radius becomes
							// 60 - 15 = 45, and circleDis2 makes the hit square 90 px wide.
							float unitSize = mUnitSize / 8;
							float circleDis = unitSize * 1;
							float circleDis2 = (mRadiusCircle - unitSize) * 2;
							float disRadius = unitSize;
							// horizontal offset of the point inside its hour cell
							float disSeconds = mUnitSizeDis * data.minute;
							drawCircle(canvas, j, i, mWeekWidth, mUnitSize, mUnitSize, disRadius, disSeconds);
							canvas.save();
							double showTemp = getShowTemp(data.temp);
							drawText(canvas, (int) showTemp + "", j, i, mWeekWidth, mUnitSize, mUnitSize, disSeconds);
							canvas.save();
							if (mEditable) {
								drawDelete(canvas, j, i, mWeekWidth, mUnitSize, mUnitSize, circleDis);
								canvas.save();
							}
							if (mClickDataList == null) {
								mClickDataList = new ArrayList<TimePointView.ClickDataItem>();
							}
							float deta = disSeconds;
							float circle2DisDeta = mRadiusCircle - unitSize;
							// The circle centre is the cell x plus mSpareSize plus the minute
							// shift. Adding mOffset turns that content position into a screen
							// position, because scrollTo moved the drawing by -mOffset.
							// Subtracting the radius then gives the square's left edge.
							int left = (int) (mUnitSize * i + mWeekWidth + mSpareSize + deta + mOffset - circle2DisDeta);
							int top = (int) (mUnitSize * j + mUnitSize / 2 - circle2DisDeta);
							ClickDataItem clickDataItem = new ClickDataItem(new Rect(left, top,
									(int) circleDis2 + left, (int) circleDis2 + top), data);
							mClickDataList.add(clickDataItem);
						}
						canvas.restore();
					}
				}
			}
		} else {
			// With no data there is nothing to hit, so stale squares are dropped.
			mClickDataList = null;
		}
		mTextPaint.setTextSize(25);
		mTextPaint.setColor(getResources().getColor(R.color.text_color_gray));
		for (int i = 0; i < ROW_WEEKS; i++) {
			// Drawing at -mOffset cancels the scroll, so the weekday column and its labels stay
			// fixed at the left edge while the hour grid moves.
			canvas.drawRect(0 - (int) mOffset, mUnitSize * i, mWeekWidth
					- (int) mOffset, mUnitSize * i + mUnitSize, mWeekBgPaint);
			String weekText = getResources().getString(WEEK_TEXT_RES_ID[i]);
			float textWidth = mTextPaint.measureText(weekText);
			// ascent is negative, so subtracting half of descent + ascent from the cell centre
			// puts the middle of the text on that centre.
			float textHeight = mTextPaint.descent() + mTextPaint.ascent();
			canvas.drawText(weekText, 0 - (int) mOffset + mWeekWidth / 2 - textWidth / 2,
					mUnitSize * i + mUnitSize / 2 - textHeight / 2, mTextPaint);

			float startY = mUnitSize * i;
			float stopX2 = mUnitSize * COLUME_TIMES + mSpareSize + mSpareSize;
			canvas.drawLine(0, startY, stopX2 + mUnitSize, mUnitSize * i, mDividerPaint);
			canvas.drawLine(mWeekWidth - (int) mOffset, mUnitSize * i, mWeekWidth - (int) mOffset, mUnitSize
					* i
					+ mUnitSize, mDividerPaint);
		}
		float startY2 = mUnitSize * ROW_WEEKS;
		float stopX2 = mUnitSize * COLUME_TIMES + mSpareSize + mSpareSize;
		canvas.drawLine(0, startY2, stopX2 + mUnitSize, mUnitSize * ROW_WEEKS, mDividerPaint);

		mTextPaint.setTextSize(25);
		for (int i = 0; i < COLUME_TIMES; i++) {
			String text = String.format("%02d", i) + ":00";
			float textWidth = mTextPaint.measureText(text);
			float textHeight = mTextPaint.descent() + mTextPaint.ascent();
			// Hour labels go in an extra row below the seven weekday rows, centred on mUnitSize *
			// i + mUnitSize / 2 + mWeekWidth + mSpareSize.
			canvas.drawText(text, mUnitSize * i + (mUnitSize / 2) + mWeekWidth + mSpareSize - textWidth / 2, mUnitSize
					* ROW_WEEKS + mUnitSize / 2 - textHeight / 2,
					mTextPaint);
		}
	}

	private void drawCircle(Canvas canvas, int j, int i, int mWeekWidth, float unitSize, float unitSize2,
			float circleDis, float disSeconds) {
		// circleDis is the inset taken off the half-cell radius; onDraw passes mUnitSize / 8.
		float disRadius = mRadiusCircle - circleDis;
		canvas.drawCircle(i * unitSize + mWeekWidth + mSpareSize + disSeconds, j * unitSize2 + unitSize2 / 2,
				disRadius, mCirclePaint);
	}

	private void drawText(Canvas canvas, String text, int j, int i, int mWeekWidth, float unitSize, float unitSize2,
			float disSeconds) {
		float textWidth = mTextPaint.measureText(text);
		float textHeight = mTextPaint.descent() + mTextPaint.ascent();
		float startX = i * unitSize + mWeekWidth + mSpareSize + disSeconds;
		float startY = j * unitSize2 + unitSize2 / 2;
		mTextPaint.setTextSize(35);
		mTextPaint.setColor(getResources().getColor(R.color.white));
		canvas.drawText(text, startX - textWidth / 2,
				startY - textHeight / 2,
				mTextPaint);
	}

	private void drawDelete(Canvas canvas, int j, int i, int mWeekWidth, float unitSize, float unitSize2,
			float circleDis) {
		// The icon side is twice (unitSize / 2 - circleDis) / 2. For a 120 px cell with circleDis
		// 15 that is 2 * 22, a 44 px icon in the cell's top-right corner; it has no hit square of
		// its own.
		int deleteSize = (int) ((unitSize / 2 - circleDis) / 2);
		int startCircle = (int) (j * unitSize2);
		Drawable drawable = getResources().getDrawable(R.drawable.devset_schedule_del);
		drawable.setBounds((int) (i * unitSize + unitSize - deleteSize * 2) + mWeekWidth,
				startCircle,
				(int) (i * unitSize + unitSize) + mWeekWidth,
				startCircle + deleteSize * 2);
		drawable.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With scrolling off the view falls back to the default handling, so neither dragging nor
		// point clicks happen.
		if (!mScrollEnable) {
			return super.onTouchEvent(event);
		}
		handleTouchEvent(event);
		return true;
	}

	private void handleTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartY = event.getY();
				mStartX = event.getX();
				mLastDragX = mStartX;
				mIsTouch = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsTouch) {
					mStartY = event.getY();
					mStartX = event.getX();
				}

				// Only a gesture that never became a drag counts as a tap.
				if (!mIsDrag) {
					checkRectClick(event);
				}

				mIsTouch = false;
				mIsDrag = false;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mIsTouch) {
					float currentX = event.getX();
					// Delta from the previous event rather than from the down position, because
					// mStartX moves forward on every MOVE.
					float deltaX = (currentX - mStartX);
					if (!mIsDrag && Math.abs(currentX - mLastDragX) > 1) {
						mIsDrag = true;
					}

					if (mIsDrag) {
						mLastDragX = currentX;
					}

					mStartX = currentX;

					mOffset += deltaX;
					// Zero shows the first column, and the negative bound lets the last column
					// reach the right edge. Example: cell 120, margin 60, width 1080 and week
					// column 150 give 2880 + 120 - 1080 + 150 = 2070, so mOffset stays in [-2070,
					// 0].
					if (mOffset > 0) {
						mOffset = 0;
					} else if (mOffset < -(COLUME_TIMES * mUnitSize + 2 * mSpareSize - mMeasuredWidth + mWeekWidth)) {
						mOffset = -(COLUME_TIMES * mUnitSize + 2 * mSpareSize - mMeasuredWidth + mWeekWidth);
					}
					scrollTo((int) -mOffset, 0);
				}
				break;
			default:
				break;
		}
	}

	private double getShowTemp(double temp) {
		// Language type 2 passes the stored value through fahrenheitToCelsius before rounding;
		// every other type only rounds.
		if (TextUtil.getLanguageType() == 2) {
			return (double) Math.round(TextUtil.fahrenheitToCelsius(temp));
		}
		return Math.round(temp);

	}

	private boolean checkRectClick(MotionEvent event) {
		if (!TextUtil.isListEmpty(mClickDataList)) {
			// Searches from newest to oldest so the point drawn last, which lies on top, wins
			// where squares overlap; only the first match is handled.
			for (int i = mClickDataList.size() - 1; i >= 0; i--) {
				ClickDataItem item = mClickDataList.get(i);
				if (item.rect.contains((int) event.getX(), (int) event.getY())
						&& event.getAction() != MotionEvent.ACTION_CANCEL) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onClickItem(item.data);
					}
					if (mEditable) {
						// Removing the point and calling setData regroups maps and invalidates, so
						// the point is gone on the next draw.
						mDataList.remove(item.data);
						setData(mDataList);
					}
					return true;
				}
			}
		}
		return false;
	}

	public void setScrollEnable(boolean enable) {
		mScrollEnable = enable;
		invalidate();
	}

	public void setEditable(boolean editable) {
		mEditable = editable;
		invalidate();
	}

	/**
	 * Takes a colour resource id, not a colour value, and does not invalidate, so the new colour
	 * appears on the next redraw.
	 */
	public void setPointColor(int color) {
		if (mCirclePaint != null) {
			mCirclePaint.setColor(getResources()
					.getColor(color));
		}
	}

	/**
	 * list must be non-null. When a week and timePosition pair is first seen, the entries from
	 * that index onward with the same pair are gathered under its key.
	 */
	public void setData(List<ThermoSchedulePoint> list) {
		mDataList = list;
		maps.clear();
		for (int i = 0; i < mDataList.size(); i++) {
			ThermoSchedulePoint stepData = mDataList.get(i);
			int key = ThermoScheduleUtil.toTriangleIndex(stepData.week, stepData.timePosition);
			if (!maps.containsKey(key)) {
				List<ThermoSchedulePoint> datas = new ArrayList<ThermoSchedulePoint>();
				datas.add(stepData);
				for (int j = i; j < mDataList.size(); j++) {
					ThermoSchedulePoint toSdData = mDataList.get(j);
					if (stepData.week == toSdData.week) {
						if (stepData.timePosition == toSdData.timePosition) {
							datas.add(toSdData);
						}
					}
				}
				maps.put(key, datas);
			}
		}
		invalidate();
	}

	public void setOnItemClickListener(OnPointItemClickListener listener) {
		mOnItemClickListener = listener;
	}
}
