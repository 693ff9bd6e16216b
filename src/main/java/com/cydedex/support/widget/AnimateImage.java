/*
 * Cycles an image view through a list of drawable resources on a repeating TimerScheduler tick,
 * while remembering the image set from outside so it can be restored. Frames go through the
 * superSet* methods, which bypass the overridden setters; outside calls to setImageResource or
 * setImageDrawable replace the remembered original instead. startAnimation schedules the single
 * onTimerListener, stopAnimation cancels it, and detaching from the window releases the timer.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.cydedex.support.util.TimerScheduler;

/**
 * 循环播放图片
 *
 */
public class AnimateImage extends AppCompatImageView {

	private int [] mImageIds			= null;
	private int mCurrIndex 				= -1;
	private TimerScheduler mTimer 		= null;
	private OnAnimationStatusListener mOnAnimationStatusListener;
	private int mOrgResource 			= 0;
	private Drawable mOrgDrawable;

	public AnimateImage(Context context) {
		super(context);
		initView(context,null);
	}

	public AnimateImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context,attrs);
	}

	public AnimateImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context,attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		// Records whatever image the base constructor applied, for example from layout attributes,
		// as the original to restore.
		mOrgDrawable = getDrawable();
	}

	public void setImageResources(int [] ARR_IMG_IDS) {
		mImageIds = ARR_IMG_IDS;
		// The first frame is shown only when no original image exists; otherwise the original
		// stays until the first tick.
		if (mOrgResource == 0 && mOrgDrawable == null) {
			selectImageResource(0);
		}
	}

	public void startAnimation(long nTick) {
		startAnimation(nTick, false);
	}

	public void startAnimation(long nTick, boolean bResetImag) {
		if (mTimer == null) {
			mTimer = new TimerScheduler();
		}
		// Any task already registered for this listener is cancelled before scheduling again with
		// the new tick.
		if (mTimer.hasTask(onTimerListener)) {
			mTimer.cancel(onTimerListener);
		}

		// 重置循环选择图的开始位置;
		if (bResetImag) {
			selectImageResource(0);
		}

		mTimer.scheduleRepeating(onTimerListener, nTick);
		if (mOnAnimationStatusListener != null) {
			mOnAnimationStatusListener.onAnimationStart();
		}
	}

	public void stopAnimation() {
		stopAnimation(false);
	}

	public void stopAnimation(boolean bResetImag) {
		if (isRunning()) {
			mTimer.cancel(onTimerListener);
			if (bResetImag) {
				// The restore order is original drawable, then original resource, then frame 0.
				if (mOrgDrawable != null) {
					superSetImageDrawable(mOrgDrawable);
				} else if (mOrgResource != 0) {
					superSetImageResource(mOrgResource);
				} else {
					selectImageResource(0);
				}
			}
		}
		// onAnimationStop fires even when nothing was running.
		if (mOnAnimationStatusListener != null) {
			mOnAnimationStatusListener.onAnimationStop();
		}
	}

	public boolean isRunning() {
		return (mTimer != null && mTimer.hasTask(onTimerListener));
	}

	final TimerScheduler.TimerListener onTimerListener = new TimerScheduler.TimerListener() {

		@Override
		public void onTimer(int reason) {
			selectImageResource(mCurrIndex + 1);
		}
	};

	/**
	 * mCurrIndex starts at -1, so the first request for index 0 always loads. Indices past the end
	 * wrap: with 3 images, a tick at index 2 asks for 3, and 3 % 3 = 0. An unchanged index skips
	 * reloading, and a null or empty list does nothing.
	 */
	protected void selectImageResource(int nIndex) {
		// 循环选择图片
		if (	mImageIds == null ||
				1 > mImageIds.length) {
			return;
		}

		if (mImageIds.length <= nIndex) {
			nIndex = nIndex % mImageIds.length;
		}
		if (mCurrIndex != nIndex) {
			mCurrIndex = nIndex;
			superSetImageResource(mImageIds[mCurrIndex]);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();

		// 释放所有计时器;
		if (mTimer != null) {
			mTimer.cancelAll();
			// With the timer nulled, the next startAnimation builds a fresh one.
			mTimer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void setImageResource(int resId) {
		if (mOrgResource != resId) {
			mOrgResource = resId;
			mOrgDrawable = null;
		}

		superSetImageResource(resId);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (mOrgDrawable != drawable) {
			mOrgDrawable = drawable;
			mOrgResource = 0;
		}

		superSetImageDrawable(drawable);
	}

	/**
	 * Sets the image without touching mOrgResource or mOrgDrawable, which is why every frame
	 * change uses it.
	 */
	public void superSetImageResource(int resId) {
		super.setImageResource(resId);
	}

	public void superSetImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
	}

	public void setOnAnimationListener(OnAnimationStatusListener onAnimationStatusListener) {
		this.mOnAnimationStatusListener = onAnimationStatusListener;
	}

	public interface OnAnimationStatusListener{
		void onAnimationStart();
		void onAnimationStop();
    }
}
