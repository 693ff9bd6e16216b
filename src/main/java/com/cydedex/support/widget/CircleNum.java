/*
 * Draws a red circle outline with a text string centred inside it. setText stores the string and
 * invalidates. onDraw recomputes the circle bounds and text position from the current size and
 * padding on every pass. The stroke widths and text size are converted from dp once, when the
 * field initialisers run during construction.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

public class CircleNum  extends View {
    private Paint mColorWheelPaint;
    /**
     * Holds the value onDraw computes from the smaller padded side minus both insets, used as the
     * right and bottom edge of the circle's bounds.
     */
    private float mColorWheelRadius;
    private RectF mColorWheelRectangle = new RectF();
    private String mText = "";
    //圆环的宽度
    private float circleStrokeWidth = dip2px(getContext(), 1);
    //圆环额外的内缩宽度
    private float pressExtraStrokeWidth = dip2px(getContext(), 1);

    private Paint textPaint;
    //文字大小
    private int mTextSize = dip2px(getContext(), 10);

    public CircleNum(Context context) {
        this(context, null);
    }

    public CircleNum(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleNum(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {

        //圆环的颜色画笔
        mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorWheelPaint.setColor(Color.RED);
        mColorWheelPaint.setStyle(Paint.Style.STROKE);
        mColorWheelPaint.setStrokeWidth(circleStrokeWidth);

        //文字的画笔
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(getResources().getColor(R.color.text_color_black));
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(mTextSize);

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        // With a 40 px square, no padding and density 3 (1 dp = 3 px), this gives 40 - 3 - 3 = 34.
        // The bounds then run from 6 to 34 on both axes.
        float arcDiameter =Math.min (getWidth()-getPaddingLeft()-getPaddingRight(),
                getHeight() - getPaddingTop()-getPaddingBottom())-circleStrokeWidth-pressExtraStrokeWidth;
        mColorWheelRadius =arcDiameter ;
        mColorWheelRectangle.set(
                circleStrokeWidth+pressExtraStrokeWidth, circleStrokeWidth+pressExtraStrokeWidth,
                mColorWheelRadius, mColorWheelRadius);
        // A sweep of 360 degrees from 0 draws the whole ring.
        canvas.drawArc(mColorWheelRectangle, 0, 360, false, mColorWheelPaint);
        //计算文字高度
        Rect bounds = new Rect(0, 0, 0, 0);
        String str = "" + mText;
        textPaint.getTextBounds(str, 0, str.length(), bounds);
        //绘制文字
        String text = "" + mText;

        //测量字符串宽度
        float wordWidth = textPaint.measureText(text);
        float x = mColorWheelRectangle.centerX() - wordWidth / 2;
        // Horizontal centring uses the measured advance width. Vertically, the baseline sits half
        // the glyph-bounds height below the centre, and that half is an integer division.
        float y = mColorWheelRectangle.centerY() + bounds.height() / 2;
        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the spec size in EXACTLY and AT_MOST modes and the suggested minimum
        // otherwise.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * 设置中间文字
     * @param text
     */
    public void setText(String text){
        // A null text is drawn as the word null, because onDraw concatenates it onto an empty
        // string.
        this.mText = text;
        invalidate();
    }

    public static int dip2px(Context context, float dpValue) {

        // Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.75 gives
        // 27.5 + 0.5, which truncates to 28 px.
        final float scale = context.getResources().getDisplayMetrics().density;

        return (int) (dpValue * scale + 0.5f);

    }

}
