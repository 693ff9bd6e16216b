package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.cydedex.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The doorbell is set to take accessories, a sensor joins it and is named. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryAddTest extends DevAddScreens {

    @Test
    public void sensorJoinsTheDoorbellAndIsNamed() throws Exception {
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"DB0001\",\"device_type\":3,\"device_extend_capacity\":8388608},"
                + "{\"physical_id\":\"ACC0002\",\"device_type\":20,\"pair_hub\":\"DB0001\"}]}");
        login();
        openAddMenu();
        tap(R.id.item_automatic);
        tap(R.id.item_smart_link_accessories);
        waitFor(SelectDeviceFragment.class);
        ListView hubs = (ListView) view(R.id.lv_device_list);
        waitUntil(() -> hubs.getChildCount() == 1);
        hubs.getChildAt(0).findViewById(R.id.item_content).performClick();
        tap(R.id.btn_submit);
        waitFor(NameDevicesFragment.class);
        type(R.id.edit_name, "Hall humidity");
        tap(R.id.btn_submit);
        waitUntil(() -> host.isFinishing());
        JSONObject sensor = rule.device("ACC0002");
        assertEquals("DB0001", sensor.getString("hub_id"));
        assertEquals("Hall humidity", sensor.getString("device_name"));
    }
}
