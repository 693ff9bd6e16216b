/*
 * Opens the camera play screen in landscape, with ZoneDetectionFragment as its content. start
 * passes the device with play type 0, and the NEW_TASK flag lets it be launched from a
 * non-activity context. setPlayType, which overrides the parent hook, builds the fragment and adds
 * play_type 0, the intent's call_state (default 0) and the current channel to its arguments before
 * showing it.
 */
package com.cydedex.ui.devset.zonedetection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.media.CameraPlayActivity;

public class ZoneDecPlayActivity extends CameraPlayActivity{

	public static void start(Context ctx,DeviceItem item){
		Intent intent=new Intent(ctx,ZoneDecPlayActivity.class);
		intent.putExtra("device_item", item);
		intent.putExtra("play_type", 0);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Landscape is requested before the parent's onCreate runs.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setPlayType(int playType) {
		this.playType = playType;
		Fragment inFragment = ZoneDetectionFragment.newInstance(deviceItem);
		inFragment.getArguments().putInt("play_type", 0);
		inFragment.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
		inFragment.getArguments().putInt("dev_channel", currentChannel);
		showFragment(inFragment);

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Super is not called and nothing is inflated, so this screen adds no menu items.
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
}
