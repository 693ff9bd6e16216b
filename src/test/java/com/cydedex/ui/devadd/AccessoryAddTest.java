package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.DeviceManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The doorbell is set to take accessories, a sensor joins it and is named. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryAddTest extends DevAddScreens {

    @Test
    public void sensorJoinsTheDoorbellAndIsNamed() throws Exception {
        ListView hubs = openHubList("{\"physical_id\":\"ACC0002\",\"device_type\":20,\"pair_hub\":\"DB0001\"}", 1);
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

    /** A hub's name read late from the database does not land on its row once the list has reused that row for another hub. */
    @Test
    public void lateHubNameLeavesAReusedRowAlone() throws Exception {
        ListView hubs = openHubList("{\"physical_id\":\"CAM0001\",\"device_type\":0,\"device_extend_capacity\":8388608}", 2);
        ListAdapter rows = hubs.getAdapter();
        String first = ((SelectDeviceFragment.ListItem) rows.getItem(0)).device.device_id;
        String second = ((SelectDeviceFragment.ListItem) rows.getItem(1)).device.device_id;
        forgetCached(first);
        // the row asks for the first hub's name, then is reused for the second before that answer comes
        View row = rows.getView(0, null, hubs);
        rows.getView(1, row, hubs);
        waitUntil(() -> DeviceManager.getInstance().getDevice(first) != null);
        idle(200);
        assertEquals(DeviceManager.getInstance().getDevice(second).device_name,
                ((TextView) row.findViewById(R.id.tv_dev_id)).getText().toString());
    }

    /** Seeds the doorbell DB0001 beside the given device, logs in and opens the accessory flow's hub list with its rows. */
    private ListView openHubList(String device, int rows) throws Exception {
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"DB0001\",\"device_type\":3,\"device_extend_capacity\":8388608}," + device + "]}");
        login();
        openAddMenu();
        tap(R.id.item_automatic);
        tap(R.id.item_smart_link_accessories);
        waitFor(SelectDeviceFragment.class);
        ListView hubs = (ListView) view(R.id.lv_device_list);
        waitUntil(() -> hubs.getChildCount() == rows);
        return hubs;
    }

    /** The device cache forgets the hub, as one that only the database holds yet (its name is then read from there). */
    private static void forgetCached(String physicalId) throws Exception {
        Field cache = DeviceManager.class.getDeclaredField("deviceMap");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(DeviceManager.getInstance())).remove(physicalId);
    }
}
