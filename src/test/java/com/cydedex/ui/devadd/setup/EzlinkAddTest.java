package com.cydedex.ui.devadd.setup;

import static org.junit.Assert.assertEquals;

import com.cydedex.R;
import com.cydedex.manager.AccountManager2;
import com.cydedex.ui.devadd.DevAddScreens;
import com.cydedex.ui.devadd.NameDevicesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A camera that has read the Wi-Fi from the phone's QR code answers the Ezlink listen and is named. */
@RunWith(RobolectricTestRunner.class)
public class EzlinkAddTest extends DevAddScreens {

    @Test
    public void cameraOnTheWifiAnswersTheListenAndIsNamed() throws Exception {
        login();
        openAddMenu();
        tap(R.id.item_smart_link);
        tap(R.id.item_ezlink);
        waitFor(PowerUpFragment.class);
        // the camera is powered up now, so the menu's own LAN search, which opens a list of what it finds, misses it
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"EZ0001\",\"device_type\":0,\"device_model\":\"C100\",\"lan\":true}]}");
        tap(R.id.tv_next);
        waitFor(IpcCountFragment.class);
        tap(R.id.btn_submit);
        waitFor(WifiConfigFragment.class);
        type(R.id.tv_wifi_password, "secret99");
        tap(R.id.tv_next);
        waitFor(QrCodeFragment.class);
        tap(R.id.tv_next);
        waitFor(NameDevicesFragment.class);
        type(R.id.edit_name, "Shed");
        tap(R.id.btn_submit);
        waitUntil(() -> host.isFinishing());
        assertEquals(AccountManager2.getUserId(), rule.device("EZ0001").getString("_owner"));
    }
}
