/*
 * Tests the SD-card playback screen's date picker. The player opens PlayBackDateSelectActivity
 * with its current date in extra_curr_time, the picker is built from that queued intent, a day is
 * tapped or the pager moved, and the picker's result is handed back to the player. The first test
 * taps today's cell and checks where the time axis begins. The second seeds an offline camera and
 * checks that pager page 11 is titled with the previous month. tap turns a date into touch
 * coordinates on a calendar card.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.common.SimpleDate;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.ui.media.calendar.CalendarUtils;
import com.cydedex.ui.media.calendar.PlayBackDateSelectActivity;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdPlaybackTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void sdCardRecordingsPlayByTheDayPicked() {
        // Waits for a first frame so playback is running before the calendar is opened.
        CameraPlayActivity player = MediaRig.playback(1);
        YuvPlayView view = player.findViewById(R.id.yuv_play_view);
        MediaRig.showSurface(view);
        ServerRule.idleUntil(() -> view.getSnapBitmap() != null);

        player.findViewById(R.id.item_calendar).performClick();
        // The calendar item only queues an activity start, so the picker is built by hand from
        // that queued intent.
        Intent pick = shadowOf(player).getNextStartedActivity();
        PlayBackDateSelectActivity picker = Robolectric.buildActivity(PlayBackDateSelectActivity.class, pick).setup().get();
        // The date the player passed in is both the day to tap and the date the result must carry.
        SimpleDate today = (SimpleDate) pick.getSerializableExtra("extra_curr_time");
        ViewPager pager = picker.findViewById(R.id.vp_calendar);
        // Page tag 12 holds the current month's card; waiting for it ensures the pager has created
        // that page.
        ServerRule.idleUntil(() -> pager.findViewWithTag(12) != null);
        tap(pager.findViewWithTag(12), today);
        // The result intent is read only once the picker is finishing after the tap.
        ServerRule.idleUntil(picker::isFinishing);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(today, result.getSerializableExtra("extra_result_date"));

        // Hands the picker's result back to the player as if the picker had returned RESULT_OK.
        shadowOf(player).receiveResult(pick, Activity.RESULT_OK, result);
        TimeAxisView axis = ((CameraPlaybackTimeView) player.findViewById(R.id.camera_playback_time_view_port)).getTimeAxisView();
        // Waits until the axis has recorded sections before checking where it begins.
        ServerRule.idleUntil(() -> axis.getSectionByOfftime() != null && !axis.getSectionByOfftime().isEmpty());
        assertEquals(today.getBeginMillis(), axis.getBeginTime());
    }

    @Test
    public void theFirstSwipeBackShowsThePreviousMonthWhenTheDatesCannotBeRead() {
        // device_online 0 seeds the camera offline; the title check below still expects the picker
        // to page through months.
        MediaRig.seed(rule, "{'devices': [{'physical_id': 'CAM0001', 'device_type': 0, 'device_online': 0}]}");
        CameraPlayActivity player = MediaRig.playback(1);
        player.findViewById(R.id.item_calendar).performClick();
        Intent pick = shadowOf(player).getNextStartedActivity();
        PlayBackDateSelectActivity picker = Robolectric.buildActivity(PlayBackDateSelectActivity.class, pick).setup().get();
        ViewPager pager = picker.findViewById(R.id.vp_calendar);
        ServerRule.idleUntil(() -> pager.findViewWithTag(11) != null);
        // Lets pending loads settle, so the title afterwards reflects only the page change.
        ServerRule.idleUntilLoaded();

        // Page 11 sits one page left of the tag-12 page used for the current month, so it should
        // show the month before.
        pager.setCurrentItem(11);
        SimpleDate shown = (SimpleDate) pick.getSerializableExtra("extra_curr_time");
        // Month wraps at January: 1/2026 gives 12/2025. Because month is 1-based, twelve_month is
        // indexed with month - 1.
        int month = shown.month() == 1 ? 12 : shown.month() - 1;
        int year = shown.month() == 1 ? shown.year() - 1 : shown.year();
        String title = picker.getTitle().toString();
        // The title is passed as the failure message, so a failing run shows what was displayed.
        assertTrue(title, title.contains(picker.getResources().getStringArray(R.array.twelve_month)[month - 1]) && title.contains(String.valueOf(year)));
    }

    /** Taps the day's cell of a calendar card (seven square cells a row, sized by the card). */
    private static void tap(View card, SimpleDate day) {
        // The cell side is the smaller of height/6 and width/7; a 700x600 card gives cells of 100.
        int cell = Math.min(card.getHeight() / 6, card.getWidth() / 7);
        // The zero-based cell index is the first-day offset plus the day minus one. If the month
        // starts at index 3, day 12 is index 14, which is row 2, column 0.
        int position = CalendarUtils.getFirstDayOfWeek(day.year(), day.month()) + day.day() - 1;
        // Half a cell is added to hit the cell's centre: column 0 with cells of 100 gives x = 50,
        // and row 2 gives y = 250.
        float x = (position % 7 + 0.5f) * cell;
        float y = (position / 7 + 0.5f) * cell;
        long now = SystemClock.uptimeMillis();
        // Both events share the same downTime, and the up comes 50 ms after the down, so together
        // they form one tap.
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
