/*
 * Draws a list of strings as evenly spaced, centre-aligned labels on the view's vertical midline.
 * getPaintCache measures the widest string once and stores it in mCache together with the step
 * between labels. Only setStrings clears that cache, so a size change after the first draw keeps
 * the old spacing.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class TxtArrayView extends View {

	/**
	 * Chooses whether the width or the height is the length the labels are spread over.
	 */
	protected boolean mHorizontal = true;

	protected List<String> mStrings = null;

	private Paint mPaint = null;

	private CacheInfo mCache = null;

	private int mTextSize = 35;

	private int mTextColor = 0xff000000;

	private class CacheInfo {
		int txtSize = 0;
		int distance = 0;
	}

	public TxtArrayView(Context context) {
		this(context, null);
	}

	public TxtArrayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TxtArrayView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if (null != attrs) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.cydedex);
			// Reads indices 3 and 4 of R.styleable.cydedex, so that order must hold.
			mTextSize = array.getDimensionPixelSize(3, mTextSize);
			mTextColor = array.getColor(4, mTextColor);
			array.recycle();
		}
	}

	public void setStrings(String[] strings) {
		if (!TextUtil.isArrayEmpty(strings)) {
			// Copies into a new list, so the reference check in the list overload always passes
			// and the cache is reset.
			ArrayList<String> temp = new ArrayList<String>();
			for (String s : strings) {
				temp.add(s);
			}
			setStrings(temp);
		} else {
			mStrings = null;
			mCache = null;
			invalidate();
		}
	}

	public void setStrings(List<String> strings) {
		// Passing the same list object again is ignored, so edits made to that list keep the old
		// cache.
		if (mStrings != strings) {
			mStrings = strings;
			mCache = null;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int width = getWidth() - left - getPaddingRight();
		int height = getHeight() - top - getPaddingBottom();

		if ((null != mStrings) && (width > 0) && (height > 0)) {
			// getPaintCache must run before mPaint is used, because it creates the paint through
			// getTxtPaint.
			CacheInfo cache = getPaintCache(mHorizontal ? width : height);

			for (int i = 0; i < mStrings.size(); i++) {

				// Text is centred on x, so placing the first centre at txtSize / 2 puts the widest
				// label's left edge at 0.
				canvas.drawText(mStrings.get(i), cache.distance * (i) + cache.txtSize / 2, top + height / 2, mPaint);
			}
		}

	}

	private Paint getTxtPaint() {
		if (null == mPaint) {
			mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(mTextSize);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setStrokeWidth(1);
		}
		return mPaint;
	}

	private CacheInfo getPaintCache(int size) {
		if ((null == mCache) && !TextUtil.isListEmpty(mStrings)) {
			mCache = new CacheInfo();
			mCache.distance = size / mStrings.size();

			for (String s : mStrings) {
				Rect bound = new Rect();
				getTxtPaint().getTextBounds(s, 0, s.length(), bound);
				if (mCache.txtSize < bound.width()) {
					mCache.txtSize = bound.width();
				}
			}

			if (2 <= mStrings.size()) {
				// Widens the step so the last label ends at the far edge: (n - 1) * step becomes
				// size - txtSize. Example: size 600, four labels and a widest text of 60 px give a
				// step of 150 + 30 = 180, with centres at 30, 210, 390 and 570.
				mCache.distance += (mCache.distance - mCache.txtSize) / (mStrings.size() - 1);
			}
		}

		return mCache;
	}

}
