package com.cydedex.ui.sensor.thermostat;

import android.os.Bundle;

import com.cydedex.manager.DeviceManager;
import com.cydedex.thermostat.mainpage.ThermostatRoomFragment;

/**
 * The Room tab of ThermostatActivity: ThermostatRoomFragment for the device whose id the
 * activity was started with, taken from the loaded device list.
 */
public class RoomFragment extends ThermostatRoomFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String deviceId = ((ThermostatActivity) getActivity()).getDeviceId2();
        Bundle args = new Bundle();
        args.putSerializable("device_item", DeviceManager.getInstance().getDevice(deviceId));
        setArguments(args);
        super.onCreate(savedInstanceState);
    }
}
