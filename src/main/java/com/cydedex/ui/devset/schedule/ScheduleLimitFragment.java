/*
 * Shows a device's notification schedule day by day and allows only deleting it. The parent's
 * controls are disabled or hidden, and each day row draws only notification slices. Per-day delete
 * buttons and a clear-all button set a day's entry to null. A flag records whether anything was
 * deleted, so the host saves the modified list only when it changed.
 */
package com.cydedex.ui.devset.schedule;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.support.widget.timeview.TimeSliceView;

import java.util.List;

@SuppressLint("ValidFragment")
public class ScheduleLimitFragment extends ScheduleSetFragment {

    private boolean slicesChanged = false;

    public static ScheduleLimitFragment newInstance(int type, DeviceItem deviceItem) {
        ScheduleLimitFragment fragment = new ScheduleLimitFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

	@Override
	protected void initViews() {
		super.initViews();
		// The clear-all button is made visible only in this subclass.
		clearAllButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void initData(Bundle savedInstanceState) {
		super.initData(savedInstanceState);
		refreshSlices();
	}

    @Override
    protected void loadSchedules() {

        for (int i = 0; i < dayViews.length; i++) {
            View deleteView = getDeleteView(i);
            TimeSliceView sliceView = getDaySliceView(i);

            // Camera slices are cleared on every row, so only notification slices are drawn.
            sliceView.setCameraSlices(null);
            if (notificationSlices != null) {
                // Row i reads its list at nextDayIndex(i), not at i; the delete and clear-all
                // paths use the same mapping.
                List<TimeSliceItem> slices = notificationSlices.get(nextDayIndex(i));
                sliceView.setNotificationSlices(slices);
                if (TextUtil.isListEmpty(slices)) {
                    deleteView.setVisibility(View.INVISIBLE);
                } else {
                    deleteView.setVisibility(View.VISIBLE);
                    // Delete listeners are attached only to rows that have slices, and only when
                    // notificationSlices is non-null, which DeleteDayListener relies on.
                    deleteView.setOnClickListener(new DeleteDayListener(i));
                }
            } else {
                sliceView.setNotificationSlices(null);
                deleteView.setVisibility(View.INVISIBLE);
            }
        }

        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i=0; i< dayViews.length; i++) {
                    View deleteView = getDeleteView(i);
                    TimeSliceView sliceView = getDaySliceView(i);

                    if (notificationSlices != null && !TextUtil.isListEmpty(notificationSlices.get(nextDayIndex(i)))) {
                        deleteView.setVisibility(View.INVISIBLE);
                        // Setting the entry to null instead of removing it keeps the list's size,
                        // so every other day stays at its position.
                        notificationSlices.set(nextDayIndex(i), null);
                        sliceView.setNotificationSlices(null);
                        sliceView.invalidate();
                        // The flag is set only if a day actually held slices, so clearing an empty
                        // schedule leaves nothing to save.
                        slicesChanged = true;
                    }

                }
            }
        });
    }

    @Override
    protected void updateSwitchState() {
        notificationItem.setEnabled(false);
        notificationSwitch.setEnabled(false);
        addScheduleButton.setEnabled(false);
        colorTipsContainer.setEnabled(false);

        // Forces the switch on and hides the switch and the add button, so the schedule stays
        // shown and nothing can be added here.
        notificationSwitch.setSwitchState(1);
        scheduleContainer.setVisibility(View.VISIBLE);
        colorTipsContainer.setVisibility(View.VISIBLE);
        switchContainer.setVisibility(View.GONE);
        addScheduleButton.setVisibility(View.GONE);
    }

    protected View getDeleteView(int i) {
        return dayViews[i].findViewById(R.id.delete_day);
    }

    public List<List<TimeSliceItem>> getEditedSlices() {
        // Returns the same list that was edited in place, or null when no day was deleted.
        return slicesChanged ? notificationSlices : null;
    }

    class DeleteDayListener implements View.OnClickListener {
        public int dayIndex = 0;

        public DeleteDayListener(int index) {
            this.dayIndex = index;
        }

        @Override
        public void onClick(View v) {
            TimeSliceView sliceView = getDaySliceView(dayIndex);

            notificationSlices.set(nextDayIndex(dayIndex), null);
            sliceView.setNotificationSlices(null);
            sliceView.invalidate();
            v.setVisibility(View.INVISIBLE);
            slicesChanged = true;
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when no item has this id, so the menu must already contain it.
        MenuItem item = menu.findItem(Menu.FIRST + 1);
        item.setVisible(false);
    }
}
