/*
 * Robolectric tests of the owner's general settings of a device: renaming, the masked password
 * field, removing, reconfiguring and the offline guards. Each test logs in, opens the device's
 * settings and reaches the general screen through openGeneral. openGeneral waits for the version
 * row to fill, so every test starts after the firmware check has answered. Results are checked on
 * screen and in the ServerRule's stored device, and also on the next activity or the back stack.
 */
package com.cydedex.ui.devset;

import static com.cydedex.ui.devset.DevsetRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.PasswordTransformationMethod;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devadd.qrcode.QrScanFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** General settings (name, remove, reset) from the owner's device settings. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingTest {
    @Rule public ServerRule rule = new ServerRule();

    private GeneralSettingFragment openGeneral(StandardActivity a) {
        shadowOf(a).clickMenuItem(5);
        GeneralSettingFragment g = await(a, GeneralSettingFragment.class);
        // the firmware check answers first (the version row then shows the version)
        ServerRule.idleUntil(() -> ((TextTextItemView) view(g, R.id.item_device_version)).getValueView().length() > 0);
        return g;
    }

    @Test
    public void renamesTheDevice() {
        // CAM0001 is not seeded in this test, so it must already exist in the rule's starting
        // data.
        loginAndSync();
        StandardActivity a = openSettings("CAM0001");
        GeneralSettingFragment g = openGeneral(a);
        click(g, R.id.item_device_name);
        ModifyDeviceInfoFragment m = await(a, ModifyDeviceInfoFragment.class);
        ((InputEditTextView) view(m, R.id.edit_new_name)).setText("Garage");
        click(m, R.id.btn_sumbit);
        // Waiting until the general fragment is visible again puts both checks after the edit
        // screen has closed, so the new name is checked on the server and on the row.
        ServerRule.idleUntil(g::isVisible);
        assertEquals("Garage", rule.device("CAM0001").optString("device_name"));
        assertEquals("Garage", ((TextTextItemView) view(g, R.id.item_device_name)).getValueView().getText().toString());
    }

    @Test
    public void masksTheDevicePassword() {
        loginAndSync();
        StandardActivity a = openSettings("CAM0001");
        click(openGeneral(a), R.id.item_device_password);
        ModifyDeviceInfoFragment m = await(a, ModifyDeviceInfoFragment.class);
        // The password row reuses ModifyDeviceInfoFragment and its edit_new_name field, so only
        // the transformation method shows the field is in password mode.
        assertTrue(((InputEditTextView) view(m, R.id.edit_new_name)).getEditText().getTransformationMethod()
                instanceof PasswordTransformationMethod);
    }

    @Test
    public void removesTheDeviceAndReturnsToTheMainScreen() {
        loginAndSync();
        StandardActivity a = openSettings("CAM0001");
        click(openGeneral(a), R.id.btn_remove_device);
        // Removal needs the dialog confirmed. The stored device then has no _owner key, and the
        // next activity is MainActivity.
        confirm();
        assertEquals(MainActivity.class.getName(), nextActivity(a).getComponent().getClassName());
        assertFalse(rule.device("CAM0001").has("_owner"));
    }

    @Test
    public void reconfigureOpensOnlyTheStepOfTheModelsAddMode() {
        // MediaPlayer is given a 100 ms duration with no preparation delay for any source, so any
        // player the reconfigure flow creates can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        loginAndSync();
        StandardActivity a = openSettings("CAM0001");
        GeneralSettingFragment g = openGeneral(a);
        // The back stack count is taken before reconfiguring, so the check below proves that
        // exactly one entry, the QR scan step, was pushed.
        int steps = a.getSupportFragmentManager().getBackStackEntryCount();
        click(g, R.id.btn_reconfigure_device);
        confirm();
        await(a, QrScanFragment.class);
        assertEquals(steps + 1, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void offlineDeviceIsNeitherResetNorReconfigured() throws Exception {
        // device_online 0 seeds the device as offline, and each of the reset and reconfigure
        // buttons is expected to answer with its own toast.
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':0,'device_online':0}]}");
        loginAndSync();
        GeneralSettingFragment g = openGeneral(openSettings("CAM0001"));
        click(g, R.id.btn_reset_device);
        assertEquals("Device cannot be reset while offline", ShadowToast.getTextOfLatestToast());
        click(g, R.id.btn_reconfigure_device);
        assertEquals("Device cannot be reconfigured while offline", ShadowToast.getTextOfLatestToast());
    }
}
