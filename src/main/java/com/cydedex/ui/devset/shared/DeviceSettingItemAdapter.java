/*
 * Binds the cells of a padded settings grid to a fixed set of setting items, overriding the
 * setting adapter of the same simple name. Each cell is turned into an item type by the parent's
 * getRealPosition. Types 0 to 8 get a name and icon. The filler type 255, which getDefaultType
 * returns, is blanked. Only types 4 to 8 end up enabled.
 */
package com.cydedex.ui.devset.shared;

import android.content.Context;

import com.cydedex.R;
import com.cydedex.ui.devset.DeviceSettingItemView;

public class DeviceSettingItemAdapter extends
		com.cydedex.ui.setting.adapter.DeviceSettingItemAdapter {

	public DeviceSettingItemAdapter(Context context, int itemWidth,
			int columnCount) {
		super(context, itemWidth, columnCount);

	}

	@Override
	public void bindItemView(int position, DeviceSettingItemView itemView) {
		// The switch cases are these types, not raw grid positions.
		int type = getRealPosition(position);
		// Every bind starts disabled, and only cases 4 to 8 turn enabled back on, so any unlisted
		// type stays disabled.
		itemView.setShowTurn(false);
		itemView.setEnabled(false);
		switch (type) {
		case 0:
			itemView.setNameText(R.string.txt_setting_item_livevideo);
			itemView.setIconDrawable(R.drawable.devset_camera);
			break;
		case 1:
			itemView.setNameText(R.string.txt_setting_item_rotation);
			itemView.setIconDrawable(R.drawable.devset_rotation);
			break;
		case 2:
			itemView.setNameText(R.string.txt_setting_item_playback);
			itemView.setIconDrawable(R.drawable.devset_playback);
			break;
		case 3:
			itemView.setNameText(R.string.txt_setting_item_video_download);
			itemView.setIconDrawable(R.drawable.devset_video_download);
			break;
		case 4:
			itemView.setNameText(R.string.txt_setting_item_answer);
			itemView.setIconDrawable(R.drawable.devset_answer);
			itemView.setEnabled(true);
			break;
		case 5:
			itemView.setNameText(R.string.txt_setting_item_light_ctrl);
			itemView.setIconDrawable(R.drawable.devset_lighting);
			itemView.setEnabled(true);
			break;
		case 6:
			itemView.setNameText(R.string.txt_setting_item_temper);
			itemView.setIconDrawable(R.drawable.devset_temper);
			itemView.setEnabled(true);
			break;
		case 7:
			itemView.setNameText(R.string.txt_setting_item_humidity);
			itemView.setIconDrawable(R.drawable.devset_humidity);
			itemView.setEnabled(true);
			break;
		case 8:
			itemView.setNameText(R.string.txt_setting_item_bluetooth);
			itemView.setIconDrawable(R.drawable.devset_bluetooth);
			itemView.setEnabled(true);
			break;
		// Filler cell: an empty name and icon id 0, so nothing is shown.
		case 255:
			itemView.setNameText("");
			itemView.setIconDrawable(0);
			break;
		}
	}

	@Override
	protected int getDefaultType() {
		return 255;
	}

	@Override
	protected int getSettingCount() {
		// Nine real items, types 0 through 8, the same range the switch above handles.
		return 9;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}
}
