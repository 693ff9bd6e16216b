package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.common.SimpleDate;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.ui.media.callback.PlayerStatusListener.PlayerStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Plays the clip of one alert (play type 5). The time axis shows the alert's day in device time,
 * and the clip starts at the alert time, or at the time last dragged to on the axis.
 */
@SuppressLint("ValidFragment")
public class PlaybackCapable extends AbstractCameraPlayFragment {

    public static PlaybackCapable newInstance(DeviceItem deviceItem) {
        PlaybackCapable fragment = new PlaybackCapable();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.media_fragment_play_local, container, false);
    }

    @Override
    public void setSelectedDate(SimpleDate date) {
        portTimeView.setTimeRange(date, date.getEndMillis(), date.getBeginMillis());
        landTimeView.setTimeRange(date, date.getEndMillis(), date.getBeginMillis());
    }

    /**
     * The clip belongs to one day, so another day only moves the axis there.
     */
    @Override
    protected void onDateSelected(SimpleDate date) {
        setSelectedDate(date);
    }

    /**
     * The alert player takes its start as a time of day, for example "17:23:45".
     */
    @Override
    protected void seekTo(long time) {
        AlertPlayer player = (AlertPlayer) videoPlayer;
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        format.setTimeZone(new SimpleTimeZone(0, "GMT"));
        player.stop();
        player.startAlert(format.format(new Date(time)));
    }

    /**
     * Pause and resume are ignored while a blocking state such as offline or permission-limited
     * is shown.
     */
    @Override
    protected boolean isStatusIgnored(PlayerStatus ps) {
        return (ps == PlayerStatus.STATUS_PAUSE_PLAYING || ps == PlayerStatus.STATUS_RESUME_PLAYING)
                && (status == PlayerStatus.STATUS_PERMISSION_LIMITED
                || status == PlayerStatus.STATUS_NO_RECORD
                || status == PlayerStatus.STATUS_OFFLINE);
    }

    /**
     * Without an alert there is no clip; otherwise the viewer needs the playback permission.
     */
    @Override
    protected boolean prepareDevice(boolean refresh) {
        if (alertItem == null) {
            setStatus(PlayerStatus.STATUS_NO_RECORD);
            return false;
        }
        return hasPlaybackPermission();
    }

    /**
     * create_time is in seconds. The axis runs in device time, so the device offset is added to
     * the alert time; a time dragged to on the axis (seekTime) wins over it.
     */
    @Override
    protected void initPlayData() {
        long offset = getCurrentDevice().offset_seconds * 1000L;
        long millis = seekTime > 0 ? seekTime + offset : alertItem.create_time * 1000L + offset;
        setSelectedDate(new SimpleDate(millis, new SimpleTimeZone(0, "GMT")));
        portTimeView.scrollToTime(millis);
        landTimeView.scrollToTime(millis);
        setStatus(PlayerStatus.STATUS_START_PLAY);
        seekTo(millis);
    }
}
