/*
 * Draws each DeviceExtraData series as a temperature line over a gradient-filled area, with one
 * point per slot. drawRect makes two passes over a series. The first fills the area under each
 * valid segment, draws the dashed slot separators and axis labels, and extends the fill to the
 * left and right edges. The second draws the connecting lines, value texts and ringed markers.
 * Both passes keep the previous point in the shared mStartXy field, and an NA_TEMP value breaks
 * both the fill and the line.
 */
package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.cydedex.R;
import com.cydedex.data.device.DeviceExtraData;

public class LineRaceBarView extends RaceBarBaseView {

	public LineRaceBarView(Context context) {
		super(context, null);
	}
	public LineRaceBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LineRaceBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawRect(Canvas canvas) {
		
		// pos shifts each later series right by barWidth + space.
		int pos = 0;
		for(DeviceExtraData entry: mDataSeries) {
			int barValue;
			float startX = startPoint + pos * (barWidth + space);
			// fillPath is true only when the previous slot had a value, so the first slot and any
			// slot after a gap get no segment fill.
			boolean fillPath = false;
			for (int i = 0; i < entry.getStringMaps().size(); i++) {
				float left = startX + raceWidth * i;
				long barTime = Long.valueOf(entry.getStringMaps().get(i).get("TIME")) ;
				barValue = getTempValue(entry, barTime);
				float top = getBarTopValue(barValue);
				
		        Path path;
		        // Fills the quad that runs from the previous point to this point and down to the
		        // baseline at viewHeight - defaultTopBottomPadding.
		        if (fillPath) {
		        	if (barValue != NA_TEMP) {
		        		LinearGradient linearGradient = new LinearGradient(barWidth/2 + left, defaultTopBottomPadding, barWidth/2 + left, viewHeight - defaultTopBottomPadding, barTopColor, barBottomColor, Shader.TileMode.CLAMP); 
		        		paintDataShader.setShader(linearGradient); 
		                path = new Path();
		                path.moveTo(mStartXy.x, mStartXy.y);
		                path.lineTo(barWidth/2 + left, top);
		                path.lineTo(barWidth/2 + left, viewHeight - defaultTopBottomPadding);
		                path.lineTo(mStartXy.x, viewHeight - defaultTopBottomPadding);
		                path.close();
		                canvas.drawPath(path, paintDataShader);
		        	}
		        }else{
		        	// The first slot's fill starts at x = 0 at the point's own height, so the area
		        	// reaches the left edge.
		        	if (i == 0) {
		        		if (barValue != NA_TEMP) {
		        	        LinearGradient linearGradient1 = new LinearGradient(left, defaultTopBottomPadding, left, viewHeight - defaultTopBottomPadding, barTopColor, barBottomColor, Shader.TileMode.CLAMP); 
		        	        paintDataShader.setShader(linearGradient1); 
		            		path = new Path();
		            		path.moveTo(0, top);
		            		path.lineTo(barWidth/2 + left, top);
			                path.lineTo(barWidth/2 + left, viewHeight - defaultTopBottomPadding);
			                path.lineTo(0, viewHeight - defaultTopBottomPadding);
			                path.close();
			                canvas.drawPath(path, paintDataShader);
		        		}
		        	}
		        	
		        }
		        //画分隔线
                float dashLineX = left + barWidth/2;
                // Dashed divider through the slot center at left + barWidth / 2.
                path = new Path();
                path.moveTo(dashLineX, defaultTopBottomPadding);
                path.lineTo(dashLineX, viewHeight - defaultTopBottomPadding);
                canvas.drawPath(path, paintDashLine);
                
                // Only index 23 gets a fill out to viewWidth at its own height, so a series with
                // fewer than 24 slots gets no right-edge fill.
                if (i == 23) {
                	if (barValue != NA_TEMP) {
                        LinearGradient linearGradient1 = new LinearGradient(barWidth/2 + left, defaultTopBottomPadding, barWidth/2 + left, viewHeight - defaultTopBottomPadding, barTopColor, barBottomColor, Shader.TileMode.CLAMP); 
                        paintDataShader.setShader(linearGradient1);   
                		path = new Path();
                		path.moveTo(barWidth/2 + left, top);
                		path.lineTo(viewWidth, top);
    	                path.lineTo(viewWidth, viewHeight - defaultTopBottomPadding);
    	                path.lineTo(barWidth/2 + left, viewHeight - defaultTopBottomPadding);
    	                path.close();
	                    canvas.drawPath(path,paintDataShader);
                	}
                }
                //画x轴
				String timeVal = entry.getStringMaps().get(i).get("VALUE");
				canvas.drawText(timeVal,barWidth/4+left - getTextWidth(paintTimeAxis, timeVal)/3, viewHeight, paintTimeAxis);
                // Saved for the next slot. This also runs for NA_TEMP, but fillPath is then false,
                // so the point is not used.
                mStartXy.x = barWidth/2 + left;
                mStartXy.y = top;
		        fillPath = true;
		        if (barValue == NA_TEMP) {
			        fillPath = false;
		        }
			}
			// Reset before the line pass. The first slot cannot use it because isDrawPointLine
			// starts false.
			mStartXy.x = 0;
			mStartXy.y = 0;
			boolean isDrawPointLine = false;
			for (int i = 0; i < entry.getStringMaps().size(); i++) {
				//画连接点之间线
				float left = startX + raceWidth * i;
				long barTime = Long.valueOf(entry.getStringMaps().get(i).get("TIME")) ;
				barValue = getTempValue(entry, barTime);
				float top = getBarTopValue(barValue);
				if (isDrawPointLine) {
					if (barValue != NA_TEMP) {
	                    // Both ends are inset by pointRadius so the line stops at the marker rings
	                    // instead of crossing them.
	                    canvas.drawLine(mStartXy.x + pointRadius, mStartXy.y, barWidth/2 + left - pointRadius,
	                            top, paintPointline);
					}
				}
				if (i == 0) {
	        		if (barValue != NA_TEMP) {
		                // Lead-in line from the left edge to the first marker, matching the
		                // first-pass fill.
		                canvas.drawLine(0, top, barWidth/2 + left - pointRadius, top, paintPointline);
	        		}
	        	}
                mStartXy.x = barWidth/2 + left;
                mStartXy.y = top;
                if (i == 23) {
                	if (barValue != NA_TEMP) {
	                    canvas.drawLine(mStartXy.x + pointRadius, top, viewWidth, top, paintPointline);
                	}
                }

                
				if (barValue != NA_TEMP) {
					//画数值
					canvas.drawText(getTempStringValue(barValue), left , top - valueMarginBottom , paintDataValue);
					
					// The outer ring is drawn in pointLineColor, then a white inner disc goes over
					// it, giving a hollow marker and leaving paintCircle white.
					paintCircle.setColor(pointLineColor);
	                canvas.drawCircle(mStartXy.x, mStartXy.y, pointRadius, paintCircle);
	                paintCircle.setColor(getResources().getColor(R.color.white));
	                canvas.drawCircle(mStartXy.x, mStartXy.y, innerPointRadius, paintCircle);
	                isDrawPointLine = true;
				}else{
					// A missing value stops the next slot from joining back to this one.
					isDrawPointLine = false;
					canvas.drawText(tipsNoData, barWidth/4+left - getTextWidth(paintDataValue, tipsNoData)/3, viewHeight/2f, paintTimeAxis);
				}
			}
			pos ++;
		}
	}
	@Override
	protected float getBarTopValue(double barValue) {
        double minValue = TEMP_DEGREE_MIN;
        int maxValue = TEMP_DEGREE_MAX;
        // NA_TEMP maps to the baseline. Other values become a 0 to 1 fraction of the
        // TEMP_DEGREE_MIN to TEMP_DEGREE_MAX range, flipped so that higher values sit nearer the
        // top. With viewHeight 300 and padding 15, a value halfway through the range gives 0.5 *
        // 270 + 15 = 150, and values outside the range land outside the padded area.
        if (barValue == NA_TEMP) barValue = 0;
        else  barValue = (barValue - minValue) / (maxValue - minValue);
        return (float) (1 - barValue)
                * (viewHeight - defaultTopBottomPadding * 2) + defaultTopBottomPadding;

	}

	@Override
	protected void setBarWidth() {
		// Fixed width of 60, independent of raceWidth, so the dividers sit at left + 30.
		barWidth = 60;
	}

}
