/*
 * Binds each row of the main device-settings list from the enabled-settings mask.
 * TextItemSettingAdapter's getItemView supplies a new or recycled TextTextItemView,
 * getRealPosition maps the row to a bit index, and bindItemView picks that setting's icon and
 * label. It then styles the row by where it sits in the list and sets the arrow, switch and click
 * state the same way for every row. A row with no matching bit resolves to 255 and is shown
 * disabled and blank.
 */
package com.cydedex.ui.setting.adapter;

import android.content.Context;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
* ClassName MainSettingAdapter
*/
public class MainSettingAdapter extends TextItemSettingAdapter
{
	public int selectedIndex;

	public boolean highlighted = false;

	public MainSettingAdapter( Context contex, long flag, int count )
	{
		super( contex, flag, count );
	}

	@Override
	public void bindItemView( int position, TextTextItemView view )
	{
		// Reset on every bind because a recycled view may have been disabled by the 255 case
		// below.
		view.setEnabled( true );
		// Example: a mask with bits 0, 17 and 24 set and itemCount 3 gives position 0 sharing, 1
		// storage and 2 volume; the order of the cases does not matter.
		switch( getRealPosition( position ) )
		{
			case 24:
				view.setIcon( R.drawable.devset_volume_setting_new );
				view.setKeyText( R.string.dev_setting_volume_upper );
				break;
			// Bits 18 and 9 share the lighting icon but differ in label; 15 and 22, and 12 and 13,
			// likewise share icons.
			case 18:
				view.setIcon( R.drawable.devset_lighting_new );
				view.setKeyText( R.string.txt_setting_item_light_ctrl );
				break;
			case 20:
				view.setIcon( R.drawable.devset_humidity_new );
				view.setKeyText( R.string.txt_setting_item_humidity );
				break;
			case 15:
				view.setIcon( R.drawable.devset_night_light_new );
				view.setKeyText( R.string.txt_setting_item_night_vision );
				break;
			case 11:
				view.setIcon( R.drawable.devset_voice_new );
				view.setKeyText( R.string.txt_setting_item_voice );
				break;
			case 12:
				view.setIcon( R.drawable.devset_zone_detection_new );
				view.setKeyText( R.string.txt_setting_item_zone_detection );
				break;
			case 0:
				view.setIcon( R.drawable.icon_sharing );
				view.setKeyText( R.string.txt_setting_item_sharing_mgr );
				break;
			case 17:
				view.setIcon( R.drawable.devset_storage_new );
				view.setKeyText( R.string.txt_setting_item_storage_mgr );
				break;
			case 16:
				view.setIcon( R.drawable.devset_cloud_service_new );
				view.setKeyText( R.string.txt_setting_item_cloud_service );
				break;
			case 9:
				view.setIcon( R.drawable.devset_lighting_new );
				view.setKeyText( R.string.txt_setting_item_light_schedule );
				break;
			case 7:
				view.setKeyText( R.string.txt_setting_item_door_chime );
				view.setIcon( R.drawable.devset_chime_new );
				break;
			case 10:
				view.setIcon( R.drawable.doorbell_answer );
				view.setKeyText( R.string.txt_setting_item_answer );
				break;
			case 8:
				view.setIcon( R.drawable.devset_repeater_new );
				view.setKeyText( R.string.txt_setting_item_repeater );
				break;
			case 14:
				view.setIcon( R.drawable.devset_sound_detection_new );
				view.setKeyText( R.string.txt_setting_item_sound_detection );
				break;
			case 2:
				view.setIcon( R.drawable.devset_preset_normal_new );
				view.setKeyText( R.string.txt_setting_item_preset );
				break;
			case 22:
				view.setIcon( R.drawable.devset_night_light_new );
				view.setKeyText( R.string.txt_setting_item_night_vision_schedule );
				break;
			case 13:
				view.setIcon( R.drawable.devset_zone_detection_new );
				view.setKeyText( R.string.txt_setting_item_zone_detection_setting );
				break;
			case 23:
				view.setIcon( R.drawable.devset_frame_rate_new );
				view.setKeyText( R.string.txt_setting_item_frame_rate );
				break;
			case 33:
				view.setIcon( R.drawable.play_clip_normal_new );
				view.setKeyText( R.string.txt_setting_item_clip_len );
				break;
			case 27:
				view.setIcon( R.drawable.devset_z_smart );
				view.setKeyText( R.string.txt_setting_item_z_smart );
				break;
			case 26:
				view.setIcon( R.drawable.devset_thermostat_schedule );
				view.setKeyText( R.string.txt_setting_item_thermostat_schedule );
				break;
			case 28:
				view.setIcon( R.drawable.devset_temperature_protection );
				view.setKeyText( R.string.txt_setting_item_temperature_protection );
				break;
			case 29:
				view.setIcon( R.drawable.devset_usage_data );
				view.setKeyText( R.string.txt_setting_item_thermostat_usage_data );
				break;
			case 21:
				view.setIcon( R.drawable.devset_bluetooth_new );
				view.setKeyText( R.string.txt_setting_item_bluetooth );
				break;
			case 30:
				view.setIcon( R.drawable.devset_backlight_adjustment_new );
				view.setKeyText( R.string.txt_setting_item_back_light_adjust );
				break;
			case 19:
				view.setIcon( R.drawable.devset_temper_new );
				view.setKeyText( R.string.txt_setting_item_temper );
				break;
			case 31:
				view.setIcon( R.drawable.icon_connected_devices );
				view.setKeyText( R.string.txt_setting_item_connected_devices );
				break;
			case 32:
				view.setIcon( R.drawable.devset_power_management_new );
				view.setKeyText( R.string.txt_setting_item_power_management );
				break;
			case 4:
				view.setIcon( R.drawable.devset_repeater_signal_strength_settings );
				view.setKeyText( R.string.txt_setting_item_repeater_signal_strength_settings );
				break;
			case 5:
				view.setIcon( R.drawable.devset_night_light_settings );
				view.setKeyText( R.string.txt_setting_item_night_light_settings );
				break;
			case 6:
				view.setIcon( R.drawable.devset_buzzer_setting );
				view.setKeyText( R.string.txt_setting_item_buzzer_setting_settings );
				break;
			case 3:
				view.setIcon( R.drawable.devset_motion_tracking_new );
				view.setKeyText( R.string.txt_setting_item_motion_tracking );
				break;
			case 1:
				view.setIcon( R.drawable.devset_access_normal_new );
				view.setKeyText( R.string.txt_setting_item_accessories );
				break;
			// Empty text and icon 0 clear whatever a recycled view last showed; the case then
			// falls into default, which only breaks.
			case 255:
				view.setEnabled( false );
				view.setKeyText( "" );
				view.setIcon( 0 );
			default:
				break;
		}

		// The background depends on the row's place. A lone row gets the fully rounded shape, the
		// first of several gets the top shape, the last gets the bottom shape and the rest get the
		// middle one. With itemCount 3, rows 0, 1 and 2 get up2, lr and down2.
		if( position == 0 )
		{
			// An itemCount of zero or less sets no background, though getCount is then 0 and no
			// row is bound.
			if( itemCount == 1 )
			{
				view.setBgResColor( R.drawable.bg_home_function_mode_new );
			}
			else if( itemCount > 1 )
			{
				view.setBgResColor( R.drawable.bg_home_function_mode_up2 );
			}
		}
		else
		{

			if( position == itemCount - 1 )
			{
				view.setBgResColor( R.drawable.bg_home_function_mode_down2 );
			}
			else
			{
				view.setBgResColor( R.drawable.bg_home_function_mode_lr );
			}
			// Every row but the first shows the top divider line.
			view.setTopLine2Visibility( true );
		}

		// Set on each bind, not only at inflation, since views are reused: this list always shows
		// an arrow and never the loading switch.
		view.setRightArrowVisibility( true );
		view.getLoadingSwitchView().setVisibility( View.GONE );
		view.setClickable( false );
	}

	// 255 marks an empty/invalid item.
	@Override
	protected int getDefaultType()
	{
		return 255;
	}

	@Override
	protected int getSettingCount()
	{
		// Bits 0 to 33 of the mask are scanned.
		return 34;
	}

	/**
	 * No item objects are kept; a row's setting is found through getRealPosition instead.
	 */
	@Override
	public Object getItem( int position )
	{
		return null;
	}
}
