package com.cydedex.ui.event;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cydedex.ServerRule;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.service.PushNotifier;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the event, push and service tests share: the server's admin entry and waiting for screens. */
public final class EventRig {
    private EventRig() {
    }

    /** POST (with a body) or GET on the replacement server. */
    public static JSONObject admin(ServerRule rule, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + rule.server.getPort() + path).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logs the demo in and opens the home screen, once it knows the account's devices. */
    public static MainActivity home() {
        ServerRule.loginDemo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServerRule.idleUntil(() -> DeviceManager.getInstance().getDevice("CAM0001") != null);
        return main;
    }

    /** A table of the server's state. */
    public static JSONObject table(ServerRule rule, String name) {
        return admin(rule, "/admin/state", null).optJSONObject("data").optJSONObject(name);
    }

    /**
     * Statics as a fresh process has them: the notifier keeps the notification service of the
     * first context it saw and the preferences keep their first file, here an earlier test's.
     */
    public static void freshProcess() {
        try {
            for (Class<?> type : new Class<?>[] {PushNotifier.class, UserPrefs.class, GlobalPrefs.class}) {
                Field field = type.getDeclaredField(type == PushNotifier.class ? "instance" : "prefs");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The content of the last alarm push the server sent over the device session. */
    public static PushAlarmInfo lastPush(ServerRule rule) {
        JSONObject events = table(rule, "events");
        JSONObject last = null;
        for (Iterator<String> keys = events.keys(); keys.hasNext(); ) {
            JSONObject e = events.optJSONObject(keys.next());
            if ("Z_RECV_PUSH_ALARM".equals(e.optString("code")) && (last == null || e.optLong("seq") > last.optLong("seq"))) {
                last = e;
            }
        }
        return PushAlarmInfo.createFromString(last.optJSONObject("content").toString());
    }

    /** The next activity the given one starts, once it has; permission requests are passed over. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        ServerRule.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction()));
        return next[0];
    }

    /** Taps the positive button of the dialog on top. */
    public static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
