/*
 * Starts the playback activities for a device, passing the device, channel, play type and an
 * optional start time as intent extras. launch and launchWithBackFlag fill in defaults and share
 * their checks and extras with launchCloud. launchCloudFlash and launchSingle build simpler
 * intents for their own activities.
 */
package com.cydedex.ui.media.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.CameraPlayCloudFlashActivity;
import com.cydedex.ui.media.multichannel.MultiCameraPlayActivity;
import com.cydedex.ui.media.multichannel.SingleCameraPlayActivity;

public class MediaLauncher {

	/**
	 * Defaults to play type 0, no start time, and returning to live.
	 */
	public static void launch(Context context, DeviceItem devItem, int channel){
		launch( context, devItem, channel, 0, 0);
	}

	public static void launch(Context context, DeviceItem devItem, int channel, int type, long playTime){
		launchWithBackFlag( context, devItem, channel, type, playTime, true);
	}

	public static void launchWithBackFlag(Context context, DeviceItem devItem, int channel, int type,long playTime, boolean isBackToLive) {
		if (devItem == null)
			return;
		// Nothing starts unless capacity 0 is valid or the item is a group.
		if (devItem.isFuncCapacityValid(0) || devItem.isGroup()) {
			Intent channelIntent ;
			// Example: a new-platform NVR with type 0 opens MultiCameraPlayActivity, while the
			// same NVR with type 2, or any older device, opens CameraPlayActivity.
			if((devItem.isNewPlatformDevice() && (devItem.isNvr()||devItem.isGroup())) && type == 0)
				channelIntent = new Intent(context, MultiCameraPlayActivity.class);
			else channelIntent = new Intent(context, CameraPlayActivity.class);
			channelIntent.putExtra("device_item", devItem);
			channelIntent.putExtra("device_channel", channel);
			channelIntent.putExtra("play_type", type);
			channelIntent.putExtra("extra_back_to_live", isBackToLive);
			// extra_jump_from_main is 1 only for type 2 and 0 for every other type.
			if (type == 2){
				Logger.log("op_report","1111:");
				channelIntent.putExtra("extra_jump_from_main",1);

			}else {
				Logger.log("op_report","0000:");
				channelIntent.putExtra("extra_jump_from_main",0);
			}
			// NEW_TASK lets a non-Activity context, such as the application, start the screen.
			channelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A playTime of 0 leaves start_time out instead of sending 0.
			if (playTime != 0)
				channelIntent.putExtra("start_time", playTime);
			context.startActivity(channelIntent);
			// Reached only after the activity has been started; resets the stored home popup time
			// to 0.
			UserPrefs.putInt("key_show_home_main_popup_time", 0);
		}
	}

	/**
	 * 云存播放
	 */
	public static void launchCloud(Context context, DeviceItem devItem, int channel, int type,long playTime,int playWay, boolean isBackToLive) {
		if (devItem == null)
			return;
		if (devItem.isFuncCapacityValid(0) || devItem.isGroup()) {
			Intent channelIntent ;
			if((devItem.isNewPlatformDevice() && (devItem.isNvr()||devItem.isGroup())) && type == 0)
				channelIntent = new Intent(context, MultiCameraPlayActivity.class);
			else channelIntent = new Intent(context, CameraPlayActivity.class);
			channelIntent.putExtra("device_item", devItem);
			channelIntent.putExtra("device_channel", channel);
			channelIntent.putExtra("play_type", type);
			// Same as launchWithBackFlag, apart from the added cloud_play_type extra.
			channelIntent.putExtra("cloud_play_type", playWay);
			channelIntent.putExtra("extra_back_to_live", isBackToLive);
			if (type == 2){
				Logger.log("op_report","1111:");
				channelIntent.putExtra("extra_jump_from_main",1);

			}else {
				Logger.log("op_report","0000:");
				channelIntent.putExtra("extra_jump_from_main",0);
			}
			channelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (playTime != 0)
				channelIntent.putExtra("start_time", playTime);
			context.startActivity(channelIntent);
			UserPrefs.putInt("key_show_home_main_popup_time", 0);
		}
	}

	/**
	 * 云闪回预览
	 * @param context
	 * @param devItem
	 * @param channel
	 * @param playTime
	 */
	public static void launchCloudFlash(Context context, DeviceItem devItem, int channel, long playTime, long fileId) {
		// Unlike the other launchers, there is no capacity check and no NEW_TASK flag, so context
		// must be able to start activities by itself. fileId is stored under the end_time key.
		if(devItem != null){
			Intent intent;
			intent = new Intent(context, CameraPlayCloudFlashActivity.class);
			intent.putExtra("device_item", devItem);
			intent.putExtra("device_channel", channel);
			if (playTime != 0)
				intent.putExtra("start_time", playTime);

			if (fileId != 0)
				intent.putExtra("end_time", fileId);

			context.startActivity(intent);
		}
	}
	
	public static void launchSingle(Activity context, DeviceItem devItem, int channel, int type, long playTime, int requestCode) {
		if (devItem == null)
			return;
		if (devItem.isFuncCapacityValid(0) || devItem.isGroup()) {
			Intent channelIntent = new Intent(context, SingleCameraPlayActivity.class);
			channelIntent.putExtra("device_item", devItem);
			channelIntent.putExtra("device_channel", channel);
			channelIntent.putExtra("play_type", type);
			if (playTime != 0)
				channelIntent.putExtra("start_time", playTime);
			// The result comes back to the activity's onActivityResult with requestCode; no
			// back-to-live or jump extras are sent.
			context.startActivityForResult(channelIntent,requestCode);
		}
	}

}
