package com.cydedex.ui.devadd.lan;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment.StatusInfo;
import com.cydedex.ui.devadd.DevAddScreens;
import com.cydedex.ui.devadd.qrcode.FinishFragment;
import com.cydedex.ui.devadd.qrcode.ManualInputFragment;
import com.cydedex.ui.settings.a.LanScanFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A wired camera whose model is added over the LAN is found by the LAN search and bound. */
@RunWith(RobolectricTestRunner.class)
public class LanAddTest extends DevAddScreens {

    @Test
    public void wiredCameraOnTheLanIsFoundNamedAndBound() throws Exception {
        login();
        rule.admin("/admin/seed", "{\"models\":{\"W300\":{\"add_mode\":2}},\"devices\":[{\"physical_id\":\"WIRED0000000001\","
                + "\"device_type\":0,\"device_model\":\"W300\",\"lan\":true}]}");
        onWifi("home");
        Bundle args = new Bundle();
        args.putSerializable("status_info", new StatusInfo(StatusInfo.ADD_TYPE_QRCODE));
        start(ManualInputFragment.class, args);
        type(R.id.edit_device_id, "WIRED0000000001");
        tap(R.id.tv_next);
        waitFor(ConnectPhoneTipFragment.class);
        tap(R.id.tv_next);
        waitFor(NameDevicesFragment.class);
        type(R.id.edit_name, "Porch");
        tap(R.id.tv_next);
        waitFor(FinishFragment.class);
        JSONObject bound = rule.device("WIRED0000000001");
        assertEquals("Porch", bound.getString("device_name"));
        assertEquals(AccountManager2.getUserId(), bound.getString("_owner"));
    }

    /** Debug settings' LAN scan lists the devices the LAN search finds, and a tapped row's request header reaches the device whole. */
    @Test
    public void lanScanPageListsTheDevicesOnTheLanAndSendsATappedOneTheWholeHeader() {
        login();
        onWifi("home");
        Logger.setup(true, "lumora");
        start(LanScanFragment.class, null);
        ListView[] list = new ListView[1];
        waitUntil(() -> (list[0] = host.findViewById(R.id.list_view)) != null && list[0].getAdapter().getCount() > 0);
        list[0].performItemClick(list[0].getAdapter().getView(0, null, list[0]), 0, 0);
        // with debug logging on, the page logs the device's answer, which counts the bytes it read
        waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg != null && log.msg.contains("\"request_bytes\":12")));
    }
}
