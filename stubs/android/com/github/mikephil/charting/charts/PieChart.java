/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, served only by JitPack), with only the
 * members TemperatureUsageDataActivity calls: a pie chart view that draws the data it is given.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * Draws one slice per entry, in proportion to its value, clockwise from the rotation angle, with
 * an optional hole and centre text, each slice's label and value, and the legend. Sizes given to
 * it are in dp, radii in percent of the pie's radius.
 */
public class PieChart extends View {

    private final float density;
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint centerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final RectF oval = new RectF();

    private PieData data;
    private boolean usePercentValues;
    private float extraLeft;
    private float extraTop;
    private float extraRight;
    private float extraBottom;
    private float dragDecelerationFrictionCoef = 0.9f;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private boolean drawCenterText = true;
    private CharSequence centerText;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean highlightPerTap = true;
    private int highlighted = -1;
    private float phaseY = 1f;
    private float touchStartAngle;
    private boolean dragged;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(13f * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        centerTextPaint.setColor(Color.BLACK);
        centerTextPaint.setTextSize(12f * density);
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /**
     * The description is kept but never drawn here, unlike MPAndroidChart, which draws its text in
     * a corner of the chart when it is enabled.
     */
    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
    }

    /**
     * How fast a fling rotation slows, from 0 (stops at once) to 1 (never stops). The stand-in
     * rotates only while dragged, so it keeps the value and nothing else.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, coef));
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    public void setRotationAngle(float angle) {
        // A negative angle stays negative here, while MPAndroidChart normalises the rotation to 0
        // to 360; drawArc and indexAtAngle accept either.
        rotationAngle = angle % 360f;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setEntryLabelColor(int color) {
        labelPaint.setColor(color);
    }

    public void setEntryLabelTextSize(float size) {
        labelPaint.setTextSize(size * density);
    }

    public void setData(PieData data) {
        this.data = data;
        highlighted = -1;
        invalidate();
    }

    /**
     * Null or empty clears the highlight; otherwise the first entry given is pulled out.
     */
    public void highlightValues(Highlight[] highlights) {
        // Only one slice is pulled out here, while MPAndroidChart can show several highlights at
        // once.
        highlighted = highlights == null || highlights.length == 0 || highlights[0] == null ? -1 : highlights[0].getIndex();
        invalidate();
    }

    /**
     * Grows the slices from nothing to full over durationMillis.
     */
    public void animateY(int durationMillis, final Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                return easing.getInterpolation(input);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phaseY = 0f;
        animator.start();
    }

    /**
     * A drag turns the pie when rotation is enabled; a tap pulls out the slice under it, or puts
     * it back, when highlighting per tap is enabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || oval.isEmpty()) {
            return super.onTouchEvent(event);
        }
        float angle = touchAngle(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartAngle = angle;
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (rotationEnabled && Math.abs(angle - touchStartAngle) > 1f) {
                    dragged = true;
                    setRotationAngle(rotationAngle + angle - touchStartAngle);
                    touchStartAngle = angle;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged && highlightPerTap) {
                    int index = indexAtAngle(angle);
                    highlightValues(index < 0 || index == highlighted ? null : new Highlight[] {new Highlight(index)});
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    private float touchAngle(float x, float y) {
        double degrees = Math.toDegrees(Math.atan2(y - oval.centerY(), x - oval.centerX()));
        return (float) ((degrees + 360.0) % 360.0);
    }

    private int indexAtAngle(float angle) {
        PieDataSet set = data.getDataSet();
        float sum = set.getValueSum();
        if (sum <= 0f) {
            return -1;
        }
        float relative = ((angle - rotationAngle) % 360f + 360f) % 360f;
        float start = 0f;
        List<PieEntry> entries = set.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            start += 360f * entries.get(i).getValue() / sum;
            if (relative < start) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float legendWidth = drawLegend(canvas);
        if (data == null || data.getDataSet() == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        float shift = set.getSelectionShift() * density;
        // Only a vertical legend on the left moves the pie here, while MPAndroidChart reserves
        // room for the legend at each of its positions.
        float left = extraLeft * density + (legend.getOrientation() == Legend.LegendOrientation.VERTICAL
                && legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT ? legendWidth : 0f) + shift;
        float top = extraTop * density + shift;
        float right = getWidth() - extraRight * density - shift;
        float bottom = getHeight() - extraBottom * density - shift;
        float diameter = Math.min(right - left, bottom - top);
        if (diameter <= 0) {
            return;
        }
        float centerX = (left + right) / 2f;
        float centerY = (top + bottom) / 2f;
        float radius = diameter / 2f;
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        List<PieEntry> entries = set.getEntries();
        float sum = set.getValueSum();
        float angle = rotationAngle;
        valuePaint.setColor(data.getValueTextColor());
        valuePaint.setTextSize(data.getValueTextSize() * density);
        IValueFormatter formatter = data.getValueFormatter();
        float labelRadius = drawHole ? radius * (1f + holeRadius / 100f) / 2f : radius * 0.7f;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            float sweep = sum <= 0f ? 0f : 360f * entry.getValue() / sum * phaseY;
            if (sweep <= 0f) {
                continue;
            }
            double middle = Math.toRadians(angle + sweep / 2f);
            float dx = i == highlighted ? (float) Math.cos(middle) * shift : 0f;
            float dy = i == highlighted ? (float) Math.sin(middle) * shift : 0f;
            slicePaint.setColor(set.getColor(i));
            // The slice space is cut from each sweep as degrees here, while MPAndroidChart leaves
            // a gap of that many dp between slices.
            float space = sweep > set.getSliceSpace() ? set.getSliceSpace() : 0f;
            canvas.drawArc(new RectF(oval.left + dx, oval.top + dy, oval.right + dx, oval.bottom + dy),
                    angle + space / 2f, sweep - space, true, slicePaint);

            float x = centerX + (float) Math.cos(middle) * labelRadius;
            float y = centerY + (float) Math.sin(middle) * labelRadius;
            float value = usePercentValues && sum > 0f ? entry.getValue() / sum * 100f : entry.getValue();
            String valueText = formatter != null ? formatter.getFormattedValue(value) : String.valueOf(value);
            if (entry.getLabel() != null) {
                canvas.drawText(entry.getLabel(), x, y, labelPaint);
                y += labelPaint.getTextSize();
            }
            canvas.drawText(valueText, x, y, valuePaint);
            Drawable icon = entry.getIcon();
            if (set.isDrawIconsEnabled() && icon != null) {
                int ix = (int) (x + set.getIconsOffset().x * density);
                int iy = (int) (y + set.getIconsOffset().y * density);
                icon.setBounds(ix - icon.getIntrinsicWidth() / 2, iy - icon.getIntrinsicHeight() / 2,
                        ix + icon.getIntrinsicWidth() / 2, iy + icon.getIntrinsicHeight() / 2);
                icon.draw(canvas);
            }
            angle += sweep;
        }

        if (drawHole) {
            holePaint.setColor(transparentCircleColor);
            holePaint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(centerX, centerY, radius * transparentCircleRadius / 100f, holePaint);
            holePaint.setColor(holeColor);
            canvas.drawCircle(centerX, centerY, radius * holeRadius / 100f, holePaint);
        }
        if (drawCenterText && centerText != null && centerText.length() > 0) {
            int width = (int) (drawHole ? radius * holeRadius / 100f * 1.4f : radius);
            if (width > 0) {
                StaticLayout layout = new StaticLayout(centerText, centerTextPaint, width,
                        Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
                canvas.save();
                canvas.translate(centerX - width / 2f, centerY - layout.getHeight() / 2f);
                layout.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Draws the legend: one colour square and label per entry. Returns its width.
     */
    private float drawLegend(Canvas canvas) {
        if (data == null || data.getDataSet() == null) {
            return 0f;
        }
        PieDataSet set = data.getDataSet();
        legendPaint.setTextSize(legend.getTextSize() * density);
        // The colour square is 0.8 of the text size here, while MPAndroidChart's legend has its
        // own form size, 8 dp by default.
        float formSize = legend.getTextSize() * density * 0.8f;
        float lineHeight = legendPaint.getTextSize() + legend.getYEntrySpace() * density;
        float x0 = legend.getXOffset() * density;
        float y0 = legend.getYOffset() * density;
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float maxWidth = 0f;
        float x = x0;
        float y = y0;
        List<PieEntry> entries = set.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            String label = entries.get(i).getLabel() == null ? "" : entries.get(i).getLabel();
            float textWidth = legendPaint.measureText(label);
            float entryWidth = formSize + legend.getXEntrySpace() * density / 2f + textWidth;
            float drawX = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT
                    ? getWidth() - x - entryWidth : x;
            float drawY = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM
                    ? getHeight() - y - lineHeight : y;
            legendPaint.setColor(set.getColor(i));
            canvas.drawRect(drawX, drawY + (lineHeight - formSize) / 2f, drawX + formSize,
                    drawY + (lineHeight + formSize) / 2f, legendPaint);
            legendPaint.setColor(legend.getTextColor());
            canvas.drawText(label, drawX + formSize + legend.getXEntrySpace() * density / 2f,
                    drawY + legendPaint.getTextSize(), legendPaint);
            maxWidth = Math.max(maxWidth, entryWidth);
            if (vertical) {
                y += lineHeight;
            } else {
                x += entryWidth + legend.getXEntrySpace() * density;
            }
        }
        return x0 + maxWidth;
    }
}
