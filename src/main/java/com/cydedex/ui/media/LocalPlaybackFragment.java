/*
 * Plays recordings listed by DevicePlayer.queryRecordList on a one-day timeline in play mode 1.
 * initData and date-picker results call playAt, which stops the player, sets both timelines to the
 * chosen day and queries the record list. The callback then draws the slices, picks the earliest
 * slice start as the seek offset, seeks and starts the stream. selectedTime holds the latest
 * requested day so older callbacks are dropped, and dateList keeps the day list returned by
 * PlayBackDateSelectActivity for the next picker launch. Group devices and device_type 0 are
 * resolved to their hub device and channel for permission checks and for the picker.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.common.SimpleDate;
import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.calendar.PlayBackDateSelectActivity;

import java.io.Serializable;
import java.util.List;
import java.util.SimpleTimeZone;

@SuppressLint("ValidFragment")
public class LocalPlaybackFragment extends BasePlaybackFragment
{

    /**
     * Latest day handed to playAt; also sent to the picker as extra_curr_time.
     */
    private SimpleDate selectedTime;

    /**
     * Stays null until the picker returns "extra_date_list".
     */
    private List<SimpleDate> dateList = null;

    public static LocalPlaybackFragment newInstance(DeviceItem deviceItem)
    {
        LocalPlaybackFragment pf = new LocalPlaybackFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        pf.setArguments(args);
        return pf;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.media_fragment_play_local, container, false);
    }

    @Override
    protected int getPlayMode()
    {
        return 1;
    }

    @Override
    protected void initViews()
    {
        super.initViews();

        // The same item mask is hidden on both the portrait and the landscape media views.
        portMediaView.setItemsVisibility(134299648, View.GONE);
        landMediaView.setItemsVisibility(134299648, View.GONE);
    }

    @Override
    public void updateFrameTime(int rangeTime)
    {
    }

    /**
     * For groups and device_type 0 the hub device is checked, falling back to the current device
     * when there is no hub or the channel is -1. The permission check comes first, so a device
     * that is both offline and without "pb" permission reports permission limited.
     */
    @Override
    protected boolean prepareInitial(boolean isRestart)
    {
        boolean needContinue = true;

        DeviceItem item = deviceItem;
        if (deviceItem.isGroup() || deviceItem.device_type == 0)
        {
            DeviceItem current = getCurrentDevice();
            item = getHubDevice(current);
            int channel = getHubChannelId(current);
            if (item == null || channel == -1)
            {
                item = current;
            }
        }

        if (!item.isOwned() && !item.hasPermission("pb"))
        {
            needContinue = false;
            setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_PERMISSION_LIMITED);
            return needContinue;
        }

        if (!item.isOnline())
        {
            needContinue = false;
            setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_OFFLINE);
            return needContinue;
        }

        return needContinue;
    }

    @Override
    public void onMessage(int what, Message msg)
    {
        super.onMessage(what, msg);

        switch (what)
        {
            // Message 64 opens the date picker at the current device time.
            case 64:
            {
                long millis = getPlaybackTime();
                SimpleDate currDate = new SimpleDate(millis, new SimpleTimeZone(0, "GMT"));
                onDateSelected(currDate);
                break;
            }
        }
    }

    @Override
    protected void initData()
    {
        // Starts on the device's current day with isTips on and naviTime -1, so the record-list
        // callback chooses the offset.
        long millis = getPlaybackTime();
        SimpleDate currDate = new SimpleDate(millis, new SimpleTimeZone(0, "GMT"));
        playAt(currDate, true, -1);
    }

    @Override
    protected long getPlaybackTime()
    {
        // Device-local clock: offset_seconds 3600 adds 3,600,000 ms; callers wrap it in a GMT
        // SimpleDate, so day boundaries follow the device's local day.
        return System.currentTimeMillis() + getCurrentDevice().offset_seconds * 1000L;
    }

    @Override
    protected void onDateSelected(SimpleDate time)
    {
        // Same hub resolution as prepareInitial, except the channel falls back to 0.
        DeviceItem displayDevice = this.deviceItem;
        int displayChannel = this.channelIndex;
        if (this.deviceItem.isGroup() || this.deviceItem.device_type == 0)
        {
            DeviceItem current = getCurrentDevice();
            displayDevice = getHubDevice(current);
            displayChannel = getHubChannelId(current);
            if (displayDevice == null || displayChannel == -1)
            {
                displayDevice = current;
                displayChannel = 0;
            }
        }
        final Intent intent = new Intent(activity, PlayBackDateSelectActivity.class);
        intent.putExtra("device_item", displayDevice);
        intent.putExtra("extra_device_time", time);
        intent.putExtra("extra_date_list", (Serializable) dateList);
        intent.putExtra("extra_curr_time", selectedTime != null ? selectedTime : time);
        intent.putExtra("extra_channel", displayChannel);
        // Request code 1 is the one matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or data-less results are ignored.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            switch (requestCode)
            {
                case 1:
                    // The stream is stopped and restarted before the extras are read; when a
                    // result date is present, playAt stops it again and starts from the new day.
                    DevicePlayer player = (DevicePlayer) getPlayer();
                    if (player != null)
                    {
                        player.stop();
                        startStream();
                    }
                    if (data.hasExtra("extra_date_list"))
                    {
                        dateList = (List<SimpleDate>) data.getSerializableExtra("extra_date_list");
                    }
                    if (data.hasExtra("extra_result_date"))
                    {
                        SimpleDate outPut = (SimpleDate) data.getSerializableExtra("extra_result_date");
                        playAt(outPut, true, -1);
                    }
                    break;
            }
        }
    }

    private void playAt(final SimpleDate selectedTime, final boolean isTips, final long naviTime)
    {
        setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_START_PLAY);
        // Stored before the query so the callback can tell whether its result is still current.
        this.selectedTime = selectedTime;
        DevicePlayer player = (DevicePlayer) getPlayer();
        player.stop();
        // Clears the previous day's sections while the new list is loading.
        portTimeView.setSectionByOfftime(null);
        landTimeView.setSectionByOfftime(null);
        portTimeView.setTimeRange(selectedTime, selectedTime.getEndMillis(), selectedTime.getBeginMillis());
        landTimeView.setTimeRange(selectedTime, selectedTime.getEndMillis(), selectedTime.getBeginMillis());
        player.queryRecordList(selectedTime, new DevicePlayer.RecordListCallback()
        {

            @Override
            public void onList(SimpleDate queryDate, List<LocalRecordSlice> slices, long timeOffset, String content)
            {
                // compare against the latest selection so stale results are rejected
                SimpleDate timeOffDate = LocalPlaybackFragment.this.selectedTime;
                // A later playAt replaces the field, so the callback of an earlier selection
                // returns here without touching the views.
                if (!timeOffDate.equals(selectedTime))
                {
                    return;
                }
                // -1 means choose the start automatically; a value of 0 or more is used as given.
                long finalTimeOffset = naviTime;
                if (timeOffDate.equals(queryDate) && slices != null)
                {
                    if (!slices.isEmpty() && finalTimeOffset < 0)
                    {
                        // Keeps the smallest start, clamped at 0; starts 7,200,000 then 3,600,000
                        // give 7,200,000 after the first slice and 3,600,000 after the second.
                        for (LocalRecordSlice slice : slices)
                        {
                            if (finalTimeOffset < 0 || slice.getStartTime() < finalTimeOffset)
                            {
                                finalTimeOffset = Math.max(slice.getStartTime(), 0);
                            }
                        }
                    }
                    else if (isTips)
                    {
                        // Reached when the list is empty or naviTime was given, and only when
                        // isTips is set.
                        setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_NO_RECORD);
                    }
                }
                else
                {
                    // A mismatched query date or a null list lands here; the offset stays
                    // naviTime, so with -1 nothing is played.
                    setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_GET_RECORD_FAILED);
                }

                // Sections are drawn on both timelines whichever branch ran above.
                List<List<TimeSliceItem>> albums = Convertor.localToTime(slices, 0);
                portTimeView.setSectionByOfftime(albums);
                landTimeView.setSectionByOfftime(albums);

                if (0 <= finalTimeOffset)
                {
                    // The offset is relative to the timeline's begin time; 3,600,000 puts playback
                    // one hour into the day.
                    long millis = finalTimeOffset + portTimeView.getTimeAxisView().getBeginTime();
                    portTimeView.scrollToTime(millis);
                    landTimeView.scrollToTime(millis);
                    seekTo(millis);
                    startStream();
                    // Cleared once playback has been started from a chosen point.
                    needRestart = false;
                }
            }
        });
    }

    @Override
    protected boolean isStatusIgnored(PlayerStatusListener.PlayerStatus status)
    {
        // Pause and resume statuses are ignored while a blocking status such as offline, no record
        // or permission limited is shown, so they do not overwrite it.
        return (status == PlayerStatusListener.PlayerStatus.STATUS_PAUSE_PLAYING || status == PlayerStatusListener.PlayerStatus.STATUS_RESUME_PLAYING) &&
                (playStatus == PlayerStatusListener.PlayerStatus.STATUS_NOT_SUB_CLOUD_SERVICE ||
                        playStatus == PlayerStatusListener.PlayerStatus.STATUS_PERMISSION_LIMITED ||
                        playStatus == PlayerStatusListener.PlayerStatus.STATUS_NO_RECORD_CLOUD ||
                        playStatus == PlayerStatusListener.PlayerStatus.STATUS_NO_RECORD_CLOUD_NOW ||
                        playStatus == PlayerStatusListener.PlayerStatus.STATUS_OFFLINE);
    }


    @Override
    protected void seekTo(long time)
    {
        DevicePlayer player = (DevicePlayer) getPlayer();
        // time is an absolute millis value, as built in playAt from the timeline's begin time.
        player.seek(time);
    }

    @Override
    public void setDate(SimpleDate selectDate)
    {
    }

    public boolean isTimeInDateList()
    {
        // Only the first and last entries are compared; with no list, an empty list or no
        // selection the result is true.
        if (dateList != null && selectedTime != null && dateList.size() != 0)
        {
            SimpleDate startDate = dateList.get(0);
            SimpleDate selectDate = selectedTime;
            SimpleDate endDate = dateList.get(dateList.size() - 1);
            int startCompareValue = selectDate.compareTo(startDate);
            int endCompareValue = selectDate.compareTo(endDate);
            if (startCompareValue < 0)
            {
                return false;
            }
            else if (endCompareValue > 0)
            {
                return false;
            }
        }
        return true;
    }
}
