/*
 * Starts CydedexService and CydeDexJobService as the system would and checks, against the rule's
 * test server, that they connect ServerEngine, turn pushed alarms into notifications, renew a
 * session the server ended, ignore a token-invalid broadcast from another package, stop when no
 * user is signed in, and queue job 11 again when destroyed. The service field keeps the controller
 * built by startBackgroundService so that endProcess can destroy it; endProcess then releases
 * ServerEngine so the next test connects from scratch. The tests wait with ServerRule.idleUntil
 * because connections and pushes arrive after the triggering call returns.
 */
package com.cydedex.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.draralia.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.ServerRule;
import com.cydedex.engine.ServerEngine;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.ui.event.EventRig;
import com.cydedex.ui.service.meshareservice.CydeDexJobService;
import com.cydedex.ui.service.meshareservice.CydedexService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The background services the manifest declares, started as the system starts them (the
 * intent CydedexReceiver sends, a job of the scheduler).
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Rule public ServerRule rule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceController<CydedexService> service;

    @Before
    public void freshProcess() {
        EventRig.freshProcess();
    }

    /** As CydedexReceiver starts it. */
    private ServiceController<CydedexService> startBackgroundService() {
        Intent intent = new Intent(BrandConfig.serviceAction).setPackage(app.getPackageName());
        // create() followed by startCommand(0, 1) runs onCreate and then onStartCommand with flags
        // 0 and start id 1. The controller is stored in the field so endProcess can destroy it
        // even when the test fails.
        return service = Robolectric.buildService(CydedexService.class, intent).create().startCommand(0, 1);
    }

    @After
    public void endProcess() {
        // The field stays null in tests that never start the background service, such as the
        // job-service tests.
        if (service != null) {
            service.destroy();
        }
        // Releasing the engine after every test keeps a connection made by one test from
        // satisfying another test's isConnected wait.
        ServerEngine.release();
    }

    @Test
    public void theBackgroundServiceHoldsTheServerChannelAndNotifiesAlarms() {
        ServerRule.loginDemo();
        // Logging in alone must not connect, so the connection seen later is shown to be the
        // service's doing.
        assertFalse(ServerEngine.getInstance().isConnected());
        startBackgroundService();
        ServerRule.idleUntil(() -> ServerEngine.getInstance().isConnected());

        // Seeding an alarm makes the server push it over the open channel, and the wait then
        // expects exactly one notification.
        rule.admin("/admin/seed", "{\"alarms\":[{\"physical_id\":\"CAM0001\",\"type\":0,\"ago\":1}]}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ServerRule.idleUntil(() -> shadowOf(manager).size() == 1);
    }

    @Test
    public void aSessionEndedByTheServerIsRenewedAndTheChannelReconnected() {
        ServerRule.loginDemo();
        startBackgroundService();
        ServerRule.idleUntil(() -> ServerEngine.getInstance().isConnected());

        String ended = AccountManager2.getTokenId();
        // Logging this token out on the server ends the session; the wait passes only when the
        // account holds a different token and the engine is connected again, so both renewal and
        // reconnection must happen.
        rule.admin(HostConfig.logoutPath + "?tokenid=" + ended, "");
        ServerRule.idleUntil(() -> !ended.equals(AccountManager2.getTokenId()) && ServerEngine.getInstance().isConnected());
    }

    @Test
    public void aTokenInvalidBroadcastFromAnotherAppDoesNotRenewTheSession() throws Exception {
        ServerRule.loginDemo();
        startBackgroundService();
        ServerRule.idleUntil(() -> ServerEngine.getInstance().isConnected());
        String token = AccountManager2.getTokenId();

        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // The broadcast comes from a context of the newly installed package, so its sender is not
        // the app itself.
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(BrandConfig.tokenInvalidAction));
        // There is no event to wait for when nothing should happen, so the test idles the main
        // looper and sleeps in 20 steps of 50 ms, about one second, to give any wrongful renewal
        // time to occur.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals("another app's broadcast renewed the session", token, AccountManager2.getTokenId());
    }

    @Test
    public void withoutASignedInUserTheServiceStopsItself() throws Exception {
        // a fresh process with no login in memory nor stored
        AccountManager2.clearStoredLoginInfo();
        // Clearing the stored login does not drop a login already held in memory, so reflection
        // also sets the static currentLoginInfo to null.
        Field login = AccountManager2.class.getDeclaredField("currentLoginInfo");
        login.setAccessible(true);
        login.set(null, null);
        CydedexService started = startBackgroundService().get();
        ServerRule.idleUntil(() -> shadowOf(started).isStoppedBySelf());
    }

    @Test
    public void theJobServiceConnectsWhenTheNetworkComesAndIsScheduledAgainWhenStopped() {
        ServerRule.loginDemo();
        ServiceController<CydeDexJobService> job = Robolectric.buildService(CydeDexJobService.class).create();
        // Idling the main looper delivers the connectivity broadcast to the job service's receiver
        // before the test waits for the connection.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ServerRule.idleUntil(() -> ServerEngine.getInstance().isConnected());

        job.destroy();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job 11 must name CydeDexJobService, and a minimum latency above 0 shows it was queued to
        // run after a delay rather than at once.
        assertEquals(CydeDexJobService.class.getName(), scheduler.getPendingJob(11).getService().getClassName());
        assertTrue(scheduler.getPendingJob(11).getMinLatencyMillis() > 0);

        // The stopped service no longer acts on the server's events: an alarm after it shows no notification.
        List<ZEventCode> seen = new ArrayList<>();
        // The observer is added after the destroy, so seeing Z_RECV_PUSH_ALARM shows the engine
        // still delivers the push; the zero count below then shows that nothing turned it into a
        // notification.
        ServerEngine.getInstance().addObserver((evt, header) -> seen.add(evt));
        rule.admin("/admin/seed", "{\"alarms\":[{\"physical_id\":\"CAM0001\",\"type\":0,\"ago\":1}]}");
        ServerRule.idleUntil(() -> seen.contains(ZEventCode.Z_RECV_PUSH_ALARM));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** Stopped and brought back by the job it queued, the service alone takes the token-invalid broadcast. */
    @Test
    public void aJobServiceStartedAgainByItsJobTakesTheBroadcastsInsteadOfTheStoppedOne() {
        ServerRule.loginDemo();
        // The first instance is created and then destroyed at once, as a stopped service is, and
        // the second stands for the instance its job starts again.
        Robolectric.buildService(CydeDexJobService.class).create().destroy();
        ServiceController<CydeDexJobService> again = Robolectric.buildService(CydeDexJobService.class).create();
        app.sendBroadcast(new Intent(BrandConfig.tokenInvalidAction));
        shadowOf(Looper.getMainLooper()).idle();
        // Counts registered receivers whose class is nested in CydeDexJobService; a count of
        // exactly 1 means the destroyed instance's receiver is gone and only the new one remains.
        assertEquals("receivers of the job service", 1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == CydeDexJobService.class).count());
        again.destroy();
    }
}
