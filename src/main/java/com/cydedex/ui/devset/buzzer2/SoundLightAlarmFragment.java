/*
 * Sound-and-light alarm screen: two tabs, one holding a BuzzerFragment and one a
 * DoorChimeFragment, built from the same device and access items. The pages array and the titles
 * from getTitles are matched by index. An options-menu action with id 5 opens AccessDetailFragment
 * for the same pair. setHasOptionsMenu in onCreate is what lets onCreateOptionsMenu add that
 * action.
 */
package com.cydedex.ui.devset.buzzer2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.FragmentTabAdapter;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;
import com.cydedex.ui.devset.access.AccessDetailFragment;

public class SoundLightAlarmFragment extends SwipeBackFragment
{
    private View rootView;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private DeviceItem device;
    private AccessItem access;
    private Fragment[]pages;

    public static SoundLightAlarmFragment newInstance(DeviceItem device, AccessItem access)
    {
        SoundLightAlarmFragment fragment = new SoundLightAlarmFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        bundle.putSerializable("access_item", access);

        fragment.setArguments(bundle);

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked, and the settings action never
        // appears.
        setHasOptionsMenu(true);
        // Keys match those written by newInstance; the items are read before initViews, which
        // passes them to both pages.
        device = (DeviceItem) getSerializableArg("device_item");
        access = (AccessItem) getSerializableArg("access_item");
    }
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_tab_viewpager, null);
        return rootView;
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.sound_light_alarm);
        // Both pages receive the same device and access; index 0 is the alarm page and index 1 the
        // door chime page, in the same order as getTitles.
        pages=new Fragment[]{BuzzerFragment.newInstance(device,access),
        DoorChimeFragment.newInstance(device,access)};
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        viewPager=(ViewPager)rootView.findViewById(R.id.view_pager);
        // The child fragment manager nests the pages inside this fragment rather than in the
        // activity.
        viewPager.setAdapter(new FragmentTabAdapter(getChildFragmentManager()) {
            @Override
            public Fragment[] getFragments() {
                return pages;
            }

            @Override
            public CharSequence[] getTitles() {
                // The titles must stay in the same order and count as the pages array, since tabs
                // and pages are paired by index.
                return new CharSequence[]{
                        getResources().getString(R.string.sound_light_setting_alarm_title),
                        getResources().getString(R.string.sound_light_setting_door_chime_title),
                 };
            }
        });
        // Connects the tab strip to the pager so tab titles and page changes stay in step.
        tabStrip.setViewPager(viewPager);

    }

    @Override
    protected void initData(Bundle bundle) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Id 5 is the one given to the settings action in onCreateOptionsMenu; selecting it
            // opens AccessDetailFragment for the same device and access.
            case 5:
                startFragment(AccessDetailFragment.newInstance(device, access));
                result = true;
                break;


            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the settings action with id 5, which onOptionsItemSelected matches, always shown as
        // an icon in the action bar.
        menu.add(0, 5, 0, getString(R.string.txt_title_device_setting_general))
                .setIcon(R.drawable.menu_icon_setting)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
