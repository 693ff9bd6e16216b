/*
 * Shows the device's pairing instructions before connecting. initViews builds a two-page pager of
 * instruction images with a two-dot indicator and wires the next button. Tapping next asks the
 * server for device count info while a loading dialog shows. A successful answer opens
 * ConnectFragment for request code 1, and a failed one shows an error toast. When ConnectFragment
 * comes back with RESULT_OK on that code, which it sends only on timeout, the pager is swapped for
 * a failure image and the button is relabelled; the next tap repeats the same query.
 */
package com.cydedex.ui.devadd.flow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.base.JsonItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

public class DescribeFragment extends SwipeBackFragment implements View.OnClickListener {

    private ViewPager viewPager;
    private ImageView indicator0;
    private ImageView indicator1;
    /**
     * Two ImageViews created once in initViews and reused by ImagePagerAdapter; their order
     * matches indicator0 and indicator1.
     */
    private ArrayList<View> pages;
    private LoadingBtn nextButton;
    private ImageView failImage;
    private TextView descText;
    private FrameLayout contentLayout;
    private Dialog loadingDialog;
    private DeviceItem device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Comes from the "device_item" extra that AddedDeviceFragment puts on the intent;
        // queryDeviceCount needs its platform flag and physical_id.
        device = (DeviceItem) getSerializableArg("device_item");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_device_describe, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.add_product);

        descText = findView(R.id.tv_con);
        nextButton = findView(R.id.tv_next);
        nextButton.setOnClickListener(this);

        pages = new ArrayList<>();
        failImage = findView(R.id.img_faild);
        contentLayout = findView(R.id.Fl);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView imageView0 = new ImageView(getActivity());
        ImageView imageView1 = new ImageView(getActivity());
        imageView0.setLayoutParams(lp1);
        imageView0.setBackgroundResource(R.drawable.add_device_snap_1);
        imageView1.setLayoutParams(lp1);
        imageView1.setBackgroundResource(R.drawable.add_device_snap_2);
        pages.add(imageView0);
        pages.add(imageView1);
        indicator0 = findView(R.id.iv_indicator_0);
        indicator1 = findView(R.id.iv_indicator_1);
        // Page 0 is shown first, so its dot starts selected.
        indicator0.setSelected(true);
        indicator1.setSelected(false);

        viewPager = findView(R.id.view_pager);
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Any page other than 0 selects the second dot, which fits the two pages this
                // pager holds.
                if (i == 0) {
                    indicator0.setSelected(true);
                    indicator1.setSelected(false);
                } else {
                    indicator0.setSelected(false);
                    indicator1.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    protected void initData(Bundle bundle) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_next:
                queryDeviceCount();
                break;
        }
    }

    /**
     * The dialog is kept in loadingDialog so that dismissLoading can close it from the callback.
     */
    private void queryDeviceCount() {
        loadingDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), false);
        // The loading dialog is dismissed by dismissLoading once any answer arrives, success
        // or not.
        DeviceApi.queryDeviceCountInfo(device.isNewPlatformDevice(), 1, device.physical_id, new HttpCallbacks.ModelListWithStringCallback<JsonItem>() {
            @Override
            public void onResult(int code, List<JsonItem> data, String cursor) {
                dismissLoading();
                if (ErrorCodes.isSuccessCode(code)) {
                    // Request code 1 is the code onActivityResult checks for the timeout result.
                    startFragmentForResult(ConnectFragment.newInstance(device), 1);
                } else {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * Nulling the field after dismissing turns a second call into a no-op.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ConnectFragment returns RESULT_OK only from its timeout task; its success path opens
        // ResultFragment without setting a result, so this branch always means a timeout.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case (1):
                    // The next button still calls queryDeviceCount, so under this label it
                    // restarts the connect step; failImage takes the place of the pager's frame.
                    nextButton.setText(R.string.try_again);
                    descText.setText(R.string.txt_adddev_type_lan_connect_time_out);
                    failImage.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }


    /**
     * Serves the prebuilt pages; the count is pages.size(), which is two.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object o) {
            // instantiateItem returns the page view itself, so an identity check matches a page to
            // its key.
            return arg0 == o;
        }

        @Override
        public Object instantiateItem(ViewGroup arg0, int arg1) {
            // The same prebuilt view is added each time its page is created, which works because
            // destroyItem removes it from the container.
            arg0.addView(pages.get(arg1));
            return pages.get(arg1);

        }

        @Override
        public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
            arg0.removeView(pages.get(arg1));
        }
    }
}
