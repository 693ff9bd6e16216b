/*
 * Shows an alarm's images in a looping pager, with a time and description line and dot indicators
 * below. The AlarmItem argument is read in onCreate; initViews then fills the text, builds one dot
 * per image, attaches ImagePagerAdapter and starts a handler that advances one page every 1300 ms.
 * The layout follows the hosting AlarmDetailImageActivity's background: BLACK hides the text and
 * dots and gives the pager full height, WHITE brings them back. Tapping an image asks the activity
 * to change the background and then re-lays out the page, while touching an image pauses the loop
 * through the adapter's autoLoopEnabled flag.
 */
package com.cydedex.ui.event.detail.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.GestureImageView;
import com.cydedex.support.widget.LoopViewPager;
import com.cydedex.support.widget.LoopWrapHeightViewPager;
import com.cydedex.ui.event.AlarmNavigator;

import java.util.ArrayList;
import java.util.List;

public class AlarmDetailImageFragment extends SwipeBackFragment implements View.OnClickListener {

    private View	rootView;

    private LoopWrapHeightViewPager viewPager;
    private LinearLayout indicatorContainer;
    private View describeContainer;
    private TextView timeView;
    private TextView descView;
    private ImagePagerAdapter adapter;
    /**
     * Fetched lazily from its singleton and shared by initViews and the adapter, which both look
     * up the alarm's source device.
     */
    private DeviceManager deviceManager;

    private AlarmItem alarmItem;

    /**
     * Helper singleton used for two things: the alarm listener kept for the fragment's lifetime,
     * and loading each page's bitmap.
     */
    private AlarmManagerHelper imageLoader;

    /**
     * Holds one dot per image, in pager order. It stays empty when the alarm has one image or
     * none, so updateIndicator must not be called in that case.
     */
    private List<View> indicatorViews;

    /**
     * Stores the item under "extra_alarm_item", the key onCreate reads back, so both places must
     * change together.
     */
    public static AlarmDetailImageFragment newInstance(AlarmItem item) {
        AlarmDetailImageFragment fragment = new AlarmDetailImageFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_alarm_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener added here is removed in onDestroy, so each add has exactly one matching
        // remove.
        super.onCreate(savedInstanceState);

        // get params
        alarmItem = (AlarmItem) getSerializableArg("extra_alarm_item");
        // get helper
        imageLoader = AlarmManagerHelper.getInstance();
        // add listener
        if (null != imageLoader)
            imageLoader.addListener(imageLoadListener);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // rootView is kept because initViews looks up every child through it.
        rootView = inflater.inflate(R.layout.fragment_alarm_detail_image, null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (null != imageLoader)
            imageLoader.removeListener(imageLoadListener);

        super.onDestroy();
    }

    @Override
    protected void initViews() {

        viewPager = (LoopWrapHeightViewPager) rootView.findViewById(R.id.image_view_pager);
        describeContainer = rootView.findViewById(R.id.layout_describe_container);
        indicatorContainer = (LinearLayout) rootView.findViewById(R.id.loop_indicator_container);
        timeView = (TextView) rootView.findViewById(R.id.tv_alarm_time);
        descView = (TextView) rootView.findViewById(R.id.tv_alarm_desc);
        // noView is shown only when the image count is zero or below, in which case the pager has
        // no pages.
        View noView = rootView.findViewById(R.id.no_content);

        // deviceManager is assigned here when not yet set, so this lookup always runs.
        if (null == deviceManager)
            deviceManager = DeviceManager.getInstance();
        // The description is filled only when the device callback fires, giving text such as
        // "<describe> - <device name>".
        deviceManager.loadDevice(alarmItem.from_id, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem deviceItem) {
                    descView.setText(alarmItem.getDescribe(deviceItem) + " - " + alarmItem.getDeviceName(deviceItem));
                }
            });

        // fill data to views
        timeView.setText(formatAlarmTime());

        // fill empty view
        if (alarmItem.imageCount() <= 0)
            noView.setVisibility(View.VISIBLE);
        else
            noView.setVisibility(View.GONE);

        // Refreshes the dots after each scroll-state change, which covers manual swipes; auto-loop
        // updates the dots itself.
        viewPager.addOnPageChangeListener(new PageChangeListener());

        // The activity changes its background first, because applyBackgroundLayout reads that
        // background to choose the layout.
        viewPager.setOnItemSelListener(new LoopViewPager.OnItemDownListener() {
            @Override
            public void onItemDownChanged() {
                ((AlarmDetailImageActivity)getActivity()).applyBackground();
                applyBackgroundLayout();
            }
        });

        // Must exist before createIndicators and before any page-change or handler callback reads
        // it.
        indicatorViews = new ArrayList<>();
        createIndicators();

        // pager adapter
        adapter = new ImagePagerAdapter();
        // createIndicators ran before the adapter was set, so it highlighted item 0.
        viewPager.setAdapter(adapter);

        // Must come after the adapter is created, because applyBackgroundLayout calls
        // adapter.notifyDataSetChanged.
        applyBackgroundLayout();

        // auto loop
        startAutoLoop();

        ((AlarmDetailImageActivity)getActivity()).setImageIndex(0);
    }

    @Override
    protected void initData(Bundle bundle) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pending loop messages are dropped so the handler stops advancing pages once the fragment
        // is detached.
        autoLoopHandler.removeMessages(0);
        autoLoopHandler = null;
    }

    // ----------------------------------- interface -------------------------------
    @Override
    public void onClick(View v) {
        // Only the video play icon reaches here; every page's icon registers this fragment as its
        // click listener.
        switch (v.getId()) {
            case R.id.iv_video_play:
                if (alarmItem.isVideo())
                    playVideo();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // ----------------------------------- private functions -----------------------
    private void startAutoLoop() {
        // With one image or none, no loop message is scheduled and the pager stays still.
        if (alarmItem.imageCount() > 1) {
            // set current page
            viewPager.setCurrentItem(0);
            // restart message
            autoLoopHandler.removeMessages(0);
            // Removing pending messages first keeps at most one scheduled, so a second call does
            // not double the rate.
            autoLoopHandler.sendEmptyMessageDelayed(0, 1300L);
        }
    }

    private String formatAlarmTime() {
        // Gives the date as month, day and year, then two spaces, then a 12-hour time with seconds
        // and an AM/PM marker, both from create_time.
        return TimeUtil.formatTimeUtcMillis("MMM dd, yyyy", alarmItem.create_time) + "  " +
                TimeUtil.formatTimeUtcMillis("hh:mm:ss a", alarmItem.create_time);
    }

    private void playVideo() {
        // Opens playback only when the alarm has a video URL; otherwise the tap does nothing.
        if (null != alarmItem.video_file_url)
            AlarmNavigator.openAlarmPlayback(getContext(), alarmItem);
    }

    /**
     * Dots are built only for two or more images; the container and list are cleared first so
     * repeated calls do not stack dots.
     */
    private void createIndicators() {
        if (alarmItem.imageCount() > 1) {
            int x1,x2;
            indicatorViews.clear();
            indicatorContainer.removeAllViews();
            for (int i = 0; i < alarmItem.imageCount(); i ++) {
                ImageView img = new ImageView(getContext());
                img.setImageResource(R.drawable.indicator);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The first dot gets x1 on its outer left edge and the last gets x1 on its outer
                // right edge; every other side gets x2. With three images the margins are [x1,x2],
                // [x2,x2], [x2,x1], so neighbouring dots are 2*x2 apart.
                if (i == 0) {
                    x1 = getResources().getDimensionPixelSize(R.dimen.x1);
                    x2 = getResources().getDimensionPixelSize(R.dimen.x2);
                } else if (i == (alarmItem.imageCount() - 1)) {
                    x1 = getResources().getDimensionPixelSize(R.dimen.x2);
                    x2 = getResources().getDimensionPixelSize(R.dimen.x1);
                } else {
                    x1 = getResources().getDimensionPixelSize(R.dimen.x2);
                    x2 = getResources().getDimensionPixelSize(R.dimen.x2);
                }
                layoutParams.setMargins(x1, 0, x2, 0);
                layoutParams.gravity = Gravity.CENTER;
                img.setLayoutParams(layoutParams);
                // Adding at index i keeps the container's child order the same as indicatorViews,
                // which updateIndicator indexes by page.
                indicatorContainer.addView(img, i);
                indicatorViews.add(img);
            }
            updateIndicator(viewPager.getCurrentItem());
        }
    }

    /**
     * Only the dot at position is left enabled, which marks the current page; position must be
     * below the number of dots.
     */
    private void updateIndicator(int position) {
        for (int i = 0; i < indicatorViews.size(); i++) {
            if (i != position)
                indicatorViews.get(i).setEnabled(false);
        }
        indicatorViews.get(position).setEnabled(true);
    }

    // ----------------------------------- inner class -----------------------------
    // moves to the next image periodically while the page is white and not being touched
    private Handler autoLoopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // The page advances only if the pager's own auto-loop flag is set, no image is
                // being touched, the fragment is still attached and the background is WHITE.
                if (viewPager.getAutoLoopFlag() && adapter.autoLoopEnabled && null != getActivity() &&
                        ((AlarmDetailImageActivity)(getActivity())).getBackground() == AlarmDetailImageActivity.PageBackground.WHITE) {
                    // Wraps to the start: with 3 images, page 2 goes to (2+1)%3 = 0.
                    int position = (viewPager.getCurrentItem() + 1) % alarmItem.imageCount();
                    updateIndicator(position);
                    // The dot and the activity's image index are updated together with the jump,
                    // which does not animate.
                    viewPager.setCurrentItem(position, false);
                    ((AlarmDetailImageActivity)(getActivity())).setImageIndex(position);
                }

                // Reschedules whether or not it advanced, so while paused it keeps checking every
                // 1300 ms; only onDetach stops the chain.
                sendEmptyMessageDelayed(0, 1300L);
            }
        }
    };

    /**
     * The callback body is empty, so alarm changes reported by the helper do not redraw this
     * screen.
     */
    private AlarmManagerHelper.AlarmListener imageLoadListener = new AlarmManagerHelper.AlarmListener() {
        @Override
        public void onAlarmChanged(int status, List<String> paths, AlarmItem item) {

        }
    };

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Skips updates when no dots exist, which is the case for one image or none.
            if (!indicatorViews.isEmpty())
                updateIndicator(viewPager.getCurrentItem());
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * Cleared on touch down or move and set again on up or cancel; the loop handler reads it
         * before each advance.
         */
        public boolean autoLoopEnabled = true;

        @Override
        public int getCount() {
            return alarmItem.imageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, so a
            // background change re-runs instantiateItem with the new sizing.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            View alRootView = null;
            if (alarmItem.imageCount() >= position) {
                // Uses 1 as the first argument, the same value passed to loadLocalImage below, to
                // get the name that is loaded.
                final String defaultName = alarmItem.getUrl(1, position);

                alRootView = LayoutInflater.from(getContext()).inflate(R.layout.alarm_multi_pagers, null);

                ImageView videoIcon = (ImageView) alRootView.findViewById(R.id.iv_video_play);
                videoIcon.setVisibility(alarmItem.isVideo() ? View.VISIBLE : View.GONE);
                videoIcon.setOnClickListener(AlarmDetailImageFragment.this);

                final GestureImageView gesImageView = (GestureImageView) alRootView.findViewById(R.id.gesture_image_veiw);

                // Used only in WHITE mode; its height is set inside the device callback.
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // layout resize
                if (((AlarmDetailImageActivity)getActivity()).getBackground() == AlarmDetailImageActivity.PageBackground.BLACK) {
                    // BLACK mode makes the image fill the page height without horizontal
                    // stretching.
                    RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) gesImageView.getLayoutParams();
                    imgParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    gesImageView.setStretchBmpInHorizontal(false);
                    gesImageView.setLayoutParams(imgParams);
                } else {

                    if (null == deviceManager)
                        deviceManager = DeviceManager.getInstance();
                    // In WHITE mode, narrow-screen devices get a 16:9 box from the screen width,
                    // for example 1080 px wide gives 1080*9/16 = 607 px by integer division; other
                    // devices wrap the content height.
                    deviceManager.loadDevice(alarmItem.from_id, new DeviceManager.DeviceCallback() {
                        @Override
                        public void onDevice(DeviceItem deviceItem) {
                            if (null != deviceItem && deviceItem.isNarrowScreenDevice()) {
                                params.height = DisplayUtils.getScreenWidth(activity) * 9 / 16;
                                gesImageView.setStretchBmpInHorizontal(true);
                            } else {
                                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                gesImageView.setStretchBmpInHorizontal(false);
                            }
                            gesImageView.setLayoutParams(params);
                        }
                    });
                }

                // A tap changes the background the same way as the pager's item-down callback.
                gesImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AlarmDetailImageActivity)getActivity()).applyBackground();
                        applyBackgroundLayout();
                    }
                });
                gesImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                autoLoopEnabled = false;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                autoLoopEnabled = false;
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                autoLoopEnabled = true;
                                break;
                        }
                        // Returning false leaves the event unconsumed, so the click listener and
                        // the view's own gesture handling still receive it.
                        return false;
                    }
                });

                // The starting scale is reset to -1 for every result, but the bitmap is set only
                // for a success code with a non-null bitmap.
                imageLoader.loadLocalImage(1, defaultName, new AlarmManagerHelper.BitmapListener() {
                    @Override
                    public void onBitmapResult(int status, Bitmap bmp) {
                        gesImageView.setStartingScale(-1);
                        if (ErrorCodes.isSuccessCode(status) && null != bmp)
                            gesImageView.setImageBitmap(bmp);
                    }
                });

                // add view to pager
                container.addView(alRootView, 0);
            }
            // The returned view is also the page key: isViewFromObject compares by identity and
            // destroyItem removes this same view.
            return alRootView;
        }

    }

    /**
     * Uses the activity's current background, so it must be called after any background change; it
     * also rebuilds the pages.
     */
    public void applyBackgroundLayout() {
        if (((AlarmDetailImageActivity)getActivity()).getBackground() == AlarmDetailImageActivity.PageBackground.BLACK) {
            describeContainer.setVisibility(View.GONE);
            indicatorContainer.setVisibility(View.GONE);
            viewPager.setBackgroundColor(getResources().getColor(R.color.black));
            RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
            imgParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            viewPager.setLayoutParams(imgParams);
            adapter.notifyDataSetChanged();
        } else {
            describeContainer.setVisibility(View.VISIBLE);
            viewPager.setBackgroundColor(getResources().getColor(R.color.white));
            RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
            imgParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewPager.setLayoutParams(imgParams);
            adapter.notifyDataSetChanged();
            // In WHITE mode the dots are hidden for video alarms and shown for image alarms.
            indicatorContainer.setVisibility(alarmItem.isVideo() ? View.GONE : View.VISIBLE);
        }
    }
}
