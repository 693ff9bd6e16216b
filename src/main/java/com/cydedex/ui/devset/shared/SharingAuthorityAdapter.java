/*
 * Fills a padded grid of sharing-permission items, each with a name, an icon and a LoadingSwitch
 * whose state comes from a bit of capabilityMask. getItemView inflates a view or reuses one,
 * keeping its subviews in a holder stored as the view's tag. bindView then turns the grid position
 * into a type with getRealPosition, fills text and icon through getItemResource, and sends switch
 * changes to the OnItemSwitchListener with the raw position. The filler type 255 is hidden but
 * keeps its space. getItemKey maps the same types to string keys.
 */
package com.cydedex.ui.devset.shared;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.setting.adapter.PaddedGridAdapter;

public class SharingAuthorityAdapter extends PaddedGridAdapter{
	
	/**
	 * Feature bits read per item type by isFeatureEnabled, which passes the type as the bit
	 * argument.
	 */
	private int capabilityMask  ;
	private int ownerType ;
	/**
	 * When 1, every item's icon is disabled; otherwise only types 1 and 5 get enabled icons.
	 */
	private int shareStatus ;
	private OnItemSwitchListener itemSwitchListener ;
	
	
	public SharingAuthorityAdapter(Context context, int itemWidth,
			int columnCount, int capabilityMask, int ownerType, int shareStatus ,OnItemSwitchListener listener) {
		super(context, itemWidth, columnCount);
		this.capabilityMask = capabilityMask ;
		this.ownerType = ownerType ;
		this.shareStatus = shareStatus ;
		this.itemSwitchListener = listener ;
	}
	
	class ItemViewHolder {	
		View itemContainer ;
		ImageView iconView ;
		TextView nameView;
		LoadingSwitch switchView;
	}
	@Override
	protected int getDefaultType() {
		return 255;
	}

	@Override
	protected int getSettingCount() {
		return 7;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Returns 1 or 0, the int form that bindView hands straight to setSwitchState.
	 */
	public int isFeatureEnabled(int bit) {
		if ( TextUtil.isBitSet( capabilityMask, bit)) {
			return  1 ;
		}
		return 0;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder = null;
		// A new view gets its subviews cached in a holder set as its tag; a reused view gets that
		// holder back from the tag.
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.item_sharing_authority, null);
			holder = new ItemViewHolder();
			holder.itemContainer = convertView.findViewById(R.id.item_container); 
			holder.iconView = (ImageView)convertView.findViewById(R.id.iv_icon);
			holder.nameView = (TextView)convertView.findViewById(R.id.tv_name);		
			holder.switchView =(LoadingSwitch) convertView.findViewById(R.id.item_switch);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		bindView(position , holder , convertView);
		return convertView;
	}
	
	public void bindView(final int position ,  ItemViewHolder holder, View convertView) {

		int type = getRealPosition(position);
		// 255 is the filler type from getDefaultType.
		if(type!=255) {
			holder.itemContainer.setVisibility(View.VISIBLE);
			holder.nameView.setText(getItemResource(type,0));					
			holder.switchView.setSwitchState( isFeatureEnabled(type));			
			holder.iconView.setImageResource(getItemResource(type, 1));
			updateSwitchEnabled(holder , type);
			// A fresh listener is set on every bind, so a reused view reports the position it
			// shows now, not the one it was built for.
			holder.switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
				
				@Override
				public void onCheckedChanged(View view, int checkedId) {
					itemSwitchListener.onItemSwitchChanged(view, checkedId, position);		
				}
			});
		} else {
			// INVISIBLE rather than GONE keeps the filler cell's space in the grid.
			holder.itemContainer.setVisibility(View.INVISIBLE);
		}
	}
	
	// Only the answering (5) and live video (1) items are enabled, and only while shareStatus is not 1
	private void updateSwitchEnabled(ItemViewHolder holder ,int type) {
		// Only the icon view's enabled state changes here; the switch is not touched.
		if ( type == 5 || type == 1) {
			if(shareStatus == 1) {
				
				holder.iconView.setEnabled(false);				
			}else {
				holder.iconView.setEnabled(true);
			}
		}else {
			holder.iconView.setEnabled(false);
		}
	}
	
	// type 0 yields the name string resource, type 1 the icon drawable, anything else 0
	public   int getItemResource(int position ,int type) {
		int resource = 0 ;
		// Despite its name, position here is the item type; types outside 0 to 6, such as 255,
		// give 0.
		switch (position) {
		case 0:
			resource = (type==0 ? R.string.txt_setting_item_alarm_push : (type == 1 ? R.drawable.devset_notify : 0));
			
			break;
		case 3:
			resource = (type==0 ? R.string.txt_setting_item_playback : (type == 1 ? R.drawable.devset_playback : 0));
			
			break;
		case 1:
			resource = (type==0 ? R.string.txt_setting_item_livevideo : (type == 1 ? R.drawable.devset_camera : 0));
			
			break;
		case 2:
			resource = (type==0 ? R.string.txt_setting_item_rotation : (type == 1 ? R.drawable.devset_rotation : 0));
			
			break;
		case 4:
			resource = (type==0 ? R.string.txt_setting_item_video_download : (type == 1 ? R.drawable.devset_video_download : 0));
			
			break;
		case 5:
			resource = (type==0 ? R.string.txt_setting_item_answer: (type == 1 ? R.drawable.devset_answer : 0));
			
			break;
		case 6:
			resource = (type == 0 ? R.string.txt_setting_item_light_ctrl : (type == 1 ? R.drawable.devset_lighting : 0));
			break;
		default:
			break;
		}
		return resource;
	}
	
	/**
	 * Uses the same type mapping as getItemResource but applies getRealPosition itself, so it
	 * takes a raw grid position such as the one given to onItemSwitchChanged. Returns null for the
	 * filler type.
	 */
	public String getItemKey(int position) {		
		String key = null ;
		switch (getRealPosition(position)) {
		case 0:
			key = "al";
			break;
		case 3:
			key = "pb";
			break;
		case 1:
			key = "rb";
			break;
		case 2:
			key = "rotation";
			break;
		case 5:
			key = "answering";
			break;
		case 4:
			key = "vdownload";
			break;
		case 6:
			key ="lighting";
			break;
		default:
			break;
		}
		return key;
	}

	/**
	 * checkedId is whatever the LoadingSwitch reports, and position is the raw grid position, not
	 * the item type.
	 */
	public static interface OnItemSwitchListener {
		
		public void onItemSwitchChanged(View view, int checkedId, int position);
	}
}
