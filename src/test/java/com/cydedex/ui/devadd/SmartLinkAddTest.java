/*
 * Drives the SmartLink path from the add menu through power-up, camera count, Wi-Fi password and
 * naming, then checks what the test server recorded for the new camera. login and openAddMenu must
 * run first, since the steps need the signed-in account and the phone on the Wi-Fi "home".
 */
package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;

import com.cydedex.R;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.util.DigestCipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A camera in pairing mode hears the Wi-Fi the phone broadcasts (SmartLink) and is named. */
@RunWith(RobolectricTestRunner.class)
public class SmartLinkAddTest extends DevAddScreens {

    @Test
    public void cameraHearsTheBroadcastWifiAndIsNamed() throws Exception {
        login();
        openAddMenu();
        tap(R.id.item_smart_link);
        tap(R.id.item_smart_link_wireless_device);
        waitFor(PowerUpFragment.class);
        tap(R.id.btn_submit);
        waitFor(AddIpcCountFragment.class);
        tap(R.id.btn_submit);
        waitFor(WifiConfigFragment.class);
        type(R.id.tv_wifi_password, "secret99");
        tap(R.id.btn_submit);
        waitFor(NameDevicesFragment.class);
        type(R.id.edit_name, "Yard");
        tap(R.id.btn_submit);
        waitUntil(() -> host.isFinishing());
        JSONObject added = rule.device("NEW0001");
        // The expected value is the upper-case MD5 of the Wi-Fi name followed by its password:
        // "home" + "secret99" gives "homesecret99".
        assertEquals(DigestCipher.md5("homesecret99").toUpperCase(), added.getString("_smartlink_task"));
        assertEquals("Yard", added.getString("device_name"));
        assertEquals(AccountManager2.getUserId(), added.getString("_owner"));
    }
}
