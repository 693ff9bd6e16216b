/*
 * Robolectric tests of the arming schedule and the camera schedule. openEditor seeds a camera and
 * goes from settings item 10 to ScheduleActivity, then to ScheduleEditActivity. It builds each
 * activity from the intent the one before it started. The tests save a range with Monday picked,
 * try to save a range with no day, and flip the camera switch of a schedule opened directly by
 * intent with schedule_type 2.
 */
package com.cydedex.ui.devset.schedule;

import static com.cydedex.ui.devset.DevsetRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The arming schedule (DSA 10): a time range is added and saved on the server. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    @Rule public ServerRule rule = new ServerRule();

    private ScheduleEditActivity openEditor() throws Exception {
        // 1024 is 1 << 10, matching item 10 tapped below.
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':0,'capacity_setting_item':1024}]}");
        loginAndSync();
        StandardActivity settings = openSettings("CAM0001");
        tapItem(settings, 10);
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, nextActivity(settings)).setup().get();
        click(await(schedule, ScheduleSetFragment.class), R.id.btn_add_schedule);
        ScheduleEditActivity edit = Robolectric.buildActivity(ScheduleEditActivity.class, nextActivity(schedule)).setup().get();
        await(edit, ScheduleAddFragment.class);
        return edit;
    }

    @Test
    public void addsAWeeklyTimeRange() throws Exception {
        ScheduleEditActivity edit = openEditor();
        // Monday is the only day picked before text_right submits the range.
        click(top(edit), R.id.tv_date_mon);
        edit.findViewById(R.id.text_right).performClick();
        // The editor finishing with RESULT_OK is what marks the save as accepted.
        ServerRule.idleUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        String schedules = rule.table("schedules").toString();
        // The schedules table must contain a key starting with CAM0001| and an on_at field. The
        // whole table text is passed as the failure message.
        assertTrue(schedules, schedules.contains("CAM0001|") && schedules.contains("on_at"));
    }

    @Test
    public void aRangeWithoutADayIsNotSaved() throws Exception {
        ScheduleEditActivity edit = openEditor();
        edit.findViewById(R.id.text_right).performClick();
        idle();
        assertEquals(edit.getString(R.string.tip_device_set_notify_schedule_seldate_tip), ShadowToast.getTextOfLatestToast());
        // With no day picked, the editor stays open and shows the select-date tip as a toast.
        assertFalse(edit.isFinishing());
    }

    /** The camera schedule (type 2): turning the camera off reaches the server and its switch stops loading. */
    @Test
    public void theCameraSwitchStopsLoadingOnceSaved() throws Exception {
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':0}]}");
        loginAndSync();
        // The activity is started straight from an intent carrying the device id and schedule_type
        // 2, without going through the settings screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class)
                .putExtra("extra_device_id", "CAM0001").putExtra("schedule_type", 2);
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        LoadingSwitch camera = ((TextTextItemView) view(await(schedule, ScheduleSetFragment.class), R.id.item_camera)).getLoadingSwitchView();
        flip(camera);
        // awaitRow waits for the CAM0001 row of the devices table to contain device_on 0, then
        // idle() lets the switch react.
        awaitRow(rule, "devices", "CAM0001", "\"device_on\":0");
        idle();
        // STATE_OFF shows that the switch has settled after the save instead of staying in its
        // loading state.
        assertEquals(LoadingSwitch.STATE_OFF, camera.getState());
    }
}
