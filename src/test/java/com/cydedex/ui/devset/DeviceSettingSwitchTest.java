package com.cydedex.ui.devset;

import static com.cydedex.ui.devset.DevsetRig.*;
import static org.junit.Assert.assertEquals;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The switch rows of the owner's device settings (DeviceSettingActions.applySettingChange). */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingSwitchTest {
    @Rule public ServerRule rule = new ServerRule();

    /** Flips the switch row of the given switch index (0 light, 1 mute, ...). */
    private void flipSwitch(StandardActivity a, int type) {
        DeviceSettingFragment f = (DeviceSettingFragment) top(a);
        for (int i = 0; i < f.switchAdapter.getCount(); i++) {
            if (f.switchAdapter.getRealPosition(i) == type) {
                flip(f.switchAdapter.getView(i, null, f.switchGrid));
                return;
            }
        }
        throw new AssertionError("no switch " + type);
    }

    @Test
    public void muteSwitchIsSentToTheDevice() throws Exception {
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':0,'capacity_setting_switch':2,'mute':0}]}");
        loginAndSync();
        StandardActivity a = openSettings("CAM0001");
        flipSwitch(a, 1);
        ServerRule.idleUntil(() -> rule.device("CAM0001").optInt("mute") == 1);
        idle();
        assertEquals(1, rule.device("CAM0001").optInt("mute"));
    }

    @Test
    public void lightSwitchOfAnOfflineLampSendsNothing() throws Exception {
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':15,'capacity_setting_switch':1,'light_switch':0,'device_online':0}]}");
        loginAndSync();
        StandardActivity a = openSettings("CAM0001");
        flipSwitch(a, 0);
        assertEquals(a.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rule.device("CAM0001").optInt("light_switch"));
    }
}
