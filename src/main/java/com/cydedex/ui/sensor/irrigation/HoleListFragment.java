/*
 * Shows the holes of one access item as a list of names and opens a name-editing screen for the
 * tapped hole. The device and access items arrive as serialized arguments set by newInstance and
 * are read back in onCreate. The adapter reads accessItem.hole_list directly and keeps no copy, so
 * changes to that list show up on the next redraw. An event bus message with what 11 carries an
 * edited HoleItem, whose name is copied into the matching entry before the list is redrawn, so a
 * rename appears without reloading.
 */
package com.cydedex.ui.sensor.irrigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class HoleListFragment extends SwipeBackFragment implements AdapterView.OnItemClickListener {

    private ListView listView;

    private HoleAdapter adapter;

    private DeviceItem deviceItem;
    private AccessItem accessItem;

    /**
     * The two argument keys must match the ones onCreate reads; this screen uses
     * "extra_access_item" for the access item.
     */
    public static HoleListFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        HoleListFragment fragment = new HoleListFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("extra_access_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both casts expect the arguments set by newInstance. accessItem must be non-null before
        // the adapter is attached, because getCount and onItemClick read its hole_list.
        deviceItem = (DeviceItem)getSerializableArg("device_item");
        accessItem = (AccessItem)getSerializableArg("extra_access_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_hole_list, null);
    }

    @Override
    protected void initViews() {
        listView = (ListView)findView(R.id.list_view);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_hole_name);
        adapter = new HoleAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes hole_list directly, which works because the adapter lists hole_list
        // in its own order with no filtering.
        startFragment(HoleNameFragment.newInstance(deviceItem, accessItem, accessItem.hole_list.get(position)));
    }

    private class HoleAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getHole(position);
        }

        @Override
        public int getCount() {
            // Assumes hole_list is non-null, unlike the event handler below, which checks for null
            // before using it.
            return accessItem.hole_list.size();
        }

        public HoleItem getHole(int position) {
            return accessItem.hole_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HoleViewHolder holder;
            // The holder is stored in the row's tag, so findViewById runs once per inflated row
            // and not on every rebind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_hole_name, null);
                holder = new HoleViewHolder();
                holder.nameView = (TextTextItemView)convertView.findViewById(R.id.item_name);
                convertView.setTag(holder);
            } else {
                holder = (HoleViewHolder)convertView.getTag();
            }
            holder.nameView.setKeyText(getHole(position).name);
            return convertView;
        }
    }

    private class HoleViewHolder {
        public TextTextItemView nameView;
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage eventMessage) {
        super.onEventBusMessage(eventMessage);
        switch (eventMessage.what) {
            case 11:
                HoleItem hole = (HoleItem)eventMessage.obj;
                // With a null or empty list there is nothing to match, so the handler returns
                // without redrawing.
                if (accessItem.hole_list == null || accessItem.hole_list.size() <= 0) {
                    break;
                }
                for (int i = 0; i < accessItem.hole_list.size(); i ++) {
                    // Holes are matched by hole_id, and only the first match is renamed. A message
                    // with no match still triggers a redraw.
                    if (accessItem.hole_list.get(i).hole_id == hole.hole_id) {
                        accessItem.hole_list.get(i).name = hole.name;
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }
}
