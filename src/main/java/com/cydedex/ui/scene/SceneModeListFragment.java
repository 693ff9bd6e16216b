/*
 * Lists the user's scene modes in a ScrollableListView through an inner adapter that reads
 * modeList directly. loadModes fills the list from AccountManager2.fetchModes and orders it with
 * the map saved in SceneModeSortCache. After that, the list changes in four ways: it grows when
 * the create-mode screen returns a mode (request 10001), shrinks when the mode-info fragment
 * returns one to remove (10003), is reordered on bus event 26, and is refetched on event 27.
 * Tapping a row opens that mode's info fragment. The Order menu item passes the current list to
 * the order-editing activity, and pressing back posts event 307.
 */
package com.cydedex.ui.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ModeInfo;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.ScrollableListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SceneModeListFragment extends SwipeBackFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * This is the adapter's only data source. It is created in initList after the adapter is
     * attached, which is why getCount tolerates null.
     */
    private List<ModeInfo> modeList;
    private Dialog loadingDialog;

    private ScrollableListView modeListView;
    private View addModeView;

    private ModeListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not call onCreateOptionsMenu, and the Order item
        // would never appear.
        setHasOptionsMenu(true);
    }
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_scene_mode_set, null);
    }
    
    @Override
    protected void initViews() {
        modeListView = (ScrollableListView) findView(R.id.lv_mode);
        addModeView = findView(R.id.item_add_mode);
    }
    
    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.title_txt_scene_mode_setting);
        addModeView.setOnClickListener(this);
        modeListView.setOnItemClickListener(this);
        initList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initList() {
        // The adapter is set before modeList exists, and getCount returns 0 until the list is
        // created. The loading dialog can be cancelled, so a slow fetch does not block the screen.
        adapter = new ModeListAdapter();
        modeListView.setAdapter(adapter);
        loadingDialog = DialogUtils.showLoadingDialog(getActivity());
        loadingDialog.setCancelable(true);
        modeList = new ArrayList<>();
        loadModes();
    }

    private void loadModes() {
        AccountManager2.fetchModes(new HttpCallbacks.ParcelableListCallback<ModeInfo>() {

            @Override
            public void onResult(int result, List<ModeInfo> modes) {
                // The dialog is dismissed for every result. Only a non-empty result replaces
                // modeList; a null or empty result leaves the current list and order as they were
                // and does not notify the adapter.
                loadingDialog.dismiss();
                if (modes != null && modes.size() > 0) {
                    modeList.clear();
                    modeList.addAll(modes);
                    sortModeList();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.item_add_mode:
            // Request code 10001 routes the created mode to addModeFromResult in onActivityResult.
            CreateNewModeActivity.start(this, activity, 10001);
            break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results change the list. Other result codes, and unknown request codes,
        // are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 10001:
                addModeFromResult(data);
                break;
            case 10003:
                removeModeFromResult(data);
                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The id Menu.FIRST + 11 is how onPrepareOptionsMenu and onOptionsItemSelected find this
        // item.
        menu.add(Menu.NONE, Menu.FIRST + 11, Menu.NONE, getString(R.string.order))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(Menu.FIRST + 11);
        item.setVisible(true);
        int menuColor = getMenuColor();
        // The title is rebuilt as a colored span each time the menu is prepared.
        item.setTitle(buildTitleSpan(item.getTitle(), menuColor));
        super.onPrepareOptionsMenu(menu);
    }
    
    private SpannableStringBuilder buildTitleSpan(CharSequence title, int menuColor) {
        // The span covers the whole title. A color of 0 returns the title unstyled.
        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
        if (menuColor != 0) {
            ssb.setSpan(new ForegroundColorSpan(menuColor), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }
    
    // Accent color of the menu title for the current build flavor.
    private int getMenuColor() {
        // The starting value also covers any flavor not matched below. For example, a red-theme
        // flavor returns 0xFFBA0C2F and an unmatched flavor returns 0xFF00A8E2.
        int color = 0xFF00A8E2;
        if (BrandConfig.isBlueThemeFlavor() || BrandConfig.isAltBlueThemeFlavor()) {
            color = 0xFF00A8E2;
        } else if (BrandConfig.isRedThemeFlavor()) {
            color = 0xFFBA0C2F;
        } else if (BrandConfig.isTealThemeFlavor()) {
            color = 0xFF06C1AE;
        } else if (BrandConfig.isOrangeThemeFlavor()) {
            color = 0xFFEA5514;
        }
        return color;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case Menu.FIRST + 11:
            Intent intent = new Intent(activity, SceneModeOrderEditActivity.class);
            // The cast works because modeList is the ArrayList created in initList. The order
            // screen receives the list in its current order.
            intent.putExtra("extra_mode_data_list", (Serializable) modeList);
            startActivity(intent);
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void removeModeFromResult(Intent data) {
        if (data != null) {
            ModeInfo mode = data.getParcelableExtra("extra_data_mode_info");
            if (mode != null) {
                // The returned mode is matched through ModeInfo.equals. The adapter is refreshed
                // only when a mode came back.
                modeList.remove(mode);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void addModeFromResult(Intent data) {
        if (data != null) {
            ModeInfo mode = data.getParcelableExtra("extra_data_add_mode_info");
            if (mode != null) {
                // A new mode is appended at the end and is not re-sorted until the next
                // sortModeList call.
                modeList.add(mode);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks at or beyond getCount are ignored. Request code 10003 routes a removal result
        // back to removeModeFromResult.
        if (position < adapter.getCount()) {
            startFragmentForResult(SceneModeInfoFragment.newInstance(modeList.get(position)), 10003);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Event 307 is posted before the default back handling runs.
        PermissionEventBus.post(new EventMessage(307));
        return super.onBackPressed();
    }
    
    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msgData) {
        super.onEventBusMessage(msgData);
        // Event 26 reorders the current list without fetching. Event 27 fetches again, and a
        // non-empty fetch result is sorted too.
        if (msgData.what == 26) {
            sortModeList();
        } else if (msgData.what == 27) {
            loadModes();
        }
    }

    // Modes found in the saved order come first, in that order; the rest follow.
    private void sortModeList() {
        // Keys are treated as positions 0 to size-1, and values as mode_type. Each position takes
        // the first mode of that type. For example, map {0:2, 1:0} with list types [0,1,2] gives
        // sorted [2,0], unsorted [1], and result [2,0,1]. An empty map keeps the current order but
        // still refreshes the adapter.
        ArrayMap<Integer, Integer> sortMap = SceneModeSortCache.loadSortMap();
        if (!TextUtil.isMapEmpty(sortMap)) {
            Collection<Integer> modeTypeValuesCollection = sortMap.values();
            List<ModeInfo> unsortedModes = new ArrayList<>();
            List<ModeInfo> sortedModes = new ArrayList<>();
            for (ModeInfo mode : modeList) {
                if (!modeTypeValuesCollection.contains(mode.mode_type)) {
                    unsortedModes.add(mode);
                }
            }
            for (int i = 0; i < sortMap.size(); i++) {
                for (ModeInfo mode : modeList) {
                    if (sortMap.get(i) == mode.mode_type) {
                        sortedModes.add(mode);
                        break;
                    }
                }
            }
            modeList.clear();
            modeList.addAll(sortedModes);
            modeList.addAll(unsortedModes);
        }
        adapter.notifyDataSetChanged();
    }

    private class ModeListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null or empty list yields 0 rows, so getView never indexes a missing list.
            return (modeList == null || modeList.size() <= 0) ? 0 : modeList.size();
        }

        @Override
        public Object getItem(int position) {
            return modeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids change whenever the list is reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ModeViewHolder holder;
            // Recycled rows reuse the holder stored in their tag instead of looking up the child
            // views again.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_scene_mode, null);
                holder = new ModeViewHolder();
                holder.modeNameView = (TextView) convertView.findViewById(R.id.tv_mode);
                holder.modeIconView = (ImageView) convertView.findViewById(R.id.iv_mode);
                holder.dividerView = convertView.findViewById(R.id.divider_line);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_item);
                convertView.setTag(holder);
            } else {
                holder = (ModeViewHolder) convertView.getTag();
            }
            // The first row gets the top background, the last row the bottom one, and the rest the
            // middle one. With a single row, the position 0 check wins, so that row gets the top
            // background.
            if (position == 0) {
                holder.itemLayout.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            } else if (position == getCount() - 1) {
                holder.itemLayout.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            } else {
                holder.itemLayout.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }

            ModeInfo mode = modeList.get(position);
            holder.modeNameView.setText(mode.mode_name);
            holder.modeIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // mode_type 0 and 1 each have their own icon. Every other type uses the custom icon.
            switch (mode.mode_type) {
            case 0:
                holder.modeIconView.setImageResource(R.drawable.icon_home_scene_mode_away_on_new);
                break;
            case 1:
                holder.modeIconView.setImageResource(R.drawable.icon_home_scene_mode_away_off_new);
                break;
            default:
                holder.modeIconView.setImageResource(R.drawable.icon_home_scene_mode_custom_on);
                break;
            }
            
            // Only the last row hides its divider. The setting is made explicitly in both
            // branches, because recycled views keep the visibility from their previous position.
            if (position == getCount() - 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Holds the row's child views so that getView does not look them up again for recycled
         * rows.
         */
        class ModeViewHolder {
            LinearLayout itemLayout;
            TextView modeNameView;
            ImageView modeIconView;
            View dividerView;
        }
    }
}
