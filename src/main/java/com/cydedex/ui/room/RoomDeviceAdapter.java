/*
 * Builds the room device list: setItems and insert filter incoming DeviceItem objects into the
 * inherited items list, and getItemType maps each device's channel count to one of five row
 * layouts. createView inflates that layout and sizes its snapshot grid, and bindView fills it.
 * Single-channel rows go through bindSingleDevice, which shows one camera cover and an online or
 * power status; multi-channel rows go through bindGroupItem, which loads one image per grid cell.
 * Every bound image carries its item and cell index as view tags, which the shared
 * itemClickListener reads back to call the registered OnDeviceClickListener.
 */
package com.cydedex.ui.room;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.ContactCache;
import com.cydedex.manager.ImageCache;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.GridImgView;
import com.cydedex.ui.adapter.BaseItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;

import java.util.Collections;
import java.util.List;

/**
 * Room device list adapter. It shows each device as one of five row types chosen by channel count,
 * and setItems and insert decide which devices are listed.
 */
public class RoomDeviceAdapter extends BaseItemAdapter<DeviceItem>
{
    /**
     * Type 0 is a single camera row. Types 1 to 4 are channel grids of 2x2, 3x3, 4x4 and 6x6.
     * getViewTypeCount returns this length, so it must match the cases in createView and
     * bindView.
     */
    private static final int viewTypes[] = new int[]{0, 1, 2, 3, 4};
    private LayoutInflater inflater = null;
    private ImageCache imageLoader = null;
    /**
     * 刷新标志，0:普通刷新；bit 0x01 会重置摄像头封面
     */
    private int pendingFlags = 0;
    /**
     * When true, setItems also drops hub-attached devices whose type() is 31 and whose hub_type is
     * 30; it is set only by the constructor.
     */
    private boolean filterHubDevices = true;
    private ContactCache contactManager;

    public RoomDeviceAdapter(Context context, boolean filterHubDevices)
    {
        // No initial list is handed to the base adapter; rows arrive later through setItems or
        // insert.
        super(context, null);
        inflater = LayoutInflater.from(context);
        imageLoader = ImageCache.getInstance();
        this.filterHubDevices = filterHubDevices;
        ensureItems();
    }

    /**
     * Replaces the whole list. A device is kept only if it is non-null, not a group member, and
     * either owned or (not sharing, not canceled and granted the "rb" permission). A device with a
     * hub_id must also have extend 9 valid or a hub_type other than 1. Example: a device with a
     * hub_id, type() 31 and hub_type 30 that passes the other checks is listed when the adapter
     * was built with false and hidden when built with true. A null or empty input leaves the list
     * empty.
     */
    @Override
    public void setItems(List items)
    {
        this.items.clear();
        if (!TextUtil.isListEmpty(items)) {
            for (DeviceItem item : (List<DeviceItem>)items) {
                if ((item != null)
                        && !item.isGroupMember()
                        && (item.isOwned() || (((!item.isSharing()) && !item.isCanceled() && item.hasPermission("rb"))))
                        && (TextUtil.isStringEmpty(item.hub_id) || item.isExtendValid(9, false) || item.hub_type != 1)
                        && ((!filterHubDevices) || (TextUtil.isStringEmpty(item.hub_id)) || (item.type() != 31) || (item.hub_type != 30))
                        )
                    this.items.add(item);
            }
            // Sorting uses DeviceItem's natural ordering and only runs when the input was
            // non-empty.
            Collections.sort(this.items);
        }
    }

    @Override
    public void insert(int index, DeviceItem device)
    {
        if (device == null) {
            return;
        }
        for (DeviceItem item : items) {
            if (device.equals(item)) {
                return;
            }
        }
        if ((device != null) 
                && !TextUtil.isStringEmpty(device.hub_id)
                && (!device.isExtendValid(9, false))
                && !device.isGroupMember()) {
            return;
        }
        items.add(index, device);
        // fillDevices receives the whole adapter list, after the group itself has been added to
        // it.
        if (device.isGroup()) {
            device.fillDevices(items);
        }
    }

    @Override
    public int getViewTypeCount()
    {
        return viewTypes.length;
    }

    @Override
    public int getItemType(DeviceItem item)
    {
        return getChannelViewType(item);
    }

    public int getChannelViewType(DeviceItem item)
    {
        // 超过 16 通道使用 6x6 网格
        int viewType = 4;
        if (item != null) {
            int channel = item.channelCount();
            if (16 >= channel)
                viewType = (9 < channel) ? 3 : (4 < channel) ? 2 : (1 < channel) ? 1 : 0;
        } else {
            viewType = 0;
        }
        return viewType;
    }

    @Override
    public View createView(int viewType, DeviceItem item, ViewGroup parent)
    {
        View convertView = null;
        Logger.debug("viewType = " + viewType);
        switch (viewType) {
            case 0:
                convertView = inflater.inflate(R.layout.item_room_devlist_camera, parent, false);
                break;
            case 1:
                convertView = inflater.inflate(R.layout.item_room_devlist_channel, parent, false);
                GridImgView gridView = (GridImgView)convertView.findViewById(R.id.gridview_snap);
                gridView.setGridCount(2, 2);
                break;
            case 2:
                convertView = inflater.inflate(R.layout.item_room_devlist_channel, parent, false);
                GridImgView gridView1 = (GridImgView)convertView.findViewById(R.id.gridview_snap);
                gridView1.setGridCount(3, 3);
                break;
            case 3:
                convertView = inflater.inflate(R.layout.item_room_devlist_channel, parent, false);
                GridImgView gridView2 = (GridImgView)convertView.findViewById(R.id.gridview_snap);
                gridView2.setGridCount(4, 4);
                break;
            case 4:
                convertView = inflater.inflate(R.layout.item_room_devlist_channel, parent, false);
                GridImgView gridView3 = (GridImgView)convertView.findViewById(R.id.gridview_snap);
                gridView3.setGridCount(6, 6);
            default:
                break;
        }
        return convertView;
    }

    @Override
    public void bindView(final ViewHelper helper, DeviceItem item, DeviceItem oldItem)
    {
        // isChanged is true when the row now shows a different item than before, which triggers
        // the cover and grid resets in the bind helpers. The switch cases mirror the five view
        // types.
        final boolean isChanged = !TextUtil.objectEquals(item, oldItem);
        switch (helper.getLayoutId()) {
            case 0:
                bindSingleDevice(helper, item, isChanged, pendingFlags);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                bindGroupItem(helper, item, isChanged);
                break;
        }
        // Clearing after each bind means a set 0x01 bit affects only the next row bound, not the
        // whole list.
        pendingFlags = 0;
    }

    /**
     * For a shared device the source line first shows from_email, or owner_id when the email is
     * empty. The asynchronous contact lookup then overwrites it with the contact's display name; a
     * null contact leaves the first text.
     */
    protected void bindCommonInfo(final ViewHelper helper, DeviceItem item)
    {
        helper.setText(R.id.tv_device_name, item.getDeviceName());
        if (item.isShared()) {
            helper.setText(R.id.tv_from_user, (!TextUtils.isEmpty(item.from_email) ? context.getString(R.string.txt_home_dev_item_share_from, item.from_email)
                            : context.getString(R.string.txt_home_dev_item_share_from, item.owner_id)));
            getContactManager().getContactById(item.owner_id, new ContactCache.ContactItemCallback()
                        {
                            @Override
                            public void onContact(ContactInfo contact)
                            {
                                if (contact != null) {
                                    helper.setText(R.id.tv_from_user, context.getString(R.string.txt_home_dev_item_share_from, contact.showName()));
                                }
                            }
                        });
            helper.setVisibility(R.id.tv_from_user, View.VISIBLE);
        } else {
            // The text is cleared as well as hidden so the view never keeps a previous device's
            // source.
            helper.setText(R.id.tv_from_user, "");
            helper.setVisibility(R.id.tv_from_user, View.GONE);
        }
    }

    /**
     * Shared by camera covers and grid cells. It reads the item and index tags set during binding,
     * so those tags must be set before a click arrives. Clicks do nothing while no listener is
     * registered.
     */
    final View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (clickListener != null) {
                Integer index = (Integer)v.getTag(R.id.view_tag_index);
                DeviceItem item = (DeviceItem)v.getTag(R.id.view_tag_item);
                clickListener.onDeviceClick(v, item, index);
            }
        }
    };
    private void bindCameraView(ViewHelper helper, DeviceItem item, boolean isChanged, int flags)
    {
        SimpleDraweeView cameraIV = (SimpleDraweeView)helper.findView(R.id.iv_dev_image);
        cameraIV.setTag(R.id.view_tag_index, 0);
        cameraIV.setTag(R.id.view_tag_item, item);
        // The click listener and default cover are reset only when the item changed or flag 0x01
        // is set; the image load below runs on every bind, using item.channel_id.
        if (isChanged || (flags & 0x01) != 0) {
            cameraIV.setOnClickListener(itemClickListener);
            cameraIV.setActualImageResource(R.drawable.default_device_cover);
        }
        imageLoader.showDeviceImage(cameraIV, item, item.channel_id);

        TextView statusTV = (TextView)helper.findView(R.id.tv_dev_status);
        ImageView stateIV = (ImageView)helper.findView(R.id.iv_dev_status);
        // Offline takes precedence over powered off. Only an online, powered-on device hides both
        // status views.
        if (!item.isOnline()) {
            statusTV.setVisibility(View.VISIBLE);
            stateIV.setVisibility(View.VISIBLE);
            statusTV.setText(R.string.device_is_offline);
            stateIV.setImageResource(R.drawable.play_status_offline);
        } else if(!item.isDeviceon()) {
            statusTV.setVisibility(View.VISIBLE);
            stateIV.setVisibility(View.VISIBLE);
            statusTV.setText(R.string.device_is_turnoff);
            stateIV.setImageResource(R.drawable.play_status_turnoff);
        }
        else{
            statusTV.setVisibility(View.GONE);
            stateIV.setVisibility(View.GONE);
        }
    }

    private void bindSingleDevice(ViewHelper helper, DeviceItem item, boolean isChanged, int flags)
    {
        bindCommonInfo(helper, item);
        bindCameraView(helper, item, isChanged, flags);
    }

    private void bindGroupItem(ViewHelper helper, DeviceItem item, boolean isChanged)
    {
        bindCommonInfo(helper, item);
        GridImgView gridView = (GridImgView)helper.findView(R.id.gridview_snap);
        // A different item clears the old snapshots so the previous device's images do not linger.
        if (isChanged)
            gridView.resetImages();
        int count = gridView.getAllCounts();
        // Example: a 3x3 grid for 7 channels gives count 9 and validCount 7. Cells 0 to 6 get
        // images and click handling, and cells 7 and 8 lose their listener.
        int validCount = Math.min(item.channelCount(), count);
        for (int i = 0; i < count; i++) {
            SimpleDraweeView imageView = gridView.getViewByIndex(i);
            TextView statusTv = gridView.getStatusTextViewByIndex(i);
            // Tags are set on every cell, including unused ones, so itemClickListener always finds
            // an item and an index.
            imageView.setTag(R.id.view_tag_item, item);
            imageView.setTag(R.id.view_tag_index, i);
            if (i < validCount) {
                imageView.setOnClickListener(itemClickListener);
                imageLoader.showDeviceImage(imageView, item, i);
            } else
                imageView.setOnClickListener(null);
            
            // For a group, each cell's status comes from its member device i, and a null member
            // leaves that cell's status text as it was. For a plain multi-channel device, every
            // used cell repeats the device's own offline or powered-off state.
            if (i < validCount && item.isGroup()) {
                DeviceItem device = item.getDevice(i);
                if (device != null) {
                    if (device.isOnline()) {
                        if (!device.isDeviceon()) {
                            statusTv.setVisibility(View.VISIBLE);
                            statusTv.setText(R.string.device_is_turnoff);
                        }
                        else{
                            statusTv.setVisibility(View.GONE);
                        }
                    } else {
                        statusTv.setVisibility(View.VISIBLE);
                        statusTv.setText(R.string.device_is_offline);
                    }
                }
            } else if(i < validCount) {
                if (item.isOnline()) {
                    if (!item.isDeviceon()) {
                        statusTv.setVisibility(View.VISIBLE);
                        statusTv.setText(R.string.device_is_turnoff);
                    }else{
                        statusTv.setVisibility(View.GONE);
                    }
                } else {
                    statusTv.setVisibility(View.VISIBLE);
                    statusTv.setText(R.string.device_is_offline);
                }
            }
        }
    }

    /**
     * Receives clicks forwarded by itemClickListener; while null, clicks are ignored.
     */
    private OnDeviceClickListener clickListener = null;

    public void setClickListener(OnDeviceClickListener l)
    {
        clickListener = l;
    }

    public interface OnDeviceClickListener
    {
        /**
         * index is the grid cell index for channel rows and 0 for the single camera cover.
         */
        public void onDeviceClick(View view, DeviceItem item, int index);
    }

    /**
     * Fetches the ContactCache singleton on first use and reuses it afterwards.
     */
    private ContactCache getContactManager()
    {
        if (contactManager == null)
            contactManager = ContactCache.getInstance();
        return contactManager;
    }

}
