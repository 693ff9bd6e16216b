/*
 * Drives the LAN search from the tip screen and lets the one-minute timeout pass. It then checks
 * that retrying from the timeout screen raises a Wi-Fi alert while the phone has no network, and
 * searches again once the phone is back on Wi-Fi.
 */
package com.cydedex.ui.devadd.lan;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.ui.devadd.AddDevBaseFragment.StatusInfo;
import com.cydedex.ui.devadd.DevAddScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The LAN search gives up after a minute; searching again needs the phone on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class LanRulesTest extends DevAddScreens {

    @Test
    public void aSearchWithoutNewDevicesTimesOutAndAgainNeedsWifi() throws Exception {
        login();
        onWifi("home");
        StatusInfo scanned = new StatusInfo(StatusInfo.ADD_TYPE_QRCODE);
        scanned.add_mode = 2;
        Bundle args = new Bundle();
        args.putSerializable("status_info", scanned);
        start(ConnectPhoneTipFragment.class, args);
        tap(R.id.tv_next);
        waitFor(SearchDevicesFragment.class);
        // Advances the clock by 60,000 ms, the minute after which the search gives up.
        later(60_000);
        waitFor(SearchTimeoutFragment.class);
        // A null network leaves the phone off Wi-Fi, so the first retry is refused.
        onWifi(null);
        tap(R.id.tv_try_again);
        assertEquals(text(R.string.dlg_txt_connect_to_wireless_network), alert());
        onWifi("home");
        tap(R.id.tv_try_again);
        waitFor(SearchDevicesFragment.class);
    }
}
