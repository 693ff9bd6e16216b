/*
 * Checks the camera's live view against the stub server. The picture arrives 640 pixels wide,
 * recording toggles and saves a video file, and a snapshot shows its preview. A pan-tilt camera's
 * picture shifts while the right arrow is held, and an offline camera shows the offline status. A
 * closed old-platform live view stays silent when that server goes away.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.MediaItem;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.playback.MediaLauncher;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void liveViewShowsTheCameraAndRecordsIt() {
        CameraPlayActivity live = MediaRig.liveView();
        YuvPlayView view = live.findViewById(R.id.yuv_play_view);
        MediaRig.showSurface(view);
        Bitmap[] frame = new Bitmap[1];
        ServerRule.idleUntil(() -> (frame[0] = view.getSnapBitmap()) != null);
        assertEquals(640, frame[0].getWidth());

        // The record control is found by its drawable because controls built in code carry no id.
        View record = MediaRig.findImage(live.findViewById(R.id.camera_media_view_port), R.drawable.play_record_normal_new);
        record.performClick();
        // The first click starts recording, seen as the control becoming selected; the second
        // stops it, and the wait for any toast comes before checking its text.
        ServerRule.idleUntil(record::isSelected);
        record.performClick();
        ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(live.getString(R.string.tip_record_save_success), ShadowToast.getTextOfLatestToast());
        // A raw one-element array holds the list the callback hands back; it stays null until
        // loadAll has answered.
        List<MediaItem>[] saved = new List[1];
        MediaItemDao.getInstance().loadAll(items -> saved[0] = items);
        ServerRule.idleUntil(() -> saved[0] != null);
        // The first stored item must be a video whose file is not empty.
        assertTrue(saved[0].get(0).isVideo() && new File(saved[0].get(0).mVideo).length() > 0);
    }

    /** A snapshot from the live view shows its small preview over the picture. */
    @Test
    public void snapshotShowsItsPreview() {
        CameraPlayActivity live = MediaRig.liveView();
        YuvPlayView view = live.findViewById(R.id.yuv_play_view);
        MediaRig.showSurface(view);
        ServerRule.idleUntil(() -> view.getSnapBitmap() != null);
        View preview = live.findViewById(R.id.camera_play_view).findViewById(R.id.iv_small_snap_image);
        MediaRig.findImage(live.findViewById(R.id.camera_media_view_port), R.drawable.play_snapshot_normal_new).performClick();
        // The toast marks the snapshot as taken; only after it does the test wait for the small
        // preview to become visible.
        ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        ServerRule.idleUntil(() -> preview.getVisibility() == View.VISIBLE);
    }

    /** Holding the right arrow of a pan-tilt camera turns it right: the picture (its brightness ramp) moves left. */
    @Test
    public void rightArrowTurnsThePanTiltCameraRight() {
        // Seeds the capacity value this test uses for a pan-tilt camera.
        MediaRig.seed(rule, "{'devices': [{'physical_id': 'CAM0001', 'device_type': 0, 'device_extend_capacity': 512}]}");
        CameraPlayActivity live = MediaRig.liveView();
        YuvPlayView view = live.findViewById(R.id.yuv_play_view);
        MediaRig.showSurface(view);
        View right = live.findViewById(R.id.camera_play_view).findViewById(R.id.iv_direction_right);
        int[] start = new int[1];
        // start[0] records where the ramp begins before the arrow is pressed; a frame without a
        // ramp gives -1 and keeps the wait going.
        ServerRule.idleUntil(() -> right.isEnabled() && view.getSnapBitmap() != null && (start[0] = rampStart(view.getSnapBitmap())) > 0);
        // Only ACTION_DOWN is sent, so the arrow stays held until the ACTION_UP below; the wait
        // ends once the ramp starts further left than before.
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ServerRule.idleUntil(() -> {
            int x = rampStart(view.getSnapBitmap());
            return x > 0 && x < start[0];
        });
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The column where the test picture's brightness ramp starts over, on a row below its clock; bars (equal in every row) are passed over. */
    private static int rampStart(Bitmap frame) {
        // Five sixths down the frame keeps the row below the clock; for example, a 480-pixel-high
        // frame gives row 400, compared with row 360 forty pixels above.
        int row = frame.getHeight() * 5 / 6;
        for (int x = 1; x < frame.getWidth(); x++) {
            int left = Color.green(frame.getPixel(x - 1, row));
            // A drop of more than 100 in green marks the ramp starting over; a bar looks the same
            // 40 rows up, so a column equal there is passed over.
            if (left - Color.green(frame.getPixel(x, row)) > 100 && left != Color.green(frame.getPixel(x - 1, row - 40))) {
                return x;
            }
        }
        // x starts at 1, so a found ramp is always above 0, and -1 means none was found.
        return -1;
    }

    @Test
    public void offlineCameraIsShownOffline() {
        MediaRig.seed(rule, "{'devices': [{'physical_id': 'CAM0001', 'device_type': 0, 'device_online': 0}]}");
        CameraPlayActivity live = MediaRig.liveView();
        TextView status = live.findViewById(R.id.status_view).findViewById(R.id.status_tv_info);
        ServerRule.idleUntil(() -> live.getString(R.string.txt_play_status_offline).contentEquals(status.getText()));
    }

    /** Once closed, the live view of an old-platform camera no longer hears that platform's server: its loss toasts nothing. */
    @Test
    public void aClosedOldPlatformLiveViewNoLongerHearsTheOldServer() {
        // A null last toast after the screen closes and the server stops means the closed live
        // view showed nothing.
        assertNull(MediaRig.closeThenLoseTheServer(rule, MediaRig.openOldPlatform(rule, CameraPlayActivity.class,
                camera -> MediaLauncher.launch(RuntimeEnvironment.getApplication(), camera, 0))));
    }
}
