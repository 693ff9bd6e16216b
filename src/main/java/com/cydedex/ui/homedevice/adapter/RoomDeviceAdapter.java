/*
 * Gives each climate row its status text: BaseRoomAdapter inflates the row, sets the name and
 * calls getStatusText for each position.
 */
package com.cydedex.ui.homedevice.adapter;

import android.content.Context;

import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.data.newdata.item.HumidityInfo;
import com.cydedex.data.newdata.item.TemperatureInfo;
import com.cydedex.data.newdata.item.ThermostatBigInfo;
import com.cydedex.data.newdata.item.ThermostatSmallInfo;

import java.util.List;

/**
 * Climate devices of a room (thermostats, vent controllers, temperature and humidity sensors),
 * each shown with the value it measures.
 */
public class RoomDeviceAdapter extends BaseRoomAdapter {

    public RoomDeviceAdapter(Context context, List<BaseInfo> items) {
        super(context, items);
    }

    @Override
    protected String getStatusText(BaseInfo item) {
        // Thermostat temperatures are formatted with one decimal in the default locale, so a
        // current_temp of 21.456 shows as 21.5°.
        if (item instanceof ThermostatBigInfo) {
            return String.format("%.1f°", ((ThermostatBigInfo) item).current_temp);
        } else if (item instanceof ThermostatSmallInfo) {
            return String.format("%.1f°", ((ThermostatSmallInfo) item).current_temp);
        } else if (item instanceof TemperatureInfo) {
            // Sensor values are appended as they are, with no rounding or formatting.
            return ((TemperatureInfo) item).temperature + "°";
        } else if (item instanceof HumidityInfo) {
            return ((HumidityInfo) item).humidity + "%";
        }
        // Any other kind of item gets an empty status, not null, so the row still binds.
        return "";
    }
}
