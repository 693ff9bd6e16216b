/*
 * Lists the room items passed in the launching intent. Setup inflates the layout, reads the
 * parcelable list, finds the ListView, then binds an adapter. Both the adapter class and the
 * screen title are picked from the type code of the first item. If the list is missing or empty,
 * or that code has no case, the screen closes at once instead of showing an empty list.
 */
package com.cydedex.ui.homedevice;

import android.os.Bundle;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.homedevice.adapter.BaseRoomAdapter;
import com.cydedex.ui.homedevice.adapter.RoomDeviceAdapter;
import com.cydedex.ui.homedevice.adapter.RoomLightAdapter;
import com.cydedex.ui.homedevice.adapter.RoomRepeaterAdapter;
import com.cydedex.ui.homedevice.adapter.RoomWaterSensorAdapter;

import java.util.List;

/**
 * 房间设备列表连接 详情页面
 */
public class GeneralRoomInfosActivity extends BaseActivity {

    /**
     * Set from the "ROOM_LIGHT_INFOS" parcelable extra. It is null when the extra is absent.
     */
    private List<BaseInfo> roomInfos;
    private ListView listView;
    private BaseRoomAdapter adapter;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_room_light_setting);
        roomInfos = this.getIntent().getParcelableArrayListExtra("ROOM_LIGHT_INFOS");
        findListView();
        bindAdapter();
    }

    private void findListView() {
        listView = (ListView) findViewById(R.id.lv_room_light_setting);
    }

    private void bindAdapter() {
        Logger.log("mDatas = == " + roomInfos);
        // Closes before get(0) can throw on a null or empty list.
        if (roomInfos == null || roomInfos.size() < 1) {
            finish();
            return;
        }

        // Only the first item's itemType is read. The rest of the list is not checked, so every
        // item goes to the adapter chosen for the first.
        switch (roomInfos.get(0).itemType) {
            case 12:
                setTitle(R.string.default_device_list_functon_light);
                adapter = new RoomLightAdapter(this, roomInfos);
                break;

            // Types 3, 2, 10 and 11 all use RoomDeviceAdapter and differ only in title. Types 10
            // and 11 share the same title.
            case 3:
                setTitle(R.string.title_device_list_functon_vent_controller);
                adapter = new RoomDeviceAdapter(this, roomInfos);
                break;

            case 2:
                setTitle(R.string.title_device_list_functon_thermostat);
                adapter = new RoomDeviceAdapter(this, roomInfos);
                break;

            case 10:
            case 11:
                setTitle(R.string.txt_home_function_mode_environment);
                adapter = new RoomDeviceAdapter(this, roomInfos);
                break;

            case 7:
                setTitle(R.string.water_sensor_title);
                adapter = new RoomWaterSensorAdapter(this, roomInfos);
                break;

            case 16:
                setTitle(R.string.default_device_list_functon_repeater);
                adapter = new RoomRepeaterAdapter(this, roomInfos);
                break;

            case 21:
                setTitle(R.string.title_device_list_functon_smart_lock);
                adapter = new RoomLockAdapter(this, roomInfos);
                break;
            // Any other code, for example 5, leaves adapter null, which closes the screen below.
            default:
                break;
        }

        // adapter is assigned only by the switch above, so null here means the type was not
        // recognised.
        if (adapter != null) {
            listView.setAdapter(adapter);
        } else {
            finish();
        }
    }
}
