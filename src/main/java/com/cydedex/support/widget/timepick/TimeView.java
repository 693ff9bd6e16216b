package com.cydedex.support.widget.timepick;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A minute picker put into the given container. Its wheel pv_time holds the minutes 1 to the
 * maximum (240 unless given), or whatever list the caller sets on it; the picked value is the
 * 1-based position on the wheel, which for the minute list is the number of minutes.
 */
public class TimeView {

    public interface OnMinSelectListener {
        void onMinSelect(int position);
    }

    private static final int DEFAULT_MAX_MINUTES = 240;

    public PickerView pv_time;

    private OnMinSelectListener minSelectListener;

    public TimeView(Context context, RelativeLayout container) {
        this(context, container, DEFAULT_MAX_MINUTES);
    }

    /**
     * maxMinutes is the last minute on the wheel.
     */
    public TimeView(Context context, RelativeLayout container, int maxMinutes) {
        this(context, container, false);
        setMinutes(Math.max(1, maxMinutes));
    }

    /**
     * With fillMinutes false the wheel starts empty, for a caller that sets its own list on
     * pv_time.
     */
    public TimeView(Context context, RelativeLayout container, boolean fillMinutes) {
        pv_time = new PickerView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(pv_time, params);
        pv_time.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(View view, String text) {
                if (minSelectListener != null) {
                    minSelectListener.onMinSelect(getCurrentMin());
                }
            }
        });
        if (fillMinutes) {
            setMinutes(DEFAULT_MAX_MINUTES);
        }
    }

    private void setMinutes(int maxMinutes) {
        List<String> minutes = new ArrayList<>();
        for (int i = 1; i <= maxMinutes; i++) {
            minutes.add(String.valueOf(i));
        }
        pv_time.setData(minutes);
    }

    /**
     * Selects the 1-based position, e.g. 30 selects 30 minutes; values past the end of the
     * wheel are ignored.
     */
    public void setDefaultValue(int value) {
        pv_time.setSelected(value - 1);
    }

    public int getCurrentMin() {
        return pv_time.getSelected() + 1;
    }

    public void setOnMinSelectListener(OnMinSelectListener listener) {
        this.minSelectListener = listener;
    }
}
