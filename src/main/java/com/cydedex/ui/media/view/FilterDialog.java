/*
 * Shows a bottom-sheet dialog with a horizontal list of filter choices, each an icon and a label
 * looked up by the same index in two parallel resource arrays. Tapping an icon stores its position
 * in selectedIndex and rebinds the list so only that item shows as selected. The done button
 * passes the stored index to the registered listener and then dismisses the dialog. The close
 * button dismisses it without telling the listener. The listener has to be set before done is
 * pressed, or the choice is dropped.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;

public class FilterDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    private RecyclerView filterList;

    /**
     * newInstance writes this static field, so it is shared by every instance, and each call
     * overwrites the value for all of them.
     */
    private static String argValue;

    /**
     * A value of -1 means no filter is chosen yet. Otherwise it is an index into filterNames and
     * filterIcons.
     */
    private int selectedIndex = -1;

    private ImageView doneButton, closeButton;

    /**
     * This array and filterIcons are matched by index. getItemCount uses this array's length, so
     * filterIcons needs at least as many entries or binding throws. For example, index 1 pairs
     * ve_filter_gray with ve_gray.
     */
    private int[] filterNames = new int[]{
            R.string.ve_filter_orignal,
            R.string.ve_filter_gray,
            R.string.ve_filter_sharp,
            R.string.ve_filter_bright,
            R.string.ve_filter_blur,

    };

    private int[] filterIcons = new int[]{
            R.drawable.ve_orignal,
            R.drawable.ve_gray,
            R.drawable.ve_sharp,
            R.drawable.ve_brightness,
            R.drawable.ve_blur
    };

    private OnFilterSelectedListener listener;

    public void setOnFilterSelectedListener(OnFilterSelectedListener onFilterSelectedListener) {
        this.listener = onFilterSelectedListener;
    }

    /**
     * The value is kept in a static field rather than in the fragment's arguments.
     */
    public static FilterDialog newInstance(String param1) {
        FilterDialog fragment = new FilterDialog();
        argValue = param1;
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_filter, container, false);
        filterList = (RecyclerView) view.findViewById(R.id.rvFilter);
        closeButton = (ImageView) view.findViewById(R.id.iv_close);
        doneButton = (ImageView) view.findViewById(R.id.iv_done);
        doneButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // The horizontal orientation makes the filters scroll sideways.
        LinearLayoutManager myLayoutManager = new LinearLayoutManager(getContext());
        myLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterList.setLayoutManager(myLayoutManager);
        FilterAdapter adapter = new FilterAdapter(getContext());
        filterList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.iv_done:
                // If done is pressed with nothing picked (index -1) or with no listener, the
                // dialog only dismisses.
                if (selectedIndex > -1 && listener != null) {
                    listener.onFilterSelected(selectedIndex);
                }
                dismiss();
                break;
        }
    }

    public interface OnFilterSelectedListener {
        void onFilterSelected(int index);
    }

    /**
     * This is a non-static inner class, so it reads the dialog's arrays and selectedIndex
     * directly.
     */
    public class FilterAdapter extends RecyclerView.Adapter {

        private Context context;

        public FilterAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(context, R.layout.item_filters, null);
            FilterViewHolder viewHolder = new FilterViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ((FilterViewHolder) holder).icon.setImageResource(filterIcons[position]);
            ((FilterViewHolder) holder).icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position was captured when the row was bound. notifyDataSetChanged
                    // rebinds every row, so the previously selected icon is cleared.
                    selectedIndex = position;
                    notifyDataSetChanged();
                }
            });
            // Selection is set in both branches because recycled holders may still carry the
            // selected state of another position.
            if (selectedIndex == position) {
                ((FilterViewHolder) holder).icon.setSelected(true);
            } else {
                ((FilterViewHolder) holder).icon.setSelected(false);
            }
            ((FilterViewHolder) holder).nameText.setText(getString(filterNames[position]));
        }

        @Override
        public int getItemCount() {
            return filterNames.length;
        }

        public class FilterViewHolder extends RecyclerView.ViewHolder {

            private ImageView icon;
            private TextView nameText;

            public FilterViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.iv_item_stickers);
                nameText = (TextView) itemView.findViewById(R.id.tv_filter_name);
            }
        }

    }

}
