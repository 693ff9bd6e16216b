/*
 * Base class for the temperature tabs. It holds the state its subclasses share: the device, query
 * start time, time offset, scroll position and last touch point. It also holds one static unit
 * choice used by every instance, and a link back to the host activity. onUnitChanged is an empty
 * hook that subclasses override to redraw when the unit flips.
 */
package com.cydedex.ui.sensor.temperature;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import android.graphics.Point;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;

public class BaseTempFragment extends SwipeBackFragment {
    public enum TemperatureUnit {
        DEGREE, FAHRENHEIT
    }

    // 当前使用的温度单位
    public static TemperatureUnit currentUnit = TemperatureUnit.FAHRENHEIT;
    protected DeviceItem deviceItem;
    protected long startTime;
    protected ImageView switchButton;
    protected TempRefreshListener listener = null;
    protected Point scrollPoint = new Point();
    protected float lastTouchX = 0;
    protected float lastTouchY = 0;
    protected int timeOffset = 0;

    public interface TempRefreshListener {
        public void refreshFragments();
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // The host activity must implement TempRefreshListener, or this cast throws
        // ClassCastException on attach.
        listener = (TempRefreshListener) act;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData(Bundle savedInstance) {

    }

    public void onUnitChanged() {

    }
}
