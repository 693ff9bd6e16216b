/*
 * Shows a swipeable brand introduction made of IntroduceFragment pages with a row of dot
 * indicators. On creation it wires a FragmentStatePagerAdapter to the ViewPager. It then builds
 * one IntroduceItem per page from indexed string resources and adds the indicator dots. Finally it
 * refreshes the adapter, so the item map must be filled before notifyDataSetChanged. Page changes
 * move the selected dot, and the back key does nothing, so the activity is left through the last
 * page's button.
 */
package com.cydedex.ui.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.IntroduceItem;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 显示引导界面，提供品牌、功能介绍
 *
 */
public class IntroduceActivity extends BaseActivity implements ViewPager.OnPageChangeListener{
    private ViewPager viewPager;
    /**
     * The default of 3 stays in place when none of the brand checks below match.
     */
    private int pageCount = 3;

    /**
     * Keyed by page index from 0 to pageCount - 1, which is also the pager position.
     */
    private HashMap<Integer, IntroduceItem> introduceItems;

    private ArrayList<ImageView> indicators;

    private LinearLayout indicatorContainer;
    private IntroducePagerAdapter pagerAdapter;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_introduce);

        mImmersionBar.statusBarDarkFont(true, 0.2f).init();

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        indicatorContainer = (LinearLayout) findViewById(R.id.ll_indicator_container);

        pagerAdapter = new IntroducePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(this);

        // The adapter is already attached and reports 0 pages until this fills the map and
        // notifies it.
        loadIntroduceItems();
    }

    private void loadIntroduceItems(){
        introduceItems = new HashMap<>();

        if (BrandConfig.isMainBrand()){
            pageCount = 3;
        }else if (BrandConfig.isAltBrand()) {
            pageCount = 3;
        }else if (BrandConfig.isOemBrand()) {
            pageCount = 4;
        }else if (BrandConfig.isPartnerBrand()) {
            pageCount = 4;
        }

        for (int i = 0; i < pageCount; i++) {
            // Resource names come from the index; for example, page 2 reads introduce_2_title and
            // introduce_2_desc. Image type 0 with the URL "introduce_2" makes the fragment treat
            // that name as a local drawable.
            introduceItems.put(i, new IntroduceItem(i, ResourceHelper.getString(ResourceHelper.getStringResId("introduce_" + i + "_title")),
                    ResourceHelper.getString(ResourceHelper.getStringResId("introduce_" + i + "_desc")),
                    0,
                    "introduce_" + i));
        }

        // A single page gets no dots; indicators then stays null, and selectIndicator does
        // nothing.
        if (pageCount > 1) {
            for (int i = 0; i < pageCount; i++) {
                ImageView item = new ImageView(this);
                item.setImageResource(R.drawable.introduce_indicator_accent);
                item.setPadding(getResources().getDimensionPixelOffset(R.dimen.x6), 0, getResources().getDimensionPixelOffset(R.dimen.x6), 0);
                indicatorContainer.addView(item, i);
                if (indicators == null) {
                    indicators = new ArrayList<>();
                }
                indicators.add(item);
            }
        }

        // Needed so the pager re-reads getCount now that the map is filled.
        pagerAdapter.notifyDataSetChanged();
        selectIndicator(0);
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }


    private class IntroducePagerAdapter extends FragmentStatePagerAdapter {
        public IntroducePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Marks the final page, for example position 3 when there are 4 pages, so only that
            // fragment shows the enter button.
            return introduceItems != null ? IntroduceFragment.newInstance(introduceItems.get(position), position == introduceItems.size() - 1) : null;
        }

        @Override
        public int getCount() {
            return introduceItems != null ? introduceItems.size() : 0;
        }
    }

    /**
     * Left empty so the back key cannot skip the introduction.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Clears every dot and then selects one, so exactly one dot is highlighted; the index must be
     * within the dot list.
     */
    private void selectIndicator(int index) {
        if (indicators != null) {
            for (int i = 0; i < indicators.size(); i++) {
                indicators.get(i).setSelected(false);
            }

            indicators.get(index).setSelected(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Logger.debug("state = " + state);
    }
}
