/*
 * Lets the user reorder scene modes by drag and save the order. The mode list arrives as a
 * serializable intent extra, ModeOrderAdapter renders it straight from the modes field, and
 * dropListener moves entries inside that same list. The right toolbar button writes each mode's
 * position and mode_type as JSON to GlobalPrefs under key_mode_sort_list, the key
 * SceneModeSortCache reads, then posts event 26 and closes. The left button closes without saving.
 */
package com.cydedex.ui.scene;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.ScrollableDragSortListView;
import com.cydedex.support.widget.dragsortlistview.DragSortListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneModeOrderEditActivity extends CustomToolbarActivity {
	
	private ModeOrderAdapter adapter;
	
	private List<ModeInfo> modes;
	
	private ScrollableDragSortListView listView;
	
	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_scene_mode_order_edit);
		// The cast is unchecked; the caller must put a serializable List of ModeInfo under this
		// key.
		modes = (List<ModeInfo>) getIntent().getSerializableExtra("extra_mode_data_list");
		setTitle(R.string.title_txt_scene_mode_setting);
		initList();
		showCustomToolbar();
	}

	private void initList() {
		listView = (ScrollableDragSortListView) findViewById(R.id.lv_mode);
		listView.setDropListener(dropListener);
		adapter = new ModeOrderAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * Moves the entry at from to position to by removing and then inserting. Example: [A, B, C]
	 * with drop(0, 2) removes A to give [B, C], then inserts at 2 to give [B, C, A].
	 */
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
        	ModeInfo item = modes.get(from);
        	modes.remove(from);
        	adapter.notifyDataSetChanged();
        	modes.add(to, item);
        	adapter.notifyDataSetChanged();	
        }
    };
	
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	@Override
    protected void onLeftClick() {
        finish();
    }
    
    @Override
    protected void onRightClick() {
        JSONArray orderJson = new JSONArray();
        // The array follows the current list order, so each entry's index is the mode's new
        // position. For example, a mode dragged to the top is written first, with index 0 and its
        // own mode_type.
        for (int i = 0; i < modes.size(); i++) {
        	JSONObject json = new JSONObject();
			try {
				ModeInfo item = modes.get(i);
				json.put("index", i);
        		json.put("mode_type", item.mode_type);
        		orderJson.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        GlobalPrefs.putString("key_mode_sort_list", orderJson.toString());
        Logger.info(orderJson.toString());
        PermissionEventBus.post(new EventMessage(26));
	    finish();
    }
    
	@Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }
	
	/**
	 * Reads the activity's modes field directly, so moves made by dropListener show after
	 * notifyDataSetChanged.
	 */
	private class ModeOrderAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// A null or empty list shows no rows.
			return !TextUtil.isListEmpty(modes)?modes.size():0;
		}

		@Override
		public Object getItem(int position) {
			return !TextUtil.isListEmpty(modes)?modes.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Child views are looked up once per inflated row and kept in the holder, so reused
			// rows skip findViewById.
			if(convertView == null) {
				convertView = View.inflate(SceneModeOrderEditActivity.this, R.layout.item_scene_mode_sort, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_mode);
				holder.iconView = (ImageView) convertView.findViewById(R.id.iv_mode);
				holder.dividerView = convertView.findViewById(R.id.divider_line);
				holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl_sort);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ModeInfo item = modes.get(position);
			// Html.fromHtml turns any markup or entities in the stored name into plain text before
			// display.
			holder.nameView.setText(Html.fromHtml(item.mode_name).toString());
			holder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			// mode_type 0 and 1 get fixed away-on and away-off icons; every other type uses the
			// custom mode icon.
			switch(item.mode_type) {
			case 0:
				holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_away_on_new);
				break;
			case 1:
				holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_away_off_new);
				break;
			default:
				holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_custom_on);
				break;
			}
			// The divider is hidden under the last row only.
			if(position == getCount()-1) {
	        	holder.dividerView.setVisibility(View.GONE);
	        }  else {
	        	holder.dividerView.setVisibility(View.VISIBLE);
	        }
			// Position 0 is checked first, so a single-row list gets the top background rather
			// than the bottom one.
			if(position == 0) {
				holder.rowLayout.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
			} else {
				if(position == getCount()-1) {
				    holder.rowLayout.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
				} else {
				    holder.rowLayout.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
				}
			}
			return convertView;
		}
		
		class ViewHolder {  
	        TextView nameView;  
	        ImageView iconView;  
	        View dividerView;
	        RelativeLayout rowLayout; 
	    }  
		
	}
}
