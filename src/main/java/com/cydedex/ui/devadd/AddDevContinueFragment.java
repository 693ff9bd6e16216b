/*
 * Screen after an add succeeds, where the user can finish or add more. A stepper picks how many
 * devices, bounded by the loaded device's channel count. Continuing stores that number in
 * totalDeviceCount and opens Wi-Fi setup with the same StatusInfo.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.DeviceManager;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

/**
 * add device complete successfully
 */
@SuppressLint("ValidFragment")
public class AddDevContinueFragment extends AddDevBaseFragment {
	private View finishButton;
	private View continueButton;
	private View plusButton;
	private View minusButton;
	private TextView countView;
	/**
	 * Starts at 1. Minus never takes it below 1, and plus never above maxCount.
	 */
	private int count = 1;
	/**
	 * Filled asynchronously from the channel count of the device named by statusInfo.devId. Until
	 * that callback delivers a device it stays 0, so plus has no effect.
	 */
	private int maxCount;

	public static AddDevContinueFragment newInstance(StatusInfo input) {
		Logger.trace();
		AddDevContinueFragment fragment = new AddDevContinueFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", input);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DeviceManager.getInstance().loadDevice(statusInfo.devId, new DeviceManager.DeviceCallback() {
			@Override
			public void onDevice(DeviceItem item) {
				if (item != null) {
					maxCount = item != null ? item.channelCount() : 16;
				}
			}
		});
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.devadd_fragment_continue_ipc, null);
	}

	@Override
	protected void initViews() {
		finishButton = findView(R.id.btn_finish);
		continueButton = findView(R.id.btn_continue);
		plusButton = findView(R.id.iv_plus);
		minusButton = findView(R.id.iv_minus);
		countView = (TextView) findView(R.id.tv_count);
		
		countView.setText(""+count);
		
		finishButton.setOnClickListener(clickListener);
		continueButton.setOnClickListener(clickListener);
		plusButton.setOnClickListener(clickListener);
		minusButton.setOnClickListener(clickListener);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

	}

	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_finish:{
				exitFlow();
			}
				break;
			case R.id.iv_minus:{
				if (1 < count) {
					count--;
					countView.setText(""+count);
				}
			}
				break;
			case R.id.iv_plus:
				if (count < maxCount) {
					count++;
					countView.setText(""+count);
				}
				break;
			case R.id.btn_continue:
				// The count goes into the shared StatusInfo before it is passed on. For example,
				// with maxCount 4, three taps of plus from 1 give 4, and a fourth tap is ignored.
				statusInfo.totalDeviceCount = count;
				showOrHideFragment(WifiConfigFragment.newInstance(statusInfo), true);
				break;
			}
		}
	};
	
}
