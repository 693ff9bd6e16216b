package com.cydedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The home screen the device tests start from: the demo account signed in, its devices in the home list. */
public final class HomeList {
    public final ActivityController<MainActivity> controller;
    public final MainActivity main;

    /** Logs the demo in and opens the home screen, which opens the account's database and lists the devices. */
    public HomeList() {
        ServerRule.loginDemo();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Closes the home screen as the app does when it ends, which also ends its device session. */
    public void close() {
        controller.pause().stop().destroy();
    }

    /** The device's row in the home list (HomeDeviceAdapter), once the list shows it. */
    public View row(String name) {
        ListView list = main.findViewById(R.id.dev_list);
        View[] row = new View[1];
        ServerRule.idleUntil(() -> (row[0] = rowOf(list, name)) != null);
        return row[0];
    }

    /** Taps the device's row in the home list and answers the intent of the screen it opens. */
    public Intent tap(String name, Class<? extends Activity> screen) {
        row(name).findViewById(R.id.ll).performClick();
        return nextScreen(screen);
    }

    /** The intent of the next screen of that class the app starts. */
    public static Intent nextScreen(Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        ServerRule.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && screen.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    private static View rowOf(ListView list, String name) {
        ListAdapter adapter = list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : null;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_device_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
