/*
 * Checks that a hub's room lists the hub's cameras and opens live view through the hub. HC0001 is
 * seeded on HUB0001 at channel 1, and the home screen is started so the device store loads. The
 * hub is then fetched, and hubRoom builds the intent that shows RoomLiveFragment. row scans the
 * list adapter for a row by name, and tapping that row's image must start CameraPlayActivity with
 * the hub as device and channel 1.
 */
package com.cydedex.ui.room;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.media.CameraPlayActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A hub's room, listing the cameras on the hub for live view. */
@RunWith(RobolectricTestRunner.class)
public class RoomLiveFragmentTest {
    @Rule public ServerRule rule = new ServerRule();

    /** The intent the home list builds when a hub is tapped (HomeDeviceAdapter.openHubRoom). */
    private static Intent hubRoom(DeviceItem hub) {
        // Only the physical ids of the hub's passive devices go into extra_id_list; an empty
        // passive_device gives an empty list.
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < hub.passive_device.size(); i++) {
            ids.add(hub.passive_device.get(i).physical_id);
        }
        return new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class).putExtra("extra_fragment", RoomLiveFragment.class)
                .putExtra("all_device", false).putStringArrayListExtra("extra_id_list", ids)
                .putExtra("extra_title", hub.getDeviceName()).putExtra("extra_hub_device", hub).putExtra("extra_show_setting", true);
    }

    private static View row(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated fresh with a null convertView and matched on its tv_device_name
            // text. Returning null means no row has that name, which the caller's wait keeps
            // polling on.
            View v = adapter.getView(i, null, list);
            if (name.equals(((TextView) v.findViewById(R.id.tv_device_name)).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void theHubRoomListsTheHubsCamerasAndPlaysOneOnItsChannel() throws Exception {
        // HC0001 is seeded on HUB0001 with channel_id 1, the channel the last assert expects.
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"HC0001\",\"device_type\":31,\"device_name\":\"Porch\",\"hub_id\":\"HUB0001\",\"channel_id\":1}]}");
        ServerRule.loginDemo();
        // the home tab (which opens the account's device store) has loaded the devices
        Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        DeviceItem[] hub = new DeviceItem[1];
        // Both loadDevice's return value and the callback's item must be present, so the wait
        // keeps asking until the hub item has arrived.
        ServerRule.idleUntil(() -> DeviceManager.getInstance().loadDevice("HUB0001", item -> hub[0] = item) && hub[0] != null);
        StandardActivity sa = Robolectric.buildActivity(StandardActivity.class, hubRoom(hub[0])).setup().get();
        // Idles 100 ms so the fragment transaction commits before the fragment list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<Fragment> fs = sa.getSupportFragmentManager().getFragments();
        // The room is taken as the last fragment in the manager's list.
        RoomLiveFragment room = (RoomLiveFragment) fs.get(fs.size() - 1);
        ListView list = room.getView().findViewById(R.id.device_list);
        ServerRule.idleUntil(() -> row(list, "Porch") != null);
        // row is called again for the click because each call returns a newly built view.
        row(list, "Porch").findViewById(R.id.iv_dev_image).performClick();
        Intent[] next = new Intent[1];
        // Polls the started activities and keeps the first non-null intent in next[0].
        ServerRule.idleUntil(() -> (next[0] = shadowOf(sa).getNextStartedActivity()) != null);
        // a camera on a hub plays through the hub, on its own channel
        assertEquals(CameraPlayActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("HUB0001", ((DeviceItem) next[0].getSerializableExtra("device_item")).physical_id);
        // The -1 default makes a missing channel extra fail against the expected 1.
        assertEquals(1, next[0].getIntExtra("device_channel", -1));
    }
}
