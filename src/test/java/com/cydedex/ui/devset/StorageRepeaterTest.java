/*
 * Robolectric tests of three settings screens reached by item number: SD card formatting, the
 * repeater's connected device list and the repeater signal strength screen. Each test seeds the
 * device with the capacity bit of its item, opens the settings and taps the item. The signal
 * strength item starts a separate activity, which is built from the intent the settings screen
 * started. Checks wait on the stored device in ServerRule, or on toast and label text.
 */
package com.cydedex.ui.devset;

import static com.cydedex.ui.devset.DevsetRig.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** SD storage (DSA 17) and the repeater (DSA 8 and 4). */
@RunWith(RobolectricTestRunner.class)
public class StorageRepeaterTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void showsTheSdCardAndFormatsIt() throws Exception {
        // 131072 is 1 << 17, matching item 17, and device_extend_capacity carries the same value.
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':0,'capacity_setting_item':131072,'device_extend_capacity':131072}]}");
        loginAndConnect();
        StandardActivity a = openSettings("CAM0001");
        tapItem(a, 17);
        StorageFragment f = await(a, StorageFragment.class);
        // The format button is waited on until it is VISIBLE, so the click below never lands on a
        // hidden button.
        ServerRule.idleUntil(() -> view(f, R.id.btn_format).getVisibility() == View.VISIBLE);
        click(f, R.id.btn_format);
        confirm();
        awaitSlow(() -> a.getString(R.string.tip_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void listsTheDevicesConnectedToTheRepeater() throws Exception {
        // 256 is 1 << 8, matching item 8.
        seed(rule, "{'devices':[{'physical_id':'HUB0001','device_type':30,'capacity_setting_item':256}]}");
        loginAndSync();
        StandardActivity a = openSettings("HUB0001");
        tapItem(a, 8);
        click(await(a, RepeaterFragment.class), R.id.rl_connected_devices);
        ListView list = view(await(a, ConnectedDevicesFragment.class), R.id.connected_devices_list);
        // The one connected device, named Living room, is not in the seed, so it comes from the
        // rule's data for HUB0001.
        ServerRule.idleUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Living room", ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
    }

    @Test
    public void setsTheRepeaterSignalStrength() throws Exception {
        // 16 is 1 << 4, matching item 4. signal_intensity starts at 1, so the touch can be seen
        // raising it to 3.
        seed(rule, "{'devices':[{'physical_id':'HUB0001','device_type':30,'capacity_setting_item':16,'signal_intensity':1}]}");
        loginAndSync();
        StandardActivity a = openSettings("HUB0001");
        tapItem(a, 4);
        // Item 4 starts an activity rather than a fragment, so that activity is built from the
        // intent the settings screen fired.
        RepeaterSignalStrengthActivity s = Robolectric.buildActivity(RepeaterSignalStrengthActivity.class, nextActivity(a)).setup().get();
        ServerRule.idleUntilLoaded();
        // A touch at fraction 0.99 lands near the end of the bar, and the test expects it to store
        // 3 and show the strong detail text.
        touch(s.findViewById(R.id.stbv), 0.99f);
        ServerRule.idleUntil(() -> rule.device("HUB0001").optInt("signal_intensity") == 3);
        TextView detail = s.findViewById(R.id.tv_repeater_signal_strength_detail);
        ServerRule.idleUntil(() -> s.getString(R.string.txt_repeater_signal_strength_strong_detail).equals(detail.getText().toString()));
    }
}
