/*
 * Supplies the status of the repeater rows that BaseRoomAdapter builds, read from isOnline.
 */
package com.cydedex.ui.homedevice.adapter;

import android.content.Context;

import com.cydedex.R;
import com.cydedex.data.newdata.item.BaseInfo;

import java.util.List;

/**
 * Repeaters of a room, each shown as online or offline.
 */
public class RoomRepeaterAdapter extends BaseRoomAdapter {

    public RoomRepeaterAdapter(Context context, List<BaseInfo> items) {
        super(context, items);
    }

    @Override
    protected String getStatusText(BaseInfo item) {
        // isOnline is a field of every BaseInfo, so no type check is needed here.
        return context.getString(item.isOnline ? R.string.online : R.string.offline);
    }
}
