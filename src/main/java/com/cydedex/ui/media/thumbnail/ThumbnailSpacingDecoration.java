/*
 * RecyclerView decoration for a row of thumbnails. The first item gets edgeSpacing on its left and
 * the last gets it on its right. The first and middle items get a 5 px gap on the right.
 */
package com.cydedex.ui.media.thumbnail;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ThumbnailSpacingDecoration extends RecyclerView.ItemDecoration {

    private int edgeSpacing;
    private int itemCount;

    public ThumbnailSpacingDecoration(int edgeSpacing, int itemCount) {
        this.edgeSpacing = edgeSpacing;
        this.itemCount = itemCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With itemCount 10 and edgeSpacing 40, position 0 gets 40 left and 5 right, and position
        // 9 gets 0 and 40. itemCount is fixed at construction.
        int itemPosition = parent.getChildAdapterPosition(view);
        if (itemPosition == 0) {
            outRect.left = edgeSpacing;
            outRect.right = 5;
        } else if (itemPosition == itemCount - 1) {
            outRect.left = 0;
            outRect.right = edgeSpacing;
        } else {
            outRect.left = 0;
            outRect.right = 5;
        }
    }
}
