package com.cydedex.ui.media.multichannel;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;
import com.cydedex.ui.adapter.MultiCameraAdapter;
import com.cydedex.ui.media.callback.ProgressCallback;
import com.cydedex.ui.media.playback.PlaybackHost;

/**
 * Live view of a new-platform NVR or group, four channels to a page. Tapping the toolbar title
 * toggles a grid of all channels; picking one turns to its page and selects it there.
 */
public class MultiCameraPlayActivity extends PlaybackHost {

    private LazyViewPager viewPager;
    private PlayPagerAdapter pagerAdapter;
    private int pageCount = 0;

    private VisibilityListenerFrameLayout channelPanel;
    private RecyclerView channelRecycler;
    private MultiCameraAdapter channelAdapter;
    private TextView titleView;

    /**
     * The selected channel, page * 4 + slot. For example, page 1 slot 2 is channel 6.
     */
    private int currentChannel = 0;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_single_camera_play);
        Intent intent = getIntent();
        // Read before the pager is set up, because it opens on this channel's page.
        if (intent != null && intent.hasExtra("device_channel")) {
            currentChannel = intent.getIntExtra("device_channel", 0);
        }
        setControlsVisible(ResourceHelper.isPortrait());
        setupViewPager();
        setupChannelPanel();
        refreshTitle();
    }

    private void setupViewPager() {
        // Six channels give two pages, the second holding channels 4 and 5.
        pageCount = (deviceItem.channelCount() + 3) / 4;
        viewPager = (LazyViewPager) findViewById(R.id.vp_player);
        pagerAdapter = new PlayPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Turned before the listener is set, so the opening channel is not reset to its page's first.
        viewPager.setCurrentItem(currentChannel / 4);
        viewPager.setOnPageChangeListener(new LazyViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The page reports its own selected slot through the progress callback later.
                currentChannel = position * 4;
                refreshTitle();
            }
        });
    }

    private void setupChannelPanel() {
        channelPanel = (VisibilityListenerFrameLayout) findViewById(R.id.fl_scroll_grid_view_multi_row);
        channelRecycler = (RecyclerView) findViewById(R.id.scroll_grid_view_multi_row);
        channelAdapter = new MultiCameraAdapter(this, deviceItem);
        channelAdapter.setOnItemClickListener(new MultiCameraAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showChannel(position);
                channelPanel.setVisibility(View.GONE);
            }
        });
        channelRecycler.setAdapter(channelAdapter);
        channelRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        channelRecycler.setItemAnimator(new DefaultItemAnimator());
        channelPanel.setVisibility(View.GONE);
    }

    /**
     * Turns to the channel's page. A page that already exists selects the channel's slot itself;
     * a new page is created with that slot selected.
     */
    private void showChannel(int channel) {
        // Set before turning, so a page created now opens on the slot, and again after, because
        // the page listener resets it to the page's first channel.
        currentChannel = channel;
        viewPager.setCurrentItem(channel / 4, false);
        currentChannel = channel;
        MultiCameraPlayFragment page = pagerAdapter.getPage(channel / 4);
        if (page != null && page.getView() != null) {
            page.selectChannel(channel % 4);
        }
        refreshTitle();
    }

    public boolean isChannelPanelShown() {
        return channelPanel != null && channelPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * The single-channel screen, opened from a page with request code 2, hands back the channel it
     * ended on under "extra_result_index" with result code 3.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == 3 && data != null) {
            showChannel(data.getIntExtra("extra_result_index", currentChannel));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setControlsVisible(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * The page answers true while the channel panel is open; back then closes only the panel.
     */
    @Override
    public void onBackPressed() {
        MultiCameraPlayFragment page = pagerAdapter.getPage(viewPager.getCurrentItem());
        if (page != null && page.onBackPressed()) {
            channelPanel.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A group shows its member on the selected channel, or its own name past the member list.
     * Other devices show the channel label with the device name.
     */
    private void refreshTitle() {
        String title;
        if (deviceItem.isGroup()) {
            if (deviceItem.devices != null && deviceItem.devices.size() > currentChannel) {
                title = deviceItem.devices.get(currentChannel).device_name;
            } else {
                title = deviceItem.device_name;
            }
        } else {
            title = getChannelName(deviceItem.device_name, currentChannel);
        }
        showTitle(title);
    }

    /**
     * The custom title view is built once; later calls only replace the text.
     */
    private void showTitle(String title) {
        if (titleView == null) {
            setTitle("");
            View customView = mToolbar.findViewById(R.id.common_toolbar_custom_container);
            customView.setVisibility(View.VISIBLE);
            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    channelPanel.setVisibility(isChannelPanelShown() ? View.GONE : View.VISIBLE);
                }
            });
            titleView = (TextView) customView.findViewById(R.id.common_toolbar_title);
            Drawable rightDrawable = getResources().getDrawable(R.drawable.icon_angle_down);
            // setCompoundDrawables draws nothing without bounds.
            rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
            titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.x4));
            titleView.setCompoundDrawables(null, null, rightDrawable, null);
            TextView subTitle = (TextView) customView.findViewById(R.id.common_toolbar_sub_title);
            subTitle.setText(R.string.txt_play_live);
        }
        titleView.setText(title);
    }

    /**
     * One MultiCameraPlayFragment per page of four channels. The pages alive in the pager are kept
     * so a channel pick can reach the page already showing.
     */
    private class PlayPagerAdapter extends LazyBaseViewPagerAdapter {

        private final SparseArray<MultiCameraPlayFragment> pages = new SparseArray<>();

        public PlayPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(final int position) {
            // The page of the selected channel opens on its slot, every other page on slot 0.
            int slot = position == currentChannel / 4 ? currentChannel % 4 : 0;
            MultiCameraPlayFragment fragment = MultiCameraPlayFragment.newInstance(deviceItem, position, slot);
            fragment.setProgressCallback(new ProgressCallback() {
                @Override
                public void onProgress(int index) {
                    if (viewPager.getCurrentItem() == position) {
                        currentChannel = position * 4 + index;
                        refreshTitle();
                    }
                }
            });
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            pages.put(position, (MultiCameraPlayFragment) item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pages.remove(position);
            super.destroyItem(container, position, object);
        }

        public MultiCameraPlayFragment getPage(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
