/*
 * Shows every stored media item in a read-only grid grouped by day, and opens a viewer for the
 * item the user taps. Each resume reloads the items from MediaItemDao, then updates the empty
 * state and asks the activity to rebuild the options menu. That menu has one edit action, shown
 * only while the grid has items, which starts GalleryEditActivity. An event bus message can also
 * drop a single item from the grid.
 */
package com.cydedex.ui.settings.gallery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DaoCache;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.media.ClipPlayFragment;

import java.util.List;

@SuppressLint("ValidFragment")
public class GalleryFragment extends SwipeBackFragment implements AdapterView.OnItemClickListener {

    private View rootView;
    private GridView gridView;
    private MediaGridAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the framework never calls this fragment's onCreateOptionsMenu,
        // onPrepareOptionsMenu or onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_events_gallery, container, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_gallery);
        gridView = (GridView) rootView.findViewById(R.id.lv_gallery_list);
        initLoadingViews(gridView);
        // With false the adapter is single-select, so toggleSelection does nothing and no select
        // markers are shown.
        adapter = new MediaGridAdapter(getActivity(), false);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    private void refreshEmptyStateAndMenu() {
        showEmptyState(isGalleryEmpty());

        // getActivity() returns null while the fragment is not attached to an activity, so the
        // menu rebuild is skipped in that case.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    private boolean isGalleryEmpty() {
        // Before initViews has created the adapter the gallery counts as not empty, so the edit
        // action is not hidden too early.
        return adapter != null ? adapter.isEmpty() : false;
    }

    @Override
    public void onResume() {
        super.onResume();

        MediaItemDao dao = MediaItemDao.getInstance();
        if (dao != null) {
            dao.loadAll(new DaoCache.ListResultListener<MediaItem>() {
                @Override
                public void onResult(List<MediaItem> items) {
                    if (items != null) {
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                    // Runs even when the DAO returns null, so the empty state and menu reflect
                    // whatever the adapter already holds.
                    refreshEmptyStateAndMenu();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
        // The adapter is single-select here, so this call leaves the selection unchanged.
        adapter.toggleSelection(parent, view, position, arg3);
        // Items whose mType is 3 open ClipPlayFragment for that one item; any other type opens
        // MediaBrowseActivity with the whole list and the tapped position.
        if (adapter.getItems().get(position).mType == 3) {
            Logger.debug("position = " + position);
            Fragment fm = ClipPlayFragment.newInstance(adapter.getItems().get(position));
            startFragment(fm);
        } else {
            MediaBrowseActivity.startList(getActivity(), adapter.getItems(), position);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The id 2 given here is the same one onPrepareOptionsMenu looks up and
        // onOptionsItemSelected matches.
        MenuItem add = menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.edit));
        add.setIcon(R.drawable.menu_icon_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The edit action is hidden whenever the grid is empty; findItem depends on the item added
        // in onCreateOptionsMenu.
        menu.findItem(2).setVisible(!isGalleryEmpty());

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        List<MediaItem> items = adapter.getItems();
        // The list is checked again, so a menu built before the gallery emptied cannot open the
        // editor with nothing in it.
        if (item.getItemId() == 2 && items != null && items.size() > 0) {
            startActivity(new Intent(getActivity(), GalleryEditActivity.class));
            retval = true;
        } else {
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage messageEvent) {
        super.onEventBusMessage(messageEvent);

        // Message 327 carries a gallery item to drop from the list
        if (messageEvent.what == 327) {
            MediaItem item = (MediaItem) messageEvent.obj;
            // removeItem also removes the item from the selection and refreshes the grid itself.
            adapter.removeItem(item);
        }
    }
}
