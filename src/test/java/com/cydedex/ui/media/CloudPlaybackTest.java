/*
 * Covers cloud playback in the player. A seeded 30-day plan plays a recording and its flashback,
 * and that plan's timeline reaches back 29 days. A camera without a plan shows the subscribe
 * status. A closed old-platform flashback stays silent when that server goes away.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.ui.media.playback.MediaLauncher;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudPlaybackTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void cloudRecordingPlaysAndFlashesBack() {
        MediaRig.seed(rule, "{'devices': [{'physical_id': 'CAM0001', 'device_type': 0, 'cloud_plan': {'type': 1, 'days': 30}}]}");
        CameraPlayActivity player = MediaRig.playback(2);
        YuvPlayView view = player.findViewById(R.id.yuv_play_view);
        MediaRig.showSurface(view);
        TimeAxisView axis = ((CameraPlaybackTimeView) player.findViewById(R.id.camera_playback_time_view_port)).getTimeAxisView();
        // Waiting for exactly one timeline section as well as a frame makes sure the seeded
        // recording is loaded before the flashback button is tapped.
        ServerRule.idleUntil(() -> view.getSnapBitmap() != null && axis.getSectionByOfftime() != null
                && axis.getSectionByOfftime().size() == 1);

        player.findViewById(R.id.item_flash_back).performClick();
        CameraPlayCloudFlashActivity flash = MediaRig.startNext(player, CameraPlayCloudFlashActivity.class);
        YuvPlayView flashView = flash.findViewById(R.id.yuvplayer_view);
        MediaRig.showSurface(flashView);
        ServerRule.idleUntil(() -> flashView.getSnapBitmap() != null);
        // The flashback span from start_time to end_time must be 600000 ms, that is, ten minutes.
        assertEquals(flash.getIntent().getLongExtra("start_time", 0) + 600000, flash.getIntent().getLongExtra("end_time", 0));
    }

    @Test
    public void aThirtyDayPlanTimelineStartsTwentyNineDaysBack() {
        MediaRig.seed(rule, "{'devices': [{'physical_id': 'CAM0001', 'device_type': 0, 'period': 2, 'cloud_plan': {'type': 1, 'days': 30}}]}");
        CameraPlayActivity player = MediaRig.playback(2);
        MediaRig.showSurface(player.findViewById(R.id.yuv_play_view));
        TimeAxisView axis = ((CameraPlaybackTimeView) player.findViewById(R.id.camera_playback_time_view_port)).getTimeAxisView();
        ServerRule.idleUntil(() -> axis.getSectionByOfftime() != null);
        // 29 days are 29 × 86,400,000 = 2,505,600,000 ms, so the timeline must begin at least that
        // long before it ends; the message shows both ends on failure.
        assertTrue("timeline " + axis.getBeginTime() + " to " + axis.getEndTime(),
                axis.getBeginTime() <= axis.getEndTime() - 29L * 24 * 60 * 60 * 1000);
    }

    @Test
    public void withoutAPlanTheCloudAsksForASubscription() {
        // With no seed the status must settle on the not-subscribed text.
        CameraPlayActivity player = MediaRig.playback(2);
        TextView status = player.findViewById(R.id.camera_status_view).findViewById(R.id.status_tv_info);
        ServerRule.idleUntil(() -> player.getString(R.string.txt_play_status_not_subscribe_cloud_service).contentEquals(status.getText()));
    }

    /**
     * Once closed, the flashback of an old-platform camera (started from a screen, as the cloud player starts it) no
     * longer hears that platform's server: its loss toasts nothing.
     */
    @Test
    public void aClosedOldPlatformFlashbackNoLongerHearsTheOldServer() {
        // The flashback is launched from a plain built Activity, since the cloud player starts it
        // from a screen; a null last toast means nothing was shown after the screen closed.
        assertNull(MediaRig.closeThenLoseTheServer(rule, MediaRig.openOldPlatform(rule, CameraPlayCloudFlashActivity.class,
                camera -> MediaLauncher.launchCloudFlash(Robolectric.buildActivity(Activity.class).setup().get(), camera, 0, 0, 0))));
    }
}
