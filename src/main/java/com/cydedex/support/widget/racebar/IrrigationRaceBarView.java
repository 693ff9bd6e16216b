/*
 * Draws one vertical gradient bar per slot of each DeviceExtraData series, with an empty track
 * above the bar, the value printed over it and a label under it. Each slot's TIME key is used to
 * look up the value, and its VALUE key gives the axis label. getBarTopValue places values on a
 * fixed 0 to 60 scale.
 */
package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.cydedex.data.device.DeviceExtraData;

public class IrrigationRaceBarView extends RaceBarBaseView {

	public IrrigationRaceBarView(Context context) {
		super(context, null);
	}
	public IrrigationRaceBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public IrrigationRaceBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawRect(Canvas canvas) {
		
		int pos = 0;
		for(DeviceExtraData entry : mDataSeries) {
			double barValue;
			float startX = startPoint + pos * (barWidth + space);
			
			for (int i = 0; i < entry.getStringMaps().size(); i++) {
				// A missing or non-numeric TIME entry makes Long.valueOf throw
				// NumberFormatException and stops the drawing.
				long barTime = Long.valueOf(entry.getStringMaps().get(i).get("TIME")) ;
				float left = startX + raceWidth * i;
				if(entry.getValueMap().get(barTime)
 != null){
					// The shader is rebuilt for each bar so the gradient runs down that bar's own
					// center line, from y 15 to viewHeight.
					LinearGradient linearGradient = new LinearGradient(barWidth/2 + left, 15, barWidth/2 + left, viewHeight, barTopColor, barBottomColor, Shader.TileMode.CLAMP); 
					paintDataShader.setShader(linearGradient); 
					
					barValue = entry.getValueMap().get(barTime)
;
					// The value is truncated to int before scaling and printing, so 42.9 is drawn
					// and labelled as 42.
					float top = getBarTopValue((int)barValue);
					float right = left + barWidth;
					float bottom = yPoint - defaultTopBottomPadding;
					canvas.drawRect(left, defaultTopBottomPadding, right, top, paintBarBg);
					canvas.drawRect(left, top, right, bottom, paintDataShader);
					canvas.drawText(String.valueOf((int)barValue), barWidth/8 + left , top - valueMarginBottom , paintDataValue);
				}else{
					// A slot with no value shows the no-data tip halfway down the view instead of
					// a bar.
					canvas.drawText(tipsNoData, barWidth/4+left - getTextWidth(paintDataValue, tipsNoData)/3, viewHeight/2f, paintTimeAxis);
				}
				//画x轴
				String timeVal = entry.getStringMaps().get(i).get("VALUE");
				canvas.drawText(timeVal,barWidth/4+left - getTextWidth(paintTimeAxis, timeVal)/3, layoutHeight, paintTimeAxis);
			}
			
			pos ++;
		}
	}
	@Override
	protected float getBarTopValue(double barValue) {
		int minValue = 0;
		int maxValue = 60;
		
		// -1 is drawn as 0. With viewHeight 300 and padding 15, a value of 30 gives (60 - 30) *
		// 270 / 60 + 15 = 150, and 60 reaches the top padding at 15.
		if (barValue == -1) barValue = 0;
		return (float) (maxValue - barValue) * (viewHeight - defaultTopBottomPadding * 2) /(maxValue - minValue)
				+ defaultTopBottomPadding;
	}

	@Override
	protected void setBarWidth() {
		// Each bar fills half of its raceWidth slot.
		barWidth = raceWidth / 2;
	}

}
