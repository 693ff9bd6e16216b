package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.MediaItem;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.support.widget.playview.YuvPlayView;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

        View record = MediaRig.findImage(live.findViewById(R.id.camera_media_view_port), R.drawable.play_record_normal_new);
        record.performClick();
        ServerRule.idleUntil(record::isSelected);
        record.performClick();
        ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(live.getString(R.string.tip_record_save_success), ShadowToast.getTextOfLatestToast());
        List<MediaItem>[] saved = new List[1];
        MediaItemDao.getInstance().loadAll(items -> saved[0] = items);
        ServerRule.idleUntil(() -> saved[0] != null);
        assertTrue(saved[0].get(0).isVideo() && new File(saved[0].get(0).mVideo).length() > 0);
    }

    @Test
    public void offlineCameraIsShownOffline() {
        MediaRig.seed(rule, "{'devices': [{'physical_id': 'CAM0001', 'device_type': 0, 'device_online': 0}]}");
        CameraPlayActivity live = MediaRig.liveView();
        TextView status = live.findViewById(R.id.status_view).findViewById(R.id.status_tv_info);
        ServerRule.idleUntil(() -> live.getString(R.string.txt_play_status_offline).contentEquals(status.getText()));
    }
}
