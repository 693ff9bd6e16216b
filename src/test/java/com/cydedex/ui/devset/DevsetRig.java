package com.cydedex.ui.devset;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.engine.ServerEngine;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.StandardActivity;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the device-setting tests: seed, sign in as MainActivity does, open settings, act as a user. */
public final class DevsetRig {
    private DevsetRig() {
    }

    /** Applies a seed fragment (same shape as stubs/server/seed.json, ' for ") to the running server. */
    public static void seed(ServerRule rule, String json) throws Exception {
        rule.admin("/admin/seed", json.replace('\'', '"'));
    }

    /** Logs the demo account in and syncs its devices, as MainActivity and the home tab do. */
    public static void loginAndSync() {
        loginAndSync(ServerRule.DEMO_EMAIL, ServerRule.DEMO_PASSWORD);
    }

    public static void loginAndSync(String email, String password) {
        AtomicInteger login = new AtomicInteger(-1);
        AccountManager2.loginByEmail(email, password, (code, json) -> login.set(code));
        ServerRule.idleUntil(() -> login.get() >= 0);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), AccountManager2.getOrLoadLoginInfo().userId());
        AtomicBoolean done = new AtomicBoolean();
        DeviceManager.getInstance().getOwnedDevices(new DeviceManager.OwnedDevicesCallback() {
            @Override
            public void onOwnedDevices(int result, boolean bFromServer, List<DeviceItem> items) {
            }

            @Override
            public void onOwnedDevicesCached(boolean result, List<DeviceItem> items) {
                done.set(true);
            }
        });
        ServerRule.idleUntil(done::get);
    }

    /** Also connects the device engine, as MainActivity does (where settings go to the device itself). */
    public static void loginAndConnect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loginAndSync();
        ServerEngine engine = ServerEngine.acquire(AccountManager2.getOrLoadLoginInfo());
        ServerRule.idleUntil(engine::isConnected);
    }

    /** Runs the main looper for a moment (posted transactions, animations, quick answers). */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits for something that takes the device some seconds of real time. */
    public static void awaitSlow(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens a fragment in StandardActivity the way callers do: extra_fragment plus the given extras. */
    public static StandardActivity open(Class<? extends Fragment> fragment, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class);
        intent.putExtras(extras);
        intent.putExtra("extra_fragment", fragment);
        StandardActivity a = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** The owner's settings of a device, as HomeDeviceAdapter opens them. */
    public static StandardActivity openSettings(String physicalId) {
        StandardActivity a = open(DeviceSettingFragment.class, new Intent().putExtra("extra_physical_id", physicalId));
        ServerRule.idleUntil(() -> ((DeviceSettingFragment) top(a)).deviceItem != null);
        return a;
    }

    /** Taps the settings grid item whose action index is realPosition (DeviceSettingActions item n). */
    public static void tapItem(StandardActivity a, int realPosition) {
        DeviceSettingFragment f = (DeviceSettingFragment) a.getSupportFragmentManager().findFragmentByTag("DeviceSettingFragment");
        GridView grid = f.itemsGrid;
        for (int i = 0; f.itemAdapter != null && i < f.itemAdapter.getCount(); i++) {
            if (f.itemAdapter.getRealPosition(i) == realPosition) {
                grid.performItemClick(f.itemAdapter.getView(i, null, grid), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + realPosition);
    }

    /** The fragment added last to the activity. */
    public static Fragment top(FragmentActivity a) {
        List<Fragment> all = a.getSupportFragmentManager().getFragments();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Waits until the top fragment is of the class and has its view, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T await(FragmentActivity a, Class<T> type) {
        ServerRule.idleUntil(() -> type.isInstance(top(a)) && top(a).getView() != null);
        return (T) top(a);
    }

    /** A view of the fragment's own layout. */
    public static <T extends View> T view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    /** Clicks a view of the fragment (a LoadingBtn through its text, where its listener is). */
    public static void click(Fragment f, int id) {
        View v = view(f, id);
        if (v instanceof LoadingBtn) {
            v = v.findViewById(R.id.loading_btn_txt);
        }
        v.performClick();
        idle();
    }

    /** Touches a view at a point of its width (0 left .. 1 right), as a finger does. */
    public static void touch(View v, float across) {
        float x = v.getWidth() * across;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the toggle of a switch or switch row with a finger. */
    public static void flip(View switchOrRow) {
        touch(switchOrRow.findViewById(R.id.toggle_btn), 0.5f);
    }

    /** Presses the positive button of the alert dialog on screen. */
    public static void confirm() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                ((AlertDialog) shown.get(i)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no alert dialog");
    }

    /** Waits for the next activity the given one starts, and returns its intent. */
    public static Intent nextActivity(Activity a) {
        Intent[] next = new Intent[1];
        ServerRule.idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The server's row of a table whose text contains every given word, or null. */
    public static JSONObject row(ServerRule rule, String table, String... words) {
        JSONObject t = rule.table(table);
        for (Iterator<String> it = t.keys(); it.hasNext(); ) {
            JSONObject r = t.optJSONObject(it.next());
            boolean all = r != null;
            for (String w : words) {
                all &= all && r.toString().contains(w);
            }
            if (all) {
                return r;
            }
        }
        return null;
    }

    /** Waits until the server holds such a row, and returns it. */
    public static JSONObject awaitRow(ServerRule rule, String table, String... words) {
        JSONObject[] found = new JSONObject[1];
        ServerRule.idleUntil(() -> (found[0] = row(rule, table, words)) != null);
        return found[0];
    }
}
