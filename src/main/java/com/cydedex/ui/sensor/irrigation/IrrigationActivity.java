/*
 * Hosts the irrigation screens for one device. Three tabs switch among four fragments in the
 * fragments array: index 0 is watering, 1 the schedule list, 2 the schedule calendar and 3
 * history. showFragment hides the fragment at currentIndex before showing or adding the next one,
 * tagging each with its index so that a recreated activity can find it again. currentMode picks
 * the action bar title and which option items onPrepareOptionsMenu makes visible, and setMode
 * refreshes both. The static listMode remembers whether the schedule tab last used the list or the
 * calendar, so later visits to that tab reopen the same view, even in a new instance within the
 * same process.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.widget.itemview.RadioItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.fragment.FragmentHostActivity;

/**
 *Irrigation 主界面 Activity
 */

public class IrrigationActivity extends FragmentHostActivity implements View.OnClickListener {

    private DeviceItem deviceItem;

    private AccessItem accessItem;

    private RadioItemView waterTab;

    private RadioItemView scheduleTab;

    private RadioItemView historyTab;

    /**
     * -1 means no fragment has been shown yet, so showFragment has nothing to hide.
     */
    private int currentIndex = -1;

    private Fragment[] fragments;

    /**
     * The fragment's index is appended to form its fragment manager tag, such as
     * irrigation_fragment_2.
     */
    private static final String FRAGMENT_TAG_PREFIX = "irrigation_fragment_";

    /**
     * Starting value from the intent, passed to showFragment, selectTab and setMode alike.
     */
    private int fragmentType = 0;

    /**
     * 0 watering, 1 schedule list, 2 calendar, 3 history; it decides which option items are
     * visible.
     */
    private int currentMode = 0;

    // schedule view last chosen from the menu: 1 = list, 2 = calendar
    private static int listMode = 1;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        super.initViewsAndEvents(savedInstanceState);
        setContentView(R.layout.fragment_irrigation);
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        accessItem = (AccessItem) getSerializeFromExtra("extra_access_item");
        fragmentType = getIntFromExtra("extra_type", 0);
        waterTab = (RadioItemView) findViewById(R.id.riv_water);
        scheduleTab = (RadioItemView) findViewById(R.id.riv_schedule);
        historyTab = (RadioItemView) findViewById(R.id.riv_history);
        // New fragment instances are built on every creation; the loop below swaps in any that the
        // fragment manager restored.
        fragments = new Fragment[]{
                IrrigationWateringFragment.newInstance(deviceItem, accessItem),
                ScheduleListFragment.newInstance(deviceItem, accessItem),
                IrrigationCalendarFragment.newInstance(deviceItem, accessItem),
                IrrigationHistoryFragment.newInstance(deviceItem, accessItem)
        };
        FragmentTransaction restoredTransaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            // After recreation the fragment manager has already re-added the tagged fragments.
            // They replace the new instances so that showFragment's isAdded check shows them
            // instead of adding duplicates, and they are hidden so only the chosen one stays
            // visible.
            Fragment restored = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PREFIX + i);
            if (restored != null) {
                fragments[i] = restored;
                restoredTransaction.hide(restored);
            }
        }
        restoredTransaction.commit();
        // currentIndex is still -1 here, so nothing is hidden before the starting fragment
        // appears.
        showFragment(fragmentType);
        getSupportActionBar().setTitle(R.string.title_irrigation_water);
        waterTab.setOnClickListener(this);
        scheduleTab.setOnClickListener(this);
        historyTab.setOnClickListener(this);
        selectTab(fragmentType);
        setMode(fragmentType);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.riv_water:
                selectTab(0);
                showFragment(0);
                getSupportActionBar().setTitle(R.string.title_irrigation_water);
                setMode(0);
                break;
            case R.id.riv_schedule:
                // A repeat tap on the selected schedule tab does nothing. Otherwise the tab opens
                // whichever schedule view listMode holds, list (1) or calendar (2).
                if (!scheduleTab.isSelected()) {
                    selectTab(1);
                    showFragment(listMode);
                    getSupportActionBar().setTitle(R.string.title_irrigation_schedule);
                    setMode(listMode);
                }
                break;
            case R.id.riv_history:
                // History is tab 2 but fragment 3, because the schedule tab covers fragments 1 and
                // 2.
                selectTab(2);
                showFragment(3);
                getSupportActionBar().setTitle(R.string.title_irrigation_history);
                setMode(3);
                break;
            default:
                break;
        }
    }

    /**
     * Example: with fragment 1 shown, showFragment(3) hides fragment 1, then adds fragment 3 under
     * the tag irrigation_fragment_3 on its first use, or shows it later, and sets currentIndex to
     * 3. newIndex must be between 0 and 3.
     */
    public void showFragment(int newIndex) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (currentIndex != -1) {
            fragmentTransaction.hide(fragments[currentIndex]);
        }
        Fragment newFragment = fragments[newIndex];
        if (!newFragment.isAdded()) {
            fragmentTransaction.add(R.id.main_activity_content, newFragment, FRAGMENT_TAG_PREFIX + newIndex).commit();
        } else {
            fragmentTransaction.show(newFragment).commit();
        }
        currentIndex = newIndex;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_irrigation_group, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Launches StandardActivity in a new task, passing the settings fragment class under
            // extra_fragment along with the device and access items.
            case R.id.option_setting:
                currentMode = 0;
                Intent intent = new Intent(mContext, StandardActivity.class);
                intent.putExtra("extra_fragment", IrrigationSettingsFragment.class);
                intent.putExtra("device_item", deviceItem);
                intent.putExtra("access_item", accessItem);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;
            // Switching to the calendar stores mode 2 in listMode as well, so the schedule tab
            // reopens the calendar later.
            case R.id.option_cal:
                currentMode = 2;
                listMode = currentMode;
                setMode(listMode);
                showFragment(currentMode);
                break;
            // The mirror of the calendar case: list mode 1 is stored and fragment 1 is shown.
            case R.id.option_list:
                currentMode = 1;
                listMode = currentMode;
                setMode(listMode);
                showFragment(currentMode);
                break;
            case R.id.option_history:
                // Instead of switching fragments, this posts an EventMessage with code 28 on
                // PermissionEventBus.
                currentMode = 3;
                PermissionEventBus.post(new EventMessage(28));
                break;
            default:
                // Items not handled here go to the superclass; handled ones return true below.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Clears all three tabs before selecting one, so an index outside 0 to 2 leaves none selected.
     */
    private void selectTab(int index) {
        waterTab.setSelected(false);
        scheduleTab.setSelected(false);
        historyTab.setSelected(false);
        switch (index) {
            case 0:
                waterTab.setSelected(true);
                break;
            case 1:
                scheduleTab.setSelected(true);
                break;
            case 2:
                historyTab.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Runs again after each supportInvalidateOptionsMenu in setMode. Each known mode shows exactly
     * one item and hides option_statis: list mode offers the calendar item and calendar mode
     * offers the list item, so the menu switches to the other schedule view. Other modes leave
     * visibility as it is.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem setting = menu.findItem(R.id.option_setting);
        MenuItem list = menu.findItem(R.id.option_list);
        MenuItem cal = menu.findItem(R.id.option_cal);
        MenuItem history = menu.findItem(R.id.option_history);
        MenuItem statis = menu.findItem(R.id.option_statis);
        switch (currentMode) {
            case 0:
                setting.setVisible(true);
                cal.setVisible(false);
                list.setVisible(false);
                history.setVisible(false);
                statis.setVisible(false);
                break;
            case 1:
                setting.setVisible(false);
                cal.setVisible(true);
                list.setVisible(false);
                history.setVisible(false);
                statis.setVisible(false);
                break;
            case 2:
                setting.setVisible(false);
                cal.setVisible(false);
                list.setVisible(true);
                history.setVisible(false);
                statis.setVisible(false);
                break;
            case 3:
                setting.setVisible(false);
                cal.setVisible(false);
                list.setVisible(false);
                history.setVisible(true);
                statis.setVisible(false);
                break;
            default:
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Modes 1 and 2 share the schedule title. The invalidate call at the end makes the framework
     * call onPrepareOptionsMenu again, so the visible option items follow the new mode.
     */
    public void setMode(int mode) {
        currentMode = mode;
        switch (mode) {
            case 1:
                getSupportActionBar().setTitle(R.string.title_irrigation_schedule);
                break;
            case 2:
                getSupportActionBar().setTitle(R.string.title_irrigation_schedule);
                break;
            case 0:
                getSupportActionBar().setTitle(R.string.title_irrigation_water);
                break;
            case 3:
                getSupportActionBar().setTitle(R.string.title_irrigation_history);
                break;
            default:
                break;
        }

        supportInvalidateOptionsMenu();
    }
}
