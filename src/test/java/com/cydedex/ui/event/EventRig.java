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

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the event, push and service tests share: the server's pushes and waiting for screens. */
public final class EventRig {
    private EventRig() {
    }

    /** Logs the demo in and opens the home screen, once it knows the account's devices. */
    public static MainActivity home() {
        ServerRule.loginDemo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServerRule.idleUntil(() -> DeviceManager.getInstance().getDevice("CAM0001") != null);
        return main;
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

    /** Seeds an alarm as a device raises it; the push the server sent for it over the device session. */
    public static PushAlarmInfo push(ServerRule rule, String alarm) {
        rule.admin("/admin/seed", "{\"alarms\":[" + alarm + "]}");
        JSONObject events = rule.table("events");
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
