/*
 * Sends system and app broadcasts and checks what each causes. A connectivity change starts the
 * background service through an action that the manifest resolves and records network availability
 * in GlobalPrefs; a boot broadcast after logout starts nothing; a logout broadcast counts only
 * when the app sends it; and a login refresh after the password was changed on the server sends
 * the user to StartActivity, unless a login screen is on top. run_after_exit in GlobalPrefs is the
 * visible sign that the session ended. The helpers idle the main looper so that receivers and
 * callbacks have run before anything is asserted.
 */
package com.cydedex.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cydedex.BrandConfig;
import com.cydedex.ServerRule;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.event.EventRig;
import com.cydedex.ui.login.EmailLoginActivity;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.service.meshareservice.CydedexService;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's broadcasts reach the manifest's CydedexReceiver (it starts the background
 * service) and the receiver CydedexApp registers (login, logout, a password changed elsewhere).
 */
@RunWith(RobolectricTestRunner.class)
public class SystemReceiversTest {
    @Rule public ServerRule rule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        EventRig.freshProcess();
    }

    private Intent nextServiceStart() {
        // Broadcasts are delivered on the main looper, so it is idled before the started-service
        // queue is read; null means no service was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private void refreshLogin() {
        // -1 marks that no result has arrived yet, so the wait assumes the callback's result code
        // is 0 or higher.
        AtomicInteger code = new AtomicInteger(-1);
        AccountManager2.refreshLogin((result, json) -> code.set(result));
        ServerRule.idleUntil(() -> code.get() >= 0);
        // Idling after the callback runs main-looper work it queued, such as the activity start
        // that the test then reads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNetworkChangeStartsTheBackgroundServiceAndIsRecorded() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent started = nextServiceStart();
        // the receiver names an action, which the manifest resolves to the service
        assertEquals(CydedexService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        // Default false, so the assertion fails if the receiver never wrote the key.
        assertTrue(GlobalPrefs.getBoolean("key_network_available", false));
    }

    @Test
    public void afterALogoutTheSystemsBroadcastsNoLongerStartTheService() {
        ServerRule.loginDemo();
        AtomicInteger done = new AtomicInteger(-1);
        AccountManager2.logout(done::set);
        ServerRule.idleUntil(() -> done.get() >= 0);
        shadowOf(Looper.getMainLooper()).idle();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Null here means the logout left the boot broadcast with no service to start.
        assertNull(nextServiceStart());
    }

    @Test
    public void aLogoutBroadcastFromAnotherAppIsNotTakenForTheAppsOwn() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(BrandConfig.logoutSuccessAction));
        shadowOf(Looper.getMainLooper()).idle();
        // Default true: the check passes when run_after_exit is still true or unset, meaning the
        // foreign broadcast ended nothing. The app's own broadcast below must then set it to
        // false.
        assertTrue("another app's broadcast ended the session", GlobalPrefs.getBoolean("run_after_exit", true));

        app.sendBroadcast(new Intent(BrandConfig.logoutSuccessAction));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GlobalPrefs.getBoolean("run_after_exit", true));
    }

    @Test
    public void aPasswordChangedElsewhereSendsTheUserToTheStartScreenUnlessALoginScreenIsOpen() {
        ServerRule.loginDemo();
        // Changes the password on the server with MD5 digests of the old and new passwords, so the
        // stored login no longer matches and each refreshLogin below fails.
        rule.admin(HostConfig.changePasswordPath + "?tokenid=" + AccountManager2.getTokenId() + "&oldpassword="
                + DigestCipher.md5(ServerRule.DEMO_PASSWORD) + "&password=" + DigestCipher.md5("changed99"), "");

        ServerRule.setTopActivity(EmailLoginActivity.class);
        refreshLogin();
        // With EmailLoginActivity on top, the failed refresh must start no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        ServerRule.setTopActivity(MainActivity.class);
        refreshLogin();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // The started StartActivity must carry the toast extra, and the session must be marked
        // ended.
        assertTrue(next.hasExtra("extra_show_toast_info"));
        assertFalse(GlobalPrefs.getBoolean("run_after_exit", true));
    }
}
