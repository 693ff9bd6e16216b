/*
 * Hosts one schedule editor for a device and saves its result to the server. Once the device has
 * loaded, the intent's edit flag picks either ScheduleAddFragment, for adding an entry, or
 * ScheduleLimitFragment, for deleting existing ones. Both fragments receive the intent's slices
 * and sharing info. The toolbar's right button asks the fragment for its edited slices; if there
 * are any, it sends them through DeviceApi.setUserSchedule and returns them to the caller on
 * success.
 */
package com.cydedex.ui.devset.schedule;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.ScheduleUtil;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.io.Serializable;
import java.util.List;

public class ScheduleEditActivity extends CustomToolbarActivity {

	protected DeviceItem deviceItem;
	protected int scheduleType;
	protected boolean isEdit;
	protected Fragment contentFragment;
	
	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		
		setContentView(R.layout.activity_container_save_cancel);
		
		scheduleType = getIntent().getIntExtra("schedule_type", -1);
		// A missing flag counts as true, which opens the add editor.
		isEdit = getIntent().getBooleanExtra("edit_isedit", true);
		
		DeviceManager mgr = DeviceManager.getInstance();
		if (mgr != null) {
			mgr.loadDevice(getIntentExtraId(), new DeviceManager.DeviceCallback() {
				@Override
				public void onDevice(final DeviceItem item) {
					if (item != null) {
						deviceItem = item;
					} else {
						finish();
						return;
					}

			        initContentFragment();
			        showCustomToolbar();
				}
			});
		}
	}

	@Override
	protected void onLeftClick() {
		finish();
	}
	
	@Override
	protected void onRightClick() {
		List<List<TimeSliceItem>> slices = null;
		SharingInfo share = null;
		if (isEdit) {
			// Both casts rely on initContentFragment having chosen the fragment type from the same
			// isEdit value.
			ScheduleAddFragment limitFragment = (ScheduleAddFragment) contentFragment;
			slices = limitFragment.getEditedSlices();
			share = limitFragment.getShareInfo();
			// In add mode, null means no repeat day was chosen, so the user is told and the screen
			// stays open.
			if (slices == null) {
				ResourceHelper.showShortToastRes(R.string.tip_device_set_notify_schedule_seldate_tip);
				return;
			}
		} else {
			ScheduleLimitFragment limitFragment = (ScheduleLimitFragment) contentFragment;
			slices = limitFragment.getEditedSlices();
			share = limitFragment.getShareInfo();
		}
		
		// Only the limit editor reaches here with null, meaning no day was cleared, so nothing is
		// sent.
		if (slices == null) {
			// edit not changed, just close
			finish();
		} else {
			saveSchedule(share, slices);
		}
	}
	
	private void initContentFragment() {
		List<List<TimeSliceItem>> intentSlices = (List<List<TimeSliceItem>>) getIntent().getSerializableExtra("schedule_data");
		SharingInfo mShareInfo = (SharingInfo)getIntent().getSerializableExtra("share_info");
		if (isEdit) {
			ScheduleAddFragment addFragment = ScheduleAddFragment.newInstance(scheduleType, deviceItem);
			// Slices and sharing info are set on the fragment objects before the transaction is
			// committed, so they are in place when the fragment builds its views.
			addFragment.setTimeSlices(intentSlices);
			addFragment.setSharingInfo(mShareInfo);
			contentFragment = addFragment;
		} else {
			List<List<TimeSliceItem>> limitSlices = (List<List<TimeSliceItem>>)getIntent().getSerializableExtra("schedule_limit");
			ScheduleLimitFragment limitFragment = ScheduleLimitFragment.newInstance(scheduleType, deviceItem);
			limitFragment.setSlices(intentSlices, limitSlices);
			limitFragment.setShareInfo(mShareInfo);
			contentFragment = limitFragment;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.fragment_content, contentFragment);
        ft.commit();
	}
	
	private void saveSchedule(final SharingInfo mShareInfo, final List<List<TimeSliceItem>> slices) {
		final Dialog loadingDialog = DialogUtils.showLoadingDialog(this);
		String json = ScheduleUtil.toJsonArray(this, slices);
		// The user id is sent only for a shared schedule; otherwise null goes in its place.
		DeviceApi.setUserSchedule(deviceItem, mShareInfo != null ? mShareInfo.user_id : null, 
				scheduleType, json, new HttpCallbacks.ResultCallback() {
			
			@Override
			public void onResult(int errorCode) {
				// The loading dialog is dismissed on both success and failure.
				loadingDialog.dismiss();
				if (ErrorCodes.isSuccessCode(errorCode)) {
					// 保存成功后回传结果
					Intent result = new Intent();
					// The cast requires the slice list to be a Serializable implementation; the
					// caller receives the saved slices under the result extra.
					result.putExtra("result", (Serializable) slices);
					setResult(RESULT_OK, result);
					finish();
				} else {
					// On failure the screen stays open, so the user can try again.
					ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(errorCode));
				}
			}
		});
	}

	@Override
	protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
		return ActivityTransition.TransitionMode.FADE;
	}
}
