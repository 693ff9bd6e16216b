/*
 * Wraps a bottom-anchored PopupWindow that holds a brightness SeekBarView. The constructor
 * inflates the content once and fixes its container height. The value setters pass straight
 * through to the seek bar, and seek bar changes are forwarded to the listener set here. show
 * creates a PopupWindow only when none exists, and the window's dismiss callback clears it so the
 * next show can build another.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;

import com.cydedex.R;

public class BackLightSetPopupWnd {

	private Context mContext;
	private View 	mParentView ,mCurrentView;
	private int     windowHeight;
	private PopupWindow mPopupWnd;
	private SeekBarView mSeekBarBright;
	private OnValueChangedListener mOnValueChangedListener;

	/**
	 * <pre>
	 * 创建带背光亮度调节的popup window
	 * @param context 上下文
	 * @param parentView popup window的显示依托视图
	 * @param windowHeight
	 * </pre>
	 */
	public BackLightSetPopupWnd(Context context, View parentView, int windowHeight) {
		mContext = context;
		mParentView = parentView;
		this.windowHeight = windowHeight;
		initView();
	}

	/**初始化控件*/
	private void initView() {
		LayoutInflater inflator = LayoutInflater.from(mContext);
		mCurrentView = inflator.inflate(R.layout.media_popup_back_light_set, null);
		RelativeLayout rlc = (RelativeLayout) mCurrentView.findViewById(R.id.window_container);
		// The view is inflated without a parent, so these are the params parsed from the layout,
		// and the container must sit inside a LinearLayout there for this cast to hold; its height
		// is then forced to windowHeight.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rlc.getLayoutParams();
		layoutParams.height = windowHeight;
		rlc.setLayoutParams(layoutParams);

		mSeekBarBright = (SeekBarView) mCurrentView.findViewById(R.id.seekbar_bright);
		mSeekBarBright.setOnValueChangedListener(new SeekBarView.OnValueChangedListener() {
			@Override
			public void onValueChanged(int value) {
				// The outer listener is read on every change, so it can be set or replaced after
				// construction.
				if (mOnValueChangedListener != null) {
					mOnValueChangedListener.onValueChanged(value);
				}
			}
		});
	}

	/**
	 * <pre>
	 * 设置进度条的最小值
	 * @param minValue [0, maxValue)  [大于等于0，小于maxValue)
	 * </pre>
	 */
	public void setMinValue(int minValue) {
		if (mSeekBarBright != null) {
			mSeekBarBright.setMinValue(minValue);
		}
	}

	/**
	 * <pre>
	 * 设置进度条的最大值
	 * @param maxValue minValue+1 ~ ~ [最小值加1, N]
	 * </pre>
	 */
	public void setMaxValue(int maxValue) {
		if (mSeekBarBright != null) {
			mSeekBarBright.setMaxValue(maxValue);
		}
	}

	/**
	 * <pre>
	 * 设置进度条当前值
	 * @param progress  minValue ~ maxValue [最小值，最大值]
	 * </pre>
	 */
	public void setValue(int progress) {
		if (mSeekBarBright != null) {
			mSeekBarBright.setValue(progress);
		}
	}

	/**
	 * <pre>
	 * 设置进度条拖动监听事件
	 * @param listener
	 * </pre>
	 */
	public void setOnValueChangedListener(OnValueChangedListener listener) {
		mOnValueChangedListener = listener;
	}


	/**显示popup window*/
	public void show() {
		// A call while a window exists does nothing, and without an anchor view nothing is shown.
		if (mPopupWnd != null || mParentView == null) {
			return;
		}

		mPopupWnd = new PopupWindow(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A focusable window with a background drawable lets an outside touch or the back key
		// dismiss it, which then clears mPopupWnd through the listener below.
		mPopupWnd.setFocusable(true);
		mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
		mPopupWnd.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				mPopupWnd = null;
			}
		});
		try {
			mPopupWnd.showAtLocation(mParentView, Gravity.BOTTOM, 0, 0);
		} catch (Exception e) {
			// If showing fails, the reference is dropped so a later show can try again.
			e.printStackTrace();
			mPopupWnd = null;
		}
	}

	/**popup window是否正在显示*/
	public boolean isShowing(){
		return mPopupWnd != null && mPopupWnd.isShowing();
	}

	/**关闭popup window*/
	public void dismiss(){
		// Dismissing runs the same dismiss listener, so mPopupWnd is null afterwards.
		if (mPopupWnd != null && mPopupWnd.isShowing()) {
			mPopupWnd.dismiss();
		}
	}

	public interface OnValueChangedListener {
		void onValueChanged(int value);
	}

}
