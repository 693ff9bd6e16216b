/*
 * Hosts SceneModeListFragment in a fragment-hosting activity started for a result. onBackPressed
 * first offers the back press to every visible SwipeBackFragment, then either pops the back stack
 * or closes the activity.
 */
package com.cydedex.ui.scene;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.ui.fragment.FragmentHostActivity;

import java.util.List;

public class SceneModeActivity extends FragmentHostActivity
{

    public static void start(Fragment from, Context context, int reqCode)
    {
        Intent intent = new Intent(context, SceneModeActivity.class);
        intent.putExtra("extra_fragment", SceneModeListFragment.class);
        intent.putExtra("add_to_back_stack", true);
        from.startActivityForResult(intent, reqCode);
    }
    
    @Override
    public void onBackPressed()
    {
        // With an empty back stack there is nothing to pop, so the activity closes directly.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            List<Fragment> list = getSupportFragmentManager().getFragments();
            boolean supportBack = true;
            
            // Any visible SwipeBackFragment can consume the back press by returning true from
            // onBackPressed. In that case nothing else happens.
            for (int i = 0; i < list.size(); i++) {
                Fragment fragment = list.get(i);
                if (fragment != null && fragment instanceof SwipeBackFragment && fragment.isVisible()) {
                    boolean result = ((SwipeBackFragment)fragment).onBackPressed();
                    if (result) {
                        supportBack = false;
                    }
                }
            }
            // When one entry remains and no fragment consumed the press, the activity finishes;
            // super.onBackPressed still runs afterwards.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1 && supportBack) {
                finish();
            }
            if (supportBack)
                super.onBackPressed();
        }
        
    }
}
