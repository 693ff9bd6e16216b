/*
 * Checks that a login binds the FCM token on the server and that FCMMessagingService posts alarm
 * notifications only while that binding holds. Each test starts from EventRig.freshProcess with
 * Play services reported available, logs in, and waits for the "key_is_ignore_evdavel_push_msg"
 * preference to turn true before checking the users table. tokenBound and notifications read the
 * server's table and the shadow NotificationManager afresh on each call. The second test removes
 * the binding, shows a push posts nothing, then starts FCMIDService and expects it to bind the
 * token and set the flag again.
 */
package com.cydedex.ui.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cydedex.ServerRule;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.ui.event.EventRig;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A login binds the FCM token on the server; alarms that FCM delivers are notified. */
@RunWith(RobolectricTestRunner.class)
public class FcmTest {
    @Rule public ServerRule rule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Searches the whole users table's JSON text for the current token, so it holds if the token
     * appears in any row or field.
     */
    private boolean tokenBound() {
        return rule.table("users").toString().contains(FirebaseInstanceId.getInstance().getToken());
    }

    private int notifications() {
        // Counts the notifications posted in this test's application through the Robolectric
        // shadow.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Before
    public void freshProcess() {
        EventRig.freshProcess();
        // a phone with Play services, where FCM carries the alarms
        GooglePlayServicesUtil.setTestAnswer(ConnectionResult.SUCCESS);
    }

    @Test
    public void theLoginBindsTheTokenAndFcmAlarmsAreNotified() {
        ServerRule.loginDemo();
        // The assertion below comes after this wait, since binding runs through the server and is
        // not done when loginDemo returns.
        ServerRule.idleUntil(() -> UserPrefs.getBoolean("key_is_ignore_evdavel_push_msg", false));
        assertTrue(tokenBound());

        Intent message = new Intent().putExtra("alarm_type", "0").putExtra("dev_id", "CAM0001")
                .putExtra("device_name", "Front yard").putExtra("id", "7").putExtra("create_time", "1700000000");
        // The message extras reach the service through startCommand; this test expects exactly one
        // notification from one alarm.
        Robolectric.buildService(FCMMessagingService.class, message).create().startCommand(0, 1);
        assertEquals(1, notifications());
    }

    @Test
    public void withoutABoundTokenPushesAreDroppedUntilTheTokenServiceBindsIt() {
        ServerRule.loginDemo();
        ServerRule.idleUntil(() -> UserPrefs.getBoolean("key_is_ignore_evdavel_push_msg", false));
        // The callback is empty; the unbinding is observed through the users table instead.
        AccountManager2.unregisterDeviceToken(FirebaseInstanceId.getInstance().getToken(), (code, json) -> { });
        ServerRule.idleUntil(() -> !tokenBound());
        // with no bound token the server's own channel carries the alarms, so FCM's are dropped
        UserPrefs.putBoolean("key_is_ignore_evdavel_push_msg", false);
        Robolectric.buildService(FCMMessagingService.class, new Intent().putExtra("alarm_type", "0").putExtra("dev_id", "CAM0001"))
                .create().startCommand(0, 1);
        assertEquals(0, notifications());

        // Starting the token service is expected to bind the token again and set the flag back to
        // true.
        Robolectric.buildService(FCMIDService.class).create().startCommand(0, 1);
        ServerRule.idleUntil(() -> UserPrefs.getBoolean("key_is_ignore_evdavel_push_msg", false));
        assertTrue(tokenBound());
    }
}
