/*
 * Checks that the old platform's background service, found through the secondary service action,
 * and its job service each connect the old platform's server engine. Before each test the process
 * state is reset, the demo account logged in and the old platform token awaited. After each test
 * the started service is destroyed and the engine released, so the next test's check that a new
 * engine starts unconnected holds.
 */
package com.cydedex.engine.oldplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.cydedex.BrandConfig;
import com.cydedex.ServerRule;
import com.cydedex.ui.event.EventRig;
import com.cydedex.ui.service.meshareservice.CydeDexOldJobService;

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
 * The old platform's background service (started with the secondary
 * service action) and its job service hold the old platform's server channel.
 */
@RunWith(RobolectricTestRunner.class)
public class OldPlatformServicesTest {
    @Rule public ServerRule rule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceController<OldPlatformCydedexService> service;

    @Before
    public void signedIn() {
        EventRig.freshProcess();
        ServerRule.loginDemo();
        // The login answers on worker threads, so the main looper runs until the old platform
        // token is valid before any service starts.
        ServerRule.idleUntil(OldPlatformUserManager::isTokenValid);
        // as CydedexApp makes it at the start: not connected until a service connects it
        assertFalse(OldPlatformServerEngine.createInstance(null).isConnected());
    }

    @After
    public void endProcess() {
        // Only the first test sets this field; the job test destroys its own controller, so the
        // field stays null there.
        if (service != null) {
            service.destroy();
        }
        // Releasing the engine lets the next test's createInstance build a new, unconnected one.
        OldPlatformServerEngine.release();
    }

    @Test
    public void theOldPlatformServiceConnectsTheOldChannel() {
        Intent intent = new Intent(BrandConfig.oldServiceAction).setPackage(app.getPackageName());
        // The action must resolve inside the app's package to OldPlatformCydedexService, as the
        // manifest declares it.
        assertEquals(OldPlatformCydedexService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // startCommand(0, 1) passes no flags and start id 1, as the system does for a first start.
        service = Robolectric.buildService(OldPlatformCydedexService.class, intent).create().startCommand(0, 1);
        ServerRule.idleUntil(() -> OldPlatformServerEngine.getInstance().isConnected());
    }

    @Test
    public void theOldJobServiceConnectsAndIsScheduledAgainWhenStopped() {
        ServiceController<CydeDexOldJobService> job = Robolectric.buildService(CydeDexOldJobService.class).create();
        ServerRule.idleUntil(() -> OldPlatformServerEngine.getInstance().isConnected());
        // Destroying the job service must leave job 12 pending for that same service, so the
        // scheduler starts it again.
        job.destroy();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(CydeDexOldJobService.class.getName(), scheduler.getPendingJob(12).getService().getClassName());
    }
}
