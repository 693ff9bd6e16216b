/*
 * Opens the hub's connected-devices page in a StandardActivity, follows its add button into a
 * second StandardActivity built from the started intent, and walks the describe and result steps.
 * The host field is switched between the two activities so the shared helpers look at the one on
 * screen.
 */
package com.cydedex.ui.devadd.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.DeviceManager;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devadd.DevAddScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** From the hub's connected-devices page a camera is added to the hub. */
@RunWith(RobolectricTestRunner.class)
public class NvrCameraAddTest extends DevAddScreens {

    @Test
    public void cameraJoinsTheHubAndTheListShowsIt() throws Exception {
        login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class);
        intent.putExtra("extra_fragment", AddedDeviceFragment.class);
        // HUB0001 comes from the device cache that login fills.
        intent.putExtra("device_item", DeviceManager.getInstance().getDevice("HUB0001"));
        StandardActivity connected = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        host = connected;
        waitFor(AddedDeviceFragment.class);
        tap(R.id.btn_add);
        // The tap only records the started intent, so the test builds that activity itself.
        host = Robolectric.buildActivity(StandardActivity.class, shadowOf(connected).getNextStartedActivity()).setup().get();
        waitFor(DescribeFragment.class);
        tap(R.id.tv_next);
        waitFor(ResultFragment.class);
        tap(R.id.btn_done);
        assertTrue(host.isFinishing());
        host = connected;
        // Back on the first page the count reads 2, and the server holds NEW0001 under HUB0001.
        assertEquals(text(R.string.txt_count_connected_devices, 2), ((TextView) view(R.id.tv_count)).getText().toString());
        assertEquals("HUB0001", rule.device("NEW0001").getString("hub_id"));
    }
}
