/*
 * Builds three PickerView wheels side by side in a horizontal LinearLayout that fills the
 * container. The select callback of each wheel reads the current index of all three, so the
 * listener gets a complete hour, minute and section set whichever wheel moved. The hour and minute
 * wheels keep PickerView's default looping and the section wheel does not. Values going in and out
 * are wheel indices, not the shown text.
 */
package com.cydedex.support.widget.timepick;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 12-hour time picker put into the given container: wheels for the hour (0-11, where 0 shows
 * as 12), the minute (0-59) and the section (0 AM, 1 PM). Every time a wheel comes to rest the
 * listener gets all three values.
 */
public class MultiTimeView {

    public interface OnSelectListener {
        void onDatePicked(int hour, int min, int section);
    }

    private final PickerView hourPicker;
    private final PickerView minutePicker;
    private final PickerView sectionPicker;
    private OnSelectListener selectListener;

    public MultiTimeView(Context context, RelativeLayout container) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(row, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // "12" sits at index 0, so indices 0 to 11 show 12, 01 to 11, which matches the 0-11 hour
        // that getSelected returns.
        List<String> hours = new ArrayList<>();
        hours.add("12");
        for (int i = 1; i < 12; i++) {
            hours.add(String.format("%02d", i));
        }
        List<String> minutes = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            minutes.add(String.format("%02d", i));
        }
        // The AM and PM labels come from the default locale, in the order DateFormatSymbols gives
        // them, so index 0 is AM and 1 is PM.
        List<String> sections = new ArrayList<>(Arrays.asList(DateFormatSymbols.getInstance().getAmPmStrings()));

        // The callback made in addPicker reads the three picker fields when it runs, not when it
        // is made; wheels fire only after a touch, by which time all three are assigned.
        hourPicker = addPicker(context, row, hours);
        minutePicker = addPicker(context, row, minutes);
        sectionPicker = addPicker(context, row, sections);
        // Keeps the two-item wheel from wrapping from PM back round to AM.
        sectionPicker.setRecycle(false);
    }

    private PickerView addPicker(Context context, LinearLayout row, List<String> data) {
        PickerView picker = new PickerView(context);
        picker.setData(data);
        picker.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(View view, String text) {
                if (selectListener != null) {
                    selectListener.onDatePicked(hourPicker.getSelected(), minutePicker.getSelected(),
                            sectionPicker.getSelected());
                }
            }
        });
        // Width 0 with weight 1 gives each of the three wheels an equal share of the row.
        row.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        return picker;
    }

    /**
     * Takes the wheel index 0-11, where 0 shows as 12; PickerView ignores indices out of range,
     * and setting a value does not call the listener.
     */
    public void setDefaultValue_hour(int hour) {
        hourPicker.setSelected(hour);
    }

    public void setDefaultValue_min(int min) {
        minutePicker.setSelected(min);
    }

    /**
     * 0 AM, 1 PM.
     */
    public void setDefaultValue_section(int section) {
        sectionPicker.setSelected(section);
    }

    public void setSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Keeps the scroll view from taking over while a finger is on one of the wheels.
     */
    public void disableParentScrollOnTouch(final ScrollView scrollView) {
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // Blocks interception for every action but UP and CANCEL, which give the gesture
                // back to the scroll view; returning false still lets the wheel's own onTouchEvent
                // handle the event.
                scrollView.requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP
                        && action != MotionEvent.ACTION_CANCEL);
                return false;
            }
        };
        hourPicker.setOnTouchListener(listener);
        minutePicker.setOnTouchListener(listener);
        sectionPicker.setOnTouchListener(listener);
    }
}
