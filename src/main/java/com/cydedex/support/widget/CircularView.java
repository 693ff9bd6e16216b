/*
 * Draws a horizontal row of equal circles, one for each string passed to setData, and fills the
 * selected index in the highlight colours. It reports taps by index through the CircularClick
 * listener. setData must run before the first measure and draw, because onMeasure derives the
 * radius from the array length and onDraw iterates the array. Each onDraw rebuilds the hit regions
 * that onTouchEvent reads, so a tap can only match a circle that has already been drawn.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

import java.util.ArrayList;

public class CircularView extends View {
    /**
     * Gap in pixels left before, between and after the circles; n circles use n + 1 gaps.
     */
    private static final float INTERVAL = 50;          // 间隔插值
    private int mWidth;                                // view的宽度
    private int mHeight;                               // view的高度
    private int bgColor, selectBgColor, tvColor, selectTvColor, tvSize;                 // 背景颜色 选中背景颜色 文字颜色 选中文字颜色 文字大小
    private Paint mPaint, tvPaint;                              // 画笔
    private String[] data;                             // 数据
    private float center_Y;                            // 中心线的高度
    private float radius;                              //半径
    private ArrayList<Region> regions = new ArrayList<>();  //区域存储
    private int select = 0;                            //选中的位置
    private CircularClick circularClick;               //点击监听
    private Paint.FontMetricsInt fontMetrics;               //字体测量

    public CircularView(Context context) {
        this(context, null);
    }

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by position 0 to 4 of the styleable, with the defaults used when one
        // is absent; the text size is taken in dp and converted to pixels below.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.circular_style);
        this.bgColor = array.getColor(0, Color.parseColor("#FFFFFF"));          // 背景颜色
        this.selectBgColor = array.getColor(1, Color.parseColor("#7B68EE"));    // 选中背景颜色
        this.tvColor = array.getColor(2, Color.parseColor("#000000"));          // 文字颜色
        this.selectTvColor = array.getColor(3, Color.parseColor("#FFFFFF"));    // 选中文字颜色
        this.tvSize = array.getInt(4, 16);                                      // 文字大小
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tvPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tvPaint.setTextSize(DisplayUtils.dpToPx(context, tvSize));
        tvPaint.setTextAlign(Paint.Align.CENTER);
        fontMetrics = mPaint.getFontMetricsInt();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Worked example for the radius below: a width of 1000 and three items give (1000 - 4 *
        // 50) / 3 / 2 ≈ 133.3, so the three diameters and four gaps fill the width exactly.
        center_Y = mHeight / 2.0f;
        //n个圆占的宽宽的一半 （用总宽去减掉 n个圆中间留出来(n+1)个x插值，必须大于默认 能放下n个圆） / n个圆的 / 2 一半
        radius = (mWidth - (data.length + 1) * INTERVAL) / data.length / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        // Regions are cleared and re-added in draw order, so list position i always matches
        // data[i].
        regions.clear();
        for (int i = 0; i < data.length; i++) {
            // Left edge of circle i is i + 1 gaps plus i diameters; with the example radius of
            // 133.3, i = 1 gives 100 + 266.7 = 366.7 and a centre at 500.
            float X = INTERVAL * (i + 1) + 2 * i * radius;
            // Only the index equal to select gets the highlight colours; an index outside
            // 0..length-1 leaves every circle in the normal colours.
            if (select == i) {
                mPaint.setColor(selectBgColor);
                tvPaint.setColor(selectTvColor);
            } else {
                tvPaint.setColor(tvColor);
                mPaint.setColor(bgColor);
            }
            canvas.drawCircle(X + radius, center_Y, radius, mPaint);      //画园
            Rect bounds = new Rect();
            mPaint.getTextBounds(data[i], 0, data[i].length(), bounds);
            canvas.drawText(data[i], X + radius, center_Y + (fontMetrics.bottom - fontMetrics.top), tvPaint);     //画字
            // The hit area is the circle's bounding square, so taps in its corners also count; the
            // gaps keep neighbouring squares from overlapping.
            Region region = new Region((int) X, (int) (center_Y - radius), (int) (X + 2 * radius), (int) (center_Y + radius));
            regions.add(region);//保存区域
        }
    }

    public void setData(String[] data) {
        this.data = data;
        // requestLayout recomputes the radius for the new item count, and invalidate redraws the
        // circles and rebuilds the hit regions.
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Only the finger lift is tested, and each region that contains the point reports
                // its index.
                for (int i = 0; i < regions.size(); i++) {
                    // A tap before setOnCircularClick is ignored.
                    if (regions.get(i).contains((int) event.getX(), (int) event.getY()) && circularClick != null) {
                        circularClick.click(i);
                    }
                }
                break;
        }
        // Returning true for every action, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this view so that ACTION_UP arrives.
        return true;
    }

    public void setOnCircularClick(CircularClick circularClick) {
        this.circularClick = circularClick;
    }

    //点击接口
    public interface CircularClick {
        void click(int position);
    }

    /**
     * 设置选中 记得刷新
     */
    public void setSelect(int select) {
        // Stores the index without a range check and only redraws; no layout pass is needed
        // because sizes don't change.
        this.select = select;
        invalidate();
    }
}
