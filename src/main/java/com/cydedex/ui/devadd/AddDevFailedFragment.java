/*
 * Failure screen of the add-device flow. Its title comes from addType and its content from
 * errorCode in the StatusInfo it receives. A Wi-Fi failure shows the failed panel, and any other
 * code shows the empty-result panel, whose text is adjusted for accessory flows. Cancel leaves the
 * flow; retry either closes the activity or goes back to the add-device chooser.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

/**
 * Add device failed screen
 */
@SuppressLint("ValidFragment")
public class AddDevFailedFragment extends AddDevBaseFragment {
	protected View failedView;
	protected View emptyContentView;
	protected TextView cancelButton;
	protected TextView retryButton;
	
	public static AddDevFailedFragment newInstance(StatusInfo input) {
		Logger.trace();
		AddDevFailedFragment fragment = new AddDevFailedFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", input);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.devadd_fragment_failed, null);
	}

	@Override
	protected void initViews() {
		// Wireless and smart kit get their own titles. Every other addType, not only accessory,
		// gets the accessory title.
		if (statusInfo.isWireless()) {
			setTitleRes(R.string.title_adddev_add_wireless);
		} else if (statusInfo.isSmartKit()) {
			setTitleRes(R.string.title_adddev_add_smart_kit);
		} else {
			setTitleRes(R.string.title_adddev_add_accessory);
		}

		failedView = findView(R.id.ll_failed_content);
		emptyContentView = findView(R.id.ll_empty_content);
		cancelButton = (TextView) findView(R.id.btn_cancel);
		retryButton = (TextView) findView(R.id.btn_retry);
		
		
		cancelButton.setOnClickListener(clickListener);
		retryButton.setOnClickListener(clickListener);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// Uses views assigned in initViews, so initViews must run first. Only ERR_WIFI_FAIL picks
		// the failed panel; ERR_NULL, ERR_DEV_EMPTY and ERR_ACC_EMPTY all show the empty panel.
		if (statusInfo.errorCode == StatusInfo.ERR_WIFI_FAIL) {
			failedView.setVisibility(View.VISIBLE);
			emptyContentView.setVisibility(View.GONE);
		} else {
			failedView.setVisibility(View.GONE);
			emptyContentView.setVisibility(View.VISIBLE);
		}
		
		if (statusInfo.isAccessory()) {
			TextView tipTextView = (TextView) emptyContentView.findViewById(R.id.tv_empty_tip_1);
			TextView tipContentView = (TextView) emptyContentView.findViewById(R.id.tv_empty_tip_2);
			tipContentView.setVisibility(View.INVISIBLE);
			// With no device to attach an accessory to, cancel is hidden and the only action is
			// retry, relabeled OK.
			if (statusInfo.errorCode == StatusInfo.ERR_DEV_EMPTY) {
				tipTextView.setText(R.string.txt_adddev_failed_no_avail_dev);
				cancelButton.setVisibility(View.GONE);
				retryButton.setText(R.string.ok);
			} else if (statusInfo.errorCode == StatusInfo.ERR_ACC_EMPTY) {
				tipTextView.setText(R.string.txt_adddev_failed_no_accessory);
			}
		}
		
	}
	
	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_cancel:
				exitFlow();
				break;
			case R.id.btn_retry: {
				// An accessory flow started from device settings closes on retry. Any other flow
				// opens a new chooser built without arguments.
				if (statusInfo.isAccessory() && statusInfo.isOperationFromDevSet) {
					finishActivitySafely();
				} else {
					showOrHideFragment(new AddDeviceFragment(), true);
				}
				break;
			}
			}
		}
	};
}
