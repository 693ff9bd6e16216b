/*
 * Robolectric test that records video from a camera's live view, opens the recording from the live
 * view's thumbnail in the media browser, plays it and deletes it. MediaRig supplies the live view,
 * the fake surfaces and the next started activity. The final check asks MediaItemDao for every
 * stored item and expects none.
 */
package com.cydedex.ui.event.browser;

import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.MediaItem;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.MediaRig;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MediaBrowseTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void recordingFromTheLiveViewPlaysInTheBrowserAndIsDeleted() {
        CameraPlayActivity live = MediaRig.liveView();
        YuvPlayView liveView = live.findViewById(R.id.yuv_play_view);
        MediaRig.showSurface(liveView);
        // A first snapshot bitmap shows live frames are arriving before recording starts.
        ServerRule.idleUntil(() -> liveView.getSnapBitmap() != null);
        // The record button is found by its drawable inside the media view port.
        View record = MediaRig.findImage(live.findViewById(R.id.camera_media_view_port), R.drawable.play_record_normal_new);
        record.performClick();
        // The button's selected state marks recording as on.
        ServerRule.idleUntil(record::isSelected);
        long recording = System.currentTimeMillis();
        // Records about 2 seconds of wall-clock time so there is video to play.
        ServerRule.idleUntil(() -> System.currentTimeMillis() - recording > 2000);
        record.performClick();
        View thumbnail = live.findViewById(R.id.iv_small_snap_image);
        // The thumbnail becomes visible once the recording is stored.
        ServerRule.idleUntil(() -> thumbnail.getVisibility() == View.VISIBLE);

        thumbnail.performClick();
        MediaBrowseActivity browser = MediaRig.startNext(live, MediaBrowseActivity.class);
        YuvPlayView view = browser.findViewById(R.id.yuvplayer_view);
        MediaRig.showSurface(view);
        TextView start = browser.findViewById(R.id.video_starttime);
        // The start time text is filled once the browser has opened the file.
        ServerRule.idleUntil(() -> start.getText().length() > 0);
        browser.findViewById(R.id.video_btn_play).performClick();
        ProgressBar progress = browser.findViewById(R.id.video_progressbar);
        // Both a frame and a progress above 0 are needed to show playback moving.
        ServerRule.idleUntil(() -> view.getSnapBitmap() != null && progress.getProgress() > 0);

        browser.findViewById(R.id.video_btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.idleUntil(browser::isFinishing);
        // A one-element array lets the asynchronous callback hand back its list.
        List<MediaItem>[] left = new List[1];
        MediaItemDao.getInstance().loadAll(items -> left[0] = items);
        ServerRule.idleUntil(() -> left[0] != null);
        // An empty list shows the deletion also removed the item from storage.
        assertTrue(left[0].isEmpty());
    }
}
