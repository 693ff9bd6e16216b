package com.cydedex.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.ui.fragment.FragmentHostActivity;

/**
 * Hosts a web page fragment (the "extra_fragment" class, given the other extras such as
 * "load_url", "load_title" and "business_type" as arguments). Back first goes back in the page's
 * history.
 */
public class WebActivity extends FragmentHostActivity
{
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        super.initViewsAndEvents(savedInstanceState);
        // Web pages scroll sideways themselves, so the page is not swiped away.
        setSwipeBackEnable(false);
    }

    @Override
    public void onBackPressed()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        if (fragment instanceof SwipeBackFragment && fragment.isVisible() && ((SwipeBackFragment) fragment).onBackPressed())
        {
            return;
        }
        super.onBackPressed();
    }
}
