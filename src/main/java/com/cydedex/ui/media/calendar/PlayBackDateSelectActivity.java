/*
 * Shows a swipeable month calendar for picking a playback date and returns the chosen date to the
 * caller. The intent supplies the device, the known recording dates, the device time and the
 * current time. The pager first shows page 12 with those dates. A DevicePlayer then queries dates
 * from one year before the device time to the end of its month and, on success, replaces the list
 * and rebuilds the pager. A swipe steps the card of the newly selected page one month forward or
 * back, month changes update the title, and tapping a day finishes the activity with that day and
 * the date list.
 */
package com.cydedex.ui.media.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.common.SimpleDate;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;

import java.io.Serializable;
import java.util.List;

/**
 * Calendar Activity
 */
public class PlayBackDateSelectActivity extends BaseActivity2 implements CalendarCard.CalendarListener {

    private ViewPager viewPager;
    private CalendarPagerAdapter<CalendarCard> pagerAdapter;
    protected List<SimpleDate> dateList;
    private SimpleDate currentDate;
    private SimpleDate initialDate;
    private SimpleDate lastMonthDate;
    private SlideDirection slideDirection = SlideDirection.NO_SLIDE;
    /**
     * Index of the previously selected page. It starts at 12 to match the first setCurrentItem,
     * and each new position is compared with it to find the swipe direction.
     */
    private int lastPosition = 12;
    private String[] monthNames;
    private DeviceItem deviceItem;
    private Dialog loadingDialog;
    private int channel;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_calendar);

        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");

        dateList = (List<SimpleDate>) getSerializeFromExtra("extra_date_list");

        initialDate = (SimpleDate) getSerializeFromExtra("extra_device_time");
        channel = getIntFromExtra("extra_channel", 0);
        // The query starts one year before the device time. A February 29 start moves to the 28th
        // because the year before a leap year has no February 29, so 2024-02-29 gives 2023-02-28.
        if(initialDate.month() == 2 && initialDate.day() == 29){
            lastMonthDate = SimpleDate.fromYMD(initialDate.year() - 1, initialDate.month(), initialDate.day() - 1);
        }else{
            lastMonthDate = SimpleDate.fromYMD(initialDate.year() - 1, initialDate.month(), initialDate.day());
        }
        // Given to the adapter as each card's starting date. initialDate drives the title and the
        // query range instead.
        currentDate = (SimpleDate) getSerializeFromExtra("extra_curr_time");
        monthNames = getResources().getStringArray(R.array.twelve_month);
        // Sets the title once here; after that, onMonthChanged keeps it in step with the card.
        updateTitle(initialDate.year(), initialDate.month());

        initViewPager();
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.vp_calendar);
        pagerAdapter = new CalendarPagerAdapter<CalendarCard>(this, currentDate, this);
        pagerAdapter.setDates(dateList);
        viewPager.setAdapter(pagerAdapter);
        //设置当前项
        viewPager.setCurrentItem(12);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.debug("onPageSelected position=" + position + ",count" + viewPager.getChildCount());
                // The direction is worked out before the card lookup and reset to NO_SLIDE
                // afterwards. Selecting the same position again therefore moves no card.
                updateSlideDirection(position);
                CalendarCard willSlideCard = null;
                // Looks for the attached card whose tag equals the selected position. If no card
                // matches, no month change happens.
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    View child = viewPager.getChildAt(i);
                    int tag = (int) child.getTag();
                    if (tag == position) {
                        willSlideCard = (CalendarCard) child;
                    }
                }

                if (willSlideCard != null) {
                    // For example, moving from page 12 to 13 sets RIGHT and calls nextMonth on the
                    // card tagged 13.
                    if (slideDirection == SlideDirection.RIGHT) {
                        willSlideCard.nextMonth();
                    } else if (slideDirection == SlideDirection.LEFT) {
                        willSlideCard.previousMonth();
                    }
                }
                slideDirection = SlideDirection.NO_SLIDE;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        loadDateList();
    }

    private void loadDateList() {
        loadingDialog = DialogUtils.showLoadingDialog(this);
        // Without a device item no player is built and no query is sent.
        DevicePlayer player = createPlayer();
        if(player != null){
            // The range runs from one year before the device time to the last day of the device
            // time's month. The callback keeps the player so it can destroy it when the reply
            // arrives.
            player.queryRecordDates(lastMonthDate, initialDate.getLastDayThisMonth(), new DateListCallback(player));
        }
    }

    private DevicePlayer createPlayer(){
        DevicePlayer player;
        if(deviceItem != null){
            player = new DevicePlayer(deviceItem, 1, channel);
            // No observer is attached, so results arrive only through the date callback.
            player.setObserver(null);
        }else{
            player = null;
        }
        return player;
    }

    private class DateListCallback implements DevicePlayer.RecordDateCallback {
        final DevicePlayer player;

        public DateListCallback(DevicePlayer player) {
            this.player = player;
        }

        @Override
        public void onDates(List<SimpleDate> dates, String reason) {
            // Every reply, success or failure, destroys the player first, so each query uses a
            // fresh player.
            player.destroy();
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            // A null reason means success. On failure, the dates from the intent stay in place.
            if (reason == null) {
                dateList = dates;
                pagerAdapter.setDates(dateList);
                // Setting the adapter again makes the pager rebuild its pages, so the cards
                // receive the new list. The selection is then moved back to page 12.
                viewPager.setAdapter(pagerAdapter);
                //设置当前项
                viewPager.setCurrentItem(12);
            }
        }
    }

    @Override
    public void onDaySelected(CalendarDay dateBean) {
        // The result carries the chosen day together with the date list, which may have been
        // replaced by the query.
        SimpleDate selectDate = SimpleDate.fromYMD(dateBean.getYear(), dateBean.getMonth(), dateBean.getDay());
        Intent intent = new Intent();
        intent.putExtra("extra_date_list", (Serializable) dateList);
        intent.putExtra("extra_result_date", selectDate);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onMonthChanged(CalendarDay dateBean) {
        updateTitle(dateBean.year, dateBean.month);
        Logger.debug("onDateChange,year=" + dateBean.year + ",month=" + dateBean.month);
    }

    private void updateSlideDirection(int position) {
        // Equal positions leave the direction as it is, and it is NO_SLIDE after each selection.
        if (position > lastPosition) {
            slideDirection = SlideDirection.RIGHT;
        } else if (position < lastPosition) {
            slideDirection = SlideDirection.LEFT;
        }
        lastPosition = position;
    }

    private void updateTitle(int year, int month) {
        // An empty language code gives the year, then the year string, then the month name with no
        // spaces. Any other code gives "month year". The month must be 1 to 12, because it indexes
        // monthNames at month - 1.
        if(CydedexApp.getLanguageCode().equalsIgnoreCase("")){
            setTitle(year + getString(R.string.year) + monthNames[month - 1]);
        }else{
            setTitle(monthNames[month - 1] + " " + year);
        }
    }

    static enum SlideDirection {
        RIGHT, LEFT, NO_SLIDE
    }
}
