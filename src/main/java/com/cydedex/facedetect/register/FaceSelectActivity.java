/*
 * Shows every face image of one unregistered group, picked by "position" from the "data" result,
 * in a grid with a checkmark per image. Selection is kept in a FaceItem list whose indices match
 * the group's face URL list. Tapping an image toggles its item, and the next button is enabled
 * only while at least one item is selected. A menu item toggles selecting all images. Next passes
 * the data, the position and the ascending list of selected indices to FaceDectectTagActivity as
 * "select". Event 408 closes this screen.
 */
package com.cydedex.facedetect.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

public class FaceSelectActivity extends BaseActivity implements View.OnClickListener{

    private ArrayList<FaceItem> items = new ArrayList<>();
    private FaceGridAdapter adapter;

    private GridView gridView;

    private LoadingBtn nextButton;

    /**
     * Toggles one item, redraws the grid, then rescans all items so the button state follows
     * whether anything is still selected.
     */
    private OnSelectListener selectListener = new OnSelectListener() {
        @Override
        public void onClick(int position) {
            items.get(position).selected = !items.get(position).selected;
            adapter.notifyDataSetChanged();

            boolean hasSelected = false;
            for (FaceItem item : items){
                if (item.selected){
                    hasSelected = true;
                }
            }
            nextButton.setBackgroundColor(hasSelected ? getResources().getColor(R.color.color_accent) : getResources().getColor(R.color.gray));
            nextButton.setEnabled(hasSelected);
        }
    };

    /**
     * Holds the same list as the group's face URLs; index i here is the image for items index i.
     */
    private List<String> faceUrls = new ArrayList<>();

    private FaceSearchResult faceData;

    private int position;

    /**
     * True means the menu offers "select all" and onPrepareOptionsMenu clears every item; false
     * means it offers "unselect all" and selects every item.
     */
    boolean allSelected = true;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle(R.string.txt_face_recognition_register);
        setContentView(R.layout.activity_face_select);

        faceData = (FaceSearchResult) getIntent().getSerializableExtra("data");
        position = getIntent().getIntExtra("position", 0);

        faceUrls = faceData.getData().getNoregfacemember().get(position).getFace_url();

        for (int i = 0; i < faceUrls.size(); i++){
            // Every image starts unselected, with the item's position equal to its index.
            items.add(new FaceItem(i, false));
        }

        adapter = new FaceGridAdapter(items, selectListener);

        gridView = (GridView) findViewById(R.id.mGv);
        gridView.setAdapter(adapter);

        nextButton = (LoadingBtn) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each call re-applies the opposite of allSelected to every item, replacing individual
        // toggles; for example, on the first call allSelected is true, so all items are cleared
        // and the button is disabled.
        setAllSelected(!allSelected);
        // Removing id 18 before adding it prevents duplicate menu items.
        menu.removeItem(18);
        menu.add(0, 18, 0, allSelected ? getString(R.string.txt_face_recognition_selectall) : getString(R.string.txt_face_recognition_unselectall)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 18) {
            allSelected = !allSelected;
            // Flipping the flag and invalidating the menu makes onPrepareOptionsMenu apply the new
            // selection and title.
            supportInvalidateOptionsMenu();
        }else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Relies on adapter and nextButton having been set in initViewsAndEvents.
     */
    public void setAllSelected(boolean flag){
        for (FaceItem item : items){
            item.selected = flag;
        }
        adapter.notifyDataSetChanged();
        nextButton.setBackgroundColor(flag ? getResources().getColor(R.color.color_accent) : getResources().getColor(R.color.gray));
        nextButton.setEnabled(flag);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(FaceSelectActivity.this, FaceDectectTagActivity.class);

        // Collects the selected indices in ascending order; for example, items 1 and 3 selected
        // give [1, 3].
        ArrayList<Integer> select = new ArrayList<>();
        for (int i = 0; i < items.size(); i++){
            if (items.get(i).selected){
                select.add(i);
            }
        }

        intent.putExtra("data", faceData);
        intent.putExtra("position", position);
        intent.putIntegerArrayListExtra("select", select);
        startActivity(intent);
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(EventMessage eventMessage) {
        super.onEventComming(eventMessage);

        if (eventMessage.what == 408){
            finish();
        }
    }

    class FaceItem{
        boolean selected;

        int position;

        public FaceItem(int position, boolean selected){
            this.position = position;
            this.selected = selected;
        }
    }

    class FaceGridAdapter extends BaseAdapter{

        ArrayList<FaceItem> items;

        OnSelectListener selectListener;

        public FaceGridAdapter(ArrayList<FaceItem> items, OnSelectListener listener){
            this.items = items;
            selectListener = listener;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            FaceItemViewHolder holder;

            // A new cell is inflated, sized to a square one third of the screen width, and its
            // holder is stored in the tag; reused views keep that size and holder.
            if (view == null){
                holder = new FaceItemViewHolder();

                view = View.inflate(FaceSelectActivity.this, R.layout.item_face_dectecd_select, null);

                holder.image = (SimpleDraweeView) view.findViewById(R.id.mIv);
                holder.selectMark = (ImageView) view.findViewById(R.id.mIv_select);
                holder.cell = (RelativeLayout) view.findViewById(R.id.cell);

                int w = DisplayUtils.getScreenWidth(FaceSelectActivity.this)/3;
                ViewGroup.LayoutParams lp = holder.cell.getLayoutParams();
                lp.width = w;
                lp.height = w;
                holder.cell.setLayoutParams(lp);

                view.setTag(holder);
            }else{
                holder = (FaceItemViewHolder) view.getTag();
            }

            // set on every bind so a recycled view reports its current position
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectListener.onClick(position);
                }
            });

            // Visibility is set on every bind so a reused view never keeps another item's
            // checkmark.
            holder.selectMark.setVisibility(items.get(position).selected ? View.VISIBLE : View.GONE);

            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(faceUrls.get(position)), holder.image);

            return view;
        }
    }

    class FaceItemViewHolder{
        RelativeLayout cell;
        SimpleDraweeView image;
        ImageView selectMark;
    }

    interface OnSelectListener{
        public void onClick(int position);
    }
}
