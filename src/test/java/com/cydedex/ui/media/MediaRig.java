package com.cydedex.ui.media;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydedex.ServerRule;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformUserManager;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.playback.MediaLauncher;
import com.cydedex.ui.media.playback.PlaybackHost;
import com.cydedex.ui.media.playback.PlayerFragment;
import com.cydedex.ui.service.remote.RemoteMessageReceiver;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the media tests: sign in as the home screen does, start what a screen asked for, show a surface. */
public final class MediaRig {
    private MediaRig() {
    }

    /**
     * Logs the demo account in, then does what MainActivity does for the media screens: opens the user's database,
     * connects the device engine through its connectivity receiver (which also hears the server's pushes) and loads
     * the devices (the home tab).
     */
    public static void home() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        ServerRule.loginDemo();
        DatabaseHelper.getInstance(app, AccountManager2.getOrLoadLoginInfo().userId());
        new RemoteMessageReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServerEngine engine = ServerEngine.getInstance();
        syncDevices();
        ServerRule.idleUntil(() -> engine.isConnected() && DeviceManager.getInstance().getDevice("CAM0001") != null);
    }

    /** Loads the account's devices and groups from the server into the local store, as the home tab does. */
    public static void syncDevices() {
        boolean[] synced = new boolean[1];
        DeviceManager.getInstance().getOwnedDevices(new DeviceManager.OwnedDevicesCallback() {
            @Override
            public void onOwnedDevices(int result, boolean fromServer, List<DeviceItem> items) {
            }

            @Override
            public void onOwnedDevicesCached(boolean result, List<DeviceItem> items) {
                synced[0] = true;
            }
        });
        ServerRule.idleUntil(() -> synced[0]);
    }

    public static DeviceItem device(String physicalId) {
        return DeviceManager.getInstance().getDevice(physicalId);
    }

    /** Applies a seed fragment (the shape of stubs/server/seed.json, ' for ") to the running server. */
    public static void seed(ServerRule rule, String json) {
        rule.admin("/admin/seed", json.replace('\'', '"'));
    }

    /** Logs in and opens the camera's live view as MediaLauncher.launch does. */
    public static CameraPlayActivity liveView() {
        home();
        MediaLauncher.launch(RuntimeEnvironment.getApplication(), device("CAM0001"), 0);
        return startNext(CameraPlayActivity.class);
    }

    /** Logs in and opens the camera's recordings of the type (1 SD card, 2 cloud) as MediaLauncher.launchWithBackFlag does. */
    public static CameraPlayActivity playback(int type) {
        home();
        MediaLauncher.launchWithBackFlag(RuntimeEnvironment.getApplication(), device("CAM0001"), 0, type, 0, false);
        return startNext(CameraPlayActivity.class);
    }

    /** Builds the activity that the last startActivity of the app asked for, with that intent. */
    public static <T extends Activity> T startNext(Class<T> type) {
        return startNext(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), type);
    }

    /** Builds the activity that the last startActivity of the given screen asked for, with that intent. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        return startNext(shadowOf(from).getNextStartedActivity(), type);
    }

    private static <T extends Activity> T startNext(Intent intent, Class<T> type) {
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** A GLSurfaceView gets no surface under Robolectric: tells the view its surface is there. */
    public static void showSurface(YuvPlayView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The image view under root showing the given drawable (controls built in code carry no id). */
    public static ImageView findImage(View root, int drawable) {
        if (root instanceof ImageView && ((ImageView) root).getDrawable() != null
                && shadowOf(((ImageView) root).getDrawable()).getCreatedFromResId() == drawable) {
            return (ImageView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) root).getChildAt(i), drawable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Makes the camera an old-platform one (without the new platform's capability bit), signs in and opens the screen
     * that the launcher starts for it, which waits for the old platform's server; that server is then connected as the
     * old platform's service connects it. Returns once it is up and the screen shows its player.
     */
    public static <T extends PlaybackHost> ActivityController<T> openOldPlatform(ServerRule rule, Class<T> type, Consumer<DeviceItem> launcher) {
        seed(rule, "{'devices': [{'physical_id': 'CAM0001', 'device_type': 0, 'device_supply_capacity': 0}]}");
        home();
        launcher.accept(device("CAM0001"));
        ActivityController<T> screen = Robolectric.buildActivity(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ServerRule.idleUntil(OldPlatformUserManager::isTokenValid);
        OldPlatformServerEngine.createInstance(OldPlatformUserManager.getLoginInfo());
        ServerRule.idleUntil(() -> OldPlatformServerEngine.getInstance().isConnected() && screen.get().getCurrentFragment() instanceof PlayerFragment);
        return screen;
    }

    /** Closes the screen, then the server goes away: the last toast once the old platform's engine has heard of it. */
    public static String closeThenLoseTheServer(ServerRule rule, ActivityController<?> screen) {
        screen.pause().stop().destroy();
        ShadowToast.reset();
        rule.server.stop();
        ServerRule.idleUntil(() -> !OldPlatformServerEngine.getInstance().isConnected());
        return ShadowToast.getTextOfLatestToast();
    }
}
