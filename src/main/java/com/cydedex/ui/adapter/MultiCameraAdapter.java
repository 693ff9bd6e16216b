package com.cydedex.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.ImageCache;

/**
 * Grid of the channels of a group or NVR, one tile per channel with its picture and label. A tap
 * marks the tile as selected (its shading is hidden) and is passed to the ItemClickListener with
 * the channel index.
 */
public class MultiCameraAdapter extends RecyclerView.Adapter<MultiCameraAdapter.ChannelHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Activity activity;
    private DeviceItem deviceItem;
    private ItemClickListener itemClickListener;
    private int selectedIndex = 0;

    public MultiCameraAdapter(Activity activity, DeviceItem deviceItem) {
        this.activity = activity;
        this.deviceItem = deviceItem;
    }

    public void setDevice(DeviceItem deviceItem) {
        this.deviceItem = deviceItem;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return deviceItem == null ? 0 : deviceItem.channelCount();
    }

    @Override
    public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_device_channel, parent, false);
        return new ChannelHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChannelHolder holder, int position) {
        // The default cover first, so a recycled tile does not keep another channel's picture.
        holder.ivImage.setActualImageResource(R.drawable.default_device_cover);
        ImageCache.getInstance().showDeviceImage(holder.ivImage, deviceItem, position);

        holder.tvText.setText(channelLabel(position));
        holder.ivShading.setVisibility(position != selectedIndex ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                selectedIndex = index;
                notifyDataSetChanged();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, index);
                }
            }
        });
    }

    /**
     * Zero-based position shown one-based with two digits ("CH01"), followed by the member's name
     * for a group or the channel's name for an NVR when there is one.
     */
    private String channelLabel(int position) {
        StringBuilder builder = new StringBuilder();
        builder.append(position < 9 ? "CH0" : "CH").append(String.valueOf(position + 1));
        String name = null;
        if (deviceItem.isGroup()) {
            DeviceItem item = deviceItem.getDevice(position);
            if (item != null) {
                name = item.getDeviceName();
            }
        } else if (deviceItem.isNvr() && deviceItem.passive_device != null) {
            for (AccessItem accessItem : deviceItem.passive_device) {
                if (accessItem != null && accessItem.channel_id == position) {
                    name = accessItem.device_name;
                    break;
                }
            }
        }
        if (!TextUtils.isEmpty(name)) {
            builder.append("(").append(name).append(")");
        }
        return builder.toString();
    }

    static class ChannelHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView ivImage;
        ImageView ivShading;
        TextView tvText;

        ChannelHolder(View itemView) {
            super(itemView);
            ivImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            ivShading = (ImageView) itemView.findViewById(R.id.iv_shading);
            tvText = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }
}
