/*
 * Robolectric test of the sound and light alarm's trigger list under a hub. It opens the hub's
 * accessory grid, finds the alarm's cell among two and reaches the first child fragment of
 * SoundLightAlarmFragment. There it flips the first trigger device on. It then goes back and
 * reopens the trigger list to check that the switch comes back ON, so the state is read from a
 * newly built list and not the old view.
 */
package com.cydedex.ui.devset.buzzer2;

import static com.cydedex.ui.devset.DevsetRig.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.device.AccessItem;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.access.AccessoryListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sound-and-light alarm (an accessory of the hub): a sensor is set to trigger it. */
@RunWith(RobolectricTestRunner.class)
public class SoundLightAlarmTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void aSensorTriggersTheAlarm() throws Exception {
        seed(rule, "{'devices':[{'physical_id':'HUB0001','device_type':30,'capacity_setting_item':2},"
                + "{'physical_id':'SIR0001','device_type':17,'device_name':'Siren','hub_id':'HUB0001'}]}");
        loginAndConnect();
        StandardActivity a = openSettings("HUB0001");
        tapItem(a, 1);
        GridView grid = view(await(a, AccessoryListFragment.class), R.id.item_conatiner);
        // Waiting for item 1 means both cells have loaded. SIR0001's position among them is not
        // fixed, so the loop looks it up by physical_id.
        ServerRule.idleUntil(() -> grid.getAdapter().getItem(1) != null);
        for (int i = 0; i < 2; i++) {
            if ("SIR0001".equals(((AccessItem) grid.getAdapter().getItem(i)).physical_id)) {
                grid.performItemClick(null, i, i);
            }
        }
        idle();
        SoundLightAlarmFragment alarm = await(a, SoundLightAlarmFragment.class);
        // The trigger device row is in the alarm fragment's first child fragment, not in the alarm
        // fragment's own view.
        Fragment buzzer = alarm.getChildFragmentManager().getFragments().get(0);
        buzzer.getView().findViewById(R.id.ittav_trigger_device).performClick();
        idle();
        ListView list = view(await(a, TriggerDevicesFragment.class), R.id.lv_trigger_devices_list);
        ServerRule.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        flip(row.findViewById(R.id.item_iv_switch));
        // SEN0001 is not seeded here, and the check only needs its id to appear anywhere in the
        // alarm's stored JSON.
        ServerRule.idleUntil(() -> rule.device("SIR0001").toString().contains("SEN0001"));
        a.onBackPressed();
        idle();
        buzzer.getView().findViewById(R.id.ittav_trigger_device).performClick();
        idle();
        ListView again = view(await(a, TriggerDevicesFragment.class), R.id.lv_trigger_devices_list);
        // again != list makes sure a new list view was built, and the switch in its first row must
        // read STATE_ON.
        ServerRule.idleUntil(() -> again != list && again.getAdapter().getCount() > 0 && ((LoadingSwitch) again.getAdapter()
                .getView(0, null, again).findViewById(R.id.item_iv_switch)).getSwitchState() == LoadingSwitch.STATE_ON);
    }
}
