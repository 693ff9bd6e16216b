/*
 * Shows the icon and name of a scene mode identified by an int. setMode looks the name up in a
 * JSON list of ModeInfo entries kept in UserPrefs and picks the icon from the number alone, so
 * name and icon come from different sources. The attribute constructor reads the starting mode
 * from XML, and the saved-state hooks keep mMode inside a Bundle wrapping the parent state.
 */
package com.cydedex.support.widget.newdevicelist;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.support.prefs.UserPrefs;

import org.json.JSONArray;
import org.json.JSONException;

public class ModeView extends LinearLayout {

	private static final String STATE_MODE = "state_mode";

	private static final String STATE_PARENT = "state_parent";

	private int mMode = 0; 

	private ImageView mIv;

	private TextView mTv;

	public ModeView(Context context) {
		super(context);
		
		init(context);
	}

	public ModeView(Context context,
			android.util.AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init(context);
		
		TypedArray t = context.obtainStyledAttributes(attributeSet, R.styleable.ModeView);
		// Defaults to mode 1, which the icon switch in setMode shows as home.
		mMode = t.getInt(0, 1);
		t.recycle();
		
		this.setMode(mMode);
	}

	public ModeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init(Context context) {
		View view = inflate(context, R.layout.newdevicelist_layout_mode_view, this);
		mIv = (ImageView) view.findViewById(R.id.item_icon);
		mTv = (TextView) view.findViewById(R.id.item_name);
	}

	public int getMode() {
		return mMode;
	}
	 
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		
		// Expects the Bundle built by onSaveInstanceState; the parent state is restored first,
		// then setMode reruns the name lookup against the current prefs.
		Bundle bundle = (Bundle)state;
		Parcelable superstate = bundle.getParcelable(STATE_PARENT);
		super.onRestoreInstanceState(superstate);
		
		mMode =  bundle.getInt(STATE_MODE);
		
		this.setMode(mMode);
		
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		//begin bundle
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
		// The list is read on every call, so a renamed mode shows its new name the next time a
		// mode is set.
		String str_json = UserPrefs.getString("key_scene_mode_list", null);
		if(!TextUtils.isEmpty(str_json)){
			try {
				JSONArray jsonArray = new JSONArray(str_json);
				for (int i = 0; i < jsonArray.length(); i++) {
					ModeInfo info = new ModeInfo();
					info.fromJsonObj(jsonArray.getJSONObject(i));
					// The first entry whose mode_type matches wins; with no match, or if the JSON
					// fails to parse, the label keeps its previous text while the icon below is
					// still updated.
					if (mode == info.mode_type) {
						mTv.setText(info.mode_name);
						break;
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// Without a stored list the label shows the saved current scene name, or the away
			// string if none is saved, whatever the mode is.
			mTv.setText(UserPrefs.getString("key_current_scene_mode_name", getResources().getString(R.string.scene_mode_away)));
		}
		
		// 0: away, 1: home, 2: sleep, others: custom
		switch (mode) {
		case 0:
			mIv.setImageResource(R.drawable.selector_mode_away);
			break;
		case 1:
			mIv.setImageResource(R.drawable.selector_mode_home);
			break;
		case 2:
			mIv.setImageResource(R.drawable.selector_mode_sleep);
			break;
		default:
			mIv.setImageResource(R.drawable.selector_mode_custom);
			break;
		}
		setSelected(true);
		invalidate();
	}

}
