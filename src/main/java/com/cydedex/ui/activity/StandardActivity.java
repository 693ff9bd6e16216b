/*
 * Hosts a fragment page in one shared activity; startStandardActivity puts the fragment class in
 * the launch intent under "extra_fragment". Back gives visible SwipeBackFragment pages the first
 * chance to act. It closes the activity when the back stack is empty or when its last entry would
 * be popped.
 */
package com.cydedex.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.fragment.FragmentHostActivity;

import java.util.List;

/**
 * 标准化的Activity页面，用来承载各个Fragment页面<br>
 * 
 */
public class StandardActivity extends FragmentHostActivity
{
    /**
     * 标准化调用Activity接口，用来传递Fragment<br>
     * 启动StandardActivity，并把需要展示的fragment类放入intent中。
     * 
     * @param context
     *                  调用的对应的Activity
     * @param fragmentClass
     *                  需要展示的fragment页面
     */
    public static void startStandardActivity(Context context, Class fragmentClass)
    {
        Logger.info("Fragment: " + fragmentClass.getName());

        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", fragmentClass);
        context.startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        // With no back stack entries, Back simply closes the activity.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0){
            finish();
        }else{
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            // Stays true unless a visible SwipeBackFragment returns true from onBackPressed; every
            // visible one is asked, even after one has handled it.
            boolean  invale = true;
            for(int i = 0;i<fragmentList.size();i++){
                Fragment fragment = fragmentList.get(i);
                if(fragment!=null&&fragment instanceof SwipeBackFragment){
                    if(fragment.isVisible()){
                        if(((SwipeBackFragment) fragment).onBackPressed()){
                           invale = false;
                        }
                    }
                }

            }
            // With one entry left and no fragment handling Back, the activity finishes and the
            // default Back still runs; with two entries and no handler, only one page is popped.
            if(getSupportFragmentManager().getBackStackEntryCount()==1&&invale)
                finish();
            if(invale)
            super.onBackPressed();
        }

    }
}
