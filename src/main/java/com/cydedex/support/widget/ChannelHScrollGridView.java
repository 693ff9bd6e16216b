/*
 * Shows one tile per channel of a device in a horizontally scrolling grid. Each tile has a cover
 * image, a channel label and a shading overlay that is hidden only on the selected tile. setDevice
 * sizes the grid from the device's channel count, rebuilds a channel-to-name map for NVR devices,
 * and creates or refreshes the inner adapter. getView then reads the current device, that name map
 * and the selected index on every bind. updateIndex changes the selection and asks the adapter to
 * rebind.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.ImageCache;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 横向滚动按通道切换的 视图
 * @see #setDevice(DeviceItem)
 */
public class ChannelHScrollGridView extends HorizontalScrollGridView {

    /**
     * Created by the first setDevice call that gets past its equality check; later calls reuse it
     * and only change its count.
     */
    protected ChannelAdapter mGridAdapter = null;
    /**
     * Assigned before the adapter is created, so getView can dereference it without a null check.
     */
    protected DeviceItem mDeviceItem = null;
    /**
     * Fetched through ImageCache.getInstance on the first bind rather than at construction.
     */
    private ImageCache mImageMgr;
    //存放nvr接入的设备的名字
    private HashMap<Integer, String> nvrNameMap = new HashMap<>();

    public ChannelHScrollGridView(Context context) {
        super(context);
    }

    public ChannelHScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelHScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 配置 视图 显示的设备
     *
     * @param deviceItem 设备
     */
    public void setDevice(DeviceItem deviceItem) {
        setDevice(deviceItem, true);
    }

    /**
     * set device
     * @param deviceItem
     * @param isInit passed on to setSize
     */
    public void setDevice(DeviceItem deviceItem, boolean isInit) {
        // A null device, or one equal to the current device by DeviceItem.equals, does nothing, so
        // repeating the same device neither resizes the grid nor rebuilds the names.
        if (deviceItem != null && (!deviceItem.equals(mDeviceItem))) {
            int size = deviceItem.channelCount();
            // The grid is resized before the device is stored; isInit is passed unchanged to the
            // inherited two-argument setSize.
            setSize(size, isInit);

            mDeviceItem = deviceItem;
            if (nvrNameMap != null) {
                // Names from the previous device are dropped even when the new device is not an
                // NVR, so an old channel name cannot reach the new labels.
                nvrNameMap.clear();
            }
            if (mDeviceItem.isNvr()) {
                ArrayList<AccessItem> list = mDeviceItem.passive_device;
                if (list != null && list.size() > 0) {
                    if (nvrNameMap == null) {
                        nvrNameMap = new HashMap<Integer, String>();
                    }

                    // Keys are the accessed device's channel_id, which getView compares directly
                    // with the zero-based adapter position. Entries with an empty name are
                    // skipped, and a repeated channel_id keeps the last name in the list.
                    for (int i = 0; i < list.size(); i++) {
                        AccessItem accessItem = list.get(i);
                        if (accessItem != null && !TextUtils.isEmpty(accessItem.device_name)) {
                            Logger.log("channel_id = " + accessItem.channel_id + " -- name = " + accessItem.device_name);
                            nvrNameMap.put(accessItem.channel_id, accessItem.device_name);
                        }
                    }
                }
            }
            if (mGridAdapter == null) {
                mGridAdapter = new ChannelAdapter(getContext(), size);
                setAdapter(mGridAdapter);
            } else {//刷新数据
                // Reusing the bound adapter means only its count changes before the rebind.
                mGridAdapter.setSize(size);
                mGridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Whenever mShowCount is not -1, the list height becomes 9/32 of the screen width, using
     * integer division. For example, 1080 px gives 9720 / 32 = 303 px. Otherwise the height from
     * the layout is kept.
     */
    @Override
    public void setSize(int size) {
        super.setSize(size);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGridList.getLayoutParams();
        if (mShowCount != -1)
            params.height = DisplayUtils.getScreenWidth(getContext()) * 9 / 32;
        mGridList.setLayoutParams(params);
    }

    /**
     * 更新选中的索引
     *
     * @param index
     */
    public void updateIndex(int index) {
        // Stores the index without scrolling; the rebind re-evaluates the shading in getView, so
        // only the tile at this index loses it.
        mSelIndex = index;
        if (mGridList != null) {
            BaseAdapter adapter = (BaseAdapter) mGridList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // A tap passes the tile position to the inherited selection routine, with true as the
        // second argument.
        innerSelIndex(pos, true);
    }

    /**
     * Its items are just the positions 0 to mSize-1; all visual data comes from the outer view's
     * device, name map and selected index.
     */
    class ChannelAdapter extends BaseAdapter {
        private Context mContext;
        private int mSize;

        public ChannelAdapter(Context context, int size) {
            mContext = context;
            mSize = size;
        }

        public void setSize(int size) {
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A recycled row keeps its child views in its tag, so inflation and findViewById only
            // run for newly created rows.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.item_device_channel, null);
                holder.ivImage = (SimpleDraweeView) convertView.findViewById(R.id.iv_image);
                holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
                holder.ivShading = (ImageView) convertView.findViewById(R.id.iv_shading);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Resets a recycled row to the default cover first, so it shows the placeholder
            // instead of another channel's picture until the image cache sets this channel's
            // image.
            holder.ivImage.setActualImageResource(R.drawable.default_device_cover);

            if (mImageMgr == null)
                mImageMgr = ImageCache.getInstance();

            mImageMgr.showDeviceImage(holder.ivImage, mDeviceItem, position);

            ViewGroup.LayoutParams params = holder.ivImage.getLayoutParams();
            // Width follows the inherited column width on every bind. Height uses the same
            // 9/32-of-screen-width rule as setSize, so tiles match the list height.
            params.width = measureColumnWidth();
            if (mShowCount != -1)
                params.height = DisplayUtils.getScreenWidth(getContext()) * 9 / 32;
            holder.ivImage.setLayoutParams(params);

            // Labels are CH plus the one-based channel number, padded to two digits: position 0
            // gives CH01, 8 gives CH09 and 9 gives CH10. Group devices append the name of the
            // sub-device at that position, NVRs append the name from nvrNameMap, and other devices
            // get no name.
            if (mDeviceItem.isGroup()) {
                StringBuilder builder = new StringBuilder();
                builder.append(position < 9 ? "CH0" : "CH").append(String.valueOf(position + 1));
                DeviceItem item = mDeviceItem.getDevice(position);
                if (item != null && !TextUtils.isEmpty(item.getDeviceName())) {
                    builder.append("(").append(item.getDeviceName()).append(")");
                }
                holder.tvText.setText(builder.toString());
            } else if (mDeviceItem.isNvr()) {
                StringBuilder builder = new StringBuilder();
                builder.append(position < 9 ? "CH0" : "CH").append(String.valueOf(position + 1));
                if (nvrNameMap != null && nvrNameMap.containsKey(position)) {
                    builder.append("(").append(nvrNameMap.get(position)).append(")");
                }
                holder.tvText.setText(builder.toString());
            } else
                holder.tvText.setText((position < 9 ? "CH0" : "CH") + String.valueOf(position + 1));

            /* hide shading when is currently position */
            holder.ivShading.setVisibility(position != mSelIndex ? View.VISIBLE : View.GONE);

            return convertView;
        }

        class ViewHolder {
            SimpleDraweeView ivImage;
            ImageView ivShading;
            TextView tvText;
        }

    }

}
