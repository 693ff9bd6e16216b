/*
 * Hosts the night light settings: a row of three colors, a row of three modes and a container
 * showing the pane for the current mode. The DeviceItem comes from the arguments or, when absent,
 * is loaded through DeviceManager by the "extra_device_id" string; the activity finishes if the
 * manager is missing or returns no device. initModeFragments must run before any mode switch,
 * since it builds the manual, timer and auto-off panes and registers this class as their listener.
 * Color taps and the manual tap ask the device to change and update the screen only on success,
 * while timer and auto taps only swap the pane.
 */
package com.cydedex.ui.light;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;

@SuppressLint("ValidFragment")
public class LightSettingsFragment extends SwipeBackFragment implements View.OnClickListener, LightFragmentBase.OnDeviceUpdatedListener, NightLightTimerFragment.OnTimerModeListener
{

	/**
	 * Views for colors 0, 1 and 2, matching the indices changeColor sends and light_color stores.
	 */
	private View[] colorViews;

	/**
	 * Views for modes 0 (manual), 1 (timer) and 2 (auto-off); the position doubles as the index
	 * into modeFragments.
	 */
	private View[] modeViews;

	private Fragment[] modeFragments;

	private DeviceItem device;

	private ScrollView scrollView;
	/**
	 * Set only when the arguments carry no DeviceItem.
	 */
	private String deviceId;

	public static LightSettingsFragment newInstance(DeviceItem item)
	{
		LightSettingsFragment fragment = new LightSettingsFragment();

		Bundle args = new Bundle();
		args.putSerializable("device_item", item);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		device = (DeviceItem) getSerializableArg("device_item");
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_night_light_set, null);
	}

	@Override
	protected void initViews()
	{
		View lighWarmWhiteView = findView(R.id.ll_light_color_warm_white);
		View lighGreenView = findView(R.id.ll_light_color_green);
		View lightBlueView = findView(R.id.ll_light_color_blue);

		scrollView = (ScrollView) findView(R.id.scroll_layout);

		lighWarmWhiteView.setOnClickListener(this);
		lighGreenView.setOnClickListener(this);
		lightBlueView.setOnClickListener(this);

		colorViews = new View[] { lighWarmWhiteView, lighGreenView, lightBlueView };

		View manualView = findView(R.id.tv_light_mode_manual);
		View timerView = findView(R.id.tv_light_mode_timer);
		View autoView = findView(R.id.tv_light_mode_auto);

		manualView.setOnClickListener(this);
		timerView.setOnClickListener(this);
		autoView.setOnClickListener(this);

		modeViews = new View[] { manualView, timerView, autoView };
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		setTitleRes(R.string.txt_setting_item_night_light_settings);

		if (device == null) {
			deviceId = getStringArg("extra_device_id");
			DeviceManager deviceManager = DeviceManager.getInstance();
			if (deviceManager != null) {

				deviceManager.loadDevice(deviceId, new DeviceManager.DeviceCallback() {

					@Override
					public void onDevice(DeviceItem item)
					{

						// A null device closes the screen instead of building panes that would
						// read its fields.
						if (item != null) {
							device = item;
							initModeFragments();
						} else {
							finishActivity();
						}
					}
				});
			} else {
				finishActivity();
			}

		} else {
			initModeFragments();
		}
	}

	private void initModeFragments()
	{
		NightLightManualFragment manualFragment = new NightLightManualFragment();
		NightLightTimerFragment timerFragment = NightLightTimerFragment.newInstance(device);
		LightAutoOffFragment autoOffFragment = LightAutoOffFragment.newInstance(device);

		// Both panes report back here, so onDeviceUpdated keeps device in step with the changes
		// they make.
		timerFragment.setListener(this);
		autoOffFragment.setListener(this);

		modeFragments = new Fragment[] { manualFragment, timerFragment, autoOffFragment };

		showDeviceState();
	}

	private void showDeviceState()
	{
		updateColorSelection(device.light_color);
		switchMode(device.light_mode);
	}

	private void updateColorSelection(int colorIndex)
	{
		// An index outside 0 to 2 leaves the current highlight as it is.
		if ((colorIndex >= 0) && (colorIndex < modeViews.length)) {
			for (int i = 0; i < colorViews.length; i++) {
				colorViews[i].setSelected(i == colorIndex);
			}
		}
	}

	private void switchMode(int modeIndex)
	{
		// An out-of-range mode highlights nothing and leaves the container's pane in place.
		if ((modeIndex >= 0) && (modeIndex < modeViews.length)) {
			for (int i = 0; i < modeViews.length; i++) {
				modeViews[i].setSelected(i == modeIndex);
			}

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment nightLightFragment = modeFragments[modeIndex];
			// The same pane instance from modeFragments is reused on every switch to that mode.
			ft.replace(R.id.fl_light_mode_container, nightLightFragment).commit();

			// Only the timer pane gets this listener: when it reports its picker shown, the scroll
			// view jumps to the bottom so the picker is in view.
			if (modeIndex == 1) {
				((NightLightTimerFragment) nightLightFragment).setTimerListener(new NightLightTimerFragment.OnTimerModeListener() {

					@Override
					public void onTimePickerShown()
					{
						// Posting runs the scroll later on the UI thread rather than inside the
						// callback, so it can take in content laid out since.
						scrollView.post(new Runnable() {
							public void run()
							{
								scrollView.fullScroll(ScrollView.FOCUS_DOWN);
							}
						});
					}
				});
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.ll_light_color_warm_white:
				changeColor(0);
				break;
			case R.id.ll_light_color_green:
				changeColor(1);
				break;
			case R.id.ll_light_color_blue:
				changeColor(2);
				break;
			case R.id.tv_light_mode_manual:
				changeLightMode(0);
				break;
			case R.id.tv_light_mode_timer:
				// Timer and auto-off taps only show their pane; the auto-off pane itself sends
				// mode 2 when bound.
				switchMode(1);
				break;
			case R.id.tv_light_mode_auto:
				switchMode(2);
				break;
			default:
				break;
		}
	}

	private void changeColor(final int color)
	{
		// Picking the color already set sends nothing.
		if (color != device.light_color) {
			final Dialog dialog = DialogUtils.showLoadingDialogRes(activity, R.string.txt_wait_loading);
			DeviceManager.getInstance().setDeviceSetting(device, "light_color", color, new HttpCallbacks.ResultCallback() {
				@Override
				public void onResult(int result)
				{
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}

					// light_color and the highlight change only when the device accepts; a failure
					// shows the error message as a toast.
					if (ErrorCodes.isSuccessCode(result)) {
						device.light_color = color;
						updateColorSelection(color);
					} else {
						ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
					}
				}
			});
		}
	}

	private void changeLightMode(final int mode)
	{
		// For the current mode no request is made and the pane is simply shown again.
		if (mode != device.light_mode) {
			final Dialog dialog = DialogUtils.showLoadingDialogRes(activity, R.string.txt_wait_loading);
			DeviceManager.getInstance().setDeviceSetting(device, "light_mode", mode, new HttpCallbacks.ResultCallback() {
				@Override
				public void onResult(int result)
				{
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}

					if (ErrorCodes.isSuccessCode(result)) {
						device.light_mode = mode;
						switchMode(mode);
					} else {
						ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
					}
				}
			});
		} else {
			switchMode(mode);
		}
	}

	@Override
	public void onDeviceUpdated(DeviceItem deviceItem)
	{
		// Replaces the reference so changeColor and changeLightMode compare against what a pane
		// set; after the auto-off pane succeeds, light_mode is 2, so tapping manual sends a
		// request.
		device = deviceItem;
	}

	@Override
	public void onTimePickerShown()
	{
	}
}
