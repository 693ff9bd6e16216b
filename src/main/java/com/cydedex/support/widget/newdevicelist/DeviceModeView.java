/*
 * Shows an icon and label for one of three device-list modes: room, device or control. The int
 * mode drives setMode, which picks the matching string and selector drawable and marks the view
 * selected. The attribute constructor seeds the mode from XML, and the saved-state hooks carry it
 * across recreation inside a Bundle that also wraps the parent state. Touches make the parent stop
 * intercepting so this view keeps its gestures.
 */
package com.cydedex.support.widget.newdevicelist;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

public class DeviceModeView extends LinearLayout {

	public static final int DEVICE_MODE_ROOM = 0;

	public static final int DEVICE_MODE_DEVICE = 1;

	public static final int DEVICE_MODE_CONTROL = 2;

	private static final String STATE_MODE = "state_mode";

	private static final String STATE_PARENT = "state_parent";

	private String mText = "ROOM";

	private int mMode = 0;

	private ImageView mIv;

	private TextView mTv;

	private String[] mTexts = { "ROOM", "DEVICE", "CONTROL" };

	/**
	 * This constructor never calls setMode, so the inflated layout's own text and image stay until
	 * a caller sets a mode.
	 */
	public DeviceModeView(Context context) {
		super(context);

		init(context);
	}

	public DeviceModeView(Context context,
			android.util.AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init(context);

		TypedArray t = context.obtainStyledAttributes(attributeSet,
				R.styleable.DeviceModeView);
		// Index 0 of the DeviceModeView styleable; when the attribute is absent the mode is
		// DEVICE_MODE_ROOM.
		mMode = t.getInt(0, DEVICE_MODE_ROOM);
		this.setMode(mMode);
		Logger.d("===hello===" + mMode);
		t.recycle();
	}

	public DeviceModeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init(Context context) {
		View view = inflate(context, R.layout.newdevicelist_layout_device_mode_view, this);
		mIv = (ImageView) view.findViewById(R.id.iv);
		mTv = (TextView) view.findViewById(R.id.tv);
	}

	public int getMode() {
		return mMode;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {

		// The cast expects the state built by onSaveInstanceState below; the parent's state must
		// be unwrapped and passed up before the mode is reapplied.
		Bundle bundle = (Bundle) state;
		Parcelable superstate = bundle.getParcelable(STATE_PARENT);
		super.onRestoreInstanceState(superstate);

		mMode = bundle.getInt(STATE_MODE);

		this.setMode(mMode);

	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// begin bundle
		Parcelable parcel = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putParcelable(STATE_PARENT, parcel);
		bundle.putInt(STATE_MODE, mMode);

		return bundle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// 请求上层ScrollView不接受我的touch事件，防止上层下滑该View消失
		getParent().requestDisallowInterceptTouchEvent(true);

		return super.onTouchEvent(event);
	}

	public void setMode(int mode) {
		mMode = mode;
		switch (mode) {
		case DEVICE_MODE_ROOM:
			mTv.setText(R.string.device_mode_room);
			mIv.setImageResource(R.drawable.icon_device_mode_room_selector);
			break;
		case DEVICE_MODE_DEVICE:
			mTv.setText(R.string.device_mode_device);
			mIv.setImageResource(R.drawable.icon_device_mode_device_selector);
			break;
		case DEVICE_MODE_CONTROL:
			mTv.setText(R.string.device_mode_control);
			mIv.setImageResource(R.drawable.icon_device_mode_control_selector);
			break;
		// An unknown mode is still stored in mMode but leaves the current text and icon unchanged.
		default:
			break;
		}
		// Always selected, so the selector drawables show their selected state for every mode.
		setSelected(true);
		invalidate();
	}
}
