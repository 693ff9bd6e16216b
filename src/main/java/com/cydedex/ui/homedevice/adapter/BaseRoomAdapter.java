package com.cydedex.ui.homedevice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.newdata.item.BaseInfo;

import java.util.List;

/**
 * The devices of one kind in a room, one row each: the device name and a status text that each
 * subclass reads from its own kind of item.
 */
public abstract class BaseRoomAdapter extends BaseAdapter {
    protected final Context context;
    protected final List<BaseInfo> items;

    public BaseRoomAdapter(Context context, List<BaseInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public BaseInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_room_info, parent, false);
        }
        BaseInfo item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.tv_status)).setText(getStatusText(item));
        return convertView;
    }

    /**
     * The status shown at the end of the row.
     */
    protected abstract String getStatusText(BaseInfo item);
}
