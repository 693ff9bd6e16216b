/*
 * Shows one thermostat, taken from the device_item extra, as two ViewPager pages: the home
 * fragment at position 0 and the room fragment at position 1. Two CheckBoxes act as tabs and are
 * kept in step with the pager in both directions, by clicks and by swipes. The work mode (0 to 3,
 * commented as auto, cool, hot and off) picks the root background color and the text color of the
 * checked tab; it starts from the device and later changes through event 406. A settings menu item
 * opens StandardActivity with ThermostatSettingFragment, passing the DeviceItem that event 8 may
 * have replaced in the meantime.
 */
package com.cydedex.thermostat.mainpage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.thermostat.settings.ThermostatSettingFragment;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

public class ThermostatHomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager viewPager;

    private CheckBox leftCheckBox;// 第一个tab标签
    private CheckBox rightCheckBox;// 第二个tab标签

    private LinearLayout rootLayout;

    private ThermostatHomeFragment homeFragment;
    private ThermostatRoomFragment roomFragment;
    private DeviceItem deviceItem;

    /**
     * The adapter keeps this same list, so its order defines pager positions 0 and 1, and the tab
     * code below relies on those positions.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * Mode code used by both setWorkMode and updateTabColors; values outside 0 to 3 leave the
     * background and tab colors unchanged.
     */
    private int workMode;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // The layout is set before any findViewById call, since every view lookup below depends on
        // it.
        setContentView(R.layout.activity_thermostat_home);

        setTitle(R.string.txt_title_thermostat);

        // The extra is used without a null check; work_mode is read from it further down.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        leftCheckBox = (CheckBox) findViewById(R.id.mCb_left);
        rightCheckBox = (CheckBox) findViewById(R.id.mCb_right);

        leftCheckBox.setOnClickListener(this);
        rightCheckBox.setOnClickListener(this);

        homeFragment = ThermostatHomeFragment.newInstance(deviceItem);
        roomFragment = ThermostatRoomFragment.newInstance(deviceItem);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        fragments.add(homeFragment);
        fragments.add(roomFragment);
        viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager(), fragments));

        viewPager.setOnPageChangeListener(this);

        // rootLayout has to be found before setWorkMode, which paints it, runs two lines below.
        rootLayout = (LinearLayout) findViewById(R.id.mRoot);

        workMode = deviceItem.work_mode;
        // This also calls updateTabColors, which does nothing unless exactly one tab is already
        // checked by the layout.
        setWorkMode(workMode);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps exactly one tab checked after a swipe, then recolors the tabs using the new
        // states.
        leftCheckBox.setChecked(position == 0);
        rightCheckBox.setChecked(position == 1);
        updateTabColors();
    }

    @Override
    public void onClick(View view) {
        // By this point the clicked CheckBox has already toggled itself, so the two states often
        // match and this call changes nothing. When the page really changes, setCurrentItem
        // triggers onPageSelected, which recolors after the states below are set.
        updateTabColors();

        switch (view.getId()) {
            case R.id.mCb_right: {
                leftCheckBox.setChecked(false);
                rightCheckBox.setChecked(true);
                viewPager.setCurrentItem(1);
                break;
            }
            case R.id.mCb_left: {
                leftCheckBox.setChecked(true);
                rightCheckBox.setChecked(false);
                viewPager.setCurrentItem(0);
                break;
            }
        }
    }

    /**
     * Recolors only when exactly one tab is checked: the checked tab takes the current mode color
     * and the other turns white. For example, with workMode 1 and the right tab checked, the right
     * text gets the cool color and the left text gets white.
     */
    public void updateTabColors() {
        if (leftCheckBox.isChecked() != rightCheckBox.isChecked()) {
            switch (workMode) {
                case 0: {// auto
                    leftCheckBox.setTextColor(leftCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_auto) : getResources()
                            .getColor(R.color.white));
                    rightCheckBox.setTextColor(rightCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_auto) : getResources()
                            .getColor(R.color.white));
                    break;
                }
                case 1: {// cool
                    leftCheckBox.setTextColor(leftCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_cool) : getResources()
                            .getColor(R.color.white));
                    rightCheckBox.setTextColor(rightCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_cool) : getResources()
                            .getColor(R.color.white));
                    break;
                }
                case 2: {// hot
                    leftCheckBox.setTextColor(leftCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_hot) : getResources()
                            .getColor(R.color.white));
                    rightCheckBox.setTextColor(rightCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_hot) : getResources()
                            .getColor(R.color.white));
                    break;
                }
                case 3: {// off
                    leftCheckBox.setTextColor(leftCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_off) : getResources()
                            .getColor(R.color.white));
                    rightCheckBox.setTextColor(rightCheckBox.isChecked() ? getResources().getColor(R.color.bg_color_thermostat_mode_off) : getResources()
                            .getColor(R.color.white));
                    break;
                }
            }
        }
    }

    /**
     * Serves the prebuilt fragment instances by index instead of creating new ones.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public HomePagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int index) {
            return fragments.get(index);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 16 equals Menu.FIRST + 15 (Menu.FIRST is 1), which is the id
        // onOptionsItemSelected tests for.
        MenuItem item = menu.add(0, 16, 0, "");
        item.setIcon(R.drawable.menu_icon_setting_white);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet;
        if (item.getItemId() == Menu.FIRST + 15) {
            bRet = true;
            // Passes the activity's current deviceItem, which event 8 may have replaced since the
            // activity started.
            Intent intent = new Intent(mContext, StandardActivity.class);
            intent.putExtra("device_item", deviceItem);
            intent.putExtra("extra_fragment", ThermostatSettingFragment.class);
            startActivity(intent);
        } else {
            // Every other menu item, including the home button, closes the activity.
            finish();
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    /**
     * Stores the mode before painting, so updateTabColors below uses the new value. An unknown
     * mode keeps the old background but is still stored.
     */
    public void setWorkMode(int workMode) {
        this.workMode = workMode;

        switch (workMode) {
            case 0: {// auto
                rootLayout.setBackgroundColor(ResourceHelper.getColor(R.color.bg_color_thermostat_mode_auto));
                break;
            }
            case 1: {// cool
                rootLayout.setBackgroundColor(ResourceHelper.getColor(R.color.bg_color_thermostat_mode_cool));
                break;
            }
            case 2: {// hot
                rootLayout.setBackgroundColor(ResourceHelper.getColor(R.color.bg_color_thermostat_mode_hot));
                break;
            }
            case 3: {// off
                rootLayout.setBackgroundColor(ResourceHelper.getColor(R.color.bg_color_thermostat_mode_off));
                break;
            }
            default:
                break;
        }

        updateTabColors();
    }

    @Override
    protected boolean isBindEventBusHere() {
        // Subscribes this activity to bus messages, so that onEventComming is called for them.
        return true;
    }

    @Override
    protected void onEventComming(EventMessage eventMessage) {
        super.onEventComming(eventMessage);

        // Event 8 with an object replaces the held device, and this change does not reach the
        // fragments already created. Event 406 carries the new work mode in arg1.
        if (eventMessage.what == 8 && eventMessage.obj != null) {
            deviceItem = (DeviceItem) eventMessage.obj;
        } else if (eventMessage.what == 406/*模式改变*/) {
            setWorkMode(eventMessage.arg1);
        }
    }
}
