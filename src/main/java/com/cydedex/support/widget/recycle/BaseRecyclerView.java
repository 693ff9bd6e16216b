/*
 * Adapts an ArrayList or a String, Integer, Float, Long or Double array to a RecyclerView,
 * inflating one layout per row. onBindViewHolder reads the item at the bound position, calls
 * bindAction, attaches click callbacks when a listener is set, then calls bindData. The notify
 * methods never touch the data, so the caller changes the shared collection first and then calls
 * the matching one.
 */
package com.cydedex.support.widget.recycle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerView<T> extends RecyclerView.Adapter<RecyclerViewHolder> {
    protected Context mContext;
    protected int resLayout;
    /**
     * Held as Object so it can be a list or a boxed array; the given reference is kept, so the
     * caller's later edits to it are what the notify methods report.
     */
    protected Object mList;
    protected IRecyclerViewListener recyclerViewListener;

    public abstract void bindAction(RecyclerViewHolder viewHolder, T t, int position);
    public abstract void bindData(RecyclerViewHolder viewHolder, T t, int position);
    public interface IRecyclerViewListener {
        void onItemClick(View v, int position);
        void onItemLongClick(View v, int position);
    }

    public BaseRecyclerView(Context context, Object mList, int resLayout) {
        this.mContext = context;
        this.mList = mList;
        this.resLayout = resLayout;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params be built for it.
        View view = LayoutInflater.from(mContext).inflate(resLayout, parent, false);
        return new RecyclerViewHolder(mContext, view);
    }

    @SuppressWarnings({ "unchecked"})
    @Override
    public void onBindViewHolder(final RecyclerViewHolder viewHolder, int position) {
        // bindAction and bindData below both read the item at the position argument, so they
        // always see the same item.
        if (mList instanceof ArrayList<?>) {
            bindAction(viewHolder, (T) ((ArrayList<T>) mList).get(position), position);
        }
        else if (mList instanceof String []) {
            bindAction(viewHolder, (T) ((String[])mList)[position], position);
        }
        else if (mList instanceof Integer []) {
            bindAction(viewHolder, (T) ((Integer[])mList)[position], position);
        }
        else if (mList instanceof Float []) {
            bindAction(viewHolder, (T) ((Float[])mList)[position], position);
        }
        else if (mList instanceof Long []) {
            bindAction(viewHolder, (T) ((Long[])mList)[position], position);
        }
        else if (mList instanceof Double []) {
            bindAction(viewHolder, (T) ((Double[])mList)[position], position);
        }

        //设置监听
        if (recyclerViewListener != null) {
            // Attached only if a listener exists at bind time, so rows bound earlier get callbacks
            // only once rebound; getLayoutPosition is read at click time, so moved rows report
            // their current position.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recyclerViewListener.onItemClick(viewHolder.itemView, viewHolder.getLayoutPosition());
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    recyclerViewListener.onItemLongClick(viewHolder.itemView, viewHolder.getLayoutPosition());
                    // Returning false leaves the long press unconsumed, so the click listener can
                    // also fire on release.
                    return false;
                }
            });
        }


        // Runs after the listeners are attached, so bindData can replace the row's click listener
        // set above.
        if (mList instanceof ArrayList<?>) {
            bindData(viewHolder, (T) ((ArrayList<T>) mList).get(position), position);
        }
        else if (mList instanceof String []) {
            bindData(viewHolder, (T) ((String[])mList)[position], position);
        }
        else if (mList instanceof Integer []) {
            bindData(viewHolder, (T) ((Integer[])mList)[position], position);
        }
        else if (mList instanceof Float []) {
            bindData(viewHolder, (T) ((Float[])mList)[position], position);
        }
        else if (mList instanceof Long []) {
            bindData(viewHolder, (T) ((Long[])mList)[position], position);
        }
        else if (mList instanceof Double []) {
            bindData(viewHolder, (T) ((Double[])mList)[position], position);
        }

    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    /**
     * Null or any other type counts as zero rows, so onBindViewHolder is never asked for an item
     * it cannot read.
     */
    private int getCount() {
        if (null != mList) {
            if (mList instanceof ArrayList<?>)
                return ((ArrayList<?>)mList).size();
            if (mList instanceof String [])
                return ((String[])mList).length;
            if (mList instanceof Integer [])
                return ((Integer[])mList).length;
            if (mList instanceof Float [])
                return ((Float[])mList).length;
            if (mList instanceof Long [])
                return ((Long[])mList).length;
            if (mList instanceof Double [])
                return ((Double[])mList).length;
        }

        return 0;
    }

    public void setIRecyclerViewListener(IRecyclerViewListener recyclerViewListener) {
        this.recyclerViewListener = recyclerViewListener;
    }

    /**
     * Rebinds every row; call after changing the shared list in place.
     */
    public void setList() {
        notifyDataSetChanged();
    }

    public void refresh(int position ) {
        notifyItemChanged(position);
    }

    /**
     * The old count is read before mList is swapped: with 5 old items and 3 new, rows 0-4 are
     * reported removed, then rows 0-2 inserted; list must not be null.
     */
    public void setListAnimator (List<T> list) {
        notifyItemRangeRemoved(0, getCount());
        mList = list;
        notifyItemRangeInserted(0, list.size());
    }

    /**
     * Reports count rows inserted from position; the items must already be in the shared list.
     */
    public void addAllList(int position, int count) {
        notifyItemRangeInserted(position, count);
    }

    public void addList(int position) {
        notifyItemInserted(position);
    }

    public void removed(int position) {
        notifyItemRemoved(position);
    }
}
