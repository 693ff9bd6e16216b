/*
 * Thermostat settings screen that reads the device id, device type and a small-thermostat flag
 * from the launching intent, then shows two swipeable pages under a tab strip: a home page and a
 * room page. When the flag is set, the screen opens on the room page. Hosted fragments can read
 * the device id and type through the public getters. Each time the screen stops, it posts an event
 * with code 20 and no payload on the permission event bus.
 */
package com.cydedex.ui.sensor.thermostat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.widget.pageslidetabview.LazyPagerSlidingTabStrip;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;

/**
 * thermostat设置页
 */
public class ThermostatActivity extends BaseActivity {

    private LazyViewPager viewPager;
    private LazyPagerSlidingTabStrip tabStrip;
    private int deviceType;
    private String deviceId;
    private boolean smallThermostat = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PermissionEventBus.post(new EventMessage(20, null));
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_item_thermostat);
        setContentView(R.layout.activity_thermostat);
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("extra_device_id");
        // Holds -1 when the launching intent carries no device type.
        deviceType = intent.getIntExtra("extra_device_type", -1);
        smallThermostat = intent.getBooleanExtra("extra_is_thermostat_small", false);
        // Must run after the extras are read, because initTabs picks the starting page from
        // smallThermostat.
        initTabs();
    }

    private void initTabs() {
        viewPager = (LazyViewPager) findViewById(R.id.view_pager);
        tabStrip = (LazyPagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager.setAdapter(new LazyBaseViewPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // The page count is fixed at two; getItem and getPageTitle both map position 1 to
                // the room page and every other position to the home page.
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment;
                if (position == 1) {
                    fragment = new RoomFragment();
                } else {
                    fragment = new HomeFragment();
                }
                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                String title;
                if (position == 1) {
                    title = getString(R.string.thermostat_activity_tab_room);
                } else {
                    title = getString(R.string.thermostat_activity_tab_home);
                }
                return title;
            }
        });
        tabStrip.setViewPager(viewPager);
        // Pager and tab strip get the same index so the highlighted tab matches the visible page;
        // for example, a true extra selects index 1 (room) and a missing extra selects index 0
        // (home).
        if (smallThermostat) {
            viewPager.setCurrentItem(1);
            tabStrip.setDefaultSelectedItem(1);
        } else {
            viewPager.setCurrentItem(0);
            tabStrip.setDefaultSelectedItem(0);
        }
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getDeviceId2() {
        return deviceId;
    }
}
