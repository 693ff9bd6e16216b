/*
 * Exercises the zoned thermostat opened from the home list. It covers the first run (zip code,
 * name, unit) and what that writes to the server, a Celsius schedule entry saved under a
 * comma-decimal locale, and the CircularView row of day circles on its own. It also covers
 * switching the work mode from the home screen and binding a vent to a room and unbinding it.
 * openHome seeds a room sensor and a vent under THERMO01 before building the HomeList.
 * setUpInCelsius() runs the first run for the tests that need a configured thermostat. The steps
 * of the setup flow are fragments on one StandardActivity, so views are found on the top fragment
 * through top().
 */
package com.cydedex.thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.HomeList;
import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.widget.CircularView;
import com.cydedex.thermostat.mainpage.ThermostatHomeActivity;
import com.cydedex.thermostat.schedule.TemperatureScheduleActivity;
import com.cydedex.ui.activity.StandardActivity;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The zoned thermostat's first run and its home screen, opened from the home list. */
@RunWith(RobolectricTestRunner.class)
public class ThermostatSetupTest {
    @Rule public ServerRule rule = new ServerRule();

    private HomeList homeScreen;

    @Before
    public void openHome() {
        // a room sensor and a vent joined the thermostat
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"ROOM0001\",\"device_type\":10,\"nick_name\":\"Bedroom\",\"hub_id\":\"THERMO01\"},"
                + "{\"physical_id\":\"VENT0001\",\"device_type\":21,\"nick_name\":\"Bedroom vent\",\"hub_id\":\"THERMO01\"}]}");
        homeScreen = new HomeList();
    }

    @After
    public void closeHome() {
        homeScreen.close();
    }

    /** A view of the fragment on top of the host's stack. */
    private static <T extends View> T top(StandardActivity host, int id) {
        // Pending transactions run first, so the fragment a click just added is last in the list.
        // With no fragments, get(-1) throws.
        host.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> fragments = host.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).getView().findViewById(id);
    }

    /** The zip code step goes on only with five characters. */
    @Test
    public void zipCodeNeedsFiveCharacters() {
        // Tapping the thermostat's row starts a StandardActivity that hosts the setup flow.
        StandardActivity setup = Robolectric.buildActivity(StandardActivity.class,
                homeScreen.tap("Hallway thermostat", StandardActivity.class)).setup().get();
        top(setup, R.id.tv_setup).performClick();
        EditText zipCode = top(setup, R.id.get_zip_code);
        zipCode.setText("1000");
        // With four characters Next stays disabled, and the fifth character enables it.
        assertFalse(top(setup, R.id.tv_next).isEnabled());
        zipCode.setText("10001");
        assertTrue(top(setup, R.id.tv_next).isEnabled());
    }

    /** The first run from the home list: zip code 10001, name "Hall", unit Celsius. */
    private void setUpInCelsius() {
        // Each tv_next click adds the next step, so every field is looked up again with top()
        // after a click.
        StandardActivity setup = Robolectric.buildActivity(StandardActivity.class,
                homeScreen.tap("Hallway thermostat", StandardActivity.class)).setup().get();
        top(setup, R.id.tv_setup).performClick();
        ((EditText) top(setup, R.id.get_zip_code)).setText("10001");
        top(setup, R.id.tv_next).performClick();
        ((EditText) top(setup, R.id.et_name)).setText("Hall");
        top(setup, R.id.tv_next).performClick();
        top(setup, R.id.item_unit_celsius).performClick();
        top(setup, R.id.tv_done).performClick();
    }

    @Test
    public void firstRunSetsLocationNameAndUnitThenOpensTheThermostat() {
        setUpInCelsius();
        // Finishing setup starts the thermostat's home screen, and the assertNull below checks
        // that nothing else was started after it.
        Intent home = HomeList.nextScreen(ThermostatHomeActivity.class);
        assertEquals("THERMO01", ((DeviceItem) home.getSerializableExtra("device_item")).physical_id);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        JSONObject thermostat = rule.device("THERMO01");
        assertEquals("10001", thermostat.optString("location_zipcode"));
        assertEquals("Hall", thermostat.optString("device_name"));
        // Choosing Celsius is stored on the server as temp_show_type 1.
        assertEquals(1, thermostat.optInt("temp_show_type"));
        // its rooms tab lists the room sensor beside the thermostat
        ListView rooms = roomsTab(Robolectric.buildActivity(ThermostatHomeActivity.class, home).setup().get());
        // Row 0 is the thermostat itself and row 1 is the seeded Bedroom sensor.
        assertEquals("Bedroom", ((TextView) rooms.getAdapter().getView(1, null, rooms).findViewById(R.id.tv_device_name))
                .getText().toString());
    }

    /** A phone writing decimals with a comma adds a schedule entry in Celsius: 20-26 °C reach the server as 68-78.8 °F. */
    @Test
    public void celsiusScheduleEntryIsAddedOnACommaLocale() throws Exception {
        setUpInCelsius();
        ThermostatHomeActivity home = Robolectric.buildActivity(ThermostatHomeActivity.class,
                HomeList.nextScreen(ThermostatHomeActivity.class)).setup().get();
        // The schedule button exists only after the home screen has loaded.
        ServerRule.idleUntil(() -> home.findViewById(R.id.mIv_schedule) != null);
        home.findViewById(R.id.mIv_schedule).performClick();
        TemperatureScheduleActivity schedule = Robolectric.buildActivity(TemperatureScheduleActivity.class,
                HomeList.nextScreen(TemperatureScheduleActivity.class)).setup().get();
        ServerRule.idleUntilLoaded();
        ServerRule.idleUntil(() -> schedule.findViewById(R.id.btn_add) != null);
        schedule.findViewById(R.id.btn_add).performClick();
        StandardActivity add = Robolectric.buildActivity(StandardActivity.class, HomeList.nextScreen(StandardActivity.class)).setup().get();
        ServerRule.idleUntil(() -> top(add, R.id.mDoubleCtrl) != null);
        // The German default locale holds only around the save click. It is restored in finally,
        // so later tests keep the phone's locale even if saving throws.
        Locale phone = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            shadowOf(add).clickMenuItem(12);
            ServerRule.idleUntilLoaded();
        } finally {
            Locale.setDefault(phone);
        }
        // The server keeps the device's schedule entries in _thermo_schedules, and exactly one
        // must be there.
        JSONArray saved = rule.device("THERMO01").optJSONArray("_thermo_schedules");
        assertTrue("no schedule entry on the server", saved != null && saved.length() == 1);
        // 20 °C × 1.8 + 32 = 68 °F and 26 °C × 1.8 + 32 = 78.8 °F. The 0.001 delta absorbs
        // floating-point rounding.
        assertEquals(68.0, saved.getJSONObject(0).getDouble("heat_temp"), 0.001);
        assertEquals(78.8, saved.getJSONObject(0).getDouble("cool_temp"), 0.001);
    }

    /** The schedule's row of day circles ignores a tap that comes before its click listener is set. */
    @Test
    public void dayCircleTappedBeforeItsListenerIsSetIsIgnored() {
        CircularView days = new CircularView(RuntimeEnvironment.getApplication());
        days.setData(new String[] {"Sun", "Mon"});
        // The view is measured, laid out and drawn at 400 by 100 so its circles have positions,
        // but setOnCircularClick is never called. An ACTION_UP at (100, 50) must still be consumed
        // without throwing.
        days.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        days.layout(0, 0, 400, 100);
        days.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        assertTrue(days.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 50, 0)));
    }

    /** The row of day circles given more days after it was laid out fits them all, so a tap on the last picks it. */
    @Test
    public void dayCirclesGivenMoreDaysAreLaidOutForThem() {
        CircularView days = new CircularView(RuntimeEnvironment.getApplication());
        days.setData(new String[] {"Sun", "Mon"});
        // Hosting the view in an activity and idling the main looper lets a layout pass run after
        // each setData.
        Robolectric.setupActivity(Activity.class).setContentView(days, new ViewGroup.LayoutParams(400, 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        days.setData(new String[] {"Sun", "Mon", "Tue", "Wed"});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int[] picked = {-1};
        days.setOnCircularClick(i -> picked[0] = i);
        days.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        // If the 400 px row is split into equal slots, four slots of 100 px put x 331 in the last
        // one, index 3. The old two slots of 200 px would give index 1, so the assertion shows the
        // relayout happened.
        days.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 331, 50, 0));
        assertEquals(3, picked[0]);
    }

    /** The home screen's mode dialog puts the thermostat into cooling, and the screen follows the device. */
    @Test
    public void homeScreenSwitchesToCooling() {
        ThermostatHomeActivity home = openThermostat();
        ServerRule.idleUntil(() -> home.findViewById(R.id.mIv_button) != null);
        home.findViewById(R.id.mIv_button).performClick();
        ListView modes = ShadowDialog.getLatestDialog().findViewById(R.id.mLv);
        // Position 2 of the dialog's list is the entry the server stores as work_mode 1, which the
        // test names cooling.
        modes.performItemClick(modes.getAdapter().getView(2, null, modes), 2, 2);
        ServerRule.idleUntil(() -> rule.device("THERMO01").optInt("work_mode") == 1);
        TextView mode = home.findViewById(R.id.mTv_mode);
        ServerRule.idleUntil(() -> home.getString(R.string.txt_thermostat_mode_cool).equals(mode.getText().toString()));
    }

    /** A room's Bind Vents binds the vent to the room, shows it bound on reopening, and unbinds it. */
    @Test
    public void roomBindsAndUnbindsAVent() {
        ListView rooms = roomsTab(openThermostat());
        // Row 1 is the Bedroom sensor, and tapping it opens its room screen in a StandardActivity.
        rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 1);
        StandardActivity room = Robolectric.buildActivity(StandardActivity.class,
                HomeList.nextScreen(StandardActivity.class)).setup().get();
        assertEquals("0 vents bound", openBindVents(room));
        // The same tap on the vent toggles it: the first pass sets the vent's bind_did to the
        // room's physical id, and the second clears it to empty.
        tapTheVentThenDone(room);
        assertEquals("ROOM0001", rule.device("VENT0001").optString("bind_did"));
        // the room screen follows: its vent control shows once a vent is bound
        ServerRule.idleUntil(() -> top(room, R.id.ll_vent_control_mode).getVisibility() == View.VISIBLE);
        assertEquals("1 vents bound", openBindVents(room));
        tapTheVentThenDone(room);
        assertEquals("", rule.device("VENT0001").optString("bind_did"));
        ServerRule.idleUntil(() -> top(room, R.id.ll_vent_control_mode).getVisibility() == View.GONE);
        assertEquals("0 vents bound", openBindVents(room));
    }

    /** Opens the set-up thermostat from the home list's device, as its row does. */
    private ThermostatHomeActivity openThermostat() {
        // DeviceManager may not hold THERMO01 yet, so the test waits for it before putting it in
        // the Intent.
        ServerRule.idleUntil(() -> DeviceManager.getInstance().getDevice("THERMO01") != null);
        Intent intent = new Intent(homeScreen.main, ThermostatHomeActivity.class)
                .putExtra("device_item", DeviceManager.getInstance().getDevice("THERMO01"));
        return Robolectric.buildActivity(ThermostatHomeActivity.class, intent).setup().get();
    }

    /** Opens the Rooms tab and waits for the thermostat's row and the room's. */
    private static ListView roomsTab(ThermostatHomeActivity thermo) {
        // mCb_right switches to the Rooms tab, and the wait also requires both rows to be loaded.
        thermo.findViewById(R.id.mCb_right).performClick();
        ListView[] rooms = new ListView[1];
        ServerRule.idleUntil(() -> (rooms[0] = thermo.findViewById(R.id.lv_thermostat_sensor)) != null
                && rooms[0].getAdapter().getCount() == 2);
        return rooms[0];
    }

    /** Opens the room's Bind Vents and answers its count. */
    private static String openBindVents(StandardActivity room) {
        top(room, R.id.ttiv_thermostat_room_set_bind_vent).performClick();
        return ((TextView) top(room, R.id.tv_bind_vent_count)).getText().toString();
    }

    private static void tapTheVentThenDone(StandardActivity room) {
        ListView vents = top(room, R.id.lv_thermostat_vent);
        vents.getAdapter().getView(0, null, vents).findViewById(R.id.item_rll).performClick();
        // The first vent row is toggled and then menu item 15 is clicked. Waiting for the vent
        // list to disappear means callers read the server only after the screen has closed.
        shadowOf(room).clickMenuItem(15);
        ServerRule.idleUntil(() -> top(room, R.id.lv_thermostat_vent) == null);
    }
}
