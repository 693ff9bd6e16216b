/*
 * Stacks a rounded time label above a horizontally scrolling time axis, and paints a fixed center
 * marker over both: a downward triangle and a vertical line. Callers set a range and move the axis
 * with scrollToTime. Each scroll change that TimeAxisScroll reports is mapped back to a time,
 * which updates mCurrTime, the label text and the change listener. The end of a drag is found by
 * polling the scroll offset until it stops. Pinch gestures become stretch-scale changes. XML
 * attributes are read before the label is built, so the stored styling is applied when it is
 * created.
 */
package com.cydedex.support.widget.timeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.SimpleDate;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * 时间轴视图
 */
@SuppressLint("NewApi")
public class TimeAxisView extends LinearLayout {
	private final String TAG = "TimeAxisView";
	
	/**
	 * 86,400 seconds; the millisecond form is 86,400,000.
	 */
	public static final long DAY_SECONDS = 24L * 3600L;
	public static final long DAY_MILLISECONDS = DAY_SECONDS * 1000L;
	
	/**
	 * Ratio of triangle height to half its width, used by calcTriangleHeight; with the default
	 * 6-dip width the triangle is 1.2 × 3 = 3.6 dip tall.
	 */
	public static final float SQRT3 = 1.2f;
	
	/** 检测滚动间隔 */
	public static final int CHECK_SCROLL_INTERVAL = 280;
	
	public static final int DEF_AXLE_LINE_COLOR = 0xFF505050;
	public static final int DEF_TEXT_COLOR = 0xFFFFFFFF;

	/**
	 * Read only in the constructor: when true the label view is created, otherwise
	 * mTvTimeIndicator stays null and the label setters only store values.
	 */
	private boolean 	mTextShow = true;
	
	/** 中心线 颜色 */
	private int mViewIndicatorTriangleColor = DEF_AXLE_LINE_COLOR;
	/** 中心三角 宽度 */
	private float mTriangleWidth;
	/** 时间框文字颜色*/
	private int mIndicatorTextColor = DEF_TEXT_COLOR;
	/** 时间框背景颜色*/
	private int mIndicatorBgColor = DEF_AXLE_LINE_COLOR;
	
	/** 时间框文字大小 */
	private int mTextSize = 0;
	/** 时间框文字左右上下边框 */
	private float mTextPadding;
	/** 时间线与控件上下游空隙 */
	private float mTextScrollMargin;
	
	/** 绘制指示线 画笔 */
	private Paint mViewIndicatorTrianglePaint;
	
	/** 开始时间 */
	private SimpleDate mBeginTime;
	/** 当前时间 */
	private long mCurrTime = -1L;
	/**
	 * Null when no label was created; the setters and drawAxleLine test it before use.
	 */
	private TextView mTvTimeIndicator;
	/**
	 * Owns scrolling, the time-to-position mapping, the range and the scale; this view delegates
	 * those and tracks only mCurrTime and the label.
	 */
	private TimeAxisScroll mTimeAxisScroll;
	
	/**
	 * Outer listeners, all optional; each is called only when non-null.
	 */
	private OnTimeDragListener mDragListener = null;
	private OnTimeZoomListener mZoomListener = null;
	private OnTimeChangeListener mChangeListener = null;
	private OnDayEndListener mOnDayEndListener = null;

	public TimeAxisView(Context context) {
		this(context, null);
	}
	
	public TimeAxisView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * initAttrs runs first so sizes, colors, padding and margins are stored before the label is
	 * built; the label is added before the axis so it sits above it in the vertical layout.
	 */
	public TimeAxisView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		initAttrs(attrs);
		
		if(mTextShow)  {
			// The gap above and below the label is the scroll margin plus the triangle height,
			// leaving room for the triangle drawn under the label; with defaults 3 + 3.6 = 6.6
			// dip, truncated to whole pixels.
			float axleMargin = mTextScrollMargin + calcTriangleHeight();
			LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.setMargins(0, (int)axleMargin , 0, (int)axleMargin);
			mTvTimeIndicator = new TextView(context, attrs);
			// A size of 0 means no attribute was given, so the TextView keeps the size from its
			// own attributes.
			if(0 < mTextSize) {
				mTvTimeIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			}
			mTvTimeIndicator.setTextColor(mIndicatorTextColor);
			mTvTimeIndicator.setBackgroundDrawable(new RoundColorDrawable(mIndicatorBgColor));
			// The cast binds before the multiplication, so horizontal padding is three times the
			// truncated value: 4.5 px gives 4 × 3 = 12 px.
			mTvTimeIndicator.setPadding((int)mTextPadding*3, (int)mTextPadding, (int)mTextPadding*3, (int)mTextPadding);
			// Forced so the prefix shows even while mCurrTime is -1 and no formatted time exists.
			setShowTime(mCurrTime, true);
            addView(mTvTimeIndicator, textParams);
        }
		
		mTimeAxisScroll = new TimeAxisScroll(context, attrs);
		
		// All three axis callbacks go to this view's inner handlers, which translate offsets to
		// times before calling the outer listeners.
		mTimeAxisScroll.setOnTouchDragListener(onTouchDragListener);
		mTimeAxisScroll.setOnTouchZoomListener(onTouchZoomListener);
		mTimeAxisScroll.setOnScrollListener(onScrollListener);

		LayoutParams scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mTimeAxisScroll, scrollParams);
	}

	public void showTimeIndicator(boolean isShow) {
		mTvTimeIndicator.setVisibility(isShow ? VISIBLE : GONE);
	}

	/**
	 * 设置上下限检测监听.
	 */
	public void setOnArrivedEdgeListener(TimeAxisScroll.OnArrivedEdgeListener listener) {
		mTimeAxisScroll.setOnArrivedEdgeListener(listener);
	}
	
	public void setOnTimeDragListener(OnTimeDragListener listener) {
		mDragListener = listener;
	}
	public void setOnTouchZoomListener(OnTimeZoomListener listener) {
		mZoomListener = listener;
	}
	public void setOnTimeChangeListener(OnTimeChangeListener listener) {
		mChangeListener = listener;
	}
	public void setOnDayEndListener(OnDayEndListener listener) {
		mOnDayEndListener = listener;
	}
	
	/**
	 * 设置时间轴显示范围.
	 * <p>默认显示到结束时间.</p>
	 */
	public void setTimeRange(SimpleDate beginTime, long endTime) {
		// Passing endTime as the current time leaves the axis positioned at the end of the range.
		setTimeRange(beginTime, endTime, endTime);
	}
	
	/**
	 * 设置时间轴显示范围.
	 */
	public void setTimeRange(SimpleDate beginTime, long endTime, long curTime) {
		// -1 stands for no earlier begin day, so a first call counts as a changed start.
		long oldStart = -1L;
		if(mBeginTime != null) {
			oldStart = mBeginTime.getBeginMillis();
		}
		mBeginTime = new SimpleDate(beginTime);
		long startTime = mBeginTime.getBeginMillis();
		Logger.debug("----startTime:" + startTime + " ---endtime:" + endTime);

		mTimeAxisScroll.setTimeRange(startTime, endTime);
		// Repositions when no time has been shown yet, when curTime is non-negative, or when the
		// begin day moved; a negative curTime on an unchanged range keeps the current position.
		if(0 > mCurrTime || 0 <= curTime || oldStart != startTime) {
			// Clamp into the range: with begin 1,000 and end 5,000, a curTime of 7,000 becomes
			// 5,000 and 200 becomes 1,000.
			if(curTime < startTime) {
				curTime = startTime;
			}
			if(curTime > endTime) {
				curTime = endTime;
			}
			scrollToTime(curTime);
		}
	}
	
	public void setEndTime(long endTime) {
		// Only the axis range changes; mBeginTime and the current position stay as they are.
		mTimeAxisScroll.setTimeRange(getBeginTime(), endTime);
	}
	
	/**
	 * 设置缩放比例范围
	 */
	public void setScaleRange(float minScale, float maxScale) {
		mTimeAxisScroll.setScaleRange(minScale, maxScale);
	}
	
	/**
	 * 获取缩放比例范围
	 */
	public PointF getScaleRange() {
		return mTimeAxisScroll.getScaleRange();
	}
	
	/**
	 * 获取时间轴的起始时间
	 */
	public long getBeginTime() {
		return mTimeAxisScroll.getBeginTime();
	}
	
	/**
	 * 获取时间轴的结束时间
	 */
	public long getEndTime() {
		return mTimeAxisScroll.getEndTime();
	}
	
	/**
	 * 获取时间轴的显示位置时间
	 */
	public long getCurrTime() {
		return mCurrTime;
	}
	
	/**
	 * 设置拉伸缩放比例
	 * @param scale 
	 * <br>缩放比例：{@link setScaleRange(float, float)}
	 */
	public boolean setStretchScale(float scale) {
		return mTimeAxisScroll.setStretchScale(scale, mCurrTime);
	}
	
	/**
	 * 获取拉伸缩放比例
	 * @return 
	 * <br>缩放比例：{@link setScaleRange(float, float)}
	 */
	public float getStretchScale() {
		return mTimeAxisScroll.getStretchScale();
	}
	
	/**
	 * 开启/关闭拖动
	 */
	public void setDragEnabled(boolean enabled) {
		mTimeAxisScroll.setEnabled(enabled);
	}
	
	/**
	 * 获取拖动 开启关闭.
	 */
	public boolean isDragEnabled() {
		return mTimeAxisScroll.isEnabled();
	}
	
	/**
	 * 时间轴滚动中只显示滚动视图
	 */
	public void setTimeAxisScrollOnlyContentVisible(boolean enabled) {
		mTimeAxisScroll.setTimeAxisScrollOnlyContentVisible(enabled);
	}
	
	/**
	 * 辅助API
	 * @see TimeAxisScroll#getSectionByOfftime()
	 */
	public List<List<TimeSliceItem>> getSectionByOfftime() {
		return mTimeAxisScroll.getSectionByOfftime();
	}
	
	/**
	 * 辅助API.
	 * @see TimeAxisScroll#setSectionByOfftime(List)
	 */
	public void setSectionByOfftime(List<List<TimeSliceItem>> timeSectionOfftime) {
		mTimeAxisScroll.setSectionByOfftime(timeSectionOfftime);
	}
	public void setClipTimeRegion(TimeSliceItem clipTimeRegion) {
		mTimeAxisScroll.setClipTimeRegion(clipTimeRegion);
	}

	public void removeClipTimeRegion() {
		mTimeAxisScroll.removeClipTimeRegion();
	}
	
	/**
	 * 辅助API
	 * @see TimeAxisScroll#addSectionByOfftime(List)
	 */
	public void addSectionByOfftime(List<TimeSliceItem> sectionOfOffTime) {
		mTimeAxisScroll.addSectionByOfftime(sectionOfOffTime);
	}

	/**
	 * Maps a scroll offset in pixels to a time through the axis; used by the drag, polling and
	 * scroll handlers.
	 */
	public long scrollPosToTime(int position) {
		return mTimeAxisScroll.positionToTime(position);
	}

	/**
	 * 滚动时间轴.
	 * @param offtime Unit: millisecond.
	 * @return position
	 */
	public int scrollByTime(long offtime) {
		// Relative to mCurrTime; a negative offset scrolls back.
		long time = mCurrTime + offtime;
		return scrollToTime(time);
	}

	/**
	 * 滚动时间轴到指定时间.
	 * @param time Unit: millisecond.
	 * @return position
	 */
	public int scrollToTime(long time) {
		// Returns 0 and does nothing until setTimeRange has stored a begin time.
		int position = 0;
		if(mBeginTime != null) {
			position = mTimeAxisScroll.timeToPosition(time);
			mTimeAxisScroll.smoothScrollTo(position);
			// Unforced, so with a null date format only mCurrTime changes here; onScrollChanged
			// updates time and label again whenever the axis reports a scroll change.
			setShowTime(time, false);
		}
		return position;
	}
	
	/** 时间框文字前缀 */
	private CharSequence mPrefixText = null;
	public void setTextPrefix(int labelID) {
		setTextPrefix(ResourceHelper.getString(labelID));
	}
	public void setTextPrefix(CharSequence label) {
		mPrefixText = label;
		// Forced so the new prefix appears even without a date format.
		setShowTime(mCurrTime, true);
	}
	public void setTextLeftIcon(Drawable icon) {
		if(mTvTimeIndicator != null) {
            Drawable[] compoundDrawables = mTvTimeIndicator.getCompoundDrawables();
            // Keeps the top, right and bottom drawables and replaces only the left one.
            mTvTimeIndicator.setCompoundDrawablesWithIntrinsicBounds(icon, compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
            mTvTimeIndicator.setCompoundDrawablePadding((int) mTextPadding);
            // Horizontal padding becomes a fixed 12 dip, replacing the three-times padding set in
            // the constructor.
            int p = (int) (oneDimenPixel() * 12.0f);
            mTvTimeIndicator.setPadding(p, (int) mTextPadding, p, (int) mTextPadding);
        }
	}
	
	/**
	 * Null after an empty pattern is set; unforced updates then leave the label alone.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("M/d h:mm:ssa");
	/**
	 * 设置时间显示格式
	 * @param format <br>M表示月/d表示日 /h表示时 /m表示分 /s表示秒 /a表示上下午
	 * <br>“M/d h:mm:ssa”表示“1/1 8:00:00AM”
	 * <br>“M/d HH:mm:ss”表示“1/1 20:00:00”
	 */
	@SuppressLint("SimpleDateFormat")
	public void setDateFormat(String format) {
		try {
			// Clearing does not refresh the label, so the old text stays until a forced update,
			// which then shows only the prefix.
			if (TextUtils.isEmpty(format)) {
				mDateFormat = null;
			} else {
				// An invalid pattern makes the constructor throw; the catch below keeps the
				// previous format.
				SimpleDateFormat newFormat = new SimpleDateFormat(format);
				// The format is accepted only if formatting the current date yields text.
				String strDate = newFormat.format(new Date());
				if (!TextUtils.isEmpty(strDate)) {
					mDateFormat = newFormat;
					setShowTime(mCurrTime, true);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Always records time as mCurrTime; the label changes only when it exists and either a format
	 * is set or the update is forced.
	 */
	protected void setShowTime(long time, boolean forceShow) {
		mCurrTime = time;
		if(mTvTimeIndicator != null && (mDateFormat != null || forceShow)) {
			String strText = null;
			// Negative times, such as the initial -1, produce no formatted text.
			if(mDateFormat != null && 0 <= mCurrTime) {
                // A zero-offset GMT zone renders the millisecond value without the device offset:
                // 0 shows as 1/1 12:00:00AM with the default pattern in an English locale.
                mDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
				strText = mDateFormat.format(new Date(mCurrTime));
			}
			// Each branch sets the label and posts the same text on PermissionEventBus as an
			// EventMessage with code 405; with neither prefix nor time the label is set to null.
			if(mPrefixText == null) {
				mTvTimeIndicator.setText(strText);
				PermissionEventBus.post(new EventMessage(405,strText));
			} else if(strText == null) {
				mTvTimeIndicator.setText(mPrefixText);
				PermissionEventBus.post(new EventMessage(405,mPrefixText));
			} else {
				// Prefix and time are joined without a separator.
				mTvTimeIndicator.setText(mPrefixText + strText);
				PermissionEventBus.post(new EventMessage(405,mPrefixText+strText));
			}
		}
	}
	
	private void initAttrs(AttributeSet attrs) {
		// Without attributes the triangle width, margin and padding stay 0, so no triangle is
		// drawn and the label has no gaps.
		if(attrs == null)	return ;
		TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.TimeAxisView);
		try {
			float dim = oneDimenPixel();
			// Attributes are read by index within the TimeAxisView styleable; size defaults are
			// multiples of oneDimenPixel: 6, 3 and 4 dip.
			float triangleWidth = array.getDimension(18, 6 * dim);
			float textMargin = array.getDimension(19, 3 * dim);
			float textPadding = array.getDimension(20, 4 * dim);
			CharSequence labelPrefix = array.getText(21);
			int textSize = array.getDimensionPixelSize(22, 0);
			int textColor = array.getColor(23, DEF_TEXT_COLOR);
			int bgColor = array.getColor(24, DEF_AXLE_LINE_COLOR);
			int triangleColor = array.getColor(25, DEF_AXLE_LINE_COLOR);
			
			setTriangleWidth(triangleWidth);
			setTextScrollMargin(textMargin);
			// The label does not exist yet, so these setters only store values, and the prefix
			// refresh just keeps mCurrTime at -1.
			setTextPrefix(labelPrefix);
			setTextSize(textSize);
			setTextPadding(textPadding);
			setTextColor(textColor);
			setTextBgColor(bgColor);
			setViewIndicatorTriangleColor(triangleColor);
		} finally {
			// Recycled even if a read throws.
			array.recycle();
		}
	}
	
	/**
	 * The flag is read only in the constructor, so changing it afterwards neither adds nor removes
	 * the label.
	 */
	public void setTextShow(boolean show) {
		mTextShow = show;
	}
	
	private void setTextPadding(float textPadding) {
		if(mTextPadding != textPadding) {
			mTextPadding = textPadding;
		}
	}

	private void setViewIndicatorTriangleColor(int axleLineColor) {
		if(mViewIndicatorTriangleColor != axleLineColor) {
			mViewIndicatorTriangleColor = axleLineColor;
			// Dropping the cached paint makes getLinePaint rebuild it with the new color at the
			// next draw.
			mViewIndicatorTrianglePaint = null;
		}
	}
	
	private void setTextBgColor(int textBgColor) {
		if(mIndicatorBgColor != textBgColor) {
			mIndicatorBgColor = textBgColor;
			if(mTvTimeIndicator != null) {
				mTvTimeIndicator.setBackgroundDrawable(new RoundColorDrawable(mIndicatorBgColor));
			}
		}
	}
	
	private void setTextSize(int textSize) {
		// Non-positive sizes are ignored, so a missing attribute (0) keeps the TextView's own
		// size.
		if(0 < textSize && mTextSize != textSize) {
			mTextSize = textSize;
			if(mTvTimeIndicator != null) {
				mTvTimeIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			}
		}
	}

	private void setTextColor(int textColor) {
		if(mIndicatorTextColor != textColor) {
			mIndicatorTextColor = textColor;
			if(mTvTimeIndicator != null) {
				mTvTimeIndicator.setTextColor(mIndicatorTextColor);
			}
		}
	}
	
	private void setTextScrollMargin(float textScrollMargin) {
		if(mTextScrollMargin != textScrollMargin) {
			mTextScrollMargin = textScrollMargin;
		}
	}

	private void setTriangleWidth(float triangleWidth) {
		if(mTriangleWidth != triangleWidth) {
			mTriangleWidth = triangleWidth;
		}
	}
	
	@Override
    protected void dispatchDraw(Canvas canvas) {
		// Drawing after the children puts the marker over the label and the axis.
		super.dispatchDraw(canvas);
		
		canvas.save();
		
		drawAxleLine(canvas);
		
		canvas.restore();
	}
	
	/**
	 * 获取屏幕密度
	 */
	private float oneDimenPixel() {
		// Pixel size of the one_dip dimension resource, the unit for default sizes and the line
		// stroke.
		return getResources().getDimension(R.dimen.one_dip);
	}

	private void drawAxleLine(Canvas canvas) {
		int contentLeft = getPaddingLeft();
		int lineWidth = mTimeAxisScroll.getWidth();
		// Bottom of the label, or 0 without one, so the marker then starts at the top.
		int topIndicatorHeight = mTvTimeIndicator != null ? (mTvTimeIndicator.getTop() + mTvTimeIndicator.getHeight()) : 0;
		int txTop = topIndicatorHeight + (int) calcTriangleHeight();
		
		// Horizontal center of the axis child, shifted by this view's left padding.
		int halfW = (contentLeft + lineWidth / 2);
		
		Path trianglePath = calcTrianglePath(halfW, txTop);
		canvas.drawPath(trianglePath, getLinePaint());
		
		int hy = txTop - 2;
		canvas.drawLine(halfW, hy, halfW, getHeight() - getPaddingBottom(), getLinePaint());
	}
	
	/**
	 * 绘制指示线三角路径
	 */
	private Path calcTrianglePath(int halfW, int txTop) {
		// The base lies one height above txTop, at the label's bottom, and the apex at txTop, so
		// the triangle points down: with label bottom 50 and height 3.6, txTop is 53 and tTop is
		// (int) 49.4 = 49.
		int tTop = (int)(txTop - calcTriangleHeight());
		Path trianglePath = new Path();
		trianglePath.moveTo(halfW, txTop);
		trianglePath.lineTo(halfW - mTriangleWidth/2, tTop);
		trianglePath.lineTo(halfW + mTriangleWidth/2, tTop); 
		trianglePath.close();
		return trianglePath;
	}
	
	private float calcTriangleHeight() {
		return SQRT3 * mTriangleWidth/2;
	}
	
	private Paint getLinePaint() {
		// Built lazily and shared by the triangle and the line; FILL fills the path, and the
		// one-dip stroke width sets the line's thickness.
		if(mViewIndicatorTrianglePaint == null) {
			mViewIndicatorTrianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mViewIndicatorTrianglePaint.setAntiAlias(true); 
			mViewIndicatorTrianglePaint.setColor(mViewIndicatorTriangleColor);
			mViewIndicatorTrianglePaint.setStyle(Paint.Style.FILL);
			mViewIndicatorTrianglePaint.setStrokeWidth(oneDimenPixel());
		}
		return mViewIndicatorTrianglePaint;
	}
	
	/**
	 * 时间轴拖动监听.
	 */
	public static interface OnTimeDragListener {
		/**
		 * Receives the time under the marker when a touch begins.
		 */
		public void onTouchStart(long time);
		
		/**
		 * Receives the time at which the axis came to rest, found by checkScrollTask.
		 */
		public void onDragFinish(long time);
	}
	
	/**
	 * 时间轴缩放监听.
	 */
	public static interface OnTimeZoomListener {
		/**
		 * 开始缩放事件.
		 */
		public void onZoomStart();
		
		/**
		 * 缩放结束事件.
		 */
		public void onZoomFinish();
	}
	
	/**
	 * 时间轴滚动改变监听.
	 */
	public static interface OnTimeChangeListener {
		/**
		 * time is the value at the scroll offset position, in pixels.
		 */
		public void onScroll(long time, int position);
	}
	
	/**
	 * 时间轴滚动到天界限监听.
	 */
	public static interface OnDayEndListener {
		public void onDayEnd(int position);
	}
	
	/**
	 * 开始检测滚动任务.
	 */
	final Runnable checkScrollTask = new Runnable() {
        @Override
        public void run() {
            // Two equal readings CHECK_SCROLL_INTERVAL ms apart mean the axis stopped: the drag
            // ends at 500, the next poll sees 620 and reposts, the one after sees 620 again and
            // reports the time at 620.
            int newScrollX = mTimeAxisScroll.getScrollX();
            if (mOldScrollX == newScrollX) {
                mOldScrollX = 0;
                long time = scrollPosToTime(newScrollX);
                if (mDragListener != null) {
                    mDragListener.onDragFinish(time);
                }
            } else {
                mOldScrollX = newScrollX;
                postDelayed(checkScrollTask, CHECK_SCROLL_INTERVAL);
            }
        }
    };
    
    /**
     * Last offset seen by checkScrollTask; onDragFinish seeds it and the task resets it to 0 once
     * it reports.
     */
    private int mOldScrollX = 0;
    TimeAxisScroll.OnTouchDragListener onTouchDragListener = new TimeAxisScroll.OnTouchDragListener() {
		@Override
		public void onTouchStart(MotionEvent event) {
			// Touches are reported only while dragging is enabled.
			if(isDragEnabled()) {
				if(mDragListener != null) {
					long time = scrollPosToTime(mTimeAxisScroll.getScrollX());
					mDragListener.onTouchStart(time);
				}
			}
		}
		@Override
        public void onDragFinish(MotionEvent event) {
			Logger.debug("---onDragFinish---");
			if (isDragEnabled()) {
				Logger.debug("---onDragFinish--2-");
                // Seed the first comparison with the offset at release, then poll after 280 ms.
                mOldScrollX = mTimeAxisScroll.getScrollX();
                postDelayed(checkScrollTask, CHECK_SCROLL_INTERVAL);
            }
        }
	};
	
	TimeAxisScroll.OnTouchZoomListener onTouchZoomListener = new TimeAxisScroll.OnTouchZoomListener() {
		/** 记录上次缩放距离 */
		private float mLastDis = 0.f;
		@Override
		public void onZoomStart(MotionEvent event) {
			// Only the horizontal span between the first two pointers drives zoom.
			mLastDis = Math.abs(event.getX(1) - event.getX(0));
			if(mZoomListener != null) {
				mZoomListener.onZoomStart();
			}
		}
		@Override
		public void onZoomMove(MotionEvent event) {
			float dis = Math.abs(event.getX(1) - event.getX(0));
			// Skips moves before a start (span 0) and spans under 10 px.
			if(0.f < mLastDis && 10.f <= dis) {
				// The scale follows the span ratio: 200 px to 220 px gives v = 1.1, multiplying
				// the current scale by 1.1.
				float v = (dis / mLastDis);
				// Changes of 0.2% or less keep mLastDis, so small steps add up until they pass the
				// threshold: 200 to 200.3 is skipped, while 200.5 is applied.
				if(0.002f < Math.abs(v - 1.0f)) {
					float oldScale = getStretchScale();
					setStretchScale(oldScale * v);
					mLastDis = dis;
				}
			}
			
		}
		@Override
		public void onZoomFinish(MotionEvent event) {
			// Clearing the span blocks further moves until the next start.
			mLastDis = 0.f;
			if(mZoomListener != null) {
				mZoomListener.onZoomFinish();
			}
		}
	};
	
    TimeAxisScroll.OnScrollListener onScrollListener = new TimeAxisScroll.OnScrollListener() {
		@Override
		public void onScrollChanged(int newX, int oldX) {
			Logger.debug(TAG, "newLeft:"+newX+" oldLeft:"+oldX);
			// Each reported offset is mapped to a time, which updates mCurrTime and the label
			// (unforced) before the change listener is called.
			long time = scrollPosToTime(newX);
			setShowTime(time, false);
			if(mChangeListener != null) {
				mChangeListener.onScroll(time, newX);
			}
		}
	};
}
