/*
 * Shows registered faces in a list, each as a photo and a name, in one of two modes fixed at
 * construction. In selection mode a tap toggles the tapped face, clears every other face's flag so
 * at most one stays selected, redraws, and reports the new state. In add mode an extra trailing
 * tile is shown whose null item draws an add icon, and every tap just reports its position with
 * false. Each face is wrapped in SelectableFaceItem so the selected flag lives in the adapter, not
 * in RegisteredFace.
 */
package com.cydedex.ui.face.registration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.FaceSearchResult.FaceSearchData.RegisteredFace;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class RegisteredFaceAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Wrappers in the caller's order. Positions passed to the listener index into this list, and
     * position size() means the add tile.
     */
    private List<SelectableFaceItem> mItems = new ArrayList<>();
    private OnFaceSelectListener listener;
    private boolean showAddItem = false;

    public RegisteredFaceAdapter(Context context, List<RegisteredFace> items, boolean showAddItem) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        setItems(items);
        this.showAddItem = showAddItem;
    }

    /**
     * A null or empty list is ignored rather than clearing, so the earlier faces stay shown.
     * Otherwise the list is rebuilt and all selection flags start false. This method does not call
     * notifyDataSetChanged itself.
     */
    public void setItems(List<RegisteredFace> items) {
        if (!TextUtil.isListEmpty(items)) {
            mItems.clear();
            for (RegisteredFace item : items) {
                SelectableFaceItem selectable = new SelectableFaceItem(item);
                mItems.add(selectable);
            }
        }
    }

    public void setSelectionListener(OnFaceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // With no faces the count is 0 even in add mode, so the add tile never appears alone.
        // Example: 3 faces with showAddItem gives 4 rows.
        if (!TextUtil.isListEmpty(mItems)) {
            if (showAddItem) {
                return mItems.size() + 1;
            } else {
                return mItems.size();
            }
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Positions past the last face return null, such as index 3 when there are 3 faces.
        // bindView draws that null as the add tile.
        if (!TextUtil.isListEmpty(mItems) && position < mItems.size()) {
            return mItems.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        // Recycled rows are rebound in full below, including the name, the image and the click
        // listener.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.item_face_existed, parent, false);
        } else {
            view = convertView;
        }
        bindView(position, view);

        return view;
    }

    private void bindView(final int position, View view) {
        final SelectableFaceItem selectableItem = (SelectableFaceItem) getItem(position);
        View rlyItem = view.findViewById(R.id.ll_face_registered);
        SimpleDraweeView ivFace = (SimpleDraweeView) view.findViewById(R.id.iv_face);
        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In add mode nothing is toggled. The position tells the caller whether a face or
                // the add tile (position equal to the face count) was tapped.
                if (showAddItem) {
                    if (RegisteredFaceAdapter.this.listener != null) {
                        RegisteredFaceAdapter.this.listener.onItemSelected(position, false);
                    }
                } else {
                    if (selectableItem != null) {
                        selectableItem.selected = !(selectableItem.selected);
                        Logger.info("selected:" + selectableItem.selected);
                        // Others are cleared after the toggle, so deselecting the current face
                        // leaves none selected and selecting one leaves only it selected.
                        clearOtherSelections(selectableItem);
                        notifyDataSetChanged();
                        if (RegisteredFaceAdapter.this.listener != null) {
                            RegisteredFaceAdapter.this.listener.onItemSelected(position, selectableItem.selected);
                        }
                    }
                }
            }
        };
        if (selectableItem != null) {
            // The selected state is drawn only in selection mode.
            if (!showAddItem) {
                rlyItem.setSelected(selectableItem.selected);
            }
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(selectableItem.item.getPhoto_url()), ivFace);
            tvName.setText(selectableItem.item.getFace_name());
            rlyItem.setOnClickListener(listener);
        } else {
            ivFace.setActualImageResource(R.drawable.icon_face_recognition_add_image);
            tvName.setText(R.string.add);
            rlyItem.setOnClickListener(listener);
        }
    }

    /**
     * 清除其他item的选中状态,只能单选
     *
     * @param item 已经被选中的item
     */
    private void clearOtherSelections(SelectableFaceItem item) {
        if (!TextUtil.isListEmpty(mItems)) {
            for (SelectableFaceItem object : mItems) {
                // SelectableFaceItem does not override equals, so this compares identity and
                // leaves only the passed wrapper untouched.
                if (!object.equals(item)) {
                    if (object.selected) object.selected = false;
                }
            }
        }
    }

    class SelectableFaceItem {
        public RegisteredFace item;
        public boolean selected = false;

        public SelectableFaceItem(RegisteredFace item) {
            this.item = item;
        }
    }

    public interface OnFaceSelectListener {
        void onItemSelected(int position, boolean selected);
    }
}
