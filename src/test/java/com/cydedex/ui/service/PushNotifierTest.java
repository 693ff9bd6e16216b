/*
 * Tests that showAlarm turns a pushed alarm into a notification whose tap opens
 * InformationActivity carrying that same alarm, and that an urgent alarm instead starts
 * InformationActivity directly and records its create time, while a muted alarm posts nothing.
 * Each test logs in the demo account and gets its PushAlarmInfo from EventRig.push, which is given
 * the rule and a JSON alarm. Notification counts are read from Robolectric's shadow of the system
 * NotificationManager.
 */
package com.cydedex.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cydedex.ServerRule;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.ui.activity.InformationActivity;
import com.cydedex.ui.event.EventRig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushed alarms become notifications (or, for urgent ones, the alarm screen at once). */
@RunWith(RobolectricTestRunner.class)
public class PushNotifierTest {
    @Rule public ServerRule rule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshNotifier() {
        // Runs before every test so each one starts from EventRig's fresh-process state, which the
        // exact notification counts asserted below depend on.
        EventRig.freshProcess();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aMotionAlarmIsNotifiedAndItsTapOpensTheAlarm() {
        ServerRule.loginDemo();
        PushAlarmInfo info = EventRig.push(rule, "{\"physical_id\":\"CAM0001\",\"type\":0,\"ago\":1,\"moving_object\":\"People\"}");
        PushNotifier.getInstance().showAlarm(app, info);
        assertEquals(1, notifications().size());
        Notification n = notifications().getAllNotifications().get(0);
        // The title must begin with the alarm's moving_object value and a space; the rest of the
        // title is not checked.
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("People "));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(InformationActivity.class.getName(), tap.getComponent().getClassName());
        // Only the id is compared, which is enough to show that the tap carries this alarm and not
        // another.
        assertEquals(info.id, ((PushAlarmInfo) tap.getSerializableExtra("alarm_info")).id);
    }

    @Test
    public void urgentAlarmsOpenAtOnceAndMutedOnesAreNotShown() {
        ServerRule.loginDemo();
        PushAlarmInfo urgent = EventRig.push(rule, "{\"physical_id\":\"HUB0001\",\"type\":19,\"is_urgent\":1,\"ago\":1}");
        PushNotifier.getInstance().showAlarm(app, urgent);
        assertEquals(InformationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The default 0L is what comes back when the key was never written, so this check fails if
        // the urgent time was not stored.
        assertEquals(urgent.create_time, UserPrefs.getLong("key_urgent_time", 0L));

        // With dose_show_notification off, the expected count is 0 and not 1, so this also shows
        // that the urgent alarm above posted no notification of its own.
        UserPrefs.putBoolean("dose_show_notification", false);
        PushNotifier.getInstance().showAlarm(app, EventRig.push(rule, "{\"physical_id\":\"CAM0001\",\"type\":0,\"ago\":1}"));
        assertEquals(0, notifications().size());
    }
}
