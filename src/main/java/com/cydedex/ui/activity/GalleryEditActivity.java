/*
 * Lists the stored media items in a selectable grid and lets the user act on a selection. Tapping
 * a cell or the toolbar's right button changes the selection, and the counter view is set to the
 * selection size after each change. Tapping the counter asks for confirmation; on the positive
 * button the selection goes to the DAO, and items in the list its callback returns are removed
 * from the grid, closing the screen once the grid is empty.
 */
package com.cydedex.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.manager.DaoCache;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.data.MediaItem;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.DeleteNumView;
import com.cydedex.ui.settings.gallery.MediaGridAdapter;

import java.util.List;

public class GalleryEditActivity extends CustomToolbarActivity implements View.OnClickListener {

	private GridView gridView;
	private MediaGridAdapter adapter;
	private DeleteNumView deleteNumView;

	@Override
	protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
		return ActivityTransition.TransitionMode.FADE;
	}
	
	@Override
	protected void onLeftClick() {
		finish();
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		// The layout must be set before setupViews, whose findViewById calls need it.
		setContentView(R.layout.activity_galleryedit_grid);
		setTitle(R.string.title_events_edit_select_picture);
		setRightText(R.string.txt_alert_btn_select);
		
		setupViews();
		showCustomToolbar();
	}

	private void setupViews() {
		gridView = (GridView)findViewById(R.id.lv_gallery_edit_list);		
		deleteNumView = (DeleteNumView)findViewById(R.id.events_del_viewgroup);

		adapter = new MediaGridAdapter(this, true);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				adapter.toggleSelection(adapterView, view, position, id);
				deleteNumView.setDeleNum(adapter.getSelectedItems().size());
			}
		});

		deleteNumView.setOnClickListener(this);
	}

	private void loadMediaItems() {
		MediaItemDao manager = MediaItemDao.getInstance();
		// When no DAO instance exists nothing loads, and a null result leaves the grid as it was.
		if (manager != null) {
			manager.loadAll(new DaoCache.ListResultListener<MediaItem>(){

				@Override
				public void onResult(List<MediaItem> data) {
					if (data != null) {
						adapter.setItems(data);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	@Override
    protected void onRightClick() {
		adapter.toggleSelectAll();
		// The selection is toggled first, so the counter reads the new selection.
		deleteNumView.setDeleNum(adapter.getSelectedItems().size());
		adapter.notifyDataSetChanged();
    }


	protected void deleteSelectedItems() {
		MediaItemDao manager = MediaItemDao.getInstance();
		if (manager != null) {
			manager.insertItems(adapter.getSelectedItems(), new DaoCache.ListResultCallback<MediaItem>(){
				@Override
				public void onListResult(boolean success, List<MediaItem> deletedItems) {

					// A null or empty result changes nothing; otherwise the counter is set to the
					// number of items returned, and the activity finishes when no items remain.
					if (!TextUtil.isListEmpty(deletedItems)) {
						adapter.removeItems(deletedItems);
						deleteNumView.setDeleNum(deletedItems.size());
						adapter.notifyDataSetChanged();
						if (adapter.isEmpty()) finish();
					}
				}
			});
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.events_del_viewgroup:
			{
				DialogUtils.showResConfirm(this,
						R.string.txt_events_delete_item,
						R.string.cancel,
						R.string.delete,
						(DialogInterface dialog, int which) -> {
							// Only the positive button reaches deleteSelectedItems; any other
							// button does nothing here.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								deleteSelectedItems();
							}
						});
			}
			break; 
		default:
			break;
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the grid is reloaded from the DAO each time the activity
		// returns to the foreground.
		loadMediaItems();
	}
}
