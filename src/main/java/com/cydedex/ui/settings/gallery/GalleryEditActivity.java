/*
 * Lets the user pick several gallery items in a multi-select grid and remove them after a
 * confirmation dialog. The grid is refilled from MediaItemDao on every resume. Taps on items and
 * the right toolbar button change the adapter's selection, and the DeleteNumView is updated with
 * the selected count. Clicking the DeleteNumView opens the confirm dialog, and confirming hands
 * the selected list to the DAO. The items its callback returns are dropped from the grid, and the
 * screen closes once the grid holds nothing.
 */
package com.cydedex.ui.settings.gallery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.manager.DaoCache;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.DeleteNumView;

import java.util.List;

public class GalleryEditActivity extends CustomToolbarActivity implements View.OnClickListener {

    private GridView gridView;
    private DeleteNumView deleteNumView;
    private MediaGridAdapter adapter;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_galleryedit_grid);
        setTitle(R.string.title_events_edit_select_picture);
        setRightText(R.string.txt_alert_btn_select);
        initViews();
        showCustomToolbar();
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.lv_gallery_edit_list);
        deleteNumView = (DeleteNumView) findViewById(R.id.events_del_viewgroup);

        // Passing true turns on multi-select, so the adapter keeps a selection list and shows a
        // select marker on each cell.
        adapter = new MediaGridAdapter(this, true);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter flips the marker on the tapped cell and adds or removes its item, so
                // the count read on the next line already includes this tap.
                adapter.toggleSelection(parent, view, position, id);
                deleteNumView.setDeleNum(adapter.getSelectedItems().size());
            }
        });

        deleteNumView.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume also clears the selection, because setItems empties it, so
        // picks do not survive leaving and returning to this screen.
        loadMedia();
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        // Selects everything, or clears the selection when everything is already selected.
        adapter.toggleSelectAll();
        deleteNumView.setDeleNum(adapter.getSelectedItems().size());
        // toggleSelectAll only changes the selection list, so the grid must be rebound for
        // bindItem to redraw every select marker from that list.
        adapter.notifyDataSetChanged();
    }

    private void loadMedia() {
        MediaItemDao dao = MediaItemDao.getInstance();
        if (dao != null) {
            dao.loadAll(new DaoCache.ListResultListener<MediaItem>() {
                @Override
                public void onResult(List<MediaItem> items) {
                    if (items != null) {
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.events_del_viewgroup:
                DialogUtils.showResConfirm(GalleryEditActivity.this, R.string.txt_events_delete_item, R.string.cancel, R.string.delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive (delete) button goes on; cancel or dismissing
                                // the dialog leaves the selection untouched.
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    deleteSelected();
                                }
                            }
                        });
                break;
            default:
                break;
        }
    }

    protected void deleteSelected() {
        // This is the adapter's own live selection list, not a copy.
        final List<MediaItem> selectedCloudList = adapter.getSelectedItems();
        final MediaItemDao dao = MediaItemDao.getInstance();
        dao.insertItems(selectedCloudList, new DaoCache.ListResultCallback<MediaItem>() {
            @Override
            public void onListResult(boolean success, List<MediaItem> items) {
                // Only the items the callback returns are taken off the grid; a null or empty
                // result changes nothing, and the success flag is not consulted.
                if (!TextUtil.isListEmpty(items)) {
                    adapter.removeItems(items);
                    deleteNumView.setDeleNum(items.size());
                    // removeItems does not notify the grid itself, so the refresh has to happen
                    // here.
                    adapter.notifyDataSetChanged();
                    // Once nothing is left to select, the screen closes and the gallery reloads
                    // the list on its own resume.
                    if (adapter.isEmpty()) {
                        finish();
                    }
                }
            }
        });
    }
}
