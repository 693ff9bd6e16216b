/*
 * Tests scene modes for the demo account. startHome logs in and returns MainActivity's first
 * fragment as the home tab. top idles the main looper and returns an activity's last fragment.
 * openFirstMode opens the mode list and then its first mode. The tests switch mode from the home
 * tab, create a mode named Night with its devices, add two schedules that clash on the same day
 * and time, and save a schedule under UTC+5:30. Results are checked both on screen and in server
 * rows read through the rule.
 */
package com.cydedex.ui.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.homedevice.HomeDeviceFragment;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Scene modes, switched from the home tab and managed in their own screens. */
@RunWith(RobolectricTestRunner.class)
public class SceneModeTest {
    @Rule public ServerRule rule = new ServerRule();

    /**
     * Set by startHome; tests that read started activities from it must call startHome first.
     */
    private MainActivity main;

    private HomeDeviceFragment startHome() {
        ServerRule.loginDemo();
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The home fragment is expected to be the first fragment MainActivity holds.
        return (HomeDeviceFragment) main.getSupportFragmentManager().getFragments().get(0);
    }

    private static Fragment top(FragmentActivity a) {
        // Idles 100 ms so pending fragment transactions commit; the last fragment in the list is
        // taken as the one on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<Fragment> fs = a.getSupportFragmentManager().getFragments();
        return fs.get(fs.size() - 1);
    }

    @Test
    public void tappingAModeOnTheHomeTabSwitchesTheAccountToIt() throws Exception {
        HomeDeviceFragment home = startHome();
        RecyclerView modes = home.getView().findViewById(R.id.scene_mode);
        // The demo account's two modes must be bound before the first child is read.
        ServerRule.idleUntil(() -> modes.getChildCount() == 2);
        View away = modes.getChildAt(0);
        assertEquals("Away", ((TextView) away.findViewById(R.id.tv_mode_name)).getText().toString());
        // The click goes to ll_mode inside the row, not to the row itself.
        away.findViewById(R.id.ll_mode).performClick();
        TextView current = home.getView().findViewById(R.id.tv_mode);
        ServerRule.idleUntil(() -> "Away".equals(current.getText().toString()));
        // Away is stored as mode 0 in the user's config row.
        assertEquals(0, rule.row("users", "email", ServerRule.DEMO_EMAIL).getJSONObject("config").getInt("mode"));
    }

    @Test
    public void aNewModeIsCreatedAndSavedWithItsDevices() throws Exception {
        HomeDeviceFragment home = startHome();
        home.getView().findViewById(R.id.container_scene_mode).performClick();
        // The started intent is only queued, so SceneModeActivity is built from it.
        Intent next = shadowOf(main).getNextStartedActivity();
        SceneModeActivity modes = Robolectric.buildActivity(SceneModeActivity.class, next).setup().get();
        SceneModeListFragment list = (SceneModeListFragment) top(modes);
        // Two modes exist before the add; the final wait expects three.
        ServerRule.idleUntil(() -> ((ListView) list.getView().findViewById(R.id.lv_mode)).getAdapter().getCount() == 2);
        list.getView().findViewById(R.id.item_add_mode).performClick();
        next = shadowOf(modes).getNextStartedActivity();
        CreateNewModeActivity create = Robolectric.buildActivity(CreateNewModeActivity.class, next).setup().get();
        SceneModeNameFragment name = (SceneModeNameFragment) top(create);
        ((EditText) name.getView().findViewById(R.id.edit_new_name).findViewById(R.id.edit_text)).setText("Night");
        // The click goes to the next button's text view.
        name.getView().findViewById(R.id.button_next).findViewById(R.id.loading_btn_txt).performClick();
        // Naming leads to the device step; the wait polls top until ModeDeviceListFragment is on
        // top.
        ServerRule.idleUntil(() -> top(create) instanceof ModeDeviceListFragment);
        ModeDeviceListFragment devices = (ModeDeviceListFragment) top(create);
        ListView devs = devices.getView().findViewById(R.id.lv_device);
        ServerRule.idleUntil(() -> devs.getAdapter().getCount() > 0);
        devices.getView().findViewById(R.id.button_save).findViewById(R.id.loading_btn_txt).performClick();
        // Saving shows an AlertDialog. Its negative button is clicked, after which the create
        // screen must be finishing.
        ServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(create.isFinishing());
        // The new mode is the third entry, index 2, after the two existing ones.
        assertEquals("Night", rule.row("users", "email", ServerRule.DEMO_EMAIL).getJSONArray("modes").getJSONObject(2).getString("mode_name"));
        // The device link is checked as text in the table's JSON, looking for CAM0001 under _pid.
        assertTrue(rule.table("device_modes").toString().contains("\"_pid\":\"CAM0001\""));
        // the list behind was told to reload and shows the new mode
        ServerRule.idleUntil(() -> ((ListView) list.getView().findViewById(R.id.lv_mode)).getAdapter().getCount() == 3);
    }

    @Test
    public void aScheduleNeedsADayAndATimeNoOtherScheduleOfTheDayTakes() throws Exception {
        SceneModeActivity modes = openFirstMode();
        SceneModeInfoFragment away = (SceneModeInfoFragment) top(modes);
        ListView schedules = away.getView().findViewById(R.id.lv_schedule);
        // Two passes: the first adds a Monday 00:00 schedule, and the second tries the same one
        // and must be refused.
        for (int attempt = 0; attempt < 2; attempt++) {
            // the list's last row adds a schedule, at 00:00 unless the time is changed
            int last = schedules.getAdapter().getCount() - 1;
            // Clicks the last (add) row by building its view and passing its position as both
            // position and id.
            schedules.performItemClick(schedules.getAdapter().getView(last, null, schedules), last, last);
            ScheduleAddFragment add = (ScheduleAddFragment) top(modes);
            // Saving before any day is picked shows the select-date tip and leaves the add screen
            // open.
            add.getView().findViewById(R.id.text_right).performClick();
            assertEquals(modes.getString(R.string.tip_device_set_notify_schedule_seldate_tip), ShadowToast.getTextOfLatestToast());
            add.getView().findViewById(R.id.tv_date_mon).performClick();
            add.getView().findViewById(R.id.text_right).performClick();
            if (attempt == 0) {
                // Success returns to the mode screen with one schedule plus the add row, hence a
                // count of 2.
                ServerRule.idleUntil(() -> top(modes) == away && schedules.getAdapter().getCount() == 2);
            } else {
                // The duplicate shows an AlertDialog, and the add screen must stay on top.
                ServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
                assertSame(add, top(modes));
            }
        }
        // Only the first schedule reaches the server table.
        assertEquals(1, rule.table("mode_schedules").length());
    }

    @Test
    public void aScheduleSavedInAHalfHourZoneKeepsItsHalfHour() throws Exception {
        TimeZone before = TimeZone.getDefault();
        // Kolkata is UTC+5:30, so a local 00:00 falls on half past in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            SceneModeActivity modes = openFirstMode();
            SceneModeInfoFragment away = (SceneModeInfoFragment) top(modes);
            ListView schedules = away.getView().findViewById(R.id.lv_schedule);
            // Row 0 is the add row here, since openFirstMode waits for a schedule count of 1.
            schedules.performItemClick(schedules.getAdapter().getView(0, null, schedules), 0, 0);
            ScheduleAddFragment add = (ScheduleAddFragment) top(modes);
            add.getView().findViewById(R.id.tv_date_mon).performClick();
            add.getView().findViewById(R.id.text_right).performClick();
            ServerRule.idleUntil(() -> top(modes) == away && schedules.getAdapter().getCount() == 2);
            // Monday 00:00 at +5:30 is Sunday 18:30 UTC
            JSONObject saved = rule.table("mode_schedules").getJSONObject(rule.table("mode_schedules").keys().next());
            assertEquals("18:30", saved.getString("start_time"));
            assertEquals(1, saved.getInt("repeat_day"));
            TextView shown = schedules.getAdapter().getView(0, null, schedules).findViewById(R.id.tv_time_info);
            // The list converts the stored time back and shows the local 00:00.
            assertTrue(shown.getText().toString(), shown.getText().toString().startsWith("00:00 "));
        } finally {
            // The default time zone is JVM-wide, so it is restored even when an assert fails.
            TimeZone.setDefault(before);
        }
    }

    /** Logs in and opens the first mode of the list, once its schedule list shows its add row. */
    private SceneModeActivity openFirstMode() throws Exception {
        ServerRule.loginDemo();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneModeActivity.class)
                .putExtra("extra_fragment", SceneModeListFragment.class).putExtra("add_to_back_stack", true);
        SceneModeActivity modes = Robolectric.buildActivity(SceneModeActivity.class, intent).setup().get();
        ListView list = top(modes).getView().findViewById(R.id.lv_mode);
        // Waits for both modes before opening the first one.
        ServerRule.idleUntil(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ListView schedules = top(modes).getView().findViewById(R.id.lv_schedule);
        // A count of 1 means only the add row is listed.
        ServerRule.idleUntil(() -> schedules.getAdapter().getCount() == 1);
        return modes;
    }
}
