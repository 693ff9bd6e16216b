package com.cydedex.ui.devset.zonedetection;

import static com.cydedex.ui.devset.DevsetRig.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.View;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The detection zone is drawn over live video and saved on the camera (DSA 12). */
@RunWith(RobolectricTestRunner.class)
public class ZoneDetectionTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void savesTheDetectionAreaOnTheCamera() throws Exception {
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':0,'capacity_setting_item':4096}]}");
        loginAndConnect();
        StandardActivity settings = openSettings("CAM0001");
        tapItem(settings, 12);
        ZoneDecPlayActivity play = Robolectric.buildActivity(ZoneDecPlayActivity.class, nextActivity(settings)).setup().get();
        ZoneDetectionFragment zone = await(play, ZoneDetectionFragment.class);
        // GLSurfaceView gets no surface here: tell the player view that its surface is there
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((YuvPlayView) view(zone, R.id.yuv_player_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // live video, then the camera's stored area opens the editor
        awaitSlow(() -> view(zone, R.id.tv_save).getVisibility() == View.VISIBLE);
        click(zone, R.id.tv_save);
        awaitSlow(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(play.getString(R.string.errcode_100100074), ShadowToast.getTextOfLatestToast());
    }
}
