/*
 * Shows a grid of sticker drawables beside a drag area that holds one movable image box, and
 * returns the chosen sticker with where it was placed. Tapping a grid cell stores its index in
 * selectedPosition, redraws the grid so only that cell looks selected, and puts the same drawable
 * into the drag view's image. Done works only after a sticker has been tapped: it sets RESULT_OK
 * with the index and the box's center point, then finishes. Close finishes without setting a
 * result.
 */
package com.cydedex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.ui.media.view.DragView;
import com.cydedex.ui.media.view.MoveLayout;

public class AddStickerActivity extends Activity implements View.OnClickListener {
    
    /**
     * The order here defines the index sent back as "external_sticker_pos", and getCount uses this
     * array's length, so adding a drawable adds a grid cell.
     */
    public static int[] stickerResIds = { R.drawable.stickers_1, R.drawable.stickers_2, R.drawable.stickers_3, R.drawable.stickers_4,
            R.drawable.stickers_5, R.drawable.stickers_6, R.drawable.stickers_7, R.drawable.stickers_8,
            R.drawable.stickers_9, R.drawable.stickers_10, R.drawable.stickers_11, R.drawable.stickers_12 };
    
    private ImageView closeButton;
    private ImageView  doneButton;
    private DragView   dragView;
    private GridView   stickerGrid;
    /**
     * -1 means nothing is chosen yet, and the done handler ignores taps while it stays -1.
     */
    private int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_sticker);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        doneButton = (ImageView) findViewById(R.id.iv_done);
        dragView = (DragView) findViewById(R.id.dragview);
        doneButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        
        stickerGrid = (GridView) findViewById(R.id.gvStickers);
        StickerAdapter stickerAdapter = new StickerAdapter(this);
        stickerGrid.setAdapter(stickerAdapter);

        // The box is 300 by 250 px, centered across the screen width and inside a 260 dp band; for
        // example, with a 1080 px screen at density 3 (780 px) it spans left 390, top 265, right
        // 690, bottom 515.
        int width = DisplayUtils.getScreenWidth(AddStickerActivity.this);
        int height = DisplayUtils.dpToPx(AddStickerActivity.this, 260);
        dragView.addImageLayout(R.layout.my_self_view, width / 2 - 150, height / 2 - 125, width / 2 + 150, height / 2 + 125, false, false, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_close:
            finish();
            break;
        case R.id.iv_done:
            if (selectedPosition != -1 && dragView != null) {
                // Takes the first layout in the list, which in this code is the one added in
                // onCreate.
                MoveLayout moveLayout = dragView.getmMoveLayoutList().get(0);
                // The center is the edge plus half the size, so left 390 with width 300 gives x
                // 540; the keys ending in _w and _h carry these center x and y values.
                int x = moveLayout.getLeft() + moveLayout.getWidth() / 2;
                int y = moveLayout.getTop()  + moveLayout.getHeight() / 2;
                Intent intent = new Intent();
                intent.putExtra("external_sticker_pos", selectedPosition);
                intent.putExtra("external_sticker_w",   x);
                intent.putExtra("external_sticker_h",   y);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            break;
        }
    }
    
    private class StickerAdapter extends BaseAdapter {
        private Context         context;
        
        public StickerAdapter (Context context) {
            this.context     = context;
        }
        
        @Override
        public int getCount() {
            return stickerResIds.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows reuse a holder stored as the view tag, and the listener is set again on every
            // bind so that the captured position matches the row now shown.
            StickerViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_stickers, parent, false);
                holder = new StickerViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv_item_stickers);
                convertView.setTag(holder);
            } else {
                holder = (StickerViewHolder) convertView.getTag();
            }
            holder.imageView.setImageResource(stickerResIds[position]);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    // Redraws every row because each row's highlight comes from selectedPosition
                    // in getView; without this the previously chosen cell would stay highlighted.
                    StickerAdapter.this.notifyDataSetChanged();
                    dragView.getImageView().setImageResource(stickerResIds[position]);
                }
            });
            // The selected state lets the cell's drawable show its selected look, and it is reset
            // on recycled views that held another position.
            if (selectedPosition == position) {
                holder.imageView.setSelected(true);
            } else {
                holder.imageView.setSelected(false);
            }
            return convertView;
        }
        
        class StickerViewHolder {
            ImageView imageView;
        }
    }
}
