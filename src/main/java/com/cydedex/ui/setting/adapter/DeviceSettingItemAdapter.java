/*
 * Supplies grid cells for device settings. A fresh cell is inflated from item_setting_item and its
 * DeviceSettingItemView is cached in the tag, a recycled cell reads that view back, and either way
 * the subclass's bindItemView fills it. Padding to full rows and the bit-to-row mapping come from
 * PaddedGridAdapter.
 */
package com.cydedex.ui.setting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.ui.devset.DeviceSettingItemView;

/**
* ClassName DeviceSettingItemAdapter
*/
public abstract class DeviceSettingItemAdapter extends PaddedGridAdapter
{

	public DeviceSettingItemAdapter( Context contex, long settingdata, int itemsize )
	{
		super( contex, settingdata, itemsize );
	}

	@Override
	public View getItemView( int position, View convertView, ViewGroup parent )
	{
		DeviceSettingItemView view = null;
		if( convertView == null )
		{
			convertView = View.inflate( context, R.layout.item_setting_item, null );
			view = (DeviceSettingItemView) convertView.findViewById( R.id.item_setting );
			convertView.setTag( view );
		}
		else
		{
			view = (DeviceSettingItemView) convertView.getTag();
		}
		bindItemView( position, view );
		return convertView;
	}

	public abstract void bindItemView( int position, DeviceSettingItemView view );
}
