/*
 * Walks the QR-code add flow from the add menu through power-up, silent mode, SSID and password to
 * the QR screen. It decodes the shown QR image with ZXing to check its payload, then names the
 * camera and checks the server's record of it.
 */
package com.cydedex.ui.devadd.qrcode;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.manager.AccountManager2;
import com.cydedex.ui.devadd.DevAddScreens;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A camera joins the Wi-Fi by reading the QR code the phone shows, then gets its name. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeAddTest extends DevAddScreens {

    @Test
    public void cameraReadsTheWifiFromTheQrCodeAndIsNamed() throws Exception {
        login();
        openAddMenu();
        tap(R.id.item_qr_code);
        waitFor(PowerUpFragment.class);
        tap(R.id.tv_next);
        waitFor(TurnOffSilentFragment.class);
        tap(R.id.tv_next);
        waitFor(QrWifiSsidFragment.class);
        tap(R.id.btn_next);
        waitFor(QrWifiPasswordFragment.class);
        type(R.id.input_password, "secret99");
        tap(R.id.btn_next);
        waitFor(QrCodeFragment.class);
        // The cast below needs a BitmapDrawable, so the test polls until the image view holds one
        // instead of reading whatever it holds when the screen appears.
        waitUntil(() -> ((ImageView) view(R.id.iv_qrcode)).getDrawable() instanceof BitmapDrawable);
        Bitmap qr = ((BitmapDrawable) ((ImageView) view(R.id.iv_qrcode)).getDrawable()).getBitmap();
        // RGBLuminanceSource takes packed ARGB pixels row after row, so the buffer holds width
        // times height ints and getPixels uses the width as the stride.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The payload is four newline-separated lines: a leading 1, the SSID home the phone is on,
        // the typed password and the signed-in user id.
        assertEquals("1\nhome\nsecret99\n" + AccountManager2.getUserId(), text);

        waitFor(DeviceNameFragment.class);
        type(R.id.et_device_name, "Garage");
        tap(R.id.btn_next);
        waitFor(FinishFragment.class);
        JSONObject added = rule.device("NEW0001");
        assertEquals("Garage", added.getString("device_name"));
        assertEquals(AccountManager2.getUserId(), added.getString("_owner"));
    }
}
