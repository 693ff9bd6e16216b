package com.cydedex.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.ui.MainActivity;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 53: the smart lock behind the hub, opened from the home list. */
@RunWith(RobolectricTestRunner.class)
public class SmartLockTest {
    @Rule public ServerRule rule = new ServerRule();

    private ActivityController<MainActivity> homeScreen;
    private MainActivity main;

    private JSONObject device(String id) {
        return rule.admin("/admin/state", null).optJSONObject("data").optJSONObject("devices").optJSONObject(id);
    }

    @Before
    public void openHome() {
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"LOCK01\",\"device_type\":29,\"device_name\":\"Back door\","
                + "\"hub_id\":\"HUB0001\",\"lock_switch\":1}]}");
        ServerRule.loginDemo();
        homeScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = homeScreen.get();
    }

    /** Closes the home screen as the app does when it ends, which also ends its device session. */
    @After
    public void closeHome() {
        homeScreen.pause().stop().destroy();
    }

    /** Taps the device's row in the home list (HomeDeviceAdapter) and answers the intent of the screen it opens. */
    private Intent tapHomeRow(String name, Class<? extends Activity> screen) {
        ListView list = main.findViewById(R.id.dev_list);
        View[] row = new View[1];
        ServerRule.idleUntil(() -> (row[0] = rowOf(list, name)) != null);
        row[0].findViewById(R.id.ll).performClick();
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

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    @Test
    public void slidingTheCircleDownUnlocksTheLock() {
        ActivityController<SmartLockEntryActivity> controller =
                Robolectric.buildActivity(SmartLockEntryActivity.class, tapHomeRow("Back door", SmartLockEntryActivity.class)).setup();
        ServerRule.idleUntil(() -> controller.get().getWindow().getDecorView().getViewRootImpl() != null);
        SmartLockEntryActivity lock = controller.windowFocusChanged(true).get();
        TextView title = lock.findViewById(R.id.mTv_title_1);
        ServerRule.idleUntil(() -> lock.getString(R.string.txt_smartlock_title_type3).equals(title.getText().toString()));
        View circle = lock.findViewById(R.id.mCricle_top);
        touch(circle, MotionEvent.ACTION_DOWN, 10);
        touch(circle, MotionEvent.ACTION_MOVE, 100000);
        touch(circle, MotionEvent.ACTION_UP, 100000);
        ServerRule.idleUntil(() -> lock.getString(R.string.txt_smartlock_title_type1).equals(title.getText().toString()));
        ServerRule.idleUntil(() -> device("LOCK01").optInt("lock_switch") == 0);
    }
}
