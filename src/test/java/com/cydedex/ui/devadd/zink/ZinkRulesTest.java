/*
 * Starts the access-point steps either directly with a wireless StatusInfo that has isZink set, or
 * through StandardActivity as a device's reconfigure opens them. It checks the device counts the
 * count screen hands to the connect screen, and the SSID and password checks of the Wi-Fi input
 * screen.
 */
package com.cydedex.ui.devadd.zink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devadd.AddDevBaseFragment.StatusInfo;
import com.cydedex.ui.devadd.DevAddScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the access-point setup rests on: how many cameras the access point is told, and the Wi-Fi input checks. */
@RunWith(RobolectricTestRunner.class)
public class ZinkRulesTest extends DevAddScreens {

    /**
     * Sets isZink on a wireless StatusInfo and passes it as status_info, the extra the steps read
     * their state from.
     */
    private void startZink(Class<? extends Fragment> step) {
        StatusInfo zink = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);
        zink.isZink = true;
        Bundle args = new Bundle();
        args.putSerializable("status_info", zink);
        start(step, args);
    }

    @Test
    public void anNvrAlreadyBeingAddedTakesOneOfTheCamerasCounted() throws Exception {
        // The announcing NVR is seeded before login, so it is already there when the count screen
        // starts.
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"NVR0001\",\"device_type\":1,\"announce\":true}]}");
        login();
        onWifi("home");
        startZink(DeviceCountFragment.class);
        // One tap on plus; the next step gets a total of 2, one of which the announced NVR takes,
        // leaving 1 wireless camera.
        tap(R.id.iv_plus);
        tap(R.id.btn_submit);
        StatusInfo next = statusOf(waitFor(WifiConnectFragment.class));
        assertEquals(2, next.totalDeviceCount);
        assertEquals(1, next.wirelessDeviceCount);
    }

    @Test
    public void aCountSubmittedAgainAfterGoingBackIsTakenAsChosen() throws Exception {
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"NVR0001\",\"device_type\":1,\"announce\":true}]}");
        login();
        // as a device's Reconfigure (GeneralSettingFragment) opens it: in StandardActivity, where back returns to it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class);
        intent.putExtra("extra_fragment", DeviceCountFragment.class);
        intent.putExtra("status_info", new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS));
        // The host is replaced so that the helpers tap and wait inside this StandardActivity.
        host = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        onWifi("home");
        waitFor(DeviceCountFragment.class);
        tap(R.id.iv_plus);
        tap(R.id.btn_submit);
        waitFor(WifiConnectFragment.class);
        // Back returns to the count screen, and submitting the unchanged count again must give the
        // same 2 and 1, not a count that the NVR lowers a second time.
        host.onBackPressed();
        waitFor(DeviceCountFragment.class);
        tap(R.id.btn_submit);
        StatusInfo next = statusOf(waitFor(WifiConnectFragment.class));
        assertEquals(2, next.totalDeviceCount);
        assertEquals(1, next.wirelessDeviceCount);
    }

    @Test
    public void wifiInputNeedsAChosenNetworkAndAWpaLongPassword() throws Exception {
        login();
        onWifi("ZMD_SAP");
        startZink(ZinkWifiInputFragment.class);
        tap(R.id.btn_submit);
        assertEquals(text(R.string.txt_zink_wifi_input_ssid_isempty), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_ssid, "home");
        // short has 5 characters, below the 8 a WPA passphrase needs, so the tip text shows
        // instead of a submit.
        type(R.id.edit_password, "short");
        tap(R.id.btn_submit);
        assertEquals(text(R.string.text_zink_wifi_input_tip3_pwd), ((TextView) view(R.id.tv_zink_wifi_input_tip3)).getText().toString());
        // NEW0001 carries no _joined key, so nothing was handed to the camera.
        assertFalse(rule.device("NEW0001").has("_joined"));
    }
}
