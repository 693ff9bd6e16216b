package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.stubserver.StubServer;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.Splash;
import com.cydedex.ui.login.StartActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The program starts: CydedexApp from the manifest, then Splash from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_HOST, StubServer.DEFAULT_PORT, new File("stubs/server/seed.json"),
                Files.createTempDirectory("app-start").toFile(), null);
        server.quiet = true;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Intent nextScreen(Splash splash) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void splashLeadsToStartActivityWithoutStoredLogin() throws Exception {
        assertSame(CydedexApp.getInstance(), RuntimeEnvironment.getApplication());
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        Intent next = nextScreen(splash.get());
        assertNotNull(next);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashLeadsToMainActivityAfterALogin() throws Exception {
        HostConfig.parseHostList(JsonUtils.loadJsonResource(RuntimeEnvironment.getApplication(), R.raw.default_host));
        AtomicInteger result = new AtomicInteger(-1);
        AccountManager2.loginByEmail("demo@example.com", "demo1234", (code, json) -> result.set(code));
        for (int i = 0; i < 300 && result.get() < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(0, result.get());

        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        Intent next = nextScreen(splash.get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(false, main.get().isFinishing());
    }
}
