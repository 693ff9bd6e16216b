package com.cydedex.ui.discovery;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * The public devices of one class: cover, name, views and likes. A tap opens the device in the
 * activity; what the player reports back (views and likes) is written into the device shown.
 */
public class ClassifyAdapter extends BaseAdapter {
    private final ClassifyGridActivity activity;
    private final List<PublicDeviceItem> devices = new ArrayList<PublicDeviceItem>();

    public ClassifyAdapter(ClassifyGridActivity activity, PullToRefreshGridView gridView, List<PublicDeviceItem> devices) {
        this.activity = activity;
        if (devices != null) {
            this.devices.addAll(devices);
        }
        gridView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof PublicDeviceItem) {
                    ClassifyAdapter.this.activity.openDevice((PublicDeviceItem) item);
                }
            }
        });
    }

    /**
     * A loaded page: a device already listed (same physical_id) is replaced in place, a new one
     * is appended, so reloading the first page refreshes it and a further page extends the list.
     */
    public void updateDevices(List<PublicDeviceItem> page) {
        if (page != null) {
            for (PublicDeviceItem device : page) {
                int index = indexOf(device.physical_id);
                if (index >= 0) {
                    devices.set(index, device);
                } else {
                    devices.add(device);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The player's result: "physical_id" with its "clickCount" and "like".
     */
    public void onDeviceResult(Intent data) {
        int index = indexOf(data.getStringExtra("physical_id"));
        if (index >= 0) {
            PublicDeviceItem device = devices.get(index);
            device.click = data.getIntExtra("clickCount", device.click);
            device.like = data.getIntExtra("like", device.like);
            notifyDataSetChanged();
        }
    }

    private int indexOf(String physicalId) {
        if (!TextUtils.isEmpty(physicalId)) {
            for (int i = 0; i < devices.size(); i++) {
                if (physicalId.equals(devices.get(i).physical_id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public PublicDeviceItem getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_classify_device, parent, false);
        }
        PublicDeviceItem device = devices.get(position);
        ImageLoader.setViewImage(device.getImageUrl(), (SimpleDraweeView) convertView.findViewById(R.id.iv_device_cover));
        ((TextView) convertView.findViewById(R.id.tv_device_name)).setText(device.device_name);
        ((TextView) convertView.findViewById(R.id.tv_device_counts)).setText(device.click + " · " + device.like);
        return convertView;
    }
}
