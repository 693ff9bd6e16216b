/*
 * Drives the multi-camera player against the ServerRule test server. One test creates a two-device
 * group, fills in its members through DeviceManager, launches it, and checks that the two panes
 * render different frames. Another launches a camera with several channels at index 6 and reads
 * the toolbar title. The third runs TimerScheduler's one-shot timer on the Robolectric main
 * looper. Asynchronous callbacks write into one-element arrays, which ServerRule.idleUntil polls
 * until the result has landed.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.multichannel.MultiCameraPlayActivity;
import com.cydedex.ui.media.playback.MediaLauncher;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiChannelTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void groupPlaysEachCameraInItsOwnPane() {
        MediaRig.home();
        // Starts at -1 so the wait below can tell no reply from a reply; a reply code of 0 or
        // above ends the wait.
        int[] created = {-1};
        DeviceApi.createGroup(true, "Outside", "CAM0001,DB0001", (code, json) -> created[0] = code);
        ServerRule.idleUntil(() -> created[0] >= 0);
        MediaRig.syncDevices();
        DeviceItem group = MediaRig.device("g1");
        boolean[] launched = new boolean[1];
        // The group's devices must be filled in before launch, so the launch runs inside the query
        // callback and sets the flag only after it.
        DeviceManager.getInstance().queryDevicesByIds(group.members, devices -> {
            group.fillDevices(devices);
            MediaLauncher.launch(RuntimeEnvironment.getApplication(), group, 0, 0, 0);
            launched[0] = true;
        });
        ServerRule.idleUntil(() -> launched[0]);
        MultiCameraPlayActivity multi = MediaRig.startNext(MultiCameraPlayActivity.class);
        YuvPlayView first = ((ViewGroup) multi.findViewById(R.id.fl_play_1)).findViewById(R.id.yuv_play_view);
        YuvPlayView second = ((ViewGroup) multi.findViewById(R.id.fl_play_2)).findViewById(R.id.yuv_play_view);
        // The wait below needs a snapshot from both panes, so both surfaces are shown first.
        MediaRig.showSurface(first);
        MediaRig.showSurface(second);
        // Polls until each pane has a snapshot, so the pixel reads below never run on a null
        // bitmap.
        ServerRule.idleUntil(() -> first.getSnapBitmap() != null && second.getSnapBitmap() != null);
        // each pane shows its own camera: the pattern's colour follows the device
        assertNotEquals(first.getSnapBitmap().getPixel(320, 180), second.getSnapBitmap().getPixel(320, 180));
    }

    /** A recorder opened on a channel past its first page shows that channel. */
    @Test
    public void recorderOpensOnTheChosenChannel() {
        // The camera is seeded with device_channel 8, which is enough for the index 6 launched
        // below.
        MediaRig.seed(rule, "{'devices': [{'physical_id': 'CAM0001', 'device_type': 1, 'device_channel': 8}]}");
        MediaRig.home();
        MediaLauncher.launch(RuntimeEnvironment.getApplication(), MediaRig.device("CAM0001"), 6, 0, 0);
        MultiCameraPlayActivity multi = MediaRig.startNext(MultiCameraPlayActivity.class);
        // Index 6 is zero-based, so the title reads CH07, followed by the name expected for that
        // channel.
        assertEquals("CH07(Front yard)", ((TextView) multi.findViewById(R.id.common_toolbar_title)).getText().toString());
    }

    /** A pane's one-shot auto-hide, cancelled by a tap and scheduled again before its old time, still fires. */
    @Test
    public void oneShotTimerScheduledAgainAfterACancelFires() {
        TimerScheduler timer = new TimerScheduler();
        int[] fired = new int[1];
        // The listener counts its firings in an array so the lambda can change the count.
        TimerScheduler.TimerListener hide = count -> fired[0]++;
        timer.scheduleOnce(hide, 2500);
        timer.cancel(hide);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The first schedule is cancelled at 0 ms. This one starts at 1000 ms and is due at 3500
        // ms, which is before 2500 + 1000 of idling ends. Idling 3000 ms more reaches 4000 ms, so
        // exactly one firing is expected.
        timer.scheduleOnce(hide, 2500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, fired[0]);
    }
}
