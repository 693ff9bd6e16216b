/*
 * Stretches a header image inside a list: the image view passed to setParallaxImageView grows
 * while the user drags down past the top, shrinks as the list scrolls, and animates back to its
 * rest height over 300 ms on release. Bounds are fixed at the first layout: rest height is three
 * quarters of the screen, and the maximum is the drawable's height fitted to the view's width,
 * times the zoom ratio. Touch overscroll resizes the image before the list itself may overscroll.
 */
package com.cydedex.support.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cydedex.support.util.DisplayUtils;

public class ParallaxScollListView extends ListView implements AbsListView.OnScrollListener {
	private ImageView mImageView;

	/**
	 * Read only at the first layout; the default 0 and anything up to 1.0 mean no zoom, so set it
	 * before the view is first laid out.
	 */
	private double mZoomRatio;

	public static final double ZOOM_X2 = 2.0;
	public static final double NO_ZOOM = 1.0;
	
	/**
	 * Both stay -1 until the first layout; mImageViewHeight at -1 is what lets initViewsBounds run
	 * its body exactly once.
	 */
	private int mDrawableMaxHeight = -1;
	private int mImageViewHeight = -1;
	private int mDefaultImageViewHeight = 0;

	private OnRefreshListener mRefreshListener;

	public ParallaxScollListView(Context context) {
		super(context);
		init(context);
	}

	public ParallaxScollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ParallaxScollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Example: a 1000×800 drawable in a 500-pixel-wide view gives ratio 2.0 and a fitted height of
	 * 400, or 800 with zoomRatio 2.0. The image view must be set and hold a drawable before the
	 * first layout.
	 */
	private void initViewsBounds(double zoomRatio) {
		if (mImageViewHeight == -1) {
			mImageViewHeight = mDefaultImageViewHeight;

			double ratio = (double) mImageView.getDrawable().getIntrinsicWidth() / mImageView.getWidth();
			mDrawableMaxHeight = (int) (mImageView.getDrawable().getIntrinsicHeight() / ratio * (zoomRatio > 1.0 ? zoomRatio : 1.0));
		}
	}

	public void init(Context context) {
		// Integer maths multiplies before dividing, so a 1920-pixel screen gives 1440.
		mDefaultImageViewHeight = DisplayUtils.getScreenHeight(getContext()) * 3/4;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		initViewsBounds(mZoomRatio);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		View imageParentView = (View)mImageView.getParent();
		int top  = imageParentView.getTop();
		// Shrinks a stretched image by how far its parent has scrolled above the top padding,
		// never below rest height: height 1600, padding 0 and top -100 give 1500. Laying the
		// parent out at top 0 keeps it pinned while the image shrinks.
		if (top < getPaddingTop() && mImageView.getHeight() > mImageViewHeight) {
			mImageView.getLayoutParams().height = Math.max((mImageView.getHeight() - getPaddingTop() + top), mImageViewHeight);
			imageParentView.layout(imageParentView.getLeft(), 0, imageParentView.getRight(), imageParentView.getHeight());
			mImageView.requestLayout();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchListener.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,
    		int scrollX, int scrollY,
    		int scrollRangeX, int scrollRangeY,
    		int maxOverScrollX, int maxOverScrollY,
    		boolean isTouchEvent) {

    	return scrollByListener.overScrollBy(deltaX, deltaY,
                scrollX, scrollY,
                scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY,
                isTouchEvent)
                || super.overScrollBy(deltaX, deltaY,
                scrollX, scrollY,
                scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY,
                isTouchEvent);
    }

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setParallaxImageView(ImageView iv) {
		mImageView = iv;
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	
	private interface OnOverScrollByListener {
		public boolean overScrollBy(int deltaX,
				int deltaY,
				int scrollX,
				int scrollY,
				int scrollRangeX,
				int scrollRangeY,
				int maxOverScrollX,
				int maxOverScrollY,
				boolean isTouchEvent);
	}

	private interface OnTouchEventListener {
		public void onTouchEvent(MotionEvent event);
	}

	private OnOverScrollByListener scrollByListener = new OnOverScrollByListener() {
		public boolean overScrollBy(int deltaX, int deltaY,
				int scrollX, int scrollY,
				int scrollRangeX, int scrollRangeY,
				int maxOverScrollX, int maxOverScrollY,
				boolean touchEvent) {
			// Handles only touch overscroll while the image is within its maximum. A drag down
			// grows it by half of deltaY, capped at the maximum, so 1440 with deltaY -40 gives
			// 1460, and returns false so the list overscrolls too; otherwise a stretched image
			// shrinks by the full delta, floored at rest height, and true makes overScrollBy skip
			// the list's own overscroll.
			if (mImageView.getHeight() <= mDrawableMaxHeight && touchEvent) {
				if (deltaY < 0) {
					if (mImageView.getHeight() - deltaY/2 >= mImageViewHeight) {
						mImageView.getLayoutParams().height = mImageView.getHeight() - deltaY/2 < mDrawableMaxHeight ? mImageView.getHeight() - deltaY/2 : mDrawableMaxHeight;
						mImageView.requestLayout();
					}
				} else {
					if (mImageView.getHeight() > mImageViewHeight) {
						mImageView.getLayoutParams().height = (mImageView.getHeight() - deltaY > mImageViewHeight) ? (mImageView.getHeight() - deltaY) : mImageViewHeight;
						mImageView.requestLayout();
						return true;
					}
				}
			}
			return false;
		}
	};

	private OnTouchEventListener touchListener = new OnTouchEventListener() {
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			// Acts only on release with the image stretched; the 50-pixel test is on the image's
			// top in window coordinates, and mRefreshListener is used without a null check, so it
			// must be set first.
			if (event.getAction() == MotionEvent.ACTION_UP && mImageViewHeight < mImageView.getHeight()) {
				ResetAnimimation localResetAnimation = new ResetAnimimation(mImageView, mImageViewHeight);
				localResetAnimation.setDuration(300L);
				mImageView.startAnimation(localResetAnimation);
				int[] location = new int[2];
				mImageView.getLocationInWindow(location);
				if (location[1] > 50) {
					mRefreshListener.onPullDownToRefresh();
				}
			}
		}
	};
	
	public void setZoomRatio(double zoomRatio) {
		this.mZoomRatio = zoomRatio;
	}

	public interface OnRefreshListener {
		public void onPullDownToRefresh();
		public void onPullUpToRefresh();
	}

	/**
	 * Interpolated time 0 restores the height captured at construction and 1 gives the target:
	 * from 1600 to 1440, extraHeight is -160, so at 0.5 the height is 1520.
	 */
	public class ResetAnimimation extends Animation {
		View mView;
		int originalHeight;
		int extraHeight;
		int targetHeight;

		protected ResetAnimimation(View v, int targetHeight) {
			this.mView = v;
			this.targetHeight = targetHeight;
			this.originalHeight = this.mView.getHeight();
			this.extraHeight = this.targetHeight - originalHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			mView.getLayoutParams().height = (int) (targetHeight - extraHeight * (1.0F - interpolatedTime));
			mView.requestLayout();
		}
	}
}
