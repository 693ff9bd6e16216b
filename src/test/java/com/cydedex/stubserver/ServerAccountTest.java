/*
 * Replacement server (stand-in for the vendor's HTTP servers): the app's own request classes
 * against it under Robolectric: the host list resource points the app at the server, an account
 * is registered with the code from the outbox and logged in by AccountManager2, and DeviceApi
 * lists the seeded devices.
 */
package com.cydedex.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydedex.ServerRule;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.AccountManager2;
import com.cydedex.ui.login.EmailLoginActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerAccountTest {
    @Rule public ServerRule rule = new ServerRule();

    private static <T> T await(AtomicReference<T> ref) {
        ServerRule.idleUntil(() -> ref.get() != null);
        return ref.get();
    }

    @Test
    public void registerLogInAndListDevices() throws Exception {
        // A login screen is on top, as on a device while the user logs in.
        ServerRule.setTopActivity(EmailLoginActivity.class);
        final AtomicReference<String> verifyId = new AtomicReference<>();
        assertTrue(AccountManager2.requestEmailVerifyCode("new@example.com", (result, id) -> verifyId.set(result + ":" + id)));
        String[] sent = await(verifyId).split(":");
        assertEquals("0", sent[0]);
        String code = rule.lastCodeFor("new@example.com");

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
