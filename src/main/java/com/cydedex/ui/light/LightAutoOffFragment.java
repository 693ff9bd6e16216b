/*
 * Offers three auto-off delays, 30, 60 and 120, for a night light and pushes the choice to the
 * device as light mode 2. onCreateView binds the three option views and highlights the one
 * matching device.light_off_after. Both the first bind and a click on a different option go
 * through sendOffAfter, which, only on success, writes mode 2 and the delay back into the shared
 * DeviceItem, moves the highlight and notifies the listener set through setListener.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LightAutoOffFragment extends LightFragmentBase implements View.OnClickListener
{
	/**
	 * The option views in ascending delay order; position i is the index updateSelectedOption
	 * compares against.
	 */
	private View[] offAfterViews;

	private DeviceItem device;
	
	private View rootView = null;
	
	private Context context =null;

	public static LightAutoOffFragment newInstance(DeviceItem device)
	{
		LightAutoOffFragment autoOffFragment = new LightAutoOffFragment();
		Bundle argument = new Bundle();
		argument.putSerializable("device_item", device);
		autoOffFragment.setArguments(argument);

		return autoOffFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		device = (DeviceItem) getSerializableArgument("device_item");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		context=getActivity();
		// The layout is inflated only on the first call and reused afterwards, but bindViews still
		// runs each time, re-finding the views and reattaching listeners.
		if(rootView==null) {
			rootView=inflater.inflate(R.layout.fragment_night_light_set_auto, null);
		}
		bindViews(rootView);
		return rootView;
	}

	private void bindViews(View v)
	{
		View turnOff30View = v.findViewById(R.id.tv_turn_off_after_30s);
		View turnOff60View = v.findViewById(R.id.tv_turn_off_after_60s);
		View turnOff120View = v.findViewById(R.id.tv_turn_off_after_120s);

		turnOff30View.setOnClickListener(this);
		turnOff60View.setOnClickListener(this);
		turnOff120View.setOnClickListener(this);

		offAfterViews = new View[] { turnOff30View, turnOff60View, turnOff120View };
		updateSelection();

		// When the device is not yet in mode 2, showing this pane switches it at once with its
		// stored delay; once that succeeds light_mode is 2, so later rebinds send nothing.
		if (2 != device.light_mode) {
			sendOffAfter(device.light_off_after);
		}
	}

	private void updateSelection()
	{
		updateSelectedOption(device.light_off_after);
	}

	private void updateSelectedOption(int offAfter)
	{
		int offItem;
		switch (offAfter) {
			case 30:
				offItem = 0;
				break;
			case 60:
				offItem = 1;
				break;
			case 120:
				offItem = 2;
				break;
			// Any other value falls back to the first view, so a stored 90 highlights the 30
			// option.
			default:
				offItem = 0;
				break;
		}
		for (int i = 0; i < offAfterViews.length; i++) {
			offAfterViews[i].setSelected(i == offItem);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.tv_turn_off_after_30s:
				// Clicking the option already in effect sends no request.
				if (30 != device.light_off_after) {
					sendOffAfter(30);
				}
				break;
			case R.id.tv_turn_off_after_60s:
				if (60 != device.light_off_after) {
					sendOffAfter(60);
				}
				break;
			case R.id.tv_turn_off_after_120s:
				if (120 != device.light_off_after) {
					sendOffAfter(120);
				}
				break;
			default:
				break;
		}
	}

	private void sendOffAfter(final int offAfter)
	{
		final Dialog dialog = DialogUtils.showLoadingDialogRes(context, R.string.txt_wait_loading);
		String json = buildRequestJson(2, offAfter);
		DeviceApi.setLightMode(device, json, new HttpCallbacks.ResultCallback() {
			@Override
			public void onResult(int result)
			{
				// The loading dialog is closed on success and failure alike.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (ErrorCodes.isSuccessCode(result)) {
					// Local state changes only after the device accepts, so a failure keeps the
					// old highlight and shows the error as a toast.
					device.light_mode = 2;
					device.light_off_after = offAfter;

					updateSelectedOption(offAfter);

					listener.onDeviceUpdated(device);
				} else {
					ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
				}
			}
		});
	}

	private String buildRequestJson(int mode, int offAfter)
	{
		// Yields, for example, {"light_mode":2,"light_off_after":60}; if a put throws, the error
		// is printed and the object is returned with the keys it already holds.
		JSONObject json = new JSONObject();

		try {
			json.put("light_mode", mode);
			json.put("light_off_after", offAfter);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}
}
