/*
 * Draws the chart's fixed background grid: dashLineNumber dashed horizontal lines spread evenly
 * between the top and bottom padding, across the full screen width. Its height is computed the
 * same way as in RaceBarBaseView, screen height times HEIGHT_RADIO, so with the same padding its
 * lines mark the same range the bars use.
 */
package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

public class RaceBarBgView extends View{

	private int screenWidth = 0;
	private int screenHeight = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	
	private int dashLineColor;									//虚线颜色
	private int dashLineNumber = 2;								//数据条虚线绘制条数
	private int dashLineHeight = 20;									//虚线长度
	private int dashLineWidth = 2;										//虚线宽度
	
	private int defaultTopBottomPadding = 56;							//默认顶部和底部空余的高度

	private Paint		paintDashLine = new Paint(Paint.ANTI_ALIAS_FLAG);					//数据条虚线绘制画笔

	public RaceBarBgView(Context context) {
		this(context, null);
	}
	
	public RaceBarBgView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RaceBar);
		
		// The default dash color here is Color.GRAY, not the bar view's default.
		dashLineColor = typedArray.getColor(R.styleable.RaceBar_dashLineColor, Color.GRAY);
		
		dashLineNumber = typedArray.getInteger(R.styleable.RaceBar_dashLineNumber, dashLineNumber);
		dashLineHeight = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_dashLineHeight, dashLineHeight);
		dashLineWidth = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_dashLineWidth, dashLineWidth);
		defaultTopBottomPadding = typedArray.getDimensionPixelOffset(R.styleable.RaceBar_defaultTopBottomPadding, defaultTopBottomPadding);
		
		screenWidth = DisplayUtils.getScreenWidth(getContext());
		screenHeight = DisplayUtils.getScreenHeight(getContext());
		
		viewWidth = screenWidth;
		viewHeight = (int) (screenHeight * RaceBarBaseView.HEIGHT_RADIO);
			
		//绘制虚线画笔
		paintDashLine.setStyle(Paint.Style.STROKE);
		paintDashLine.setColor(dashLineColor);
		paintDashLine.setStrokeWidth(dashLineWidth);
		paintDashLine.setPathEffect(new DashPathEffect(new float[]{dashLineHeight, dashLineHeight},1));
		
		typedArray.recycle();
	}
	
    public RaceBarBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float startX = 0;
		float stopX = screenWidth;
		
		Path path = new Path();
		// A dashLineNumber of 0 or less draws no lines.
		for(int i = 0; i < dashLineNumber; ++i) {	
			//绘制虚线
			float height = (viewHeight - defaultTopBottomPadding * 2) * i / Math.max(1, dashLineNumber - 1) + defaultTopBottomPadding;
			path.moveTo(startX, height);
			path.lineTo(stopX, height);
			canvas.drawPath(path, paintDashLine);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Fixed at screen width by chart height, whatever size the parent offers.
		setMeasuredDimension(viewWidth, viewHeight);
	}
}
