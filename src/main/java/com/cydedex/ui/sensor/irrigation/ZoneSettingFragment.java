/*
 * Lists the holes of one accessory on a device and opens ZoneInfoFragment for the row tapped.
 * HoleManager.loadHoles can report twice, first with a cached list and then with the loaded one.
 * Each report replaces the contents of the shared holes list, which HoleAdapter reads for every
 * row. The loading view stays up until the loaded list arrives. Event 402 only redraws the rows
 * from the HoleItem objects already in the list.
 */
package com.cydedex.ui.sensor.irrigation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.Irrigation.HoleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.ImageUrlHelper;

import java.util.ArrayList;

public class ZoneSettingFragment extends com.cydedex.library.base.SwipeBackFragment {

    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private HoleAdapter adapter;
    private ListView listView;
    /**
     * Created once and only refilled in place, so the adapter and the click listener always read
     * the same list instance.
     */
    private ArrayList<HoleItem> holes = new ArrayList<>();

    public static ZoneSettingFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {

        ZoneSettingFragment fragment = new ZoneSettingFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("access_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.deviceItem = (DeviceItem) getSerializableArg("device_item");
        this.accessItem = (AccessItem) getSerializableArg("access_item");
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.irrigation_fragment_zone_setting, null);
    }

    @Override
    protected void initViews() {
        listView = (ListView) findView(R.id.list_view);
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        setTitleRes(R.string.txt_water_setting_zone);
        adapter = new HoleAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes holes directly, which matches the adapter because getCount
                // and getItem read the same list.
                startFragment(ZoneInfoFragment.newInstance(deviceItem, accessItem, holes.get(position)));
            }
        });
        // The list is wrapped in loading views and shows the loading state until onHolesLoaded
        // calls showContent.
        initLoadingViews(listView);
        showLoading();
        HoleManager.loadHoles(deviceItem.physical_id, accessItem.physical_id, new HoleManager.HoleListener() {
            @Override
            public void onHolesCached(ArrayList<HoleItem> holes) {
                // Clearing before adding replaces the rows instead of appending, so a cached list
                // followed by a loaded list of 3 holes still shows 3 rows.
                ZoneSettingFragment.this.holes.clear();
                ZoneSettingFragment.this.holes.addAll(holes);
                // Cached data refreshes the rows but does not call showContent, so the loading
                // view stays until onHolesLoaded.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onHolesLoaded(ArrayList<HoleItem> holes) {
                if (ZoneSettingFragment.this.holes != null) {
                    ZoneSettingFragment.this.holes.clear();
                    ZoneSettingFragment.this.holes.addAll(holes);
                    // showContent runs before notifyDataSetChanged, so the list is made visible
                    // and then redrawn with the new contents.
                    showContent();
                    adapter.notifyDataSetChanged();
                } else {
                    ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
                }
            }
        });
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        super.onEventBusMessage(msg);

        switch (msg.what) {
            // hole name or image changed
            case 402:
                // No reload happens here; the rows are redrawn from the HoleItem objects already
                // held.
                adapter.notifyDataSetChanged();
                break;
        }
    }

    private class HoleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return holes.size();
        }

        @Override
        public Object getItem(int position) {
            return holes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so ids follow list order rather than any hole
            // identifier.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row layout is inflated only when no recycled view is offered; its child views are
            // looked up once and kept in the ViewHolder tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_irrigation_setting_zone, null);
                holder = new ViewHolder();
                holder.holeImage = (SimpleDraweeView) convertView.findViewById(R.id.iv_hole_image);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_hole_name);
                holder.dividerView = convertView.findViewById(R.id.divider_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HoleItem item = holes.get(position);
            // The image load is skipped when the URL is null or empty.
            if (!TextUtils.isEmpty(item.image_url)) {
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(item.image_url), holder.holeImage);
            }
            holder.nameText.setText(item.getHoleName());
            // Only the last row hides its divider; with 3 holes, position 2 is hidden. The else
            // branch makes the divider visible again on recycled views. INVISIBLE keeps the
            // divider's space, so every row keeps the same height.
            if (position == holes.size() - 1) holder.dividerView.setVisibility(View.INVISIBLE);
            else holder.dividerView.setVisibility(View.VISIBLE);
            return convertView;
        }
    }

    /**
     * Holds the child views of one row so that getView skips findViewById when it reuses a view.
     */
    private class ViewHolder {

        public SimpleDraweeView holeImage;
        public TextView nameText;
        public View dividerView;
    }
}
