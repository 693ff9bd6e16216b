/*
 * Shows one alarm's pictures in a ViewPager, with its time and a description. newInstance stores
 * the alarm in the arguments and onCreate reads it back before any view is built. initViews fills
 * the text and starts an asynchronous device lookup for the description. It then installs a pager
 * whose pages load each picture through AlarmManagerHelper. Page changes and picture taps are
 * forwarded to the host, which must be an AlarmDetailInfoActivity because both casts assume it.
 */
package com.cydedex.ui.event.detail;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.GestureImageView;
import com.cydedex.ui.event.AlarmNavigator;

/**
 * One page of AlarmDetailInfoActivity: the pictures of one alarm, its time and its description. A
 * tap on a picture switches the activity's bars and background; the picture shown is reported to
 * the activity, which saves that one. A video alarm shows a play icon that opens the playback.
 */
public class AlarmDetailFragment extends SwipeBackFragment {

    /**
     * Set in onCreate. Every view and pager method reads it, so it must be present before
     * initViews runs.
     */
    private AlarmItem alarmItem;
    private AlarmManagerHelper imageLoader;

    /**
     * Puts the item in the arguments rather than a field, so it survives the fragment being
     * recreated.
     */
    public static AlarmDetailFragment newInstance(AlarmItem item) {
        AlarmDetailFragment fragment = new AlarmDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_alarm_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alarmItem = (AlarmItem) getSerializableArg("extra_alarm_item");
        imageLoader = AlarmManagerHelper.getInstance();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_alarm_detail, null);
    }

    @Override
    protected void initViews() {
        ViewPager viewPager = (ViewPager) findView(R.id.vp_alarm_images);
        TextView timeView = (TextView) findView(R.id.tv_alarm_time);
        final TextView descView = (TextView) findView(R.id.tv_alarm_desc);

        // The placeholder shows when the alarm has no pictures, which is also when the pager has
        // zero pages.
        findView(R.id.no_content).setVisibility(alarmItem.imageCount() <= 0 ? View.VISIBLE : View.GONE);
        // The same create_time is formatted twice, once as the date and once as the time, joined
        // by two spaces.
        timeView.setText(TimeUtil.formatTimeUtcMillis("MMM dd, yyyy", alarmItem.create_time) + "  "
                + TimeUtil.formatTimeUtcMillis("hh:mm:ss a", alarmItem.create_time));
        // The description is only filled when the device callback runs, so it may appear after the
        // rest of the page.
        DeviceManager.getInstance().loadDevice(alarmItem.from_id, new DeviceManager.DeviceCallback() {
            @Override
            public void onDevice(DeviceItem deviceItem) {
                descView.setText(alarmItem.getDescribe(deviceItem) + " - " + alarmItem.getDeviceName(deviceItem));
            }
        });

        viewPager.setAdapter(new ImagePagerAdapter());
        // Reports the current picture index to the host activity.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((AlarmDetailInfoActivity) getActivity()).setImageIndex(position);
            }
        });
    }

    /**
     * Nothing to load here; all setup happens in initViews.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return alarmItem.imageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own root view, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(getContext()).inflate(R.layout.alarm_multi_pagers, container, false);
            final GestureImageView imageView = (GestureImageView) page.findViewById(R.id.gesture_image_veiw);
            ImageView videoIcon = (ImageView) page.findViewById(R.id.iv_video_play);

            // The play icon shows only for video alarms. A tap does nothing while the alarm has no
            // video url.
            videoIcon.setVisibility(alarmItem.isVideo() ? View.VISIBLE : View.GONE);
            videoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alarmItem.video_file_url != null) {
                        AlarmNavigator.openAlarmPlayback(getContext(), alarmItem);
                    }
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AlarmDetailInfoActivity) getActivity()).toggleBars();
                }
            });
            // Requests the picture for this page's index. The result arrives through the listener.
            imageLoader.loadLocalImage(1, alarmItem.getUrl(1, position), new AlarmManagerHelper.BitmapListener() {
                @Override
                public void onBitmapResult(int status, Bitmap bmp) {
                    // The starting scale is reset whatever the outcome. On failure or a null
                    // bitmap the view keeps what it had.
                    imageView.setStartingScale(-1);
                    if (ErrorCodes.isSuccessCode(status) && null != bmp) {
                        imageView.setImageBitmap(bmp);
                    }
                }
            });
            // The page must be added to the container here. The pager only gets back the object
            // and does not add it itself.
            container.addView(page);
            return page;
        }
    }
}
