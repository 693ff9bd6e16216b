/*
 * Drives an alarm end to end against the test server. ServerRule seeds a camera alarm with a clip,
 * AlarmManagerHelper fetches it, and AlarmNavigator opens it from the main screen. The started
 * AlarmDetailPlayActivity is then built and given a surface until its player view yields a frame.
 * Last, the test checks the server's alarm row for a read mark, so the steps must run in this
 * order.
 */
package com.cydedex.ui.event.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.AlarmItem;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.event.AlarmNavigator;
import com.cydedex.ui.event.EventRig;
import com.cydedex.ui.event.detail.alarm2.AlarmDetailPlayActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An alarm with a clip opens the alarm player, which plays the camera's clip. */
@RunWith(RobolectricTestRunner.class)
public class AlarmVideoTest {
    @Rule public ServerRule rule = new ServerRule();

    @Before
    public void freshProcess() {
        EventRig.freshProcess();
    }

    @Test
    public void anAlarmClipPlaysAndIsMarkedRead() throws Exception {
        rule.admin("/admin/seed", "{\"alarms\":[{\"physical_id\":\"CAM0001\",\"type\":1,\"ago\":60,\"video\":3,"
                + "\"text\":\"Motion detected\",\"image\":{\"text\":\"Clip\"}}]}");
        MainActivity main = EventRig.home();
        List<AlarmItem> alarms = new ArrayList<>();
        // The callback appends whatever the query returns. It fires later, so the list is polled
        // rather than read right away.
        AlarmManagerHelper.getInstance().queryAlarms("CAM0001", null, null, "", 0, (result, items, count) -> alarms.addAll(items));
        // Two entries must arrive before the first one is opened.
        ServerRule.idleUntil(() -> alarms.size() == 2);
        AlarmNavigator.openAlarm(main, alarms.get(0), 0, alarms, false);
        Intent intent = EventRig.nextStarted(main);
        assertEquals(AlarmDetailPlayActivity.class.getName(), intent.getComponent().getClassName());

        AlarmDetailPlayActivity player = Robolectric.buildActivity(AlarmDetailPlayActivity.class, intent).setup().get();
        ServerRule.idleUntil(() -> player.findViewById(R.id.yuvplayer_view) != null);
        YuvPlayView view = player.findViewById(R.id.yuvplayer_view);
        // Each callback registered on the fake holder is told the surface exists, as a device
        // would tell it, so the player view has a surface to draw on.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(shadowOf(view).getFakeSurfaceHolder());
        }
        // A one-slot array lets the polling lambda keep the bitmap it last saw that was not null.
        Bitmap[] frame = new Bitmap[1];
        ServerRule.idleUntil(() -> (frame[0] = view.getSnapBitmap()) != null);
        assertEquals(640, frame[0].getWidth());
        // Passes once the server lists exactly one reader under the alarm's _read_by.
        ServerRule.idleUntil(() -> rule.table("alarms").optJSONObject(alarms.get(0).id).optJSONArray("_read_by").length() == 1);
    }
}
