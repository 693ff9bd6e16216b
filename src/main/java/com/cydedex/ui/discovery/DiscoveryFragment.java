/*
 * Shows a swipe-back screen with a tab strip over a ViewPager of up to three BrowserFragment web
 * pages: a cloud-service page, a public page and an activity page, whose URLs come from
 * HostConfig. initViews builds the pages from currentTab and the campaign settings, then the
 * titles, and gives both lists to one pager adapter. setCurrentTab and setCampaign take effect
 * only if they are called before initViews. initData may also cover the screen with a promotion
 * popup, which depends on a stored preference flag. The popup anchors to the container view that
 * initViews finds. Hiding or showing the fragment pauses or resumes the cloud page's WebView.
 */
package com.cydedex.ui.discovery;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.HostConfig;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.ArrayList;
import java.util.List;

/******************************************************************************
 * 描述
 *
 * 这个Fragment主要是发现频道的，他会加载含有三个tab的网页
 * 可设置当前tab的位置
 */

public class DiscoveryFragment extends SwipeBackFragment implements View.OnClickListener {

    private View container;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * These three titles fix how many tabs initViews adds by hand, whatever the number of pages in
     * fragmentList.
     */
    private String[] tabTitles = {"Cloud","Public","Deals"};
    private List<String> titleList = new ArrayList<>();
    /**
     * The adapter keeps this same list instance, so any refill by initFragments changes what the
     * pager shows.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    private DiscoveryPagerAdapter pagerAdapter;
    /**
     * Read by initFragments and initViews. Set it before the views are created, or it has no
     * effect on the initial page or the campaign URL.
     */
    private int currentTab = 0;
    private BrowserFragment cloudFragment;
    private BrowserFragment publicFragment;
    private BrowserFragment activityFragment;
    /**
     * When true, the UTM query built in initFragments goes only on the URL of the page at
     * currentTab.
     */
    private boolean campaignEnabled = false;
    private String campaign = "";
    private View closeButton;
    private SimpleDraweeView promotionImage;
    private PopupWindow promotionWindow;
    private String promotionUrl;
    private String promotionLink;
    private ViewGroup rootView6;




    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflates with no parent and keeps the root so it stays reachable as a ViewGroup.
        rootView6 = (ViewGroup) inflater.inflate(R.layout.fragment_new_discovery, null);
        return rootView6;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void setCurrentTab(int tab)
    {
        currentTab = tab;
    }

    /**
     * Stores the flag and the value that becomes utm_campaign; neither is read until initFragments
     * runs.
     */
    public void setCampaign(boolean enabled,String sun)
    {
        campaignEnabled = enabled;
        campaign = sun;
    }

    @Override
    protected void initViews() {
        initFragments();
        initTitles();
        container = findView(R.id.ll_container);
        tabLayout = (TabLayout) findView(R.id.tab);
        viewPager = (ViewPager) findView(R.id.vp);
        // The limit of 3 covers every page this adapter can hold, so no page is torn down while
        // the user switches tabs.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Adds one tab per entry in tabTitles; setupWithViewPager below then rebuilds the tabs
        // from the adapter, whose count follows fragmentList.
        for(int i = 0;i < tabTitles.length;i++){
            tabLayout.addTab(tabLayout.newTab().setText(titleList.get(i)));
        }
        // The adapter reads fragmentList and titleList by reference, so both must already be
        // filled here.
        pagerAdapter = new DiscoveryPagerAdapter(getActivityFragmentManager(),fragmentList,titleList);
        viewPager.setAdapter(pagerAdapter);
        // If fragmentList holds only the cloud page, ViewPager clamps the index. For example,
        // currentTab 2 with one page selects page 0.
        viewPager.setCurrentItem(currentTab);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        showPromotionPopup();
    }

    /**
     * Builds all three pages every time, each with the page type 5. With the campaign on and
     * currentTab 1, only the discovery URL gets
     * "&utm_campaign=<campaign>&utm_source=top_banner&utm_medium=Referral" appended; the other two
     * keep their bare URLs.
     */
    private void initFragments(){
        // Clearing first keeps a repeat call from stacking duplicate pages.
        fragmentList.clear();
        String string = "";
        if(campaignEnabled)
        {
            // The query begins with "&" and is joined straight onto the base URL with no other
            // separator.
            string = "&utm_campaign=" + campaign + "&utm_source=top_banner&utm_medium=Referral";
            switch (currentTab){
                case 0:
                    cloudFragment = BrowserFragment.newInstance(getContext().getString(R.string.title_cloud_service), HostConfig.getCloudUrl() + string, 5);
                    publicFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_public_live), HostConfig.getDiscoveryUrl(), 5);
                    activityFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_activity), HostConfig.getPropagandaUrl(), 5);
                    break;
                case 1:
                    cloudFragment = BrowserFragment.newInstance(getContext().getString(R.string.title_cloud_service), HostConfig.getCloudUrl(), 5);
                    publicFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_public_live), HostConfig.getDiscoveryUrl() + string, 5);
                    activityFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_activity), HostConfig.getPropagandaUrl(), 5);
                    break;
                case 2:
                    cloudFragment = BrowserFragment.newInstance(getContext().getString(R.string.title_cloud_service), HostConfig.getCloudUrl(), 5);
                    publicFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_public_live), HostConfig.getDiscoveryUrl(), 5);
                    activityFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_activity), HostConfig.getPropagandaUrl() + string, 5);
                    break;
            }
        }else{
            cloudFragment = BrowserFragment.newInstance(getContext().getString(R.string.title_cloud_service), HostConfig.getCloudUrl(), 5);
            publicFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_public_live), HostConfig.getDiscoveryUrl(), 5);
            activityFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_activity), HostConfig.getPropagandaUrl(), 5);
        }

        // The cloud page is always first, so it is always page 0.
        fragmentList.add(cloudFragment);
        // A brand that hides the discovery tabs keeps only the cloud page.
        if (!BrandConfig.hidesDiscoveryTabs()) {
            fragmentList.add(publicFragment);
            fragmentList.add(activityFragment);
        }
        // A cloud-only brand is reduced to the cloud page, whatever the previous check did.
        if (BrandConfig.isCloudOnly()) {
            fragmentList.clear();
            fragmentList.add(cloudFragment);
        }
    }

    /*
    *初始化tab的title
    */
    private void initTitles(){
        // Clearing keeps titles from doubling if initViews runs again.
        titleList.clear();
        for(int i = 0;i < tabTitles.length;i++){
            titleList.add(tabTitles[i]);
        }
    }


    /********************Event | CallBack ********************/

    @Override
    public void onClick(View v) {
        // Writing false to "key_promotion_page" stops showPromotionPopup from showing the popup on
        // later visits.
        switch (v.getId()){
            case R.id.sdv_activity:
                UserPrefs.putBoolean("key_promotion_page", false);
                // promotionLink was read from preferences when the popup was shown and is null if
                // no link was stored.
                BrowserLauncher.openUrl(activity, promotionLink);
                promotionWindow.dismiss();
                // 不break，继续关闭弹窗
            case R.id.iv_close:
                UserPrefs.putBoolean("key_promotion_page", false);
                promotionWindow.dismiss();
                break;
            case R.id.item_activity:
                UserPrefs.putBoolean("key_new_activity", false);
                BrowserLauncher.openActivityPage(activity);
                break;
            default:
                break;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug("------onHiddenChanged--------------" + hidden);
        // Only the cloud page's WebView is paused or resumed; the other two pages are left as they
        // are.
        if (hidden) {
            cloudFragment.getWebView().onPause();
        } else {
            cloudFragment.getWebView().onResume();
        }
    }

    /********************Interface monitor | callback********************/

    public class DiscoveryPagerAdapter extends FragmentPagerAdapter{
        private List<Fragment> fragments;
        private List<String> titles;
        public DiscoveryPagerAdapter(FragmentManager fm,List<Fragment> fragmentList,List<String> titleList){
            super(fm);
            fragments = fragmentList;
            titles = titleList;
        }

        @Override
        public int getCount(){
            // Gives 1 to 3 pages, depending on the brand checks in initFragments.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position){
            // The titles list always holds three entries, so every page position from 0 to 2 has a
            // title.
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position){
            // Returns the prebuilt instance. FragmentPagerAdapter asks for it only when the
            // manager holds no fragment for that position.
            return fragments.get(position);
        }
    }


    /********************Private Method********************/

    private void showPromotionPopup(){
        // The flag defaults to false, so the popup shows only after something else stores true.
        if(UserPrefs.getBoolean("key_promotion_page",false)) {
            View contentView = View.inflate(getActivity(), R.layout.layout_popupwindow_promotion_page, null);
            // The popup is sized to the full screen width and height.
            promotionWindow = new PopupWindow(contentView, DisplayUtils.getScreenWidth(getContext()), DisplayUtils.getScreenHeight(getContext()));
            promotionImage = (SimpleDraweeView) contentView.findViewById(R.id.sdv_activity);
            closeButton = contentView.findViewById(R.id.iv_close);
            promotionImage.setOnClickListener(this);
            closeButton.setOnClickListener(this);
            // Being focusable and not outside-touchable, the popup holds interaction until its
            // image or close button is tapped.
            promotionWindow.setOutsideTouchable(false);
            promotionWindow.setFocusable(true);
            // Anchors to container, so initViews must have run first.
            promotionWindow.showAtLocation(container, Gravity.TOP,
                    DisplayUtils.getScreenWidth(activity), DisplayUtils.getScreenHeight(activity));

            // Both values are read after the popup is shown. The image is then loaded into the
            // already visible view.
            promotionUrl = UserPrefs.getString("key_promotion_page_url",null);
            promotionLink = UserPrefs.getString("key_promotion_page_link_url",null);
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(promotionUrl), promotionImage);

        }
    }

}
