/*
 * Lays out and paints a horizontal time axis and maps between pixel offsets and milliseconds. The
 * zoom is a scale that counts sections per day. setStretchScale picks a TimeGrade and a section
 * width, and createDrawingCache then draws one tick tile that a repeating shader paints along the
 * axis. onDraw keeps an off-screen bitmap three times the view width and repaints it through
 * drawCanvas only when the scroll leaves that window or a setter has called resetCache. drawCanvas
 * layers the tiled ticks, the labels from TimeIterator, the coloured slice bars found by binary
 * search and the clip rectangle, all positioned by the shared layout from getDrawInfo.
 */
package com.cydedex.support.widget.timeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class TimeAxisController {

    public static final int DEF_TEXT_COLOR          = 0xff7f7f7f;
    public static final int DEF_LINE_COLOR          = 0xff7f7f7f;
    public static final int DEF_SECTION_COLOR       = 0xffefeff4;
    public static final int DEF_SECTION_HEIGHT      = 12;
    public static final int DEF_SECTION_WIDTH       = 180;
    public static final int DEF_LINE_HEIGHT         = 62;
    public static final float DEF_LINE_HEIGHT_RATE  = 0.3f;

    /**
     * Equals 2880, so the ONE_MIN grade (1440 sections a day) can stretch to twice the default
     * section width.
     */
    public static final float MAX_SCALE             = gradeToScale(TimeGrade.ONE_MIN) * 2;

    ///////////////////////////////////////////////////////////////////////////
    // private
    ///////////////////////////////////////////////////////////////////////////

    private final int    BITMAP_WIDTH_TIMES      = 3;
    /**
     * Seconds in a day; as milliseconds it is divided by the pixel width of a whole day to get
     * milliseconds per pixel.
     */
    private final long   DAY_SECONDS             = 1 * 24 * 60 * 60;
    private final long   DAY_MILLI_SECONDS       = DAY_SECONDS * 1000;

    private Context     mContext = null;
    // text
    private int         mTextSize       = 0;
    private Paint       mTextPaint;

    // line and area color
    private int         mTimeAxisLineColor = DEF_LINE_COLOR;
    private int         mTextColor      = DEF_TEXT_COLOR;
    private int         mSectionColor   = DEF_SECTION_COLOR;
    // line and area size
    private int         mSectionHeight  = DEF_SECTION_HEIGHT;
    private int         mLongLineHeight = DEF_LINE_HEIGHT;
    /**
     * Short ticks are 30 percent of the long tick height, truncated: 62 gives 18. The constructor
     * derives it again after reading the long height.
     */
    private int         mShortLineHeight= (int)(mLongLineHeight * DEF_LINE_HEIGHT_RATE);

    private Paint       mLinePaint;
    private Paint       mFillBgPaint;
    private Paint       mSelBgPaint;

    /**
     * Together with mSectionWidth this defines the zoom: scale = gradeToScale(mTimeGrade) *
     * mSectionWidth / mDefSectionWidth. Both keep their null and zero values until setStretchScale
     * runs.
     */
    private TimeGrade mTimeGrade = null;
    private int      mSectionWidth   = 0;
    private int      mDefSectionWidth= DEF_SECTION_WIDTH;

    ///////////////////////////////////////////////////////////////////////////
    // const value & controller
    ///////////////////////////////////////////////////////////////////////////

    // time grade
    enum TimeGrade{
        /**
         * Each nativeInt equals the constant's ordinal; the constructor turns attribute ints into
         * grades by indexing TimeGrade.values().
         */
        ONE_DAY(0), HALF_DAY(1), FOUR_HOUR(2), TWO_HOUR(3), ONE_HOUR(4), HALF_HOUR(5), QUAR_HOUR(6), FIVE_MIN(7), TWO_MIN(8), ONE_MIN(9);

        final int nativeInt;

        TimeGrade(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }

    private long        mBeginTime      = 0l;
    private long        mEndTime        = 0l;
    // 12小时制、24小时制切换
    private boolean     mIs12Hour       = true;
    // 时间轴拉伸 scale 范围
    private float       mMinScale       = 1;                        // grarde #one_day
    private float       mMaxScale       = MAX_SCALE;
    // 离线时间段
    final List<List<TimeSliceItem>> mTimeRegion = new ArrayList<List<TimeSliceItem>>();
    // 剪辑时间段
    private TimeSliceItem    mClipTimeRegion;
    // 时间轴滑动Content绘制Bitmap缓存
    private int         mCacheStart     = 0;
    private int         mCacheWidth     = 0;
    private Bitmap      mCacheBitmap    = null;
    private Canvas      mCacheCanvas    = new Canvas();

    ///////////////////////////////////////////////////////////////////////////
    // tools
    ///////////////////////////////////////////////////////////////////////////

    public TimeAxisController(Context cnt, AttributeSet attrs) {
        mContext = cnt;
        if (attrs != null) {
            // Attributes are read by index. With a null attrs nothing below runs, so no grade or
            // section width exists until setStretchScale is called.
            TypedArray attr = mContext.obtainStyledAttributes(attrs, R.styleable.TimeAxisView);
            try {
                mTextColor          = attr.getColor(1, DEF_LINE_COLOR);
                mTimeAxisLineColor  = attr.getColor(2, DEF_LINE_COLOR);
                mSectionColor       = attr.getColor(3, DEF_SECTION_COLOR);
                mSectionHeight      = (int)attr.getDimension(9, DEF_SECTION_HEIGHT);
                mDefSectionWidth     = (int)attr.getDimension(8, DEF_SECTION_WIDTH);
                mLongLineHeight     = (int)attr.getDimension(7, DEF_LINE_HEIGHT);
                mShortLineHeight    = (int)(mLongLineHeight * DEF_LINE_HEIGHT_RATE);
                mIs12Hour           = attr.getBoolean(5, mIs12Hour);
                // Defaults to 12 units of the one_dip dimension.
                mTextSize           = attr.getDimensionPixelSize(6, (int)(minDimension(mContext) * 12));

                // visual grade scale
                int minGrade        = attr.getInt(10, TimeGrade.ONE_DAY.ordinal());
                int maxGrade        = attr.getInt(11, TimeGrade.ONE_MIN.ordinal());
                // The range is set before the default scale because setStretchScale clamps against
                // it. The defaults give a range of 1 to 1440 and a starting scale of 288
                // (FIVE_MIN).
                setScaleRange(gradeToScale(TimeGrade.values()[minGrade]), gradeToScale(TimeGrade.values()[maxGrade]));
                // default scale level
                int defGrade        = attr.getInt(12, TimeGrade.FIVE_MIN.ordinal());
                setStretchScale(gradeToScale(TimeGrade.values()[defGrade]));
            } finally {
                attr.recycle();
            }
        }
    }

    /**
     * Orders the pair so that begin is not after end. Only a change of begin resets the cache,
     * since mEndTime is only stored and returned here.
     */
    public void setTimeRange(long beginTime, long endTime) {
        mEndTime = Math.max(beginTime, endTime);
        beginTime = Math.min(beginTime, endTime);
        if (mBeginTime != beginTime) {
            mBeginTime = beginTime;
            resetCache();
        }
    }

    /**
     * Returns the live list, so edits made through it do not call resetCache.
     */
    public List<List<TimeSliceItem>> getRegionOfftime() {
        return mTimeRegion;
    }

    // 将区间加入成员
    public void setRegionOfftime(List<List<TimeSliceItem>> regions) {
        // Empty input clears and resets only when there was something to clear. Otherwise empty
        // inner lists are skipped, the rest are added by reference, and the cache is always reset.
        if (TextUtil.isListEmpty(regions)) {
            if (!mTimeRegion.isEmpty()) {
                mTimeRegion.clear();
                resetCache();
            }
        } else {
            mTimeRegion.clear();
            for (List<TimeSliceItem> region : regions) {
                if (!TextUtil.isListEmpty(region)) {
                    mTimeRegion.add(region);
                }
            }
            resetCache();
        }
    }

    public void addRegionOfftime(List<TimeSliceItem> region) {
        if (!TextUtil.isListEmpty(region)) {
            mTimeRegion.add(region);
            resetCache();
        }
    }

    public void setClipRegionTime(TimeSliceItem clipTimeRegion) {
        this.mClipTimeRegion = clipTimeRegion;
        resetCache();
    }

    public void removeClipTimeRegion() {
        mClipTimeRegion = null;
        resetCache();
    }

    // 水平拉伸 scale 最小倍数和最大倍数，内部调用
    public void setScaleRange(float minScale, float maxScale) {
        // A pair outside 1..MAX_SCALE, or one where min is not below max, is ignored and the old
        // range stays.
        if (1 <= minScale && minScale < maxScale && maxScale <= MAX_SCALE) {
            mMinScale = minScale;
            mMaxScale = maxScale;
        }
    }

    public PointF getScaleRange() {
        return new PointF(mMinScale, mMaxScale);
    }

    // 水平拉伸 scale
    public boolean setStretchScale(float stretchScale) {
        // The clamped scale is split into a grade and a section width. For example, scale 400 with
        // a default width of 180 gives FIVE_MIN (288) and width 400 * 180 / 288 = 250.
        boolean ret = true;

        if (stretchScale < mMinScale) {
            stretchScale = mMinScale;
        }
        if (mMaxScale < stretchScale) {
            stretchScale = mMaxScale;
        }

        // 发生等级变化时更新mSectionWidth的值
        TimeGrade grade = scaleToGrade(stretchScale);
        int width = (int)(stretchScale * mDefSectionWidth / gradeToScale(grade));
        // A width change of up to 1 px within the same grade skips the tile rebuild, and the
        // method returns false to tell the caller nothing changed.
        if (mTimeGrade != grade || 1 < Math.abs(mSectionWidth - width)) {
            mTimeGrade = grade;
            mSectionWidth = width;

            // update cache bitmap
            createDrawingCache();
        } else {
            ret = false;
        }
        return ret;
    }

    public float getStretchScale() {
        // Inverts setStretchScale: 288 * 250 / 180 = 400.
        return gradeToScale(mTimeGrade) * mSectionWidth / mDefSectionWidth;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public long positionToTime(int right){
        // Uses milliseconds per pixel: at FIVE_MIN with 180 px sections, 300000 ms / 180 is about
        // 1666.7, so pixel 90 is 150000 ms after mBeginTime.
        return mBeginTime + (long)(right * milliTimeByWidth());
    }

    public int timeToPosition(long time){
        // Integer division by the same factor truncates toward zero, so a round trip through
        // positionToTime can lose part of a pixel.
        return (int)((time - mBeginTime) / milliTimeByWidth());
    }

    ///////////////////////////////////////////////////////////////////////////
    // drawing
    ///////////////////////////////////////////////////////////////////////////

    protected int mPaddingLeft  = 0;
    protected int mPaddingRight = 0;

    public void setPadding(int left, int right) {
        mPaddingLeft  = left;
        mPaddingRight = right;
    }

    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public int getPaddingRight() {
        return mPaddingRight;
    }

    // Only drawing time axis, not draw text and other none time axis.
    private boolean mIsOnlyContentVisible = false;
    public void setTimeAxisScrollOnlyContentVisible(boolean bShow) {
        mIsOnlyContentVisible = bShow;
        createDrawingCache();
    }

    ///////////////////////////////////////////////////////////////////////////
    // draw
    ///////////////////////////////////////////////////////////////////////////

    public void onDraw(Canvas canvas, int scrollX, int width) {
        if (0 < width) {
            // Content pixel shown at the view's left edge once the left padding is removed.
            int begin = scrollX - getPaddingLeft();
            // A cache hit needs a bitmap whose window starts at or before begin and, as checked
            // below, ends at or after begin + width.
            boolean useCache = mCacheBitmap != null && mCacheStart <= begin;
            // A new view width discards the cache. mCacheWidth is assigned after resetCache
            // because resetCache sets it to zero.
            if (width * BITMAP_WIDTH_TIMES != mCacheWidth) {
                resetCache();
                mCacheWidth = width * BITMAP_WIDTH_TIMES;
                useCache = false;
            } else if (mCacheStart + mCacheWidth < begin + width) {
                useCache = false;
            }

            if (!useCache) {
                if (mCacheBitmap == null) {
                    // The bitmap is created lazily at the content height from getDrawInfo; a
                    // reused bitmap is cleared to transparent instead.
                    mCacheBitmap = Bitmap.createBitmap(mCacheWidth, getDrawInfo().height, Bitmap.Config.ARGB_8888);
                    mCacheCanvas.setBitmap(mCacheBitmap);
                } else {
                    mCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
                // update window
                mCacheStart = begin - (mCacheWidth - width) / 2;
                // draw content position is zero left.
                final int saveCount = mCacheCanvas.save();
                drawCanvas(mCacheCanvas, mCacheStart, mCacheWidth);
                mCacheCanvas.restoreToCount(saveCount);
            }
            // draw time axis
            canvas.drawBitmap(mCacheBitmap, mCacheStart - begin, 0, null);
        }
    }

    // 重绘Canvas，scrollX代表画布Canvas的起始位置，width代表时间轴的宽度
    // 以下操作中包含对translate的操作，并没有进行对应的restore
    private void drawCanvas(Canvas canvas, final int scrollX, int width) {
        // scrollX is negative when the cache window reaches left of content pixel 0. The canvas
        // then shifts right so pixel 0 lands at x = -begin, and begin is clamped to 0.
        int begin = scrollX;
        if (begin < 0) {
            canvas.translate(-begin, 0);
        }
        begin = Math.max(begin, 0);
        int saveCount = canvas.save();

        int secWidth  = mSectionWidth;
        // Pixel width of one whole day: section width times sections per day.
        int rvWidth   = secWidth * ((int)gradeToScale(mTimeGrade));    // 实际绘制区域Grade宽度

        // start one section before the visible one
        int pos = begin % rvWidth / secWidth - 1;
        int left = begin % rvWidth % secWidth + secWidth;

        int right  = width + (secWidth + left);          // 起始指向pos前一个，结束指向最后一个

        // The shader tiles are anchored to the translated origin, so every tile edge, where the
        // long tick is, falls on a section start.
        canvas.translate(-left, 0);

        // draw section
        canvas.drawPaint(mOneScalePaint);

        TimeIterator iter = new TimeIterator(mTimeGrade, pos);
        // Labels are centre-aligned on each section's long tick. The loop runs secWidth + left
        // past the width to cover partial sections, and the iterator wraps past midnight, so pos
        // -1 is labelled 23:55 at FIVE_MIN.
        for (int i = 0; i < right; i += secWidth) {
            canvas.drawText(iter.toString(mIs12Hour), i, getDrawInfo().textTop, getTextPaint());
            iter.next();
        }
        // Undoes only the translate(-left). The earlier shift for a negative begin stays, so x = 0
        // is now content pixel begin for the bars below.
        canvas.restoreToCount(saveCount);

        if(!mTimeRegion.isEmpty()) {
            double milliTimeByWidth = milliTimeByWidth();
            // Millisecond window of the strip being drawn, counted from content pixel 0. Slice
            // times are turned into x with the inverse factor minus begin.
            long beginTime = (long)(begin * milliTimeByWidth);
            long endTime = beginTime + (long)(right * milliTimeByWidth);
            // draw time region
            for (List<TimeSliceItem> regin : mTimeRegion) {
                drawTimeRegion(canvas, regin, beginTime, endTime, begin);
            }
        }

        if (mClipTimeRegion != null) {
            double milliTimeByWidth = milliTimeByWidth();
            long beginTime = (long)(begin * milliTimeByWidth);
            // Draws the clip only when it overlaps the strip's time window. It spans the full
            // content height, with its left edge clamped to 0.
            if (mClipTimeRegion.start < beginTime + (long)(milliTimeByWidth * right)
                    && beginTime < mClipTimeRegion.end) {
                double wByMilli = 1.0 / milliTimeByWidth();
                float left1 = (float)(mClipTimeRegion.start * wByMilli - begin);
                float right1 = (float)(mClipTimeRegion.end * wByMilli - begin);
                canvas.drawRect(Math.max(left1, 0), 0, right1, getDrawInfo().height, getClipPaint());
            }
        }
    }

    // region begin or after begin
    private void drawTimeRegion(Canvas canvas, List<TimeSliceItem> region, long beginTime, long endTime, final int scrollOffsetLeft) {
        if (region == null || region.size() <= 0) {
            return;
        }

        // Index of the first slice overlapping the window, or -1. The loop stops at the first
        // slice that no longer overlaps, which relies on the list's time order. The shared paint
        // is recoloured for each slice.
        int index = beginIndex(region, beginTime, endTime);
        if (0 <= index) {
            Paint paint = getSelBgPaint();
            double wByMilli = 1.0 / milliTimeByWidth();
            for (; index < region.size(); ++index) {
                TimeSliceItem ri = region.get(index);
                if (endTime <= ri.start || ri.end <= beginTime) {
                    break;
                } else {
                    paint.setColor(ri.color);
                    float left = (float)(ri.start * wByMilli - scrollOffsetLeft);
                    float right = (float)(ri.end * wByMilli - scrollOffsetLeft);
                    // Bars fill the section band at the top of the content.
                    canvas.drawRect(Math.max(left, 0), getDrawInfo().sectionTop, right, getDrawInfo().sectionTop + mSectionHeight, paint);
                }
            }
        }
    }

    private void resetCache() {
        // Every setter that changes what is drawn calls this, so the next onDraw builds a new
        // bitmap.
        if(mCacheBitmap != null && !mCacheBitmap.isRecycled()) {
            mCacheBitmap.recycle();
        }
        // clear old cache info.
        mCacheStart = 0;
        mCacheWidth = 0;
        mCacheBitmap = null;
    }

    private void createDrawingCache() {
        // Rebuilds the single-section tile: the filled section band on top, then the ticks below
        // it.
        resetCache();

        if (mOneScaleBitmap != null) {
            mOneScaleBitmap.recycle();
        }

        DrawInfo info = getDrawInfo();
        mOneScaleBitmap = Bitmap.createBitmap(mSectionWidth, info.height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mOneScaleBitmap);

        Paint p = getTimeAxisLinePaint();
        canvas.drawRect(0, info.sectionTop, mSectionWidth, info.sectionTop + mSectionHeight, getFillBgPaint());

        for (int i = 1; i < 5; ++i) {
            // Integer fifths of the section: width 180 gives minor ticks at 36, 72, 108 and 144,
            // each covering the lower half of the long tick's length.
            float x = mSectionWidth * i / 5;
            canvas.drawLine(x, info.sectionTop + mSectionHeight + mLongLineHeight / 2, x, info.sectionTop + mSectionHeight + mLongLineHeight, p);
        }
        // The full-length tick at x = 0 marks the section start that the labels centre on.
        canvas.drawLine(0, info.sectionTop + mSectionHeight, 0, info.sectionTop + mSectionHeight + mLongLineHeight, p);

        // The tile repeats in both directions and is as tall as the content, so one drawPaint
        // covers the whole strip.
        BitmapShader oneScaleShader = new BitmapShader(mOneScaleBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mOneScalePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mOneScalePaint.setShader(oneScaleShader);
    }

    ///////////////////////////////////////////////////////////////////////////
    // tool
    ///////////////////////////////////////////////////////////////////////////

    public int calcContentHeight() {
        return getDrawInfo().height;
    }

    private int defaultTextMargin() {
        return (int)(minDimension(mContext) * 2);
    }

    // 一个宽度对应多少个毫秒
    private double milliTimeByWidth() {
        // Milliseconds in a day divided by the day's pixel width: 86400000 / (288 * 180) is about
        // 1666.7.
        return (double) DAY_MILLI_SECONDS / (gradeToScale(mTimeGrade) * mSectionWidth);
    }

    /**
     * Divides a grade's width into a per-grade number of parts. The part is returned only when it
     * is at least 8 one_dip units, otherwise Float.MAX_VALUE. For example, 180 at FIVE_MIN gives
     * 36.
     */
    private float caclMinLineSpace(TimeGrade grade, float minGradeWidth) {
        // if line space smaller than 8dp, then not to draw short line
        int splite = 0;
        switch (grade) {
            case ONE_HOUR: {
                splite = 4;
            } break;
            case TWO_MIN: {
                splite = 4;
            } break;
            case TWO_HOUR: {
                splite = 4;
            } break;
            case FOUR_HOUR: {
                splite = 4;
            } break;
            case FIVE_MIN: {
                splite = 5;
            } break;
            default: {
                splite = 3;
            } break;
        }
        float space = ( minGradeWidth / splite );
        final float minSpace = minDimension(mContext) * 8;
        return (minSpace <= space) ? space : Float.MAX_VALUE;
    }

    ///////////////////////////////////////////////////////////////////////////
    // lazy load
    ///////////////////////////////////////////////////////////////////////////

    // Draw context by per width at one scale
    private Paint mOneScalePaint;
    private Bitmap mOneScaleBitmap;

    private class DrawInfo{
        public DrawInfo(int _height, int _textTop) {
            height  = _height;
            textTop = _textTop;

            longLineTop = 0;
            shortLineTop = 0;
        }
        public int height;
        public int sectionTop;
        public int textTop;
        public int longLineTop;
        public int shortLineTop;
    }

    private DrawInfo mDrawInfo = null;

    /**
     * Height is recomputed on every call so the content-only flag takes effect. The offsets and
     * textTop are fixed on the first call from the values at that moment. With text height 16,
     * margin 2, long tick 62 and section 12 the height is 92.
     */
    private DrawInfo getDrawInfo() {
        final Paint.FontMetrics fontMetrics = getTextPaint().getFontMetrics();
        int textHeight = (int)(fontMetrics.bottom - fontMetrics.top);
        int contentTotalHeight;
        if (mIsOnlyContentVisible) {
            contentTotalHeight = mSectionHeight;
        } else {
            contentTotalHeight = textHeight + defaultTextMargin() + mLongLineHeight + mSectionHeight;
        }

        if (null == mDrawInfo) {
            mDrawInfo = new DrawInfo(contentTotalHeight, (int)(-fontMetrics.top));

            mDrawInfo.sectionTop        = 0;
            mDrawInfo.longLineTop       = mDrawInfo.sectionTop + mSectionHeight;
            mDrawInfo.shortLineTop      = mDrawInfo.sectionTop + mSectionHeight + mShortLineHeight / 2;
            // Puts the text baseline below the long ticks plus the margin, offset by the font's
            // ascent.
            mDrawInfo.textTop          += mDrawInfo.longLineTop + mLongLineHeight + defaultTextMargin();
        } else {
            mDrawInfo.height = contentTotalHeight;
        }

        return mDrawInfo;
    }

    private Paint getTextPaint() {
        if (mTextPaint == null) {
            mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setColor(mTextColor);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setStrokeWidth(1);
        }
        return mTextPaint;
    }

    private Paint getTimeAxisLinePaint() {
        if(mLinePaint == null){
            mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mLinePaint.setAntiAlias(true);
            mLinePaint.setColor(mTimeAxisLineColor);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(mContext.getResources().getDimension(R.dimen.time_axis_scroll_line_width));
        }
        return mLinePaint;
    }

    private Paint getFillBgPaint(){
        if(mFillBgPaint == null){
            mFillBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mFillBgPaint.setAntiAlias(true);
            mFillBgPaint.setColor(mSectionColor);
            mFillBgPaint.setStyle(Paint.Style.FILL);
            mFillBgPaint.setStrokeWidth(2);
        }
        return mFillBgPaint;
    }

    private Paint getSelBgPaint(){
        if(mSelBgPaint == null){
            mSelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mSelBgPaint.setAntiAlias(true);
            mSelBgPaint.setStyle(Paint.Style.FILL);
            mSelBgPaint.setStrokeWidth(2);
        }
        return mSelBgPaint;
    }

    private Paint mClipPaint;
    private Paint getClipPaint(){
        if(mClipPaint == null){
            mClipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mClipPaint.setAntiAlias(true);
            mClipPaint.setStyle(Paint.Style.FILL);
            mClipPaint.setStrokeWidth(2);
            // The clip colour comes from BrandConfig.getSignatureCode().
            mClipPaint.setColor(BrandConfig.getSignatureCode());
        }
        return mClipPaint;
    }

    ///////////////////////////////////////////////////////////////////////////
    // static
    ///////////////////////////////////////////////////////////////////////////

    static float gradeToScale(TimeGrade grade) {
        float scale = 1;
        switch (grade) {
            case HALF_DAY:      scale = 2;      break;
            case FOUR_HOUR:     scale = 6;      break;
            case TWO_HOUR:      scale = 12;     break;
            case ONE_HOUR:      scale = 24;     break;
            case HALF_HOUR:     scale = 48;     break;
            case QUAR_HOUR:     scale = 96;     break;
            case FIVE_MIN:      scale = 288;    break;
            case TWO_MIN:		scale = 720;	break;
            case ONE_MIN:       scale = 1440;   break;
            default:            break;
        }
        return scale;
    }

    /**
     * Picks the largest grade whose scale does not exceed the input: 400 gives FIVE_MIN, and
     * anything below 2 gives ONE_DAY.
     */
    static TimeGrade scaleToGrade(float scale) {
        TimeGrade grade;
        if(1440 <= scale){
            grade = TimeGrade.ONE_MIN;
        }else if (720 <= scale) {
            grade = TimeGrade.TWO_MIN;
        }else if (288 <= scale){
            grade = TimeGrade.FIVE_MIN;
        }else if (96 <= scale){
            grade = TimeGrade.QUAR_HOUR;
        }else if (48 <= scale){
            grade = TimeGrade.HALF_HOUR;
        }else if (24 <= scale) {
            grade = TimeGrade.ONE_HOUR;
        } else if (12 <= scale) {
            grade = TimeGrade.TWO_HOUR;
        } else if (6 <= scale) {
            grade = TimeGrade.FOUR_HOUR;
        } else if (2 <= scale) {
            grade = TimeGrade.HALF_DAY;
        } else {
            grade = TimeGrade.ONE_DAY;
        }
        return grade;
    }

    /**
     * Returns -1 for an empty list or when no slice overlaps [beginTime, endTime).
     */
    static int beginIndex(List<TimeSliceItem> items, long beginTime, long endTime) {
        return TextUtil.isListEmpty(items) ? -1
                : beginIndexIn(items, 0, items.size() - 1, beginTime, endTime);
    }

    /**
     * After finding an overlapping slice it searches [first, mid] again to find the earliest one.
     * For slices 0-10, 20-30 and 40-50 with the window [25, 45), mid 1 overlaps, the recursion
     * moves past slice 0, and it returns 1.
     */
    static int beginIndexIn(List<TimeSliceItem> items, int first, int last, long beginTime, long endTime){
        int index = -1;
        while (first <= last) {
            int mid = (first + last) / 2;
            TimeSliceItem midVal = items.get(mid);
            if(endTime <= midVal.start){
                last = mid - 1;
            }else if(midVal.end <= beginTime) {
                first = mid + 1;
            }else{
                index = (first != mid) ? beginIndexIn(items, first, mid, beginTime, endTime) : mid;
                break;
            }
        }
        return index;
    }

    private static float mMinDimension = -1;

    /**
     * The value is cached statically from the first context passed in and serves as the per-dp
     * unit for sizes.
     */
    public static float minDimension(Context cnt){
        if (mMinDimension < 0) {
            mMinDimension = cnt.getResources().getDimension(R.dimen.one_dip);
        }
        return mMinDimension;
    }

    // inc & dec time from begin to end (don't contain end)
    @SuppressLint("DefaultLocale")
    static class TimeIterator {
        private int count;      // sign for time fragment size
        private int step;       // minutes per time fragment

        private int curHour = 0;
        private int curMin = 0;

        public TimeIterator(TimeGrade grade) {
            // is minute step can divised by 24 hour with no remains
            this.count = (int)gradeToScale(grade);
            // Minutes per section, for example 1440 / 288 = 5 at FIVE_MIN.
            this.step = 24 * 60 / count;
        }

        /**
         * pos may be negative; -1 moves the start back one step across midnight.
         */
        public TimeIterator(TimeGrade grade, int pos) {
            this(grade);
            if (0 != pos) {
                addMinutes(pos * this.step);
            }
        }

        public int size() {return count;}

        @Override
        public String toString(){
            return toString(true);
        }

        /**
         * The 12-hour form shows hour 0 as 12AM, hour 12 as 12PM and hour 13 as 01PM.
         */
        public String toString(boolean is12Hour){
            String value;
            if (is12Hour) {
                if (curHour <= 0) {
                    value = String.format("%02d:%02dAM", 12, curMin);
                } else if (curHour < 12) {
                    value = String.format("%02d:%02dAM", curHour, curMin);
                } else if (curHour == 12) {
                    value = String.format("%02d:%02dPM", 12, curMin);
                } else {
                    value = String.format("%02d:%02dPM", curHour - 12, curMin);
                }
            } else {
                value = String.format("%02d:%02d", curHour, curMin);
            }
            return value;
        }

        // not contain 24:00
        public boolean next() {
            return addMinutes(step);
        }

        // returns false when the hour wrapped around the day
        private boolean addMinutes(int deltaMin) {
            boolean isTime = false;
            if(60 <= deltaMin){
                curMin  += (deltaMin % 60);
                curHour += (deltaMin / 60);
            }else if (0 <= deltaMin) {
                curMin += deltaMin;
            }else{
                // For an exact hour such as -60, the minute reaches 60 and the hour drops by 2,
                // and the carry below makes the net change one hour.
                curMin  += 60 - ((-deltaMin) % 60);
                curHour -= ((-deltaMin) / 60 ) + 1;
            }

            if(60 <= curMin){
                curMin -= 60;
                curHour += 1;
            }
            if(24 <= curHour){
                curHour %= 24;
            }else if (curHour < 0) {
                curHour = (24 - (-curHour)% 24);
                curHour = curHour == 24 ? 0 : curHour;
            }else{
                isTime = true;
            }
            return isTime;
        }
    }
}
