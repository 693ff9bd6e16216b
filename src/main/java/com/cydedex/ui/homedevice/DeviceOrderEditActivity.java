/*
 * Lets the user drag devices into a new order and saves that order. The device list arrives as a
 * serializable intent extra and is reordered in place by the drop listener, and the adapter
 * renders straight from that same list. The right toolbar button writes each device's position and
 * physical_id as JSON to preferences, posts an event with code 25 and closes the screen. The left
 * button closes without saving.
 */
package com.cydedex.ui.homedevice;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.HostConfig;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.ScrollableDragSortListView;
import com.cydedex.support.widget.dragsortlistview.DragSortListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceOrderEditActivity extends CustomToolbarActivity {

    private TextView deviceCountView;
    private ScrollableDragSortListView listView;
    private DeviceOrderAdapter adapter;
    /**
     * This list is shared by the adapter and the drop listener, so the order shown is always the
     * current order of the list.
     */
    private List<DeviceItem> deviceList = null;
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_order_edit);
        deviceList = (List<DeviceItem>) getIntent().getSerializableExtra("extra_device_data_list");

        setTitle(R.string.device_manager);
        setupListView();
        showCustomToolbar();
    }

    private void setupListView() {
        deviceCountView = (TextView) findViewById(R.id.tv_device_count);
        if (!TextUtil.isListEmpty(deviceList)) {
            int count = deviceList.size();
            // Counts below 2 use the singular label, so 1 becomes "1 " plus the txt_Device string.
            // An empty or missing list leaves the count view unset.
            String strCount = count < 2 ? count + " " + getString(R.string.txt_Device) : count + " " + getString(R.string.txt_Devices);
            deviceCountView.setText(strCount);
        }
        listView = (ScrollableDragSortListView) findViewById(R.id.lv_sort_device_list);
        listView.setDropListener(onDrop);
        adapter = new DeviceOrderAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves the item by removing it and inserting it at the target index. For [A,B,C] with
            // from=0 and to=2, removal gives [B,C] and insertion gives [B,C,A].
            DeviceItem item = deviceList.get(from);
            deviceList.remove(from);
            adapter.notifyDataSetChanged();
            deviceList.add(to, item);
            adapter.notifyDataSetChanged();
        }
    };

    private class DeviceOrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null or empty list gives 0 rows.
            return !TextUtil.isListEmpty(deviceList) ? deviceList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return !TextUtil.isListEmpty(deviceList) ? deviceList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View w, ViewGroup g) {
            ItemViewHolder item = null;
            // A new row is inflated only when no recycled view is given. The holder is stored in
            // the tag so later binds skip the findViewById calls.
            if (w == null) {
                w = View.inflate(DeviceOrderEditActivity.this, R.layout.item_device_sort, null);
                item = new ItemViewHolder();
                item.nameView = (TextView) w.findViewById(R.id.tv_device_name);
                item.sharedByView = (TextView) w.findViewById(R.id.tv_shared_by);
                item.iconView = (SimpleDraweeView) w.findViewById(R.id.iv_device_icon);
                item.dragHandle = (ImageView) w.findViewById(R.id.drag_handle);
                item.dividerLine = w.findViewById(R.id.divider_line);
                item.layoutSort = (RelativeLayout) w.findViewById(R.id.rl_sort);
                w.setTag(item);
            } else {
                item = (ItemViewHolder) w.getTag();
            }

            DeviceItem deviceItem = deviceList.get(position);
            item.nameView.setText(deviceItem.getDeviceName());
            // The shared-by line appears only when the device has a sender email, which is
            // formatted into the txt_item_device_mode_from string.
            if (!TextUtils.isEmpty(deviceItem.from_email)) {
                item.sharedByView.setVisibility(View.VISIBLE);
                String from_shared = getResources().getString(R.string.txt_item_device_mode_from);
                String strFrom = String.format(from_shared, deviceItem.from_email);
                item.sharedByView.setText(strFrom);
            } else {
                item.sharedByView.setVisibility(View.GONE);
            }

            // A device whose type() is 65535 gets the local group icon; others load an icon URL
            // built from the device model at 100×100.
            if (deviceItem.type() == 65535) {
                item.iconView.setImageResource(R.drawable.dev_icon_group);
            } else {
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(deviceItem.device_model)), item.iconView, 100, 100);
            }

            item.dragHandle.setImageResource(R.drawable.icon_drag_handle);

            // The divider is hidden under the final row only.
            if (position == getCount() -1) {
                item.dividerLine.setVisibility(View.GONE);
            } else {
                item.dividerLine.setVisibility(View.VISIBLE);
            }

            // The first row gets the top background, the last row the bottom one, and middle rows
            // the side one. A single row counts as first and gets the top background.
            if (position == 0){

                item.layoutSort.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            }
            else if(position == getCount() -1){
                item.layoutSort.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            }
            else{

                item.layoutSort.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }

            return w;
        }

        class ItemViewHolder {
            TextView nameView;
            TextView sharedByView;
            SimpleDraweeView iconView;
            ImageView dragHandle;
            View dividerLine;

            RelativeLayout layoutSort;
        }
    }
    @Override
    protected void onLeftClick() {
        // Closes without writing anything, so a drag-reordered list is discarded.
        finish();
    }
    @Override
    protected void onRightClick() {
        // Builds one JSON object per device in the current list order. For [B,A] this gives
        // [{"index":0,"physical_id":B's id},{"index":1,"physical_id":A's id}].
        JSONArray sortArray = new JSONArray();
        for (int i = 0; i < deviceList.size(); i++) {
            JSONObject sortItem = new JSONObject();
            try {
                DeviceItem item = deviceList.get(i);
                sortItem.put("index", i);
                sortItem.put("physical_id", item.physical_id);

                sortArray.put(sortItem);
            } catch (JSONException e) {
                // A failing entry is only printed, and the array simply lacks that device.
                e.printStackTrace();
            }
        }

        // The saved order is stored under key_device_sort_list as a JSON string, and event 25 is
        // posted after it is written.
        GlobalPrefs.putString("key_device_sort_list", sortArray.toString());
        Logger.info(sortArray.toString());
        PermissionEventBus.post(new EventMessage(25));

        finish();
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }
}
