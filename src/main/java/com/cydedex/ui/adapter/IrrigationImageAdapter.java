/*
 * Backs a picture grid: one extra leading cell for adding a photo, then one cell per url, each
 * loaded through the Fresco helper. setSelectedPosition only stores the index. The check mark
 * moves once the grid redraws, for example after notifyDataSetChanged.
 */
package com.cydedex.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;

import java.util.List;

/**
 * Zone pictures to choose from. Position 0 is the cell that opens the photo picker; the image
 * urls follow from position 1. The cell at selectedPosition shows the check mark.
 */
public class IrrigationImageAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<String> images;
    /**
     * -1 matches no cell, so no check mark shows until a position is set.
     */
    private int selectedPosition = -1;

    public IrrigationImageAdapter(Activity activity, List<String> images) {
        this.activity = activity;
        this.images = images;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        // One cell more than there are urls, for the add cell. Three urls give 4 cells, and a null
        // list gives 1.
        return (images == null ? 0 : images.size()) + 1;
    }

    @Override
    public Object getItem(int position) {
        // Cell p maps to url p - 1, so cell 2 is the second url. The add cell has no item.
        return position == 0 ? null : images.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_irrigation_image, parent, false);
        }
        SimpleDraweeView imageView = (SimpleDraweeView) convertView.findViewById(R.id.iv_image);
        ImageView selectView = (ImageView) convertView.findViewById(R.id.iv_select);

        // Cells are recycled, so the picture and the check mark are both set on every call.
        // Otherwise a reused cell would keep the previous cell's image or mark.
        if (position == 0) {
            imageView.setActualImageResource(R.drawable.icon_add);
        } else {
            ImageLoader.setViewImage(images.get(position - 1), imageView);
        }
        selectView.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
