/*
 * Offers three accessory kinds (room sensor, vent, other). Tapping one opens
 * AccessoryConnectFragment inside StandardActivity with the device and an access type of 1, 2 or
 * 3, and then leaves this screen. The device comes from the "device_item" argument in onCreate and
 * is forwarded unchanged.
 */
package com.cydedex.thermostat.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.thermostat.accessory.AccessoryConnectFragment;
import com.cydedex.ui.activity.StandardActivity;

public class AddAccessoryFragment extends SwipeBackFragment implements View.OnClickListener {

    private DeviceItem deviceItem;

    private TextView toolbarTitle;
    private TextTextItemView roomSensor;
    private TextTextItemView vent;
    private TextTextItemView other;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_accessory_add, container, false);
    }

    @Override
    protected void initViews() {
        toolbarTitle = (TextView)findView(R.id.common_toolbar_title);
        toolbarTitle.setText("Add Accessory");
        roomSensor = (TextTextItemView)findView(R.id.tti_Accessory_add_roomsensor);
        vent = (TextTextItemView)findView(R.id.tti_Accessory_add_vent);
        other = (TextTextItemView)findView(R.id.tti_Accessory_add_other);

        roomSensor.setOnClickListener(this);
        vent.setOnClickListener(this);
        other.setOnClickListener(this);
    }
    @Override protected void initData(Bundle savedInstanceState)
    {
        setTitleText("Add Accessory");
    }

    @Override
    public void onClick(View v) {
        // The intent is built before the switch, but it is started only for the three known view
        // ids; any other view launches nothing.
        Intent intent = new Intent(activity, StandardActivity.class);
        intent.putExtra("extra_fragment", AccessoryConnectFragment.class);
        intent.putExtra("device_item",deviceItem);
        switch(v.getId())
        {
            case R.id.tti_Accessory_add_roomsensor:
                // Type numbers: 1 room sensor, 2 vent, 3 other.
                intent.putExtra("extra_access_type",1);
                activity.startActivity(intent);
                // goBack runs right after startActivity, so this picker is closed once the connect
                // screen has been launched.
                goBack();
                break;
            case R.id.tti_Accessory_add_vent:
                intent.putExtra("extra_access_type",2);
                activity.startActivity(intent);
                goBack();
                break;
            case R.id.tti_Accessory_add_other:
                intent.putExtra("extra_access_type",3);
                activity.startActivity(intent);
                goBack();
                break;
        }
    }
}
