/*
 * Draws a circular progress indicator: a background circle in fillColor and, when progress is
 * above zero, a progressColor arc from startAngle covering progress/maxProgress of a full turn. A
 * bold percentage can optionally be drawn in the centre. A negative brushWidth selects a filled
 * disc with a pie wedge; otherwise a ring and arc of that stroke width are drawn. Colours, width,
 * angle, maximum and text settings come from two styled attribute sets at construction.
 * setProgress schedules a redraw through postInvalidate.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

public class CircleProgressBar extends View {

    private Paint paint;
    private int fillColor = 0xe9e9e9;
    private int progressColor = 0xFFFF0000;
    private int textColor = 0xFF00FF00;
    private float textSize = 15;
    private float brushWidth = -1; //代表实心圆
    private int maxProgress = 100;
    private int progress = 0;
    /**
     * Angles count clockwise from three o'clock, so -90 starts the arc at the top.
     */
    private int startAngle= -90;
    private boolean showPercent = false;

    public CircleProgressBar( Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar( Context context) {
        this(context,null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        if(attrs != null){
            // Values are read by index within the CricleProgress styleable, so the order of its
            // attributes decides which field each value fills; each default is the field's current
            // value.
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CricleProgress);
            fillColor = attributes.getColor(0, fillColor);
            progressColor = attributes.getColor(1, progressColor);
            brushWidth = attributes.getDimension(2, brushWidth);
            startAngle = attributes.getInteger(4,startAngle);
            maxProgress = attributes.getInteger(5,maxProgress);
            showPercent = attributes.getBoolean(3,showPercent);
            attributes.recycle();

            // Text colour and size come from a second, separate styleable, also read by index.
            TypedArray attributes1 = context.obtainStyledAttributes(attrs, R.styleable.cydedex);
            textColor = attributes1.getColor(4,textColor);
            textSize = attributes1.getDimension(3,textSize);
            attributes1.recycle();
        }

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        int cavsWidth = getWidth() - getPaddingLeft()- getPaddingRight();
        int cavsHeight = getHeight() - getPaddingTop()-getPaddingBottom();
        // The radius is half the smaller padded side; if padding leaves no room, nothing is drawn.
        int radius = Math.min(cavsWidth,cavsHeight)/2;
        if(radius <= 0){
            return;
        }
        int x = getPaddingLeft() + cavsWidth/2;
        int y = getPaddingTop() + cavsHeight/2;

        paint.setAntiAlias(true); //消除锯齿

        if(brushWidth < 0){//代表画一个无边框的正圆
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            canvas.drawCircle(x,y,radius, paint);
            //画扇形需要一个矩形
            RectF oval = null;
            if(progress >0) {
                oval = new RectF(x - radius, y - radius, x + radius, y + radius);
                paint.setColor(progressColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // The sweep is computed with integer arithmetic: progress 25 of 100 gives 25 * 360
                // / 100 = 90 degrees. useCenter true closes the arc into a pie wedge.
                canvas.drawArc(oval, startAngle, progress * 360 / maxProgress, true, paint);
            }
        }else{
            // The compound assignment truncates the float width into the int radius. Pulling in by
            // the whole width leaves half the centred stroke as a margin inside the bounds.
            radius -= brushWidth;
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(brushWidth);
            canvas.drawCircle(x, y, radius, paint);
            //画扇形需要一个矩形
            RectF oval=null;
            if(progress >0) {
                oval = new RectF(x - radius, y - radius, x + radius, y + radius);
                paint.setColor(progressColor);
                canvas.drawArc(oval, startAngle, progress * 360 / maxProgress, false, paint);
            }
        }
        if(showPercent) {
            paint.setStrokeWidth(0);
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // The percentage is floored: progress 33 of 70 gives 47.14, shown as 47%.
            int percent = (int) (((float) progress) / maxProgress * 100);//0-100
            float textWidth= paint.measureText(percent + "%");
            // The baseline sits half the text size below the centre, which approximates vertical
            // centring.
            canvas.drawText(percent + "%", x - textWidth / 2, y + textSize / 2, paint);
        }
    }

    /**
     * Progress and maximum are accessed under the instance lock by these accessors, but onDraw
     * reads the fields directly.
     */
    public synchronized int getMaxProgress(){
        return maxProgress;
    }

    public synchronized void setMaxProgress(int max){
        if(maxProgress < 0){
            throw  new IllegalArgumentException("max not less than 0");
        }
        maxProgress = max;
    }

    public synchronized int getProgress(){
        return progress;
    }

    /**
     * Negative input throws, and input above maxProgress is clamped. With max 100, input 150
     * stores 100. A redraw is posted only when the stored value actually changes.
     */
    public synchronized void setProgress(int mprogress){
        if(mprogress < 0){
            throw new IllegalArgumentException("progress not less than 0");
        }
        if(mprogress > maxProgress){
            mprogress = maxProgress;
        }
        if(mprogress <= maxProgress && progress != mprogress){
            progress = mprogress;
            postInvalidate();
        }
    }

    public int getFillColor() {
        return fillColor;
    }

    /**
     * This and the other colour, text and brush setters only store the value without invalidating,
     * so the change appears on the next redraw, such as one posted by setProgress.
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getProgressColor() {
        return progressColor;
    }

    public void setpProgressColor(int mprogressColor) {
        this.progressColor = mprogressColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getBrushWidth(){
        return brushWidth;
    }

    public void setBrushWidth(float brushWidth){
        this.brushWidth = brushWidth;
    }

    public void setShowPercent(boolean show){
        showPercent = show;
    }

    public boolean getShowPercent(){
        return showPercent;
    }

}
