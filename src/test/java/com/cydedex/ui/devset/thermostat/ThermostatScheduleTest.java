/*
 * Robolectric tests of the thermostat schedule screen, hosted in StandardActivity with
 * ThermostatScheduleFragment as its extra fragment and checked against the ServerRule server.
 * Before each test the server is seeded with an owned thermostat and a friend's thermostat shared
 * with the demo account. A HomeList stays open until the test ends so that DeviceManager knows
 * both devices. addPoint and top drive the fragments the screen pushes onto its back stack. The
 * assertions compare the server's _coolans array, minute of the week then temperature, with
 * schedule 0 in ScheduleCache.
 */
package com.cydedex.ui.devset.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.HomeList;
import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.ui.activity.StandardActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The simple thermostat's schedule (DeviceSettingActions 26). */
@RunWith(RobolectricTestRunner.class)
public class ThermostatScheduleTest {
    @Rule public ServerRule rule = new ServerRule();

    /**
     * Kept open for the whole test so the device list stays loaded, and closed in closeHome.
     */
    private HomeList homeScreen;

    /**
     * The host activity of the current test, set by addPoint or by the test itself; top reads its
     * fragments.
     */
    private StandardActivity settings;

    /** Logs in and lets the home screen list the devices (the seeded thermostat and a friend's one shared with us). */
    @Before
    public void openHome() {
        // THERMO02 belongs to the friend and is shared, accepted, with demo, so it appears in
        // demo's list but only as a guest's device.
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"THERMO01\",\"device_type\":19,\"schedule_on\":1},"
                + "{\"physical_id\":\"THERMO02\",\"device_type\":19,\"device_name\":\"Friend's\",\"owner\":\"friend@example.com\",\"schedule_on\":1}],"
                + "\"shares\":[{\"physical_id\":\"THERMO02\",\"to\":\"demo@example.com\",\"accepted\":true}]}");
        homeScreen = new HomeList();
        // Both devices must be known before any test reads one from DeviceManager for its intent
        // extra.
        ServerRule.idleUntil(() -> DeviceManager.getInstance().getDevice("THERMO01") != null
                && DeviceManager.getInstance().getDevice("THERMO02") != null);
    }

    @After
    public void closeHome() {
        homeScreen.close();
    }

    /** Opens the thermostat's schedule as its settings do, and adds a point for Tuesday two degrees up. */
    private void addPoint(String thermostat) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("extra_fragment", ThermostatScheduleFragment.class)
                .putExtra("device_item", DeviceManager.getInstance().getDevice(thermostat));
        settings = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        // The menu is tapped only after schedule 0 is in the cache, so the edit starts from the
        // loaded schedule.
        ServerRule.idleUntil(() -> ScheduleCache.getInstance().getSchedule(0) != null);
        // The taps run in this order: menu item 1 opens the editor, Tuesday is picked, add is
        // tapped twice, and the right title text saves.
        shadowOf(settings).clickMenuItem(1);
        top(R.id.tv_tue).performClick();
        top(R.id.iv_add).performClick();
        top(R.id.iv_add).performClick();
        top(R.id.text_right).performClick();
    }

    /** A view of the fragment on top of the host's stack. */
    private View top(int id) {
        // Runs transactions that a click has just committed, so the newest fragment is in the
        // list; without this, the previous fragment would be read.
        settings.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> fragments = settings.getSupportFragmentManager().getFragments();
        // Takes the last fragment in the list as the one shown; this throws if there are no
        // fragments or the last one has no view.
        return fragments.get(fragments.size() - 1).getView().findViewById(id);
    }

    @Test
    public void addingAPointSavesItInTheWeeklySchedule() throws Exception {
        addPoint("THERMO01");
        // The count drops back to 1 when the saved edit fragment is popped.
        ServerRule.idleUntil(() -> settings.getSupportFragmentManager().getBackStackEntryCount() == 1);
        JSONArray cool = rule.device("THERMO01").getJSONArray("_coolans");
        // Integer division gives the day: any Tuesday minute from 2880 to 4319 divided by 1440 is
        // 2, and 71 is the temperature.
        assertEquals(Arrays.asList(2, 71), Arrays.asList(cool.getInt(0) / 1440, cool.getInt(1)));
        assertEquals(Arrays.asList(cool.getInt(0), 71), ScheduleCache.getInstance().getSchedule(0));
        assertTrue(top(R.id.time_point_view).isShown());
    }

    /** Tapping Wednesday's point and moving it to Thursday leaves one point, on Thursday. */
    @Test
    public void editingAPointMovesIt() throws Exception {
        // This replaces THERMO01's schedule with one point at minute 4320, the start of day 3
        // (4320 / 1440).
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"THERMO01\",\"device_type\":19,\"_coolans\":[4320,70]}]}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("extra_fragment", ThermostatScheduleFragment.class)
                .putExtra("device_item", DeviceManager.getInstance().getDevice("THERMO01"));
        settings = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        ServerRule.idleUntil(() -> Arrays.asList(4320, 70).equals(ScheduleCache.getInstance().getSchedule(0)));
        View points = top(R.id.time_point_view);
        points.draw(new Canvas(Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888)));
        int unit = settings.getResources().getDimensionPixelOffset(R.dimen.time_view_one_line_height);
        // x falls half a unit past the column of week labels, and y is 3.5 units down: with a 40
        // px unit that is y = 120 + 20 = 140, the middle of row 3, first cell.
        float x = settings.getResources().getDimensionPixelOffset(R.dimen.time_view_week_width) + unit / 2;
        float y = 3 * unit + unit / 2;
        // A DOWN followed by an UP at the same spot 10 ms later is a tap on that point.
        points.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        points.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        top(R.id.tv_thu).performClick();
        top(R.id.text_right).performClick();
        ServerRule.idleUntil(() -> settings.getSupportFragmentManager().getBackStackEntryCount() == 1);
        // 5760 is 4 × 1440, the start of day 4, and only one pair is left, so the point was moved,
        // not copied.
        assertEquals("[5760,70]", rule.device("THERMO01").getJSONArray("_coolans").toString());
    }

    /** The server refuses a guest's schedule: the screen says so and the point it added locally is taken back. */
    @Test
    public void aRefusedPointIsTakenBack() {
        // THERMO02 is the guest's shared thermostat, so the server refuses the save.
        addPoint("THERMO02");
        ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast must carry the app's message for error code 100100161.
        assertEquals(ErrorCodes.getErrorMessage(100100161), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), ScheduleCache.getInstance().getSchedule(0));
        // A count of 2 means the editor is still stacked, unlike the 1 seen after a successful
        // save.
        assertEquals(2, settings.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** With the server out of reach the schedule does not load: saving a point then gives the screen back instead of a spinner that never ends. */
    @Test
    public void savingWithNoScheduleLoadedEndsItsSpinner() {
        ScheduleCache.release(); // as the app starts: no schedule from the cases before
        // With the server stopped, the schedule load cannot succeed.
        rule.server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("extra_fragment", ThermostatScheduleFragment.class)
                .putExtra("device_item", DeviceManager.getInstance().getDevice("THERMO01"));
        settings = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        ServerRule.idleUntilLoaded();
        shadowOf(settings).clickMenuItem(1);
        // Saves straight after opening the editor, with no day or point picked.
        top(R.id.text_right).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
