/*
 * Lets the user view and change a camera's motion sensitivity and open the detection-area screen.
 * Each onResume reloads the device by id and moves the three-button selector to its
 * motion_sensitivity. Tapping a position other than the confirmed one sends it as
 * "motion_sensitivity" with the detection type. On success the new value becomes the confirmed
 * one; on failure the selector returns to the previous value. The sensitivity field holds the last
 * confirmed value, and deviceItem, filled by the load, is handed to ZoneDecPlayActivity when the
 * detection area row is tapped.
 */
package com.cydedex.ui.devset.zonedetection;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.ThreeButtonsView;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONException;
import org.json.JSONObject;

public class MotionDetectionFragment extends SwipeBackFragment implements View.OnClickListener, ThreeButtonsView.OnButtonClickListener{
	
	private ThreeButtonsView sensitivityButtons;
	private TextTextItemView detectionAreaItem;
	private Dialog loadingDialog;//先查询参数值，在显示
	private DeviceItem deviceItem = null;
	
	private String deviceId;
	/**
	 * The confirmed sensitivity, 0 until the first load succeeds; onClick compares taps against
	 * it.
	 */
	private int sensitivity = 0;
	private int detectionType;
	private int channelId;
	/**
	 * The argument keys written here must match the ones onCreate reads.
	 */
	public static MotionDetectionFragment newInstance(String deviceId,int detectionType,int channelId){
		MotionDetectionFragment inFragment = new MotionDetectionFragment();
		Bundle args = new Bundle();
		args.putString("extra_device_id", deviceId);
		args.putInt("type", detectionType);	
		args.putInt("EXTRA_CHANNEL_ID", channelId);
		inFragment.setArguments(args);
		return inFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceId = getArguments().getString("extra_device_id");
		detectionType = getArguments().getInt("type");
		channelId = getArguments().getInt("EXTRA_CHANNEL_ID");
		
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_motion_detection_settings, null);
	}

	@Override
	protected void initViews() {
		sensitivityButtons = (ThreeButtonsView)findView(R.id.tbv_motion_detection_setting);
		detectionAreaItem = (TextTextItemView)findView(R.id.item_detection_area);
		setListeners();

	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitleRes(R.string.txt_setting_item_zone_detection_setting);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loading in onResume means the value is fetched again each time the screen comes back to
		// the front, including after returning from the detection area screen.
		loadSensitivity();
	}


    public void setListeners() {
    	sensitivityButtons.setOnButtonClickListener(this);
    	detectionAreaItem.setOnClickListener(this);
    }
	public void loadSensitivity(){
		loadingDialog = DialogUtils.showLoadingDialog(getContext());
		DeviceApi.queryDevicesByIds(deviceId, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result, JSONObject object) {
				loadingDialog.dismiss();
				if(ErrorCodes.isSuccessCode(result)){
					try {
						// Only the first element of the "data" array is used; a parse error is
						// logged and leaves deviceItem unchanged, which on the first load is null
						// and leads to the error toast.
						JSONObject jsonObject = object.getJSONArray("data").getJSONObject(0);
						deviceItem = DeviceItem.createFromJson(jsonObject);						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(deviceItem != null){
						applySensitivity(deviceItem.motion_sensitivity);
					}else{
						ResourceHelper.showShortToastRes(R.string.errcode_100100107);
					}
				}else{
					ResourceHelper.showShortToastRes(R.string.errcode_100100107);
				}
			}
		});

	}
				
	/**
	 * The field and the selector are updated together so the next tap compares against what is
	 * shown.
	 */
	public void applySensitivity(int sensitivity){
		this.sensitivity = sensitivity;
		sensitivityButtons.setPosition(sensitivity);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.item_detection_area:
			// deviceItem is only set after a load succeeds, so before that it is passed here as
			// null.
			ZoneDecPlayActivity.start(getContext(),deviceItem);
			break;
		}
	}

	@Override
	public void onClick(final int position) {
		Logger.log("mSensitivity="+sensitivity);
		// Tapping the position that is already confirmed sends no request.
		if (sensitivity != position) {
			loadingDialog = DialogUtils.showLoadingDialog(activity);
			DeviceApi.setDeviceParamById(deviceId,
					detectionType,
					"motion_sensitivity",
					position,
					new HttpCallbacks.ResultCallback() {
						@Override
						public void onResult(int result) {
							loadingDialog.dismiss();
							if(ErrorCodes.isSuccessCode(result)) {
								applySensitivity(position);
								ResourceHelper.showShortToastRes(R.string.errcode_100100074);
							}else{
								ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
								// sensitivity still holds the old value here, because
								// applySensitivity(position) only runs on success, so this moves
								// the selector back.
								applySensitivity(sensitivity);
							}
						}
					});
		}
	}

}
