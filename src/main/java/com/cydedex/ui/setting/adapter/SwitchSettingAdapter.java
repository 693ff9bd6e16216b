package com.cydedex.ui.setting.adapter;

import android.content.Context;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
* ClassName SwitchSettingAdapter
*/
public class SwitchSettingAdapter extends TextItemSettingAdapter
{

	private final String logTag="SwitchAdaper";

	public interface OnSwitchChangedListener
	{
		void onSwitchChanged( int position, int state );
	}

	private OnSwitchChangedListener listener;

	public void setListener( OnSwitchChangedListener listener )
	{
		this.listener = listener;
	}

	/**
	 * settingdata chooses which switches are listed. switchStateMask holds their on/off state,
	 * indexed by the same bit numbers.
	 */
	public SwitchSettingAdapter( Context contex, long settingdata, int itemsize, long switchStateMask )
	{
		super( contex, settingdata, itemsize );
		this.switchStateMask = switchStateMask;
	}

	// Bit mask of the switches that are currently on.
	private long switchStateMask;

	@Override
	public void bindItemView( final int position, TextTextItemView view )
	{
		// The type indexes both masks: selectionMask decides which rows appear, and switchStateMask
		// holds each switch's state.
		final int type = getRealPosition( position );
		Logger.log( "SwitchAdaper",  "type:"+type);
		view.setVisibility( View.VISIBLE );
		switch( type )
		{
			case 0:
				view.setIcon( R.drawable.devset_night_light_new );
				view.setKeyText( R.string.txt_setting_item_night_light );
				break;
			case 1:
				view.setIcon( R.drawable.devset_microphone_new );
				view.setKeyText( R.string.txt_setting_item_microphone );
				break;
			case 2:
				view.setIcon( R.drawable.devicesetting_screen_nvered );
				view.setKeyText( R.string.txt_setting_item_flipscreen );
				break;
			case 3:
				view.setIcon( R.drawable.devset_chime_new );
				view.setKeyText( R.string.txt_setting_item_chime );
				break;
			case 4:
				view.setIcon( R.drawable.devset_infrared );
				view.setKeyText( R.string.txt_setting_item_infrared );
				break;
			case 5:
				view.setIcon( R.drawable.devset_360detect_new );
				view.setKeyText( R.string.txt_setting_item_360detect );
				break;
			default:
				view.setVisibility( View.INVISIBLE );
				break;
		}
		view.setRightArrowVisibility( false );
		view.getLoadingSwitchView().setVisibility( View.VISIBLE );
		view.setClickable( false );
		if( position == 0 )
		{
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
			view.setTopLine2Visibility( true );
		}
		// Default-type rows have no bit in switchStateMask, so their switch state is left
		// unchanged.
		if( type != 255 )
		{
			view.getLoadingSwitchView().setSwitchState( TextUtil.isBitSet( switchStateMask, type ) ? 1 : 0 );
		}
		// A new listener is attached on every bind so a recycled view reports the position it
		// shows now.
		view.getLoadingSwitchView().setOnCheckedChangedListener( new LoadingSwitch.OnCheckedChangedListener()
		{
			@Override
			public void onCheckedChanged( View v, int currentState )
			{
				Logger.log( "SwitchAdaper","----currentState:"+currentState);
				// This reports the adapter position, not the bit index. setListener must have been
				// called first, otherwise this throws NullPointerException.
				listener.onSwitchChanged( position, currentState );
			}
		} );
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
		// Only bits 0 to 5 of each mask are used.
		return 6;
	}

	@Override
	public Object getItem( int position )
	{
		return null;
	}

	/**
	 * This keeps switchStateMask in step after a toggle so that a later rebind shows the new state.
	 * The position is mapped to its bit index before flipping.
	 */
	public void updateSwitchState( int position )
	{
		int type = getRealPosition( position );
		switchStateMask = TextUtil.flipBit( switchStateMask, type, getSettingCount() );
	}

}
