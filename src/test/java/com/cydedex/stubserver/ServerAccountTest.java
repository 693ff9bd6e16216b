/*
 * Replacement server (stand-in for the vendor's HTTP servers): the app's own request classes
 * against it under Robolectric: the host list resource points the app at the server, an account
 * is registered with the code from the outbox and logged in by AccountManager2, and DeviceApi
 * lists the seeded devices.
 */
package com.cydedex.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.ui.login.EmailLoginActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerAccountTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        File data = Files.createTempDirectory("stubserver-app").toFile();
        server = StubServer.start(StubServer.DEFAULT_HOST, StubServer.DEFAULT_PORT, new File("stubs/server/seed.json"), data, null);
        server.quiet = true;
        // The login screen is the task's top activity, as on a device while the user logs in
        // (Robolectric keeps no task list of its own).
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, EmailLoginActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // what Splash does when no login is stored
        HostConfig.parseHostList(JsonUtils.loadJsonResource(RuntimeEnvironment.getApplication(), R.raw.default_host));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no answer from the server", ref.get());
        return ref.get();
    }

    @Test
    public void registerLogInAndListDevices() throws Exception {
        final AtomicReference<String> verifyId = new AtomicReference<>();
        assertTrue(AccountManager2.requestEmailVerifyCode("new@example.com", (result, id) -> verifyId.set(result + ":" + id)));
        String[] sent = await(verifyId).split(":");
        assertEquals("0", sent[0]);
        List<String> outbox = Files.readAllLines(server.getOutbox().toPath());
        String code = outbox.get(outbox.size() - 1).replaceAll(".*code (\\d+) .*", "$1");

        final AtomicReference<Integer> login = new AtomicReference<>();
        assertTrue(AccountManager2.registerByEmail("new@example.com", "secret1", sent[1], code, null, null, null, 0,
                null, null, null, null, null, true, 0, (result, json) -> login.set(result)));
        assertEquals(0, (int) await(login));
        assertTrue(AccountManager2.isSessionValid());
        assertEquals("new@example.com", AccountManager2.getEmail());

        final AtomicReference<Integer> wrong = new AtomicReference<>();
        AccountManager2.clearLoginCache();
        AccountManager2.loginByEmail("demo@example.com", "not-the-password", (result, json) -> wrong.set(result));
        assertEquals(100000003, (int) await(wrong));

        final AtomicReference<Integer> demo = new AtomicReference<>();
        AccountManager2.loginByEmail("demo@example.com", "demo1234", (result, json) -> demo.set(result));
        assertEquals(0, (int) await(demo));

        final AtomicReference<List<DeviceItem>> devices = new AtomicReference<>();
        assertTrue(DeviceApi.fetchDeviceList(0, 300, 131059, (result, list, total) -> devices.set(list)));
        List<DeviceItem> list = await(devices);
        assertEquals("CAM0001", list.get(0).physical_id);
        assertTrue(list.get(0).isOwned());
    }
}
