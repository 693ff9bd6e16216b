/*
 * Starts the add-device host straight on a given step, carrying the state a real flow would have
 * passed, and checks how the flow answers: the leave alert, the empty-name toast, server refusals
 * shown as alerts, binding under a kit hub, and two SmartLink timeouts in a row. Every test logs
 * in first so the steps reach the test server.
 */
package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.ui.devadd.AddDevBaseFragment.StatusInfo;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the Wi-Fi flows rest on: leaving, naming, a failed setup, no place for accessories. */
@RunWith(RobolectricTestRunner.class)
public class WifiAddRulesTest extends DevAddScreens {

    /**
     * The StatusInfo a wireless flow carries under "status_info"; tests add the found devices
     * under "device_list" or the Wi-Fi under "ssid" and "pwd".
     */
    private static Bundle wireless() {
        Bundle args = new Bundle();
        args.putSerializable("status_info", new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS));
        return args;
    }

    @Test
    public void backAsksBeforeLeavingAndNoOwnedHubMeansNoAccessories() throws Exception {
        login();
        start(AddDeviceFragment.class, null);
        host.onBackPressed();
        assertEquals(text(R.string.dlg_adddev_quit_cfm_content), alert());
        // The negative button closes the alert and keeps the host open, so the menu can still be
        // tapped.
        pressAlert(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(host.isFinishing());
        tap(R.id.item_automatic);
        tap(R.id.item_smart_link_accessories);
        // No device offering accessories is seeded here, so the accessory path lands on the failed
        // page instead of a hub list.
        waitFor(AddDevFailedFragment.class);
        assertEquals(text(R.string.txt_adddev_failed_no_avail_dev), ((TextView) view(R.id.tv_empty_tip_1)).getText().toString());
        host.onBackPressed();
        // Back again shows the same alert; its positive button finishes the host.
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.isFinishing());
    }

    @Test
    public void everyDeviceNeedsANameAndOneBoundElsewhereIsRefused() throws Exception {
        // NEW0001 is bound to a second account, so the server refuses to bind it to the demo user.
        rule.admin("/admin/seed", "{\"users\":[{\"email\":\"other@example.com\",\"password\":\"other123\"}],"
                + "\"devices\":[{\"physical_id\":\"NEW0001\",\"device_type\":0,\"owner\":\"other@example.com\"}]}");
        login();
        ArrayList<AddDevInfo> found = new ArrayList<>();
        found.add(new AddDevInfo("NEW0001", 0));
        Bundle args = wireless();
        args.putParcelableArrayList("device_list", found);
        start(NameDevicesFragment.class, args);
        // Submitting with the name still empty is stopped with a toast.
        tap(R.id.btn_submit);
        assertEquals(text(R.string.txt_adddev_device_name_empty), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_name, "Porch");
        tap(R.id.btn_submit);
        waitUntil(() -> text(R.string.dlg_adddevs_failed_retry_registered).equals(alert()));
        // The refused device keeps the name the server gave it, so the typed "Porch" was not
        // saved.
        assertEquals("New camera", rule.device("NEW0001").getString("device_name"));
    }

    @Test
    public void aDeviceTheServerDoesNotKnowIsReportedAsNotAdded() throws Exception {
        login();
        ArrayList<AddDevInfo> found = new ArrayList<>();
        found.add(new AddDevInfo("NEW0009", 0));
        Bundle args = wireless();
        args.putParcelableArrayList("device_list", found);
        start(NameDevicesFragment.class, args);
        type(R.id.edit_name, "Porch");
        tap(R.id.btn_submit);
        waitUntil(() -> text(R.string.dlg_adddev_failed_retry_nothisid).equals(alert()));
    }

    /**
     * ADD_TYPE_SMART_KIT with devId NVR0001 names the camera under that hub; its channel 5 on the
     * server reads 0 afterwards, and the host finishes.
     */
    @Test
    public void kitCamerasNamedUnderTheirBoundHubAreBoundToItAndTheFlowEnds() throws Exception {
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"NVR0001\",\"device_type\":1,\"owner\":\"demo@example.com\"},"
                + "{\"physical_id\":\"NEW0001\",\"device_type\":0,\"hub_id\":\"NVR0001\",\"channel_id\":5}]}");
        login();
        ArrayList<AddDevInfo> found = new ArrayList<>();
        found.add(new AddDevInfo("NEW0001", 0));
        StatusInfo kit = new StatusInfo(StatusInfo.ADD_TYPE_SMART_KIT);
        kit.devId = "NVR0001";
        Bundle args = new Bundle();
        args.putSerializable("status_info", kit);
        args.putParcelableArrayList("device_list", found);
        start(NameDevicesFragment.class, args);
        type(R.id.edit_name, "Porch");
        tap(R.id.btn_submit);
        waitUntil(() -> host.isFinishing());
        JSONObject camera = rule.device("NEW0001");
        assertEquals("Porch", camera.getString("device_name"));
        assertEquals(0, camera.getInt("channel_id"));
    }

    @Test
    public void aSecondSmartLinkTimeoutEndsOnTheFailedPage() throws Exception {
        // "announce": false keeps NEW0001 silent, so the connect step only ends by timing out;
        // later(100_000) runs 100 s of the app's clock in 1 s steps. The first timeout shows a
        // retry alert leading back to WifiConfigFragment, the second goes to the failed page with
        // ERR_WIFI_FAIL.
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"NEW0001\",\"device_type\":0,\"announce\":false}]}");
        login();
        onWifi("home");
        Bundle args = wireless();
        args.putString("ssid", "home");
        args.putString("pwd", "secret99");
        start(WifiConnectFragment.class, args);
        later(100_000);
        assertEquals(text(R.string.dlg_adddev_wifi_config_failed), alert());
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(WifiConfigFragment.class);
        tap(R.id.btn_submit);
        waitFor(WifiConnectFragment.class);
        later(100_000);
        assertEquals(StatusInfo.ERR_WIFI_FAIL, statusOf(waitFor(WifiConnectFailedFragment.class)).errorCode);
    }
}
