/*
 * Robolectric tests of the events tab against the ServerRule server. Each test first resets static
 * state with EventRig.freshProcess. openEventsTab then opens the home screen as demo, switches to
 * the events tab and waits until the pull-to-refresh list shows its header and two bound alarm
 * rows. From there the tests tap a row, pull up past the last page twice, delete through Edit, and
 * filter by devices and then categories. They check either the server's alarms table or the
 * adapter counts.
 */
package com.cydedex.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.event.detail.image.AlarmDetailImageActivity;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The events tab lists the account's alarms; a tap opens one, Edit deletes them. */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {
    @Rule public ServerRule rule = new ServerRule();

    /**
     * Clears statics that an earlier test left holding its context and preference files.
     */
    @Before
    public void freshProcess() {
        EventRig.freshProcess();
    }

    /**
     * Set by openEventsTab and used afterwards for the menu, the filters and nextStarted.
     */
    private MainActivity main;

    private ListView openEventsTab() {
        main = EventRig.home();
        main.findViewById(R.id.riv_event).performClick();
        ServerRule.idleUntil(() -> main.findViewById(R.id.list_fragment) != null);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.list_fragment)).getRefreshableView();
        // the list's first position is its header
        ServerRule.idleUntil(() -> list.getChildCount() == 3 && rowText(list, 1, R.id.tv_alarm_desc).length() > 0);
        return list;
    }

    /**
     * position is a child index among the visible views, not an adapter position; the two match
     * while every row fits on screen.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void eventsTabListsAlarmsAndATapOpensTheAlarm() {
        ListView list = openEventsTab();
        assertEquals("Motion detected", rowText(list, 1, R.id.tv_alarm_type));
        // Each description ends with " - " and the device name.
        assertTrue(rowText(list, 1, R.id.tv_alarm_desc).endsWith(" - Front yard"));
        assertTrue(rowText(list, 2, R.id.tv_alarm_desc).endsWith(" - Front door"));

        // Child 1 is the first alarm after the header, so the index it opens with is 0 among the
        // alarms alone.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent next = EventRig.nextStarted(main);
        assertEquals(AlarmDetailImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("extra_select_index", -1));
        // opening the picture alarm marks it read
        ServerRule.idleUntil(() -> rule.row("alarms", "physical_id", "CAM0001").optJSONArray("_read_by").length() == 1);
    }

    @Test
    public void pullingUpPastTheLastPageAddsNoRowsTwice() {
        ListView list = openEventsTab();
        PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.list_fragment);
        // The same pull runs twice; the seed before the second checks that a load-more after the
        // last page adds nothing, even when the server has a newer alarm.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                // a new alarm is raised between the two pulls
                rule.admin("/admin/seed", "{\"alarms\":[{\"physical_id\":\"CAM0001\",\"type\":1,\"channel\":0,\"ago\":0,\"text\":\"Motion detected\"}]}");
            }
            // The finger goes down at 1000, moves to 900 and then to -1000, dragging far up past
            // the bottom, and is released there.
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 1000, 0));
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 900, 0));
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, -1000, 0));
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, -1000, 0));
            long pulled = System.currentTimeMillis();
            // Waits 2 seconds of wall-clock time for any load to answer, since no list change
            // marks its end.
            ServerRule.idleUntil(() -> System.currentTimeMillis() - pulled > 2000);
        }
        // the header and the two rows listed before, each once (the new alarm comes with a refresh)
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void editDeletesTheSelectedAlarmsOnTheServer() throws Exception {
        openEventsTab();
        // Menu item 2 must start AlarmEditActivity, as the class check below confirms.
        shadowOf(main).clickMenuItem(2);
        Intent edit = EventRig.nextStarted(main);
        assertEquals(AlarmEditActivity.class.getName(), edit.getComponent().getClassName());

        AlarmEditActivity editor = Robolectric.buildActivity(AlarmEditActivity.class, edit).setup().get();
        // After the right title text and the delete group are tapped and confirmed, every alarm in
        // the table must have exactly one _deleted_by entry.
        editor.findViewById(R.id.text_right).performClick();
        editor.findViewById(R.id.events_del_viewgroup).performClick();
        EventRig.confirm();
        // The editor finishing marks that the deletion has been answered.
        ServerRule.idleUntil(editor::isFinishing);
        JSONObject alarms = rule.table("alarms");
        for (Iterator<String> ids = alarms.keys(); ids.hasNext(); ) {
            assertEquals(1, alarms.getJSONObject(ids.next()).getJSONArray("_deleted_by").length());
        }
    }

    @Test
    public void categoryFilterAfterTwoDevicesOffersTheirCategories() {
        ListView list = openEventsTab();
        main.findViewById(R.id.rl_filter_device).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        GridView devices = popup.findViewById(R.id.gv_event_filter_devices);
        ServerRule.idleUntil(() -> devices.getAdapter().getCount() > 1);
        // Skips position 0 and taps each entry named with "Front ", which picks both seeded
        // devices.
        for (int i = 1; i < devices.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row, and its name view is clicked
            // through its own listener.
            TextView name = devices.getAdapter().getView(i, null, devices).findViewById(R.id.tv_filter_name);
            if (name.getText().toString().startsWith("Front ")) {
                name.performClick();
            }
        }
        popup.findViewById(R.id.tv_done).performClick();
        // With two devices picked, the filter label reads the multiple text.
        assertEquals(main.getString(R.string.txt_multiple), ((TextView) main.findViewById(R.id.tv_filter_device)).getText().toString());
        // both devices' alarms are listed again (after the header)
        ServerRule.idleUntil(() -> list.isShown() && list.getAdapter().getCount() == 3);

        main.findViewById(R.id.rl_filter_category).performClick();
        View categories = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The wait is on the device grid inside the category popup; the category grid's count is
        // read after it.
        ServerRule.idleUntil(() -> ((GridView) categories.findViewById(R.id.gv_event_filter_devices)).getAdapter().getCount() > 1);
        // the yard camera raises motion, the door camera motion and answer
        assertEquals(3, ((GridView) categories.findViewById(R.id.gv_event_filter_category)).getAdapter().getCount());
    }
}
