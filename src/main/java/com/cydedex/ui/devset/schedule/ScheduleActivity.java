/*
 * Loads the device named by the intent's id through DeviceManager and then shows a
 * ScheduleSetFragment built from the intent's schedule type and that device. A null manager or a
 * null device closes the activity instead.
 */
package com.cydedex.ui.devset.schedule;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.ui.activity.StandardActivity;

public class ScheduleActivity extends StandardActivity {

	private DeviceItem deviceItem;
	private SharingInfo sharingInfo = null;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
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

			        Intent intent = getIntent();
					// 添加日程
			        ScheduleSetFragment setFragment = ScheduleSetFragment.newInstance(intent.getIntExtra("schedule_type", -1), deviceItem);
					//如果有分享用户，则对分享用户进行设置
			        if (intent.hasExtra("share_info")) {
						// Sharing info is read only when the extra is present; without it, the
						// fragment gets no share info and sharingInfo stays null.
						sharingInfo = (SharingInfo)intent.getSerializableExtra("share_info");
						setFragment.setShareInfo(sharingInfo);
					}
					showOrHideFragment(setFragment, true);
				}
			});
		} else {
			finish();
		}
	}
}
