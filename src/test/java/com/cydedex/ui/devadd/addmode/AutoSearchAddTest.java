/*
 * Seeds a beam (device type 15, model B1) owned by the demo account, picks it from the repeater
 * list, confirms the camera count and names the found camera, then checks the server. The list
 * must show both its rows before a row can be clicked.
 */
package com.cydedex.ui.devadd.addmode;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.AccountManager2;
import com.cydedex.ui.devadd.DevAddScreens;
import com.cydedex.ui.devadd.NameDevicesFragment;
import com.cydedex.ui.devadd.repeater.RepeaterListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The beam opens its Wi-Fi for one camera, the camera joins and is found and named. */
@RunWith(RobolectricTestRunner.class)
public class AutoSearchAddTest extends DevAddScreens {

    @Test
    public void beamTakesACameraThatIsFoundAndNamed() throws Exception {
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"BEAM0001\",\"device_type\":15,\"device_model\":\"B1\",\"owner\":\"demo@example.com\"}]}");
        login();
        openAddMenu();
        tap(R.id.item_automatic_new);
        waitFor(RepeaterListFragment.class);
        ListView hubs = (ListView) view(R.id.lv_repeater_list);
        waitUntil(() -> hubs.getChildCount() == 2);
        // The row order is not fixed, so the beam's index is read from the adapter's first item: 0
        // if that is BEAM0001, else 1.
        int beam = "BEAM0001".equals(((DeviceItem) hubs.getAdapter().getItem(0)).physical_id) ? 0 : 1;
        hubs.performItemClick(hubs.getChildAt(beam), beam, 0);
        waitFor(IpcCountFragment.class);
        tap(R.id.btn_submit);
        waitFor(NameDevicesFragment.class);
        type(R.id.edit_name, "Drive");
        tap(R.id.btn_submit);
        waitUntil(() -> host.isFinishing());
        // The beam records one pairing, and the new camera is owned by the signed-in user.
        assertEquals(1, rule.device("BEAM0001").getInt("_pairing_count"));
        JSONObject added = rule.device("NEW0001");
        assertEquals("Drive", added.getString("device_name"));
        assertEquals(AccountManager2.getUserId(), added.getString("_owner"));
    }
}
