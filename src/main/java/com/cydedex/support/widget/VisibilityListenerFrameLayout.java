/*
 * Wraps FrameLayout so that every call to setVisibility is passed on to an optional listener after
 * the base class applies it. The listener gets the requested value even when it matches the
 * current one, and it hears only about calls made through this method.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VisibilityListenerFrameLayout extends FrameLayout {
	private VisibilityListener	mVisibilityListener;

	public VisibilityListenerFrameLayout(Context context) {
		super(context);
	}
	public VisibilityListenerFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public VisibilityListenerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	public void setVisibilityListener(VisibilityListener visibilityListener) {
		mVisibilityListener = visibilityListener;
	}
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (mVisibilityListener != null) {
			mVisibilityListener.onVisibilityChanged(visibility);
		}
	}
	public interface VisibilityListener {
		void onVisibilityChanged(int visibility);
	}
}
