package com.cydedex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.stubserver.StubServer;
import com.cydedex.support.util.JsonUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test setup shared by the job tests: the replacement server (stubs/server) with its seed on the
 * port the host list names, the host list read as Splash reads it, and waiting for answers that
 * arrive on other threads.
 */
public class ServerRule extends ExternalResource {
    public static final String DEMO_EMAIL = "demo@example.com";
    public static final String DEMO_PASSWORD = "demo1234";

    /**
     * -Dstubserver.port=N moves the server (and the app's hosts) off the port the settings name;
     * test processes running side by side (stubserver.fork 2, 3, ...) each take the port 100 higher.
     */
    private static final int PORT = Integer.getInteger("stubserver.port", StubServer.DEFAULT_PORT)
            + 100 * (Integer.getInteger("stubserver.fork", 1) - 1);

    public StubServer server;

    @Override
    protected void before() throws Throwable {
        // Frames come only as the clock moves: an endless animation (the welcome zoom, loading
        // spinners) would otherwise spin the paused main looper at one instant.
        ShadowChoreographer.setPaused(true);
        server = StubServer.start(StubServer.DEFAULT_HOST, PORT, new File("stubs/server/seed.json"),
                Files.createTempDirectory("stubserver").toFile(), null);
        server.quiet = true;
        Context app = RuntimeEnvironment.getApplication();
        String hosts = JsonUtils.loadJsonResource(app, R.raw.default_host).toString();
        HostConfig.parseHostList(new JSONObject(movePort(hosts)));
        if (PORT != StubServer.DEFAULT_PORT) {
            Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData;
            for (String key : metaData.keySet()) {
                metaData.putString(key, movePort(metaData.getString(key)));
            }
            HostConfig.webHost = movePort(HostConfig.webHost);
            HostConfig.customCloudHost = movePort(HostConfig.customCloudHost);
            BrandConfig.supportUrl = movePort(BrandConfig.supportUrl);
        }
    }

    private static String movePort(String text) {
        return text.replace(StubServer.DEFAULT_HOST + ":" + StubServer.DEFAULT_PORT, StubServer.DEFAULT_HOST + ":" + PORT);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The replacement server's admin entry: POST (with a body) /admin/seed, GET /admin/state. */
    public JSONObject admin(String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + StubServer.DEFAULT_HOST + ":" + server.getPort() + path)
                    .openConnection();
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

    /** A page's text, fetched over HTTP as a web view would load it. */
    public static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A table of the server's state (GET /admin/state), empty while the server has none. */
    public JSONObject table(String name) {
        JSONObject rows = admin("/admin/state", null).optJSONObject("data").optJSONObject(name);
        return rows == null ? new JSONObject() : rows;
    }

    /** A device as the server holds it, or null. */
    public JSONObject device(String physicalId) {
        return table("devices").optJSONObject(physicalId);
    }

    /** The first row of a server table whose field has the value, or null. */
    public JSONObject row(String table, String field, String value) {
        JSONObject rows = table(table);
        for (Iterator<String> keys = rows.keys(); keys.hasNext(); ) {
            JSONObject row = rows.optJSONObject(keys.next());
            if (value.equals(row.optString(field))) {
                return row;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds (answers come from worker threads): 25 s of
     * the looper's clock, and at least 20 s of real time on a slow machine.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        for (int i = 0; i < 500 || System.nanoTime() < deadline; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Runs the main looper until the screen's loading dialog (the dialog shown last) is gone, as a
     * user waits for it before tapping: its query's answer is then on the screen.
     */
    public static void idleUntilLoaded() {
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Logs the seeded demo account in through AccountManager2, as the login screens do. */
    public static void loginDemo() {
        AtomicInteger result = new AtomicInteger(-1);
        AccountManager2.loginByEmail(DEMO_EMAIL, DEMO_PASSWORD, (code, json) -> result.set(code));
        idleUntil(() -> result.get() >= 0);
        assertTrue("login failed: " + result.get(), result.get() == 0);
    }

    /** Names the task's top activity, as a device does; Robolectric keeps no task list itself. */
    public static void setTopActivity(Class<? extends Activity> activity) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The server's outbox (verification codes), last line first found for the address. */
    public String lastCodeFor(String address) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(server.getOutbox().toPath())) {
            if (line.contains(address) && line.matches(".*code (\\d+) .*")) {
                code = line.replaceAll(".*code (\\d+) .*", "$1");
            }
        }
        return code;
    }
}
