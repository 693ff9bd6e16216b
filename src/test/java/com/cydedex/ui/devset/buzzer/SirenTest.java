/*
 * Robolectric test that a hub accessory can be set to sound the hub's siren. It seeds the hub with
 * capacity 64 (1 << 6, matching item 6) and a sensor with buzzer_trigger 0. It then goes from the
 * siren settings to the trigger device list, picks the only row and flips the switch on
 * BuzzerSettingFragment2. The sensor's stored buzzer_trigger must then turn to 1.
 */
package com.cydedex.ui.devset.buzzer;

import static com.cydedex.ui.devset.DevsetRig.*;

import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hub's siren (DSA 6): an accessory is set to sound it. */
@RunWith(RobolectricTestRunner.class)
public class SirenTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void anAccessoryTriggersTheSiren() throws Exception {
        seed(rule, "{'devices':[{'physical_id':'HUB0001','device_type':30,'capacity_setting_item':64},"
                + "{'physical_id':'SEN0001','device_type':19,'buzzer_trigger':0}]}");
        loginAndConnect();
        StandardActivity a = openSettings("HUB0001");
        tapItem(a, 6);
        click(await(a, BuzzerSettingFragment.class), R.id.ittav_trigger_device);
        ListView list = view(await(a, BuzzerTriggerDevicesFragment.class), R.id.lv_trigger_devices_list);
        // The adapter can still be null here, hence the null check before its rows are counted.
        ServerRule.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        idle();
        flip(view(await(a, BuzzerSettingFragment2.class), R.id.item_trigger_buzzer));
        ServerRule.idleUntil(() -> rule.device("SEN0001").optInt("buzzer_trigger") == 1);
    }
}
