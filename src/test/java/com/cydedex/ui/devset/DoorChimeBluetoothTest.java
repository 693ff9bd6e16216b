/*
 * Robolectric tests that drive two device settings screens against the ServerRule's stored
 * devices. In the door chime list, flipping a trigger's switch must change that trigger's
 * trigger_on to 1 on the stored device. On the Bluetooth screen, its button must start the system
 * Bluetooth settings. Each test seeds a device, logs in, opens that device's settings and taps the
 * numbered item, then awaits the fragment it opens.
 */
package com.cydedex.ui.devset;

import static com.cydedex.ui.devset.DevsetRig.*;
import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.bluetooth.BluetoothSettingFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The door chime (DSA 7) and the device's Bluetooth (DSA 21). */
@RunWith(RobolectricTestRunner.class)
public class DoorChimeBluetoothTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void theDoorbellRingsTheChime() throws Exception {
        // capacity_setting_item 128 is 1 << 7, the same number as the item tapped below. The one
        // seeded trigger starts with trigger_on 0, so the flip can be seen turning it to 1.
        seed(rule, "{'devices':[{'physical_id':'DB0001','device_type':3,'capacity_setting_item':128,"
                + "'_chime_triggers':[{'trigger_device_id':'CAM0001','trigger_device_type':0,'trigger_on':0}]}]}");
        loginAndSync();
        StandardActivity a = openSettings("DB0001");
        tapItem(a, 7);
        ListView list = view(await(a, DoorChimeSettingFragment.class), R.id.lv_door_bell);
        // The adapter can still be empty here, so the row is only built once it holds the single
        // seeded trigger.
        ServerRule.idleUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        flip(row.findViewById(R.id.ls_switch));
        ServerRule.idleUntil(() -> rule.device("DB0001").optJSONArray("_chime_triggers").optJSONObject(0).optInt("trigger_on") == 1);
    }

    @Test
    public void bluetoothPairingOpensTheSystemSettings() throws Exception {
        // 2097152 is 1 << 21, matching item 21 tapped below.
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':0,'capacity_setting_item':2097152}]}");
        loginAndConnect();
        StandardActivity a = openSettings("CAM0001");
        tapItem(a, 21);
        click(await(a, BluetoothSettingFragment.class), R.id.config_bluetooth_setting);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextActivity(a).getAction());
    }
}
