/*
 * Checks how MainActivity routes pushed alarms that reach it as an alarm_info extra. A motion
 * alarm tapped through InformationActivity reaches the alarm player with the same alarm id, and a
 * Live action opens the camera player. A doorbell call opens the doorbell player with call_state
 * 1, and a redirect shows the Me tab. An urgent alarm opens the emergency page, which shows the
 * time the alarm was raised and clears the urgent state on the server and in the prefs when
 * released. EventRig.freshProcess runs before each test, EventRig.push creates each push on the
 * server, and home() signs in and waits for the device list.
 */
package com.cydedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.ui.activity.InformationActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.EmergencyFragment;
import com.cydedex.ui.event.EventRig;
import com.cydedex.ui.event.detail.alarm2.AlarmDetailPlayActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.DoorbellCameraPlayActivity;
import com.cydedex.ui.settings.MeFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A pushed alarm, opened from its notification, routes to its screen; so does the urgent alarm page. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {
    @Rule public ServerRule rule = new ServerRule();

    @Before
    public void freshProcess() {
        EventRig.freshProcess();
    }

    /** The signed-in home screen, once it has listed the account's devices. */
    private ActivityController<MainActivity> home() {
        ServerRule.loginDemo();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // home() returns only once DeviceManager knows DB0001, so the device list has loaded
        // before any push is routed.
        ServerRule.idleUntil(() -> DeviceManager.getInstance().getDevice("DB0001") != null);
        return main;
    }

    @Test
    public void aMotionAlarmOpensItsAlarmPlayer() {
        ActivityController<MainActivity> main = home();
        PushAlarmInfo info = EventRig.push(rule, "{\"physical_id\":\"CAM0001\",\"type\":1,\"ago\":5,\"text\":\"Motion detected\"}");
        // the notification's target, as PushNotifier builds it, brings the push to the home screen
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), InformationActivity.class).putExtra("alarm_info", info);
        // InformationActivity forwards the push. The test takes the Intent it starts, checks that
        // it targets MainActivity and hands it to the running home as a new intent.
        Intent toMain = EventRig.nextStarted(Robolectric.buildActivity(InformationActivity.class, tap).setup().get());
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        main.newIntent(toMain);
        Intent next = EventRig.nextStarted(main.get());
        assertEquals(AlarmDetailPlayActivity.class.getName(), next.getComponent().getClassName());
        // The AlarmItem passed on to the player carries the pushed alarm's id.
        assertEquals(info.id, ((AlarmItem) next.getSerializableExtra("extra_alarm_item")).id);
    }

    @Test
    public void otherPushesRouteByTheirType() {
        ActivityController<MainActivity> main = home();
        // the Live button of a motion notification
        PushAlarmInfo live = EventRig.push(rule, "{\"physical_id\":\"CAM0001\",\"type\":1,\"ago\":5}");
        // Overriding alarm_type with 33 on the same push is how the Live button's intent is made,
        // and it routes to the live camera instead of the alarm player.
        live.alarm_type = 33;
        main.newIntent(new Intent().putExtra("alarm_info", live));
        assertEquals(CameraPlayActivity.class.getName(), EventRig.nextStarted(main.get()).getComponent().getClassName());
        // a doorbell call
        main.newIntent(new Intent().putExtra("alarm_info", EventRig.push(rule, "{\"physical_id\":\"DB0001\",\"type\":11,\"ago\":1}")));
        Intent call = EventRig.nextStarted(main.get());
        assertEquals(DoorbellCameraPlayActivity.class.getName(), call.getComponent().getClassName());
        // The default of 0 would show the call_state extra was missing; the doorbell call must
        // arrive with 1.
        assertEquals(1, call.getIntExtra("call_state", 0));
        // an app notification that leads to the Me tab
        main.newIntent(new Intent().putExtra("alarm_info", EventRig.push(rule, "{\"physical_id\":\"CAM0001\",\"type\":37,\"redirect\":4}")));
        // The Me tab is a fragment in MainActivity rather than a new activity, so the check looks
        // for a visible MeFragment.
        ServerRule.idleUntil(() -> main.get().getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MeFragment && !f.isHidden()));
    }

    @Test
    public void anUrgentAlarmShowsTheEmergencyPageUntilReleased() throws Exception {
        ActivityController<MainActivity> main = home();
        PushAlarmInfo info = EventRig.push(rule, "{\"physical_id\":\"HUB0001\",\"type\":24,\"is_urgent\":1,\"ago\":2}");
        // Raising the urgent push also stored its create_time as the user's urgent_time on the
        // server.
        assertTrue(rule.table("users").toString().contains("\"urgent_time\":" + info.create_time));
        main.newIntent(new Intent().putExtra("alarm_info", info));
        Intent page = EventRig.nextStarted(main.get());
        // The emergency page is a StandardActivity showing EmergencyFragment, named in its
        // extra_fragment extra.
        assertEquals(EmergencyFragment.class, page.getSerializableExtra("extra_fragment"));

        // the alarm sound plays as any sound does here
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        StandardActivity emergency = Robolectric.buildActivity(StandardActivity.class, page).setup().get();
        ServerRule.idleUntil(() -> emergency.findViewById(R.id.emergency_icon).getVisibility() == View.VISIBLE);
        // the time the alarm was raised, as the page shows it (UTC)
        SimpleDateFormat raised = new SimpleDateFormat("hh:mm:ss a", Locale.US);
        raised.setTimeZone(TimeZone.getTimeZone("UTC"));
        // create_time is in seconds, so it is multiplied by 1000 for Date. For example, 3600
        // formats as 01:00:00 AM in UTC.
        assertEquals(raised.format(new Date(info.create_time * 1000)),
                ((TextView) emergency.findViewById(R.id.emergency_time_and_home)).getText().toString());
        // Releasing must finish the page and set urgent_time to 0 both on the server and in
        // UserPrefs. The -1 default tells a missing key apart from a cleared one.
        emergency.findViewById(R.id.release_emergency_state).findViewById(R.id.loading_btn_txt).performClick();
        ServerRule.idleUntil(emergency::isFinishing);
        assertTrue(rule.table("users").toString().contains("\"urgent_time\":0"));
        assertEquals(0L, UserPrefs.getLong("key_urgent_time", -1L));
    }
}
