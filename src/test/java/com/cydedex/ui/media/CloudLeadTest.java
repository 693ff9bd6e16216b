/*
 * Checks the cloud offer in the player for one camera. Without a plan the playback screen shows
 * the lead page, and after a trial has ended it shows the reopen page instead. A trial near its
 * end shows a notice in the live view. Every path ends in assertOpensCloudPageFor, which taps the
 * offer and expects a WebActivity whose load_url names the device.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.api.CloudRequest;
import com.cydedex.manager.CloudDeviceCache;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.cloud.CloudLeadOpenFragment;
import com.cydedex.ui.cloud.CloudReopenFragment;
import com.cydedex.ui.media.playback.MediaLauncher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud offer in the player: lead page without a plan, reopen page after one ended, and the live view's notice. */
@RunWith(RobolectricTestRunner.class)
public class CloudLeadTest {
    @Rule public ServerRule rule = new ServerRule();

    /**
     * The next activity is taken from the player's own shadow, so the page must be started by the
     * player; the url doubles as the failure message when the physical id is missing from it.
     */
    private static void assertOpensCloudPageFor(CameraPlayActivity player, View button, String physicalId) {
        button.performClick();
        Intent page = shadowOf(player).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("load_url"), page.getStringExtra("load_url").contains(physicalId));
    }

    @Test
    public void leadPageOffersTheCloudServiceForTheDevice() {
        MediaRig.home();
        MediaLauncher.launch(RuntimeEnvironment.getApplication(), MediaRig.device("CAM0001"), 0, 3, 0);
        CameraPlayActivity player = MediaRig.startNext(CameraPlayActivity.class);
        // No seed runs first, and the fragment is checked right after the screen is built, with no
        // wait.
        assertTrue(player.getCurrentFragment() instanceof CloudLeadOpenFragment);
        assertOpensCloudPageFor(player, player.findViewById(R.id.mBt_submit).findViewById(R.id.loading_btn_txt), "CAM0001");
    }

    @Test
    public void endedTrialTurnsTheLeadIntoTheReopenPage() {
        // Read as seconds, 864000 is ten days since the start of a 7-day trial, so the trial has
        // ended.
        MediaRig.seed(rule, "{'devices': [{'physical_id': 'CAM0001', 'device_type': 0, "
                + "'cloud_plan': {'trial': true, 'days': 7, 'start_time_ago': 864000}}]}");
        MediaRig.home();
        MediaLauncher.launch(RuntimeEnvironment.getApplication(), MediaRig.device("CAM0001"), 0, 3, 0);
        CameraPlayActivity player = MediaRig.startNext(CameraPlayActivity.class);
        // This waits instead of checking at once, so the reopen page may become current after the
        // screen is built.
        ServerRule.idleUntil(() -> player.getCurrentFragment() instanceof CloudReopenFragment);
        assertOpensCloudPageFor(player, player.findViewById(R.id.mBt_submit).findViewById(R.id.loading_btn_txt), "CAM0001");
    }

    @Test
    public void liveViewTellsOfATrialEndingWithinThreeDays() {
        // Read as seconds, 432000 is five days into the 7-day trial, leaving two, within the three
        // the test name allows.
        MediaRig.seed(rule, "{'devices': [{'physical_id': 'CAM0001', 'device_type': 0, "
                + "'cloud_plan': {'trial': true, 'days': 7, 'start_time_ago': 432000}}]}");
        MediaRig.home();
        boolean[] cached = new boolean[1];
        // The cloud device list is fetched and stored in CloudDeviceCache before the launch, and
        // the wait below makes sure the cache is filled before the player is built.
        CloudRequest.queryCloudDevices(null, (code, devices, message) -> {
            CloudDeviceCache.getInstance().setCloudDevices(devices);
            cached[0] = true;
        });
        ServerRule.idleUntil(() -> cached[0]);
        MediaLauncher.launch(RuntimeEnvironment.getApplication(), MediaRig.device("CAM0001"), 0);
        CameraPlayActivity player = MediaRig.startNext(CameraPlayActivity.class);
        // No wait comes before these checks, so the notice must already show once the screen is
        // built.
        assertEquals(View.VISIBLE, player.findViewById(R.id.camera_play_free_cloud_expiring_view).getVisibility());
        assertTrue(((TextView) player.findViewById(R.id.tv_free_cloud_expiring_soon)).getText().toString().contains("Front yard"));
        assertOpensCloudPageFor(player, player.findViewById(R.id.tv_free_cloud_expiring_soon_subscribe), "CAM0001");
    }
}
