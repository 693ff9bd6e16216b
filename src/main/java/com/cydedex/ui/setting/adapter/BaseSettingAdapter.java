/*
 * Turns a bit mask of enabled settings into list rows. The constructor stores the context, the
 * mask and the row count. getCount reports that count, with negatives clamped to zero. getView
 * hands each row to the subclass's getItemView, and subclasses map a row to its bit index through
 * getRealPosition, which looks only at bits below getSettingCount.
 */
package com.cydedex.ui.setting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.support.util.TextUtil;

/**
* ClassName BaseSettingAdapter
* Description 基类adapter
*/
public abstract class BaseSettingAdapter extends BaseAdapter
{

	public int itemCount = 0;

	public long selectionMask = 0;

	public Context context = null;

	public BaseSettingAdapter( Context contex, long settingdata, int itemsize )
	{
		context = contex;
		selectionMask = settingdata;
		itemCount = itemsize;
	}

	@Override
	public int getCount()
	{
		return itemCount > 0 ? itemCount : 0;
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	protected abstract int getDefaultType();

	// Returns the setting type of the (position + 1)-th set bit in the mask, or the default type.
	public int getRealPosition( int position )
	{
		if( position < itemCount )
		{
			int position_index = 0;
			for( int temp_index = 0; temp_index < getSettingCount(); temp_index++ )
			{
				if( TextUtil.isBitSet( selectionMask, temp_index ) )
				{
					position_index++;
				}

				// Tested after each bit: with mask 0b1010 and position 1 the count reaches 2 at
				// bit 3, which is returned; if there are too few set bits the loop ends and the
				// default type is used.
				if( position_index == position + 1 )
				{
					return temp_index;
				}
			}
		}
		return getDefaultType();
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		View view = getItemView( position, convertView, parent );
		return view;
	}

	public abstract View getItemView( int position, View convertView, ViewGroup parent );

	protected abstract int getSettingCount();
}
