/*
 * Draws each DeviceExtraData series as two lines, one for each slot's maximum temperature and one
 * for its minimum, with dashed slot separators and axis labels. Each line keeps its own previous
 * point (mStartXy for maximums, mMinStartXy for minimums) and its own connect flag, so a gap in
 * one line does not break the other. getBarTopValue places temperatures on the TEMP_DEGREE_MIN to
 * TEMP_DEGREE_MAX scale.
 */
package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.cydedex.R;
import com.cydedex.data.device.DeviceExtraData;

/**
 * 月温度
 */
public class LineRaceMonthBarView extends RaceBarBaseView {

    public LineRaceMonthBarView(Context context) {
        super(context, null);
    }
    public LineRaceMonthBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineRaceMonthBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawRect(Canvas canvas) {

        int index = 0;
        // startX is computed once with index 0, so every series starts at startPoint.
        float startX = startPoint + index * (barWidth + space);
        for(DeviceExtraData entry: mDataSeries) {
            // fillPath only means the previous maximum was valid; it controls line drawing, and no
            // area is filled here.
            boolean fillPath = false;
            boolean minDrawLine = false;
            for (int i = 0; i < entry.getStringMaps().size(); i++) {
                // A missing or non-numeric TIME makes Long.valueOf throw NumberFormatException.
                long barTime = Long.valueOf(entry.getStringMaps().get(i).get("TIME")) ;
                float left = startX + raceWidth * i;
                //画分隔线
                float dashLineX = left + barWidth/2;
                Path path = new Path();
                path.moveTo(dashLineX, defaultTopBottomPadding);
                path.lineTo(dashLineX, viewHeight - defaultTopBottomPadding);
                canvas.drawPath(path, paintDashLine);

                //画x轴
                String timeVal = entry.getStringMaps().get(i).get("VALUE");
                canvas.drawText(timeVal,barWidth/4+left - getTextWidth(paintTimeAxis, timeVal)/3, viewHeight, paintTimeAxis);

                int barMaxValue = getTempMaxValue(entry, barTime);
                float barMaxTop = getBarTopValue(barMaxValue);
                // A segment is drawn only when both this maximum and the previous one are valid,
                // and it is inset by pointRadius at each end.
                if(fillPath && barMaxValue != NA_TEMP) {
                    canvas.drawLine(mStartXy.x + pointRadius, mStartXy.y, barWidth/2 + left - pointRadius,
                            barMaxTop, paintMaxDataLine);
                }
                // Updated even for NA_TEMP; the next slot will not connect to it because fillPath
                // becomes false.
                mStartXy.x = barWidth/2 + left;
                mStartXy.y = barMaxTop;
                if (barMaxValue != NA_TEMP) {
                    fillPath = true;
                    //画数值
                    canvas.drawText(getTempStringValue(barMaxValue), left , barMaxTop - valueMarginBottom , paintDataValue);

                    paintCircle.setColor(pointMaxLineColor);
                    canvas.drawCircle(mStartXy.x, mStartXy.y, pointRadius, paintCircle);
                    paintCircle.setColor(getResources().getColor(R.color.white));
                    canvas.drawCircle(mStartXy.x, mStartXy.y, innerPointRadius, paintCircle);

                }else{
                    // The no-data tip depends only on the maximum, so a slot missing just its
                    // minimum shows nothing for it.
                    fillPath = false;
                    canvas.drawText(tipsNoData, barWidth/4+left - getTextWidth(paintDataValue, tipsNoData)/3,
                            viewHeight/2f, paintTimeAxis);
                }

                int barMinValue = getTempMinValue(entry, barTime);
                float barMinTop = getBarTopValue(barMinValue);
                if(minDrawLine && barMinValue != NA_TEMP) {
                    canvas.drawLine(mMinStartXy.x + pointRadius, mMinStartXy.y,
                            barWidth/2 + left - pointRadius, barMinTop, paintMinDataLine);
                }
                mMinStartXy.x = barWidth/2 + left;
                mMinStartXy.y = barMinTop;
                // Minimum labels go below the point at top + minValueMarginTop, while maximum
                // labels go above, which keeps the two on opposite sides.
                if (barMinValue != NA_TEMP) {
                    minDrawLine = true;
                    //画数值
                    canvas.drawText(getTempStringValue(barMinValue), left , barMinTop + minValueMarginTop , paintDataValue);
                    // Same two-step ring as the maximum marker, here in pointMinLineColor.
                    paintCircle.setColor(pointMinLineColor);
                    canvas.drawCircle(mMinStartXy.x, mMinStartXy.y, pointRadius, paintCircle);
                    paintCircle.setColor(getResources().getColor(R.color.white));
                    canvas.drawCircle(mMinStartXy.x, mMinStartXy.y, innerPointRadius, paintCircle);
                }else{
                    minDrawLine = false;
                }

            }
            index ++;
        }
    }
    @Override
    protected float getBarTopValue(double barValue) {
        double minValue = TEMP_DEGREE_MIN;
        int maxValue = TEMP_DEGREE_MAX;
        // NA_TEMP lands on the baseline at viewHeight - defaultTopBottomPadding, and
        // TEMP_DEGREE_MAX lands at the top padding.
        if (barValue == NA_TEMP) barValue = 0;
        else  barValue = (barValue - minValue) / (maxValue - minValue);
        return (float) (1 - barValue)
                * (viewHeight - defaultTopBottomPadding * 2) + defaultTopBottomPadding;

    }

    @Override
    protected void setBarWidth() {
        // Fixed width of 60 regardless of raceWidth.
        barWidth = 60;
    }

}
