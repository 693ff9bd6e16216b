package com.cydedex.support.widget.playview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Image shown in place of a play view, such as a snapshot or a blurred frame. It measures like
 * YuvPlayView, so the picture keeps the size the video will have.
 */
public class YuvImgView extends ImageView {

	private float 		mViewRatio 		= 16.f / 9.f;
	private boolean 	mIsFullScreen 	= false;

	public YuvImgView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Width divided by height. Ratios outside (0, 10) are ignored.
	 */
	public void setViewRatio(float ratio) {
		if (0 < ratio && ratio < 10 && ratio != mViewRatio) {
			mViewRatio = ratio;
			requestLayout();
		}
	}

	public void setFullscreen(boolean fullscreen) {
		if (mIsFullScreen != fullscreen) {
			mIsFullScreen = fullscreen;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		if (mIsFullScreen) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			w = dm.widthPixels;
			h = dm.heightPixels;
		} else if (specModeWidth == MeasureSpec.EXACTLY && specModeHeight != MeasureSpec.EXACTLY) {
			int cH = (int) (w / mViewRatio);
			if (specModeHeight == MeasureSpec.UNSPECIFIED || cH < h) {
				h = cH;
			}
		} else if (specModeHeight == MeasureSpec.EXACTLY && specModeWidth != MeasureSpec.EXACTLY) {
			int cW = (int) (h * mViewRatio);
			if (specModeWidth == MeasureSpec.UNSPECIFIED || cW < w) {
				w = cW;
			}
		} else if (specModeWidth == MeasureSpec.AT_MOST && specModeHeight == MeasureSpec.AT_MOST) {
			// Shrunk to fit the box while keeping the ratio.
			int cH = (int) (w / mViewRatio);
			if (cH < h) {
				h = cH;
			} else {
				w = (int) (h * mViewRatio);
			}
		}

		setMeasuredDimension(w, h);
	}
}
