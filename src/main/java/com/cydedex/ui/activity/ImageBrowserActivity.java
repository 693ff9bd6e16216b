/*
 * Shows one image, named by an "image_id" string, full screen in a ViewPager with a fade
 * transition. onCreate takes the id from the launching intent, or from saved state when there is
 * no intent, and finishes at once if the id is empty. Otherwise initPager attaches an adapter
 * whose single page is an ImageViewerFragment for that id. onSaveInstanceState writes the id back
 * so a rebuilt activity shows the same image.
 */
package com.cydedex.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.ui.fragment.ImageViewerFragment;

public class ImageBrowserActivity extends BaseActivity2
{
    private String imageId = null;
    private ViewPager viewPager;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null)
        {
            imageId = intent.getStringExtra("image_id");
        }
        else
        {
            if (savedInstanceState != null)
            {
                imageId = savedInstanceState.getString("image_id");
            }
        }
        if (TextUtils.isEmpty(imageId))
        {
            finish();
        }
        else
        {
            initPager();
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_image_browser);
    }


    /**
     * Looks up the pager view, so the layout must already be set when this runs.
     */
    private void initPager()
    {
        viewPager = (ViewPager) findViewById(R.id.vp_image_pager);
        ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("image_id", imageId);
    }


    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode()
    {
        return ActivityTransition.TransitionMode.FADE;
    }

    /**
     * Has a count of 1, and each call to getItem builds a fresh viewer fragment for the same image
     * id.
     */
    class ImagePagerAdapter extends FragmentStatePagerAdapter
    {
        public ImagePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }


        @Override
        public int getCount()
        {
            return 1;
        }


        @Override
        public Fragment getItem(int position)
        {
            return ImageViewerFragment.newInstance(imageId);
        }
    }
}
