package com.cydedex.ui.setting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.support.util.TextUtil;

/**
* ClassName PaddedGridAdapter
* Description 基类adapter
*/
public abstract class PaddedGridAdapter extends BaseAdapter
{

	public int itemCount = 0;

	public long selectionMask = 0;

	public Context context = null;

	/**
	 * itemCount sets how many real cells exist, and selectionMask picks which setting types fill
	 * them, in bit order.
	 */
	public PaddedGridAdapter( Context contex, long settingdata, int itemsize )
	{
		context = contex;
		selectionMask = settingdata;
		itemCount = itemsize;
	}

	// Pads the count up to a multiple of three so the grid rows are complete.
	@Override
	public int getCount()
	{
		// For example, 4 items give 4 + (3 - 1) % 3 = 6 cells and 3 items give 3. A zero or
		// negative count gives 0.
		return itemCount > 0 ? itemCount + ( 3 - itemCount % 3 ) % 3 : 0;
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
		// Padding cells (position >= itemCount), and positions beyond the last set bit, get the
		// default type.
		if( position < itemCount )
		{
			int position_index = 0;
			for( int temp_index = 0; temp_index < getSettingCount(); temp_index++ )
			{
				if( TextUtil.isBitSet( selectionMask, temp_index ) )
				{
					position_index++;
				}

				if( position_index == position + 1 )
				{
					return temp_index;
				}
			}
		}
		return getDefaultType();
	}

	// The setting type of the cell at this position, the one the subclasses bind.
	public int getItemType( int position )
	{
		return getRealPosition( position );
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
