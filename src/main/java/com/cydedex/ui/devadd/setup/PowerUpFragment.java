/*
 * Runs the first ezlink setup screen: a two-page pager of power-up pictures and tips, with two dot
 * indicators and a next button that the page listener shows only on the second page. Pressing next
 * needs a connected Wi-Fi network. It then creates a new StatusInfo of the ezlink add type and
 * opens either the device-count screen or the Wi-Fi form with a count of 1, chosen by the
 * qr_code_contains_userid resource flag. The pager adapter keeps destroyed page views in a list
 * and reuses them, setting every field again for the new position.
 */
package com.cydedex.ui.devadd.setup;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.LinkedList;

public class PowerUpFragment extends AddDevBaseFragment implements View.OnClickListener {
    
    private ViewPager viewPager;
    private TextView nextText;
    
    private ImageView indicator1;
    private ImageView indicator2;
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        
        return inflater.inflate(R.layout.devadd_ezlink_fragment_power_up, null);
    }

    @Override
    protected void initViews() {
        
        setTitleRes(R.string.title_ezlink);
        viewPager = (ViewPager) findView(R.id.view_pager);
        nextText = (TextView) findView(R.id.tv_next);
        indicator1 = (ImageView) findView(R.id.indicator_1);
        indicator2 = (ImageView) findView(R.id.indicator_2);
        // Page 0 is shown first, so the first dot starts selected.
        indicator1.setSelected(true);
        indicator2.setSelected(false);
        nextText = (TextView) findView(R.id.tv_next);
        nextText.setOnClickListener(this);
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            
            @Override
            public void onPageSelected(int index) {
                
                // Only indices 0 and 1 occur because the adapter reports two pages; the next
                // button is hidden on the first page and shown on the second, and the dot states
                // swap to match.
                if (index == 0) {
                    
                    nextText.setVisibility(View.GONE);
                    indicator1.setSelected(true);
                    indicator2.setSelected(false);
                } else if (index == 1) {
                    
                    nextText.setVisibility(View.VISIBLE);
                    indicator1.setSelected(false);
                    indicator2.setSelected(true);
                }
            }
        });
        setTitleRes(R.string.title_ezlink);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_next:
            // Without a Wi-Fi connection the flow cannot go on, so an alert is shown and no
            // StatusInfo is created.
            if (TextUtil.isWifiConnected(activity))
            {
                StatusInfo statusInfo = new StatusInfo(StatusInfo.ADD_TYPE_EZLINK);
                
                // A QR code that carries the user id also carries the device count, so ask for the count first
                if (ResourceHelper.getBoolean(R.bool.qr_code_contains_userid)) {
                    
                    showOrHideFragment(IpcCountFragment.newInstance(statusInfo), true);
                }else {
                    
                    // When the count screen is skipped, a single device is assumed.
                    showOrHideFragment(WifiConfigFragment.newInstance(statusInfo, 1), true);
                }
            }else {
                
                DialogUtils.showResAlert(activity, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
            }
            
            break;
        }
    }
    
    private class ImagePagerAdapter extends PagerAdapter {
        
        /**
         * Holds views handed back by destroyItem; instantiateItem takes one from the head of this
         * list before it inflates a new one.
         */
        private final LinkedList<View> recycledViews = new LinkedList<View>();
        
        public ImagePagerAdapter() {}
        
        @Override
        public int getCount() {
            
            // Fixed at two pages, matching the two branches in instantiateItem and in the page
            // listener.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            
            View view = null;
            ViewHolder holder = null;
            // A new view gets a holder stored under R.id.view_tag_item; a recycled view already
            // carries one, so its holder is read back from that tag.
            if (recycledViews.size() == 0) {
                
                holder = new ViewHolder();
                view = View.inflate(activity, R.layout.item_zslink_power_up, null);
                holder.image = (ImageView) view.findViewById(R.id.iv);
                holder.blinkImage = (ImageView) view.findViewById(R.id.iv_blink);
                holder.tipsText = (TextView) view.findViewById(R.id.tv_tips);
                view.setTag(R.id.view_tag_item, holder);
            }else {
                
                view = recycledViews.removeFirst();
                holder = (ViewHolder) view.getTag(R.id.view_tag_item);
            }
            
            // Each position sets the image, the tip and the blink visibility, so a recycled view
            // never keeps the other page's content.
            if (position == 0) {
                
                holder.image.setImageResource(R.drawable.icon_ezlink_power_up_1);
                holder.tipsText.setText(R.string.tips_ezlink_power_up_1);
                holder.blinkImage.setVisibility(View.GONE);
            }else if (position == 1) {
                
                holder.image.setImageResource(R.drawable.icon_ezlink_power_up_2);
                holder.tipsText.setText(R.string.tips_ezlink_power_up_2);
                holder.blinkImage.setVisibility(View.VISIBLE);
                // The blink image's drawable has to be an AnimationDrawable for this cast to
                // succeed; the animation is started each time page 1 is built.
                AnimationDrawable drawable = (AnimationDrawable) (holder.blinkImage.getDrawable());
                drawable.start();
            }
            container.addView(view);
            return view;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            
            View view = (View) object;
            // Kept for reuse, then detached from the pager.
            recycledViews.add(view);
            container.removeView(view);
        }
        
        private class ViewHolder {
            
            public ImageView image;
            public TextView tipsText;
            public ImageView blinkImage;
        }
    }
}
