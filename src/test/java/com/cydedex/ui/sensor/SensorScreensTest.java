/*
 * Tests device screens opened from the home list against a seeded server. openHome seeds two
 * curtains (one offline), a ceiling lamp, an irrigation controller on HUB0001, and a temperature
 * sensor with a reading, then opens a HomeList that closeHome closes after each test. tapHomeRow
 * starts whatever screen a row tap requests. The irrigation schedule tests share two helpers.
 * addScheduleTapFirstZone walks from Garden to the zone step and taps the first zone. saveSchedule
 * carries the schedule through the time and name steps and returns the stored server row. Results
 * are read from toasts, view state and server rows.
 */
package com.cydedex.ui.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.HomeList;
import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.api.DeviceApi;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.DevsetRig;
import com.cydedex.ui.sensor.ceilinglamp.CeilingLampActivity;
import com.cydedex.ui.sensor.curtain.CurtainSettingActivity;
import com.cydedex.ui.sensor.irrigation.IrrigationActivity;
import com.cydedex.ui.sensor.irrigation.IrrigationSettingsFragment;
import com.cydedex.ui.sensor.irrigation.IrrigationTimeFragment;
import com.cydedex.ui.sensor.irrigation.MaxTimeFragment;
import com.cydedex.ui.sensor.irrigation.PipeAddFragment;
import com.cydedex.ui.sensor.irrigation.ScheduleNameFragment;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Curtains, the ceiling lamp, temperature and irrigation, opened from the home list. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    @Rule public ServerRule rule = new ServerRule();

    private HomeList homeScreen;

    @Before
    public void openHome() {
        // The seed is posted before HomeList is created so the home list loads these devices.
        rule.admin("/admin/seed", "{\"devices\":["
                + "{\"physical_id\":\"CUR01\",\"device_type\":28,\"device_name\":\"Curtain\",\"owner\":\"demo@example.com\"},"
                + "{\"physical_id\":\"CUR02\",\"device_type\":28,\"device_name\":\"Old curtain\",\"owner\":\"demo@example.com\",\"device_online\":0},"
                + "{\"physical_id\":\"LAMP32\",\"device_type\":32,\"device_name\":\"Ceiling\",\"hub_id\":\"HUB0001\",\"light_switch\":1},"
                + "{\"physical_id\":\"IRR01\",\"device_type\":25,\"device_name\":\"Garden\",\"hub_id\":\"HUB0001\",\"max_run_time\":3600,"
                + "\"holes\":[{\"hole_id\":0,\"name\":\"Roses\",\"default_time\":600,\"enabled\":1}]},"
                + "{\"physical_id\":\"TEMP01\",\"device_type\":9,\"device_name\":\"Cellar\",\"owner\":\"demo@example.com\","
                + "\"temperature_humidity_list\":[{\"type\":1,\"value\":18.4}]}],"
                + "\"readings\":[{\"physical_id\":\"TEMP01\",\"flag\":1,\"value\":18.4,\"ago\":600}]}");
        homeScreen = new HomeList();
    }

    @After
    public void closeHome() {
        homeScreen.close();
    }

    /** Taps the device's row in the home list and starts the screen it opens. */
    private <T extends Activity> T tapHomeRow(String name, Class<T> screen) {
        // HomeList.tap yields the intent the row's tap started, and the screen of the given class
        // is built from it.
        return Robolectric.buildActivity(screen, homeScreen.tap(name, screen)).setup().get();
    }

    @Test
    public void curtainOpensThroughTheDevice() {
        CurtainSettingActivity curtain = tapHomeRow("Curtain", CurtainSettingActivity.class);
        curtain.findViewById(R.id.iv_curtain_open).performClick();
        // After the open tap, the test waits for the errcode_100100074 toast text.
        ServerRule.idleUntil(() -> curtain.getString(R.string.errcode_100100074).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An offline curtain is not opened; the home list says it is offline. */
    @Test
    public void offlineCurtainDoesNotOpen() {
        // The tap goes to the row's ll view.
        homeScreen.row("Old curtain").findViewById(R.id.ll).performClick();
        // Runs posted main-looper work so the offline toast has been shown before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(homeScreen.main.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast());
        // Drains every queued activity start and checks that none is the curtain screen; an empty
        // queue passes.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(CurtainSettingActivity.class.getName(), String.valueOf(next.getComponent()));
        }
    }

    /** The screen shows the lamp on, as the hub reports it; a tap turns it off. */
    @Test
    public void ceilingLampSwitchesThroughTheHub() {
        CeilingLampActivity lamp = tapHomeRow("Ceiling", CeilingLampActivity.class);
        View switchButton = lamp.findViewById(R.id.iv_turn_off);
        // The seed's light_switch 1 must show as a selected button before the tap.
        ServerRule.idleUntil(switchButton::isSelected);
        switchButton.performClick();
        ServerRule.idleUntil(() -> !switchButton.isSelected());
        // After the tap, the server's device row must record light_switch 0.
        assertEquals(0, rule.device("LAMP32").optInt("light_switch"));
    }

    @Test
    public void temperatureUnitSwitchesToCelsius() {
        // The temperature screen is started directly with TEMP01's id instead of through the home
        // list.
        Intent intent = new Intent(homeScreen.main, TemperatureActivity.class).putExtra("extra_device_id", "TEMP01");
        TemperatureActivity temperature = Robolectric.buildActivity(TemperatureActivity.class, intent).setup().get();
        ServerRule.idleUntil(() -> temperature.findViewById(R.id.item_change_switch) != null);
        ImageView unit = temperature.findViewById(R.id.item_change_switch);
        unit.performClick();
        // The unit is read from the drawable resource the switch image was created from.
        ServerRule.idleUntil(() -> shadowOf(unit.getDrawable()).getCreatedFromResId() == R.drawable.switch_c);
    }

    @Test
    public void irrigationZoneWatersForTheChosenTime() {
        IrrigationActivity irrigation = tapHomeRow("Garden", IrrigationActivity.class);
        ServerRule.idleUntil(() -> irrigation.findViewById(R.id.item_hole_action) != null);
        // A user looks at the zones a moment, while their watering status arrives from the hub.
        long looked = System.currentTimeMillis() + 2000;
        ServerRule.idleUntil(() -> System.currentTimeMillis() > looked);
        irrigation.findViewById(R.id.item_hole_action).performClick();
        // The action opens a dialog, which is confirmed through mTv_confirm.
        ShadowDialog.getLatestDialog().findViewById(R.id.mTv_confirm).performClick();
        TextView status = irrigation.findViewById(R.id.item_hole_action_status);
        ServerRule.idleUntil(() -> irrigation.getString(R.string.txt_water_status_stop).equals(status.getText().toString()));
        // After confirming, the status shows the stop text and the action is selected.
        assertTrue(irrigation.findViewById(R.id.item_hole_action).isSelected());
    }

    /** Max Time saved as it opens keeps the accessory's run time (3600 s shows as 60 min). */
    @Test
    public void irrigationMaxTimeSavedUnchangedKeepsTheRunTime() {
        IrrigationActivity irrigation = tapHomeRow("Garden", IrrigationActivity.class);
        // The settings option starts a StandardActivity, which is built from the next started
        // intent.
        shadowOf(irrigation).clickMenuItem(R.id.option_setting);
        StandardActivity settings = Robolectric.buildActivity(StandardActivity.class, HomeList.nextScreen(StandardActivity.class)).setup().get();
        GridView grid = DevsetRig.await(settings, IrrigationSettingsFragment.class).getView().findViewById(R.id.items_conatiner);
        // Grid item 2 is expected to open MaxTimeFragment.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        // Saves right away, with the value the screen opened with.
        DevsetRig.click(DevsetRig.await(settings, MaxTimeFragment.class), R.id.text_right);
        ServerRule.idleUntil(() -> settings.getString(R.string.errcode_100100074).equals(ShadowToast.getTextOfLatestToast()));
        // The seeded 3600 s must survive unchanged through a save that shows it as 60 min.
        assertEquals(3600, rule.device("IRR01").optInt("max_run_time"));
    }

    /**
     * A new schedule watering Roses for 20 min from now is saved, though an existing one starts five
     * minutes later: that one waters only Lawn, and Roses runs 0 min in it.
     */
    @Test
    public void irrigationScheduleAcrossAnIdleZoneIsSaved() throws Exception {
        // Reseeds IRR01 with two enabled zones, Roses (hole 0) and Lawn (hole 1), each with 600 s
        // by default.
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"IRR01\",\"device_type\":25,\"holes\":["
                + "{\"hole_id\":0,\"name\":\"Roses\",\"default_time\":600,\"enabled\":1},"
                + "{\"hole_id\":1,\"name\":\"Lawn\",\"default_time\":600,\"enabled\":1}]}]}");
        // the seed has no irrigation schedules: the existing one is added as the app adds it (UTC start, every day)
        Calendar later = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Five minutes past now in UTC, joined as hour:minute without zero padding, so 9:05 is
        // sent as 9:5.
        later.add(Calendar.MINUTE, 5);
        AtomicInteger added = new AtomicInteger(-1);
        // The water time map names only hole_1, so Roses has no time in the existing schedule.
        DeviceApi.addIrrigationSchedule("HUB0001", "IRR01", "Lawn", later.get(Calendar.HOUR_OF_DAY) + ":" + later.get(Calendar.MINUTE),
                127, "{\"hole_1\":600}", (code, json) -> added.set(code));
        // Waits for reply code 0; -1 marks that no reply has arrived yet.
        ServerRule.idleUntil(() -> added.get() == 0);
        // One schedule plus the add row makes two rows, and two zones are listed.
        PipeAddFragment zonesStep = addScheduleTapFirstZone(2, 2);
        // Roses: the minute wheel turned from 1 to 20
        Dialog minutes = ShadowDialog.getLatestDialog();
        // The first child of the time container is taken as the minute wheel.
        View wheel = ((ViewGroup) minutes.findViewById(R.id.time)).getChildAt(0);
        ServerRule.idleUntil(() -> wheel.getHeight() > 0);
        float y = wheel.getHeight() / 2f;
        // The drag ends 19 fifths of the wheel's height above its centre: a 500 px wheel gives y =
        // 250 and to = 250 - 1900 = -1650.
        float to = y - 19 * wheel.getHeight() / 5f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, to, 0));
        // Down, move and up share downTime 0, with event times of 0, 10 and 1000 ms.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, to, 0));
        minutes.findViewById(R.id.mTv_confirm).performClick();
        JSONObject saved = saveSchedule(zonesStep, "Morning roses");
        // 20 minutes is stored as 1200 seconds under hole_0.
        assertEquals(1200, new JSONObject(saved.getString("water_times")).getInt("hole_0"));
    }

    /** In a zone half an hour off whole hours (UTC+5:30), a schedule from now is saved to start now in UTC. */
    @Test
    public void irrigationScheduleInAHalfHourZoneStartsAtTheChosenTime() throws Exception {
        TimeZone home = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // With no schedules, the add row is the only row, and Roses is the only zone in
            // openHome's seed.
            PipeAddFragment zonesStep = addScheduleTapFirstZone(1, 1);
            // Confirms the minute dialog with the value it opened with.
            ShadowDialog.getLatestDialog().findViewById(R.id.mTv_confirm).performClick();
            String[] start = saveSchedule(zonesStep, "Noon roses").getString("start_time").split(":");
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Minutes from the saved start to now in UTC: now 06:31 with a saved 06:30 gives 1.
            int late = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE) - Integer.parseInt(start[0]) * 60 - Integer.parseInt(start[1]);
            // Adding 1440 before taking the modulus folds a midnight wrap: now 00:00 with a saved
            // 23:59 gives -1439, which becomes 1. Up to 2 minutes of lag is accepted.
            assertTrue("saved " + start[0] + ":" + start[1], (late + 1440) % 1440 <= 2);
        } finally {
            // Restores the JVM-wide default zone even when an assert fails.
            TimeZone.setDefault(home);
        }
    }

    /**
     * Opens the Garden's schedule list, taps its add row (the last of rows) and, in the zone step
     * listing zoneCount zones, taps the first zone.
     */
    private PipeAddFragment addScheduleTapFirstZone(int rows, int zoneCount) {
        IrrigationActivity irrigation = tapHomeRow("Garden", IrrigationActivity.class);
        irrigation.findViewById(R.id.riv_schedule).performClick();
        ListView[] schedules = new ListView[1];
        // The list is assigned and checked in one condition, so the wait ends only once it exists
        // and shows the expected rows.
        ServerRule.idleUntil(() -> (schedules[0] = irrigation.findViewById(R.id.list_view)) != null
                && schedules[0].getAdapter().getCount() == rows);
        // The add row is the last one, at index rows - 1.
        schedules[0].performItemClick(schedules[0].getAdapter().getView(rows - 1, null, schedules[0]), rows - 1, rows - 1);
        // The add screen is built from the StandardActivity intent that HomeList.nextScreen
        // returns.
        StandardActivity add = Robolectric.buildActivity(StandardActivity.class, HomeList.nextScreen(StandardActivity.class)).setup().get();
        PipeAddFragment zonesStep = DevsetRig.await(add, PipeAddFragment.class);
        ListView zones = DevsetRig.view(zonesStep, R.id.list_view);
        ServerRule.idleUntil(() -> zones.getAdapter().getCount() == zoneCount);
        // Callers then use the latest dialog after this tap.
        zones.performItemClick(zones.getAdapter().getView(0, null, zones), 0, 0);
        return zonesStep;
    }

    /** Submits the zone step, keeps the time step's time on Mondays, names the schedule and waits for its row. */
    private JSONObject saveSchedule(PipeAddFragment zonesStep, String name) throws Exception {
        DevsetRig.click(zonesStep, R.id.mBt_submit);
        StandardActivity time = Robolectric.buildActivity(StandardActivity.class, HomeList.nextScreen(StandardActivity.class)).setup().get();
        IrrigationTimeFragment timeStep = DevsetRig.await(time, IrrigationTimeFragment.class);
        // Only Monday is picked, and the time step's time is left as shown.
        DevsetRig.click(timeStep, R.id.tv_date_mon);
        DevsetRig.click(timeStep, R.id.text_right);
        ScheduleNameFragment nameStep = DevsetRig.await(time, ScheduleNameFragment.class);
        ((EditText) DevsetRig.view(nameStep, R.id.mEt_rename)).setText(name);
        DevsetRig.click(nameStep, R.id.mBt_submit);
        // Waits for the water_schedules row carrying the given name and returns it.
        return DevsetRig.awaitRow(rule, "water_schedules", name);
    }
}
