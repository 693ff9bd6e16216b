package com.cydedex.ui.service.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cydedex.BrandConfig;
import com.cydedex.ServerRule;
import com.cydedex.engine.ServerEngine;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.event.EventRig;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With the home screen up, the server's own push channel delivers alarms and account events. */
@RunWith(RobolectricTestRunner.class)
public class ServerPushTest {
    @Rule public ServerRule rule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void homeScreenOnTheNetwork() {
        EventRig.freshProcess();
        ServerRule.loginDemo();
        // with no FCM token bound (no Play services here) alarms come through this channel
        Robolectric.buildActivity(MainActivity.class).setup();
        // the system's connectivity broadcast, sticky on a device, attaches the receiver to the channel
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ServerRule.idleUntil(() -> ServerEngine.getInstance().isConnected());
    }

    /** The engine outlives the test's application: a later test must not inherit its session. */
    @After
    public void endProcess() {
        ServerEngine.release();
    }

    @Test
    public void alarmsAreNotifiedAndModeChangesFromAnotherPhoneTakenOver() {
        rule.admin("/admin/seed", "{\"alarms\":[{\"physical_id\":\"CAM0001\",\"type\":0,\"ago\":1}]}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ServerRule.idleUntil(() -> shadowOf(manager).size() == 1);

        // the account starts at Home (1); the other phone picks Away (0)
        assertEquals("ok", rule.admin(HostConfig.setUserSettingsPath + "?mode=0&tokenid=" + AccountManager2.getTokenId(), "")
                .optString("result"));
        ServerRule.idleUntil(() -> UserPrefs.getInt("key_current_scene_mode", -1) == 0);
    }

    /** Runs the main looper for the given time while answers from other threads come in. */
    private static void idleFor(Duration time) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(time.dividedBy(20));
            Thread.sleep(50);
        }
    }

    @Test
    public void aFailedRenewalIsRetriedAfterItsDelayNotAtOnce() throws Exception {
        String password = DigestCipher.md5(ServerRule.DEMO_PASSWORD);
        String token = AccountManager2.getTokenId();
        // another phone moves the account to another address; the renewal under the old one fails
        // (no such account) and is to be retried in 12 s
        rule.admin(HostConfig.changeEmailPath + "?tokenid=" + token + "&email=moved@example.com&password=" + password, "");
        app.sendBroadcast(new Intent(BrandConfig.tokenInvalidAction));
        idleFor(Duration.ofSeconds(2));
        // the address comes back; the retry still waits out its delay
        rule.admin(HostConfig.changeEmailPath + "?tokenid=" + token + "&email=" + ServerRule.DEMO_EMAIL + "&password=" + password, "");

        idleFor(Duration.ofSeconds(5));
        assertEquals("renewed again before the retry's delay", token, AccountManager2.getTokenId());
        ServerRule.idleUntil(() -> !token.equals(AccountManager2.getTokenId()));
    }
}
