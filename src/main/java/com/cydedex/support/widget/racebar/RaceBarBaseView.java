/*
 * Shared base for scrollable bar charts sized from the screen. The constructor reads styled
 * attributes, derives slot, bar and view sizes from the screen's width and height, and prepares
 * the paints before asking the subclass for its bar width. initValue (or initData, which fixes the
 * unit to Celsius) widens the view to fit the given number of slots. It then either stores the
 * data at once or animates every value up from zero, and each frame leaves mDataSeries holding one
 * item and calls invalidate. onDraw hands the canvas to the subclass's drawRect, which places
 * values through getBarTopValue and can use the lookup and formatting helpers here.
 */
package com.cydedex.support.widget.racebar;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cydedex.R;
import com.cydedex.data.device.DeviceExtraData;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.ui.sensor.temperature.BaseTempFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RaceBarBaseView extends View{


	/*控件高度占屏幕高度的比率*/
	public final static double HEIGHT_RADIO = 0.38461538461538464;
	
	/**
	 * Left x of the first bar, set in initValue to widthBorder plus a third of a slot.
	 */
	protected float startPoint = 0;										//起始点
	/**
	 * Keeps the unrounded chart height, screenHeight * HEIGHT_RADIO, while viewHeight and
	 * layoutHeight get the truncated int.
	 */
	protected float yPoint = 0;											//起始Y轴点
	protected int layoutWidth = 0;										//控件实际宽度
	protected int layoutHeight = 0;										//控件实际高度
	/**
	 * Stays 0 until initValue runs, so onMeasure reports zero width before any data is given.
	 */
	protected float viewWidth = 0;										//画布实际宽度
	protected float viewHeight = 0;										//画布实际高度
	
	protected int widthBorder = 5;										//开始点到两边的距离
	
	protected int barTopColor = 0xC000A8E2;								//数据颜色
	protected int barBottomColor = 0xC067E1FF;							//数据颜色
	protected int barBgColor = 0xEFEFF4;								//数据背景色
	protected int timeAxisColor = 0xFFBDBDBD;							//时间轴颜色
	protected int dashLineColor = 0xFFBDBDBD;							//虚线颜色
	protected int textColor = 0xFF000000;								//文字颜色
	protected int pointLineColor = 0xFFBDBDBD;							//当前值圆点颜色
	protected int pointMaxLineColor = 0xFFBDBDBD;						//最大值圆点颜色
	protected int pointMinLineColor = 0xFFBDBDBD;						//最小值圆点颜色
	protected int alpha = 180;											//图形透明度
	/**
	 * Divisor for the slot width in the constructor; an attribute value of 0 would throw
	 * ArithmeticException there.
	 */
	protected int numPerScreen = 5;										//每屏显示柱条数
	
	/**
	 * Screen width divided by numPerScreen, so that many slots fill one screen; for example 1080 /
	 * 5 = 216 px.
	 */
	protected int raceWidth = 0;										//每个条目的实际宽度
	protected int barWidth = 0;											//数据条绘制宽度
	protected int space = 0;											//每两个数据间的空间
	protected int pointRadius = 10;										//圆点半径
	/**
	 * Overwritten in the constructor with pointRadius - pointLineWidth, with no lower bound.
	 */
	protected int innerPointRadius = 6;									//最小圆点半径
	
	
	protected int valueMarginBottom = 20;								//数据间距底部的距离
	protected int minValueMarginTop = 70;								//最小值距顶部的距离
	protected int dashLineHeight = 20;									//虚线长度
	protected int dashLineWidth = 2;									//虚线宽度
	protected int pointLineWidth = 5;									//圆点线宽
	
	protected int defaultTopBottomPadding = 56;							//默认顶部和底部空余的高度
	
	/**
	 * Null until initValue runs; getTempStringValue then falls back to the Celsius suffix.
	 */
	protected BaseTempFragment.TemperatureUnit mUnitType;				// 温度单位制信息
	
	protected Paint		paintTimeAxis = new Paint();										//绘制时间轴画笔
	protected Paint		paintPointline = new Paint();										//绘制圆点画笔
	protected Paint		paintDataValue = new Paint();										//数据显示的文字画笔
	protected Paint		paintDataShader = new Paint();										//数据条显示画笔														
	protected Paint		paintDashLine = new Paint(Paint.ANTI_ALIAS_FLAG);					//数据条虚线绘制画笔
	protected Paint		paintMaxDataLine = new Paint();										//最大值显示的实线绘制画笔
	protected Paint		paintMinDataLine = new Paint();										//最小值显示的实线绘制画笔
	protected Paint		paintBarBg = new Paint();											//绘制数据背景画笔
	protected Paint		paintCircle = new Paint();											//绘制圆的画笔
	
	protected PointF mStartXy;																//开始绘制的点
	protected PointF mMinStartXy;															//最小值开始绘制的点
	
	/**
	 * Replaced rather than appended to: initValue and each animation frame clear it and add
	 * exactly one item.
	 */
	protected List<DeviceExtraData> mDataSeries = new ArrayList<DeviceExtraData>();			//数据源
	
	protected String tipsNoData;																//没有数据的提示文字
	
	/**
	 * Sentinel returned by the temperature lookups below when a key has no entry.
	 */
	public final static int NA_TEMP = -1000;					// 无效温度值
	
	public final static int VIEW_TYPE_TEMP_DAY = 1;				// 温度日视图
	public final static int VIEW_TYPE_TEMP_MONTH = 2;			// 温度月视图
	public final static int VIEW_TYPE_HUMID_DAY = 3;			// 湿度日视图
	public final static int VIEW_TYPE_HUMID_MONTH = 4;			// 湿度月视图
	
	public final static int TEMP_DEGREE_MAX = 85;			// 视图适配摄氏度的最大值
	public final static int TEMP_DEGREE_MIN = -45;			// 视图适配摄氏度的最小值
	
	/**
	 * Goes straight to View's two-argument constructor, so on this path no attributes are read, no
	 * sizes are computed and initPaint is not called.
	 */
	public RaceBarBaseView(Context context) {
		super(context, null);
	}
	
	public RaceBarBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		// Each read falls back to the field's initial value; tipsNoData has no fallback and is
		// null when the attribute is absent.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RaceBar);
		barTopColor = typedArray.getColor(R.styleable.RaceBar_barTopColor, barTopColor);
		barBottomColor = typedArray.getColor(R.styleable.RaceBar_barBottomColor, barBottomColor);
		barBgColor = typedArray.getColor(R.styleable.RaceBar_barBgColor, barBgColor);
		timeAxisColor = typedArray.getColor(R.styleable.RaceBar_timeAxisColor, timeAxisColor);
		dashLineColor = typedArray.getColor(R.styleable.RaceBar_dashLineColor, dashLineColor);
		textColor = typedArray.getColor(R.styleable.RaceBar_textColor, textColor);
		tipsNoData = typedArray.getString(R.styleable.RaceBar_tipsNoData);
		
		numPerScreen = typedArray.getInteger(R.styleable.RaceBar_numPerScreen, numPerScreen);
		
		pointLineColor = typedArray.getColor(R.styleable.RaceBar_pointLineColor, pointLineColor);
		pointMaxLineColor = typedArray.getColor(R.styleable.RaceBar_pointMaxLineColor, pointMaxLineColor);
		pointMinLineColor = typedArray.getColor(R.styleable.RaceBar_pointMinLineColor, pointMinLineColor);
		
		pointRadius = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_pointRadius, pointRadius);
		valueMarginBottom = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_valueMarginBottom, valueMarginBottom);
		minValueMarginTop = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_minValueMarginTop, minValueMarginTop);
		dashLineHeight = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_dashLineHeight, dashLineHeight);
		dashLineWidth = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_dashLineWidth, dashLineWidth);
		pointLineWidth = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_pointLineWidth, pointLineWidth);
		defaultTopBottomPadding = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_defaultTopBottomPadding, defaultTopBottomPadding);
		
		typedArray.recycle();
		
		// Computed after the attribute reads so both inputs are final; the defaults give 10 - 5 =
		// 5.
		innerPointRadius = pointRadius - pointLineWidth;
		
		int screenWidth = DisplayUtils.getScreenWidth(getContext());
		int screenHeight = DisplayUtils.getScreenHeight(getContext());
		// Integer division: a 1080 px wide screen with 5 bars per screen gives raceWidth 216 and
		// barWidth 108.
		raceWidth = screenWidth / numPerScreen;
		barWidth = raceWidth / 2;
		space = 0;
		// Replaces the field's default of 5 with the x10 dimension resource.
		widthBorder = getResources().getDimensionPixelOffset(R.dimen.x10);
		
		// On a 1920 px tall screen this is about 738.46: yPoint keeps that value, layoutHeight and
		// viewHeight get 738.
		double heightRadio = screenHeight * HEIGHT_RADIO;
		yPoint = (float) heightRadio;
	
		layoutWidth = screenWidth;
		layoutHeight = (int) heightRadio;
		
		viewHeight = (int)heightRadio;
		
		mStartXy = new PointF();
		mMinStartXy = new PointF();
		
		// Runs after the attribute reads so the configured colors and widths reach the paints.
		initPaint();
		// Called from the constructor, so an override runs before its own class's constructor body
		// and can rely only on fields set above, such as raceWidth.
		setBarWidth();
	}
	
    public RaceBarBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /*初始化数据*/
	public void initData(int barNum, DeviceExtraData data, int vieType) {
		// Always formats temperatures in Celsius; initValue takes another unit.
		initValue(barNum, data, BaseTempFragment.TemperatureUnit.DEGREE, vieType);
	}
	
	/*初始化数据*/
	public void initValue(int barNum, DeviceExtraData data, BaseTempFragment.TemperatureUnit unitType, int viewType) {
		// One slot per bar plus a border on each side: 7 bars of 216 px with a 10 px border give
		// 1532 px.
		viewWidth = raceWidth * barNum + widthBorder * 2;				// 重新计算新的宽度
		// raceWidth / 3 is integer division; 216 / 3 = 72, so with a 10 px border the first bar
		// starts at x 82.
		startPoint = widthBorder + (raceWidth / 3);
		
		mUnitType = unitType;
		
		// VIEW_TYPE_TEMP_MONTH and any other value skip the animation and show the data at once.
		if (viewType == VIEW_TYPE_TEMP_DAY || viewType == VIEW_TYPE_HUMID_DAY || viewType == VIEW_TYPE_HUMID_MONTH) {			// 这些视图需要动画
			// The animator is rebuilt on each call, so its start and end values come from the data
			// passed then. A running animation from an earlier call is cancelled first.
			if (mAnimator != null) {
				mAnimator.cancel();
			}
			// Over 3000 ms with deceleration, every value climbs from 0 to its real value, each
			// frame passing through animateApply.
			mAnimator = getAnimation(data);
			mAnimator.setDuration(3000);
			mAnimator.setInterpolator(new DecelerateInterpolator());
			mAnimator.start();
		} else {
			// Cleared first so only the latest data set is drawn.
			mDataSeries.clear();
			mDataSeries.add(data);
			invalidate();
		}
	}
	
	private ObjectAnimator mAnimator = null;
	
	private ObjectAnimator getAnimation(DeviceExtraData data) {
		// Builds the start frame: a new object sharing the string and int maps of data, whose
		// value map has every key of data set to 0. Since the zero map takes data's own keys, the
		// evaluator finds each start key in the end map.
		DeviceExtraData data2 = new DeviceExtraData();
		data2.setStringMaps(data.getStringMaps());
		data2.setIntMaps(data.getIntMaps());
		
		Map<Long, Integer> maps = data.getValueMap();
		Map<Long, Integer> zMaps = new HashMap<Long, Integer>();
		
		for (Long key : maps.keySet()) {
			zMaps.put(key, 0);
		}
		
		data2.setValueMap(zMaps);
		
		// set forwards each interpolated frame to animateApply; get returns null, and the start
		// frame is given explicitly to ofObject instead.
		Property<RaceBarBaseView, DeviceExtraData> animateProperty = new Property<RaceBarBaseView, DeviceExtraData>(DeviceExtraData.class, "PivotData") {

			@Override
			public void set(RaceBarBaseView object, DeviceExtraData value) {
				animateApply(object, value);
			}

			@Override
			public DeviceExtraData get(RaceBarBaseView object) {
				return null;
			}
			
		};
		
		// Interpolates each value linearly; start 0, end 40 and fraction 0.25 give 10. The frame
		// copies the int maps, string maps and byte count from the start value, so labels stay
		// fixed while the numbers move.
		TypeEvaluator<DeviceExtraData> evaluator = new TypeEvaluator<DeviceExtraData>() {

			@Override
			public DeviceExtraData evaluate(float fraction, DeviceExtraData startValue,
				DeviceExtraData endValue) {
				DeviceExtraData data = new DeviceExtraData();
				data.setIntMaps(startValue.getIntMaps());
				
				Map<Long, Integer> startMaps = startValue.getValueMap();
				Map<Long, Integer> endMaps = endValue.getValueMap();
				Map<Long, Integer> newMaps = new HashMap<Long, Integer>();
				
				for (Long key : startMaps.keySet()) {
					float startPivot = (float)startMaps.get(key);		// 起始值
					// Rounds to the nearest int. From 0 to 37 at fraction 0.5, this gives 18.5,
					// rounded to 19. Negative values round to the nearest int as well.
					newMaps.put(key, Math.round(startPivot + fraction * (endMaps.get(key) - startMaps.get(key))));
				}
				
				data.setValueMap(newMaps);
				data.setStringMaps(startValue.getStringMaps());
				data.setByteCount(startValue.getByteCount());
				
				return data;
			}
		}; 
		
		// Values run from data2, all zeros, to data, the real values.
		return ObjectAnimator.ofObject(this, animateProperty, evaluator, data2, data);
	}

	/*动画更新值*/
	private void animateApply(RaceBarBaseView view, DeviceExtraData data) {
		// Runs on every animation frame: the series holds only the current snapshot, and
		// invalidate schedules onDraw to paint it.
		view.mDataSeries.clear();
		view.mDataSeries.add(data);
		view.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// All chart drawing is left to the subclass's drawRect.
		drawRect(canvas);
	}
	
	/**绘制矩形*/
	protected abstract void drawRect(Canvas canvas);
	/*设置数据条宽度*/
	protected abstract void setBarWidth();

	/*获取控件宽度*/
	public int getLayoutWidth() {
		return layoutWidth;
	}
	
	/*获取控件高度*/
	public int getLayoutHeight() {
		return layoutHeight;
	}

	/*获取实际宽度*/
	public float getViewWidth() {
		return viewWidth;
	}

	/*获取实际高度*/
	public float getViewHeight() {
		return viewHeight;
	}

	/*获取文字的宽度*/
	public int getTextWidth(Paint paint, String value) {
		// Adds up each character's width rounded up, so the total can exceed the real width by up
		// to one pixel per character; widths 10.2 and 10.2 give 22. Null or empty text gives 0.
		int width = 0;
		if (value != null && value.length() > 0) {
			int len = value.length();
			float[] widths = new float[len];
			paint.getTextWidths(value, widths);
			for (int i = 0; i < len; i++) {
				width += (int)Math.ceil(widths[i]);
			}
		}
		
		return width;
	}
	
	/*根据值获取顶端的实际值，从实际值画起*/
	protected abstract float getBarTopValue(double value);
	
	/*初始化画笔*/
	protected void initPaint() {
		// Each paint takes the current color and size fields, so changes to those fields show only
		// after this runs again.
		paintTimeAxis.setColor(timeAxisColor);
		paintTimeAxis.setStyle(Paint.Style.FILL);
		paintTimeAxis.setAntiAlias(true);
		paintTimeAxis.setStrokeWidth(1);
		paintTimeAxis.setTextSize(getResources().getDimension(R.dimen.text_size_24));
		
		paintDataValue.setColor(textColor);
		paintDataValue.setStyle(Paint.Style.FILL);
		paintDataValue.setAntiAlias(true);
		paintDataValue.setTextSize(getResources().getDimension(R.dimen.text_size_30));
		
		paintDataShader.setStyle(Paint.Style.FILL);
		paintDataShader.setStrokeWidth(3);
		// No color is set here; the subclass sets a shader on this paint for each bar, and this
		// alpha of 180 applies over it.
		paintDataShader.setAlpha(alpha);
		paintDataShader.setAntiAlias(true);
		
		paintDashLine.setStyle(Paint.Style.STROKE);
		paintDashLine.setColor(dashLineColor);
		paintDashLine.setStrokeWidth(dashLineWidth);
		// Dashes and gaps are both dashLineHeight long, with the pattern offset by 1 px.
		paintDashLine.setPathEffect(new DashPathEffect(new float[] {dashLineHeight, dashLineHeight}, 1));
		
		paintPointline.setColor(pointLineColor);
		paintPointline.setStyle(Paint.Style.FILL);
		paintPointline.setAntiAlias(true);
		paintPointline.setStrokeWidth(pointLineWidth);
		
		paintMaxDataLine.setColor(pointMaxLineColor);
		paintMaxDataLine.setStyle(Paint.Style.FILL);
		paintMaxDataLine.setAntiAlias(true);
		paintMaxDataLine.setStrokeWidth(pointLineWidth);
		
		paintMinDataLine.setColor(pointMinLineColor);
		paintMinDataLine.setStyle(Paint.Style.FILL);
		paintMinDataLine.setAntiAlias(true);
		paintMinDataLine.setStrokeWidth(pointLineWidth);
		
		paintBarBg.setColor(barBgColor);
		paintBarBg.setStrokeWidth(3);
		// setColor also sets alpha, so calling setAlpha after it makes the background 180 opaque
		// whatever alpha barBgColor carries.
		paintBarBg.setAlpha(alpha);
		paintBarBg.setAntiAlias(true);
		
		paintCircle.setColor(pointLineColor);
		paintCircle.setStyle(Paint.Style.FILL_AND_STROKE);
		paintCircle.setAntiAlias(true);
		paintCircle.setStrokeWidth(pointLineWidth);
	}
	
	// 获取温度单位显示字符串
	protected String getTempStringValue(int tempValue) {
		// Any unit other than FAHRENHEIT, null included, shows Celsius; the input is always read
		// as Celsius.
		return mUnitType == BaseTempFragment.TemperatureUnit.FAHRENHEIT ? TextUtil.celsiusToFahrenheitRounded(tempValue) + "℉" : tempValue + "℃";
	}
	
	// 获取有效的温度值
	protected int getTempValue(DeviceExtraData deviceData, long key) {
		// A missing key and a stored null both give NA_TEMP; otherwise the Integer is unboxed.
		if (null == deviceData.getValueMap().get(key)) {
			return NA_TEMP;
		}

		return deviceData.getValueMap().get(key);
	}
	
	// 获取有效的温度最大值
	protected int getTempMaxValue(DeviceExtraData deviceData, long key) {
		// Same rule as getTempValue, read from the max map.
		if (null == deviceData.getMaxMap().get(key)) {
			return NA_TEMP;
		}
		
		return deviceData.getMaxMap().get(key);
	}
	
	// 获取有效的温度最小值
	protected int getTempMinValue(DeviceExtraData deviceData, long key) {
		// Same rule as getTempValue, read from the min map.
		if (null == deviceData.getMinMap().get(key)) {
			return NA_TEMP;
		}
		
		return deviceData.getMinMap().get(key);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Ignores the measure specs and always reports viewWidth, truncated to int, by viewHeight.
		setMeasuredDimension((int)viewWidth, (int)viewHeight);
	}
}
