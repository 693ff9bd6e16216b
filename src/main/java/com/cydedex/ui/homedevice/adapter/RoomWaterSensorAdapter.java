package com.cydedex.ui.homedevice.adapter;

import android.content.Context;

import com.cydedex.R;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.data.newdata.item.WaterSensorInfo;

import java.util.List;

/**
 * Water sensors of a room. A water level above 0 is shown as an overflow alarm.
 */
public class RoomWaterSensorAdapter extends BaseRoomAdapter {

    public RoomWaterSensorAdapter(Context context, List<BaseInfo> items) {
        super(context, items);
    }

    @Override
    protected String getStatusText(BaseInfo item) {
        boolean overflow = item instanceof WaterSensorInfo && ((WaterSensorInfo) item).waterLevel > 0;
        return context.getString(overflow ? R.string.water_sensor_overflow_alarm : R.string.water_sensor_normal);
    }
}
