/*
 * Checks the cloud clip path end to end. A seeded 30-day cloud plan lets the player show cloud
 * playback, and the clip dialog starts a clip screen. That screen's video is then read back as a
 * recording with a real time span, and its download button reports the clip saved.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.VideoView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.common.TimeOfDay;
import com.cydedex.engine.LocalPlayer;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;
import com.cydedex.ui.media.view.ClipDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClipTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void clipOfTheCloudRecordingIsMadeDownloadedAndSaved() {
        MediaRig.seed(rule, "{'devices': [{'physical_id': 'CAM0001', 'device_type': 0, 'cloud_plan': {'type': 1, 'days': 30}}]}");
        CameraPlayActivity player = MediaRig.playback(2);
        YuvPlayView view = player.findViewById(R.id.yuv_play_view);
        // Without this the GLSurfaceView never gets a surface under Robolectric, so no frame would
        // ever be drawn.
        MediaRig.showSurface(view);

        TimeAxisView axis = ((CameraPlaybackTimeView) player.findViewById(R.id.camera_playback_time_view_port)).getTimeAxisView();
        // the cursor follows the recording (seeded two hours ago) once it plays
        ServerRule.idleUntil(() -> view.getSnapBitmap() != null && axis.getCurrTime() > System.currentTimeMillis() - 3 * 3600000L);
        player.findViewById(R.id.item_clip).performClick();
        Fragment playback = player.getCurrentFragment();
        DialogFragment[] dialog = new DialogFragment[1];
        // The dialog sits in the playback fragment's child manager, tagged with its class name;
        // the wait also needs getDialog so the dialog's views exist before the button is tapped.
        ServerRule.idleUntil(() -> (dialog[0] = (DialogFragment) playback.getChildFragmentManager()
                .findFragmentByTag(ClipDialogFragment.class.getName())) != null && dialog[0].getDialog() != null);
        dialog[0].getDialog().findViewById(R.id.tv_start_clipping).performClick();
        StandardActivity clip = MediaRig.startNext(player, StandardActivity.class);
        ServerRule.idleUntil(() -> clip.findViewById(R.id.video_view).getVisibility() == View.VISIBLE);
        // what it plays is a recording of the clip's span, as the gallery's player reads a video
        VideoView video = clip.findViewById(R.id.video_view);
        ServerRule.idleUntil(() -> shadowOf(video).getVideoPath() != null);
        TimeOfDay[] span = new TimeOfDay[2];
        // A Boolean left null means the callback has not answered yet; once it has, read[0] holds
        // whether the file could be read.
        Boolean[] read = new Boolean[1];
        LocalPlayer.getVideoInfo(shadowOf(video).getVideoPath(), (ok, begin, end) -> {
            span[0] = begin;
            span[1] = end;
            read[0] = ok;
        });
        ServerRule.idleUntil(() -> read[0] != null);
        // Equal begin and end would mean an empty clip, so the two must differ.
        assertTrue(read[0] && !span[0].equals(span[1]));
        // The download LoadingBtn is tapped through its text view, as Screens.tap does for such
        // buttons.
        clip.findViewById(R.id.mBtn_download).findViewById(R.id.loading_btn_txt).performClick();
        // The toast is read without idling first, so it must be raised during the click itself.
        assertEquals(clip.getString(R.string.device_updating_downloaded), ShadowToast.getTextOfLatestToast());
    }
}
