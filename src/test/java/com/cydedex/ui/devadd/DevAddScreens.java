package com.cydedex.ui.devadd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.engine.ServerEngine;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the add-device tests share: the signed-in phone on a Wi-Fi, the flow's host screen, the user's taps. */
public abstract class DevAddScreens {
    @Rule public ServerRule rule = new ServerRule();

    protected FragmentActivity host;
    private ActivityController<AddDeviceActivity> flow;
    private String ssid;
    private boolean wifiSet;

    /**
     * Signs the demo account in, opens its database (MainActivity), connects the device engine
     * (the connectivity receiver) and keeps the account's devices (the home tab), as the program
     * has done before a flow starts.
     */
    protected void login() {
        ServerRule.loginDemo();
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), AccountManager2.getOrLoadLoginInfo().userId());
        ServerEngine engine = ServerEngine.acquire(AccountManager2.getOrLoadLoginInfo());
        AtomicBoolean cached = new AtomicBoolean();
        DeviceManager.getInstance().getOwnedDevices(new DeviceManager.OwnedDevicesCallback() {
            @Override
            public void onOwnedDevices(int result, boolean fromServer, List<DeviceItem> items) {
            }

            @Override
            public void onOwnedDevicesCached(boolean result, List<DeviceItem> items) {
                cached.set(true);
            }
        });
        waitUntil(() -> engine.isConnected() && cached.get());
        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
        if (!metaData.containsKey("key_device_ap_host")) {
            metaData.putString("key_device_ap_host", "http://127.0.0.1:" + rule.server.getPort());
        }
    }

    /** The phone is on the Wi-Fi ssid (null: on no network), with the permissions the flows ask for; sounds last 100 ms. */
    protected void onWifi(String ssid) {
        this.ssid = ssid;
        wifiSet = true;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        network(app);
        if (host != null) {
            network(host);
        }
    }

    /** Each context keeps its own system services here. */
    private void network(Context context) {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifiNetwork = ShadowNetworkInfo.newInstance(ssid != null ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, ssid != null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNetwork);
        connectivity.setActiveNetworkInfo(ssid != null ? wifiNetwork : null);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(ssid != null);
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID("02:00:00:00:00:01");
            shadowOf(wifi).setConnectionInfo(info);
        }
    }

    /** Starts the flow's host as AddDeviceActivity.launch does, on the given first step. */
    protected void start(Class<? extends Fragment> first, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDeviceActivity.class);
        intent.putExtra("extra_fragment", first);
        intent.putExtra("add_to_back_stack", true);
        if (args != null) {
            intent.putExtras(args);
        }
        flow = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup();
        host = flow.get();
        if (wifiSet) {
            network(host);
        }
        idle(100);
    }

    /** On the Wi-Fi "home", opens the add-device menu (AddDeviceFragment) the flows start from. */
    protected void openAddMenu() {
        onWifi("home");
        start(AddDeviceFragment.class, null);
    }

    /** The user leaves the flow, so what it holds (timers, Bluetooth) is let go as on a phone. */
    @After
    public void leave() {
        if (flow != null) {
            flow.pause().stop().destroy();
        }
    }

    /** The step on screen: the last visible fragment. */
    protected Fragment step() {
        List<Fragment> all = host.getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).isVisible()) {
                return all.get(i);
            }
        }
        return null;
    }

    /** Runs the main looper about as fast as real time (devices and timers here run on real threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected <T extends Fragment> T waitFor(Class<T> step) {
        try {
            waitUntil(() -> step.isInstance(step()));
        } catch (AssertionError e) {
            throw new AssertionError("still on " + step() + ", not on " + step.getSimpleName());
        }
        return step.cast(step());
    }

    protected View view(int id) {
        View view = step().getView().findViewById(id);
        if (view == null) {
            throw new AssertionError("no such view on " + step());
        }
        return view;
    }

    /** Taps the view; on a LoadingBtn the user's finger lands on its text. */
    protected void tap(int id) {
        View button = view(id);
        if (button instanceof LoadingBtn) {
            button = button.findViewById(R.id.loading_btn_txt);
        }
        button.performClick();
        idle(100);
    }

    protected void type(int id, String text) {
        // a list's rows come with its first layout, which may follow the step's showing by a frame
        waitUntil(() -> step().getView().findViewById(id) != null);
        View field = view(id);
        if (field instanceof InputEditTextView) {
            ((InputEditTextView) field).setText(text);
        } else {
            ((TextView) field).setText(text);
        }
    }

    /** Lets ms of the app's clock pass quickly, in steps that give answers from other threads a moment. */
    protected static void later(long ms) {
        for (long passed = 0; passed < ms; passed += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            idle(10);
        }
    }

    protected static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    /** The state a step carries on to the next. */
    protected static AddDevBaseFragment.StatusInfo statusOf(Fragment step) {
        return ((AddDevBaseFragment) step).statusInfo;
    }

    /** The message of the alert on screen, or null. */
    protected static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message == null ? null : message.getText().toString();
    }

    protected static void pressAlert(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(100);
    }

    protected String text(int resId, Object... args) {
        return host.getString(resId, args);
    }
}
