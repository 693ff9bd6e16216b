/*
 * Runs the access-point setup. After the count step the phone joins the camera's network, picks
 * the SSID from a popup of the networks the seeded camera reports, types the password and returns
 * to home. The named camera's Wi-Fi, name and owner are then checked on the server.
 */
package com.cydedex.ui.devadd.zink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.manager.AccountManager2;
import com.cydedex.ui.devadd.DevAddScreens;
import com.cydedex.ui.devadd.NameDevicesFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone joins the camera's own access point and hands it the home Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class ZinkAddTest extends DevAddScreens {

    @Test
    public void cameraTakesTheWifiThroughItsAccessPointAndIsNamed() throws Exception {
        login();
        openAddMenu();
        tap(R.id.item_zink);
        waitFor(DeviceCountFragment.class);
        // the camera is powered up now, so the menu's own LAN search, which opens a list of what it finds, misses it
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"NEW0001\",\"device_type\":0,\"ap_ssids\":[\"home\",\"office\"]}]}");
        tap(R.id.btn_submit);
        waitFor(WifiConnectFragment.class);
        // Joining ZMD_SAP is what moves the flow on from WifiConnectFragment to the Wi-Fi input
        // screen.
        onWifi("ZMD_SAP");
        waitFor(ZinkWifiInputFragment.class);
        tap(R.id.edit_ssid);
        // The SSID list opens in a popup window, not in the fragment's layout, so it is found
        // through the application's latest popup.
        ListView ssids = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_popupwindow_list);
        // The seed gives two ap_ssids, home and office; the list fills later, so the test waits
        // until both rows are there.
        waitUntil(() -> ssids.getAdapter().getCount() == 2);
        // Clicking row 0 must pick home, as the _wifi_ssid assertion below expects.
        ssids.getAdapter().getView(0, null, ssids).performClick();
        type(R.id.edit_password, "secret99");
        tap(R.id.btn_submit);
        // The phone goes back to the home network after handing over the Wi-Fi and before the
        // naming step.
        onWifi("home");
        waitFor(NameDevicesFragment.class);
        type(R.id.edit_name, "Garden");
        tap(R.id.btn_submit);
        waitUntil(() -> host.isFinishing());
        JSONObject added = rule.device("NEW0001");
        assertEquals("home", added.getString("_wifi_ssid"));
        assertEquals("Garden", added.getString("device_name"));
        assertEquals(AccountManager2.getUserId(), added.getString("_owner"));
    }
}
