/*
 * Plays an incoming doorbell call. ring builds DoorbellCameraPlayActivity with the device and call
 * state 1, as the call push does, and waits for the calling view. The tests then either answer,
 * wait for the picture and hang up, or refuse. Each must end with the screen finishing.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.doorbell.CallingController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DoorbellCallTest {
    @Rule public ServerRule rule = new ServerRule();

    /** The screen a doorbell's call push opens (MainActivity: the device, call state 1). */
    private static DoorbellCameraPlayActivity ring() {
        // home loads the account's devices, so DB0001 can be read from DeviceManager for the
        // intent below.
        MediaRig.home();
        // the host's media player knows no sound unless told: the ring tone lasts 3 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.sound_calling)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoorbellCameraPlayActivity.class);
        intent.putExtra("device_item", MediaRig.device("DB0001"));
        intent.putExtra("call_state", 1);
        DoorbellCameraPlayActivity call = Robolectric.buildActivity(DoorbellCameraPlayActivity.class, intent).setup().get();
        ServerRule.idleUntil(() -> call.findViewById(R.id.camera_calling_view).getVisibility() == View.VISIBLE);
        return call;
    }

    @Test
    public void answeredCallShowsTheDoorAndHangingUpCloses() {
        DoorbellCameraPlayActivity call = ring();
        YuvPlayView view = call.findViewById(R.id.yuv_play_view);
        MediaRig.showSurface(view);
        // The answer button is tapped only once the surface shows a frame.
        ServerRule.idleUntil(() -> view.getSnapBitmap() != null);
        call.findViewById(R.id.calling_tv_accept).performClick();
        ServerRule.idleUntil(() -> call.findViewById(R.id.iv_calling_hang_up).getVisibility() == View.VISIBLE);
        // Answering swaps the calling view for the call controls: the hang-up button shows and the
        // calling view is gone.
        assertEquals(View.GONE, call.findViewById(R.id.camera_calling_view).getVisibility());
        call.findViewById(R.id.iv_calling_hang_up).performClick();
        ServerRule.idleUntil(call::isFinishing);
    }

    @Test
    public void refusedCallClosesTheScreen() {
        DoorbellCameraPlayActivity call = ring();
        call.findViewById(R.id.calling_tv_refuse).performClick();
        ServerRule.idleUntil(call::isFinishing);
        // After a refusal the controller's call state must read 4.
        assertEquals(4, CallingController.getInstance().getCallState());
    }
}
