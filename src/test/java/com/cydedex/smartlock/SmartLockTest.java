/*
 * Seeds the server with one lock behind a hub, opens it from the home list and checks that
 * dragging its circle downward unlocks it. After the drag, the screen title changes and the
 * server's lock_switch drops from 1 to 0. Each test gets a HomeList built after seeding and closed
 * afterwards.
 */
package com.cydedex.smartlock;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cydedex.HomeList;
import com.cydedex.R;
import com.cydedex.ServerRule;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The smart lock behind the hub, opened from the home list. */
@RunWith(RobolectricTestRunner.class)
public class SmartLockTest {
    @Rule public ServerRule rule = new ServerRule();

    private HomeList homeScreen;

    @Before
    public void openHome() {
        // device_type 29 with lock_switch 1 seeds the lock in the state the test later expects to
        // turn into 0.
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"LOCK01\",\"device_type\":29,\"device_name\":\"Back door\","
                + "\"hub_id\":\"HUB0001\",\"lock_switch\":1}]}");
        homeScreen = new HomeList();
    }

    @After
    public void closeHome() {
        homeScreen.close();
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    @Test
    public void slidingTheCircleDownUnlocksTheLock() {
        ActivityController<SmartLockEntryActivity> controller =
                Robolectric.buildActivity(SmartLockEntryActivity.class, homeScreen.tap("Back door", SmartLockEntryActivity.class)).setup();
        // Window focus is reported only after the decor view has a view root.
        ServerRule.idleUntil(() -> controller.get().getWindow().getDecorView().getViewRootImpl() != null);
        SmartLockEntryActivity lock = controller.windowFocusChanged(true).get();
        TextView title = lock.findViewById(R.id.mTv_title_1);
        // The title must first read txt_smartlock_title_type3 and, after the swipe, change to
        // type1.
        ServerRule.idleUntil(() -> lock.getString(R.string.txt_smartlock_title_type3).equals(title.getText().toString()));
        View circle = lock.findViewById(R.id.mCricle_top);
        // A down at y 10 and then a move and an up at y 100000 drag the circle far past any view
        // height, so the slide reaches its end.
        touch(circle, MotionEvent.ACTION_DOWN, 10);
        touch(circle, MotionEvent.ACTION_MOVE, 100000);
        touch(circle, MotionEvent.ACTION_UP, 100000);
        ServerRule.idleUntil(() -> lock.getString(R.string.txt_smartlock_title_type1).equals(title.getText().toString()));
        ServerRule.idleUntil(() -> rule.device("LOCK01").optInt("lock_switch") == 0);
    }
}
