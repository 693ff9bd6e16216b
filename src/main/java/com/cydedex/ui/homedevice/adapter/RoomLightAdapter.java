/*
 * Supplies the status text for the light rows that BaseRoomAdapter builds.
 */
package com.cydedex.ui.homedevice.adapter;

import android.content.Context;

import com.cydedex.R;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.data.newdata.item.LightInfo;

import java.util.List;

/**
 * Lights of a room, each shown as on or off.
 */
public class RoomLightAdapter extends BaseRoomAdapter {

    public RoomLightAdapter(Context context, List<BaseInfo> items) {
        super(context, items);
    }

    @Override
    protected String getStatusText(BaseInfo item) {
        // An item that is not a LightInfo shows as off, the same as a light whose isLightOn is
        // false.
        boolean on = item instanceof LightInfo && ((LightInfo) item).isLightOn;
        return context.getString(on ? R.string.status_turn_on : R.string.status_turn_off);
    }
}
