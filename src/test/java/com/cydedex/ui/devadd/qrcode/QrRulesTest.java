/*
 * Checks two input rules of the QR flow on screens started directly with a QR-type StatusInfo. The
 * manual device-id step rejects an empty id and an unknown id with toasts, and the naming step
 * refuses an empty name without changing the device on the server.
 */
package com.cydedex.ui.devadd.qrcode;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.result.ErrorCodes;
import com.cydedex.ui.devadd.AddDevBaseFragment.StatusInfo;
import com.cydedex.ui.devadd.DevAddScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The QR steps check what the user gives them: a device id the server knows, a device name. */
@RunWith(RobolectricTestRunner.class)
public class QrRulesTest extends DevAddScreens {

    /**
     * Each call builds a fresh Bundle, so a test can add its own extras without touching another
     * test's.
     */
    private static Bundle qr() {
        Bundle args = new Bundle();
        args.putSerializable("status_info", new StatusInfo(StatusInfo.ADD_TYPE_QRCODE));
        return args;
    }

    @Test
    public void aTypedIdMustBeGivenAndKnown() throws Exception {
        login();
        start(ManualInputFragment.class, qr());
        tap(R.id.tv_next);
        assertEquals(text(R.string.txt_adddev_type_qr_code_v2_scan_bar_code_manual_input_device_id_empty_tip),
                ShadowToast.getTextOfLatestToast());
        type(R.id.edit_device_id, "UNKNOWN00000001");
        tap(R.id.tv_next);
        // The server rejects the unknown id; the test waits for the toast carrying the ErrorCodes
        // message for 100100161, and the flow stays on ManualInputFragment.
        waitUntil(() -> ErrorCodes.getErrorMessage(100100161).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(ManualInputFragment.class);
    }

    @Test
    public void aCameraNeedsANameBeforeItIsAdded() throws Exception {
        login();
        Bundle args = qr();
        args.putParcelable("extra_add_dev_info", new AddDevInfo("NEW0001", 0));
        start(DeviceNameFragment.class, args);
        tap(R.id.btn_next);
        assertEquals(text(R.string.tip_device_name_empty), ShadowToast.getTextOfLatestToast());
        // The name on the server is still New camera, so nothing was sent.
        assertEquals("New camera", rule.device("NEW0001").getString("device_name"));
    }
}
