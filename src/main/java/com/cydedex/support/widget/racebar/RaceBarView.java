/*
 * Draws percentage bars for each time entry of the data series. Each bar gets a background block
 * from the top padding down to the bar top, a vertical gradient bar from there to the bottom line,
 * and its value with a percent sign above it. Each entry also gets its time label at the bottom.
 * Entries with no value show the no-data hint in place of a bar.
 */
package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.cydedex.data.device.DeviceExtraData;

public class RaceBarView extends RaceBarBaseView{

	public RaceBarView(Context context) {
		super(context, null);
	}
	
	
    public RaceBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	public RaceBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	
	@Override
	protected void drawRect(Canvas canvas) {
		
		int index = 0;
		for (DeviceExtraData data : mDataSeries) {
			float left = 0;
			float right = 0;
			float top = 0;
			float bottom = viewHeight;
			// Each further series shifts right by one bar width; with a single series the offset
			// is 0.
			float start = startPoint + (barWidth + space) * index++;
			for (int i = 0; i < data.getStringMaps().size(); i++) {
				// Key parsed from the entry's TIME string; a non-numeric string throws
				// NumberFormatException.
				long key = Long.valueOf(data.getStringMaps().get(i).get("TIME"));
				left = start + raceWidth * i;
				right = left + barWidth;
				
				
				//如果没有数据则显示提示文字
				if (data.getValueMap().get(key) != null) {
					// A new gradient for each bar, running down its centre line from y 15 to the
					// view's height.
					LinearGradient shader = new LinearGradient(left + barWidth / 2, 15, left + barWidth / 2, viewHeight, barTopColor, barBottomColor, Shader.TileMode.CLAMP);
					paintDataShader.setShader(shader);
					
					int value = data.getValueMap().get(key);
					top = getBarTopValue(value);
					// yPoint minus the padding lines up with the 0% level of getBarTopValue: about
					// 738.46 - 56 = 682.46 against 626 + 56 = 682.
					bottom = yPoint - defaultTopBottomPadding;
					
					//绘制数据背景画笔
					canvas.drawRect(left, defaultTopBottomPadding, right, top, paintBarBg);

					//绘制数据柱状图
					canvas.drawRect(left, top, right, bottom, paintDataShader);

					//显示文字
					canvas.drawText(value + "%", left + barWidth / 8, top  -  valueMarginBottom, paintDataValue);
				}else {
					canvas.drawText(tipsNoData, left + barWidth / 4 - getTextWidth(paintDataValue, tipsNoData) / 3, viewHeight / 2.0f, paintTimeAxis);
				}
			
				//显示时间轴文字
				String timeRect = data.getStringMaps().get(i).get("VALUE");
				canvas.drawText(timeRect, left + barWidth / 4 - getTextWidth(paintTimeAxis, timeRect) / 3, layoutHeight, paintTimeAxis);
			}
		}
	}

	/*设置数据条宽度*/
	@Override
	protected void setBarWidth() {
		barWidth = raceWidth / 2;
	}
	
	
	@Override
	protected float getBarTopValue(double value) {
		float top = 0;		
        // A value of -1 is drawn as an empty bar.
        if(value == -1){ 
            value = 0;
        }
        
        // Maps 100% to the top padding and 0% to the bottom padding line; with viewHeight 738 and
        // padding 56, a value of 40 gives 60 * 626 / 100 + 56 = 431.6.
        top = (float) (100 - value) * (viewHeight - defaultTopBottomPadding * 2) / 100 + defaultTopBottomPadding;
    

		return top;
	}
}
