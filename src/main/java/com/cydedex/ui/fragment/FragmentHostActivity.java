/*
 * Hosts a stack of fragments in one container, R.id.fragment_content. The first fragment comes
 * from the launching Intent: its class sits in "extra_fragment", and every other extra becomes its
 * arguments. It replaces the container content and by default becomes a back-stack entry.
 * Fragments opened later through the FragmentNavigator methods are created by reflection where
 * needed, then added above the calling fragment with custom animations. The caller is hidden, and
 * each new fragment gets its own back-stack entry. onBackPressed finishes the activity instead of
 * popping down to an empty container.
 */
package com.cydedex.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.FragmentNavigator;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.Logger;

/**
 * fragment容器
 */
public abstract class FragmentHostActivity extends BaseActivity2 implements FragmentNavigator {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        Intent intent = getIntent();
        setContentView(R.layout.activity_standard);
        // Without this extra, the layout is shown with an empty container.
        if (intent != null && intent.hasExtra("extra_fragment")) {
            Bundle bundle = intent.getExtras();
            Class<? extends Fragment> fragClass = (Class<? extends Fragment>) bundle.getSerializable("extra_fragment");
            // Removing the class leaves only the caller's extras, such as load_url and load_title,
            // as the fragment's arguments. "add_to_back_stack" stays among them if it was sent.
            bundle.remove("extra_fragment");
            // If nothing is left the bundle becomes null, and createFragment then gives the
            // fragment a new empty Bundle, so this fragment always has arguments.
            Bundle fragBundle = bundle.isEmpty() ? null : bundle;
            Fragment fragment = createFragment(fragClass, fragBundle);
            // A missing "add_to_back_stack" defaults to true, matching how onBackPressed reads it.
            showOrHideFragment(fragment, intent.getBooleanExtra("add_to_back_stack", true));
        }
    }

    @Override
    public void onBackPressed() {
        // The first fragment is itself a back-stack entry by default. Popping it would leave an
        // empty container, so when it is one, one entry or fewer finishes the activity.
        Intent intent = getIntent();
        // A null intent counts as the default true.
        boolean firstOnBackStack = intent == null || intent.getBooleanExtra("add_to_back_stack", true);
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 1 && firstOnBackStack) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void startFragmentClass(Fragment parent, Class<? extends Fragment> fragmentClass) {
        // All four class-based starters funnel into startFragmentClassForResultWithArgs; -1 stands
        // for no request code.
        startFragmentClassForResultWithArgs(parent, fragmentClass, null, -1);
    }

    @Override
    public void startFragmentClassWithArgs(Fragment parent, Class<? extends Fragment> fragmentClass, Bundle args) {
        startFragmentClassForResultWithArgs(parent, fragmentClass, args, -1);
    }

    @Override
    public void startFragmentClassForResult(Fragment source, Class<? extends Fragment> fragmentClass, int requestCode) {
        startFragmentClassForResultWithArgs(source, fragmentClass, null, requestCode);
    }

    @Override
    public void startFragmentClassForResultWithArgs(Fragment source, Class<? extends Fragment> fragmentClass, Bundle args, int requestCode) {
        Fragment fragment = createFragment(fragmentClass, args);
        showFragment(source, fragment, requestCode);
    }

    @Override
    public void startFragment(Fragment source, Fragment fragment) {
        // The instance-based starters pass null args, so the fragment keeps whatever arguments it
        // already carries.
        addFragment(source, fragment, null, -1);
    }

    @Override
    public void startFragmentForResult(Fragment source, Fragment fragment, int requestCode) {
        addFragment(source, fragment, null, requestCode);


    }

    public void addFragment(Fragment source, Fragment fragment, Bundle args, int requestCode) {
        // Arguments are replaced only when both the fragment and args are non-null.
        if (fragment != null && args != null) {
            fragment.setArguments(args);
        }
        showFragment(source, fragment, requestCode);
    }

    @Override
    public void showOrHideFragment(Fragment fragment, boolean addToBackStack) {
        Logger.debug("Fragment: " + fragment.getClass().getName());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever the container holds first. The tag is the fragment's simple
        // class name.
        transaction.replace(R.id.fragment_content, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) transaction.addToBackStack(fragment.getClass().getSimpleName());
        // commitAllowingStateLoss lets the commit run after the state has been saved, at the cost
        // that the change may be lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    private void showFragment(Fragment source, Fragment fragment, int requestCode) {
        Logger.debug("Fragment: " + fragment.getClass().getName());

        // Targets that are not SwipeBackFragment get no source or request code, so they cannot
        // return a result through this path.
        if (fragment instanceof SwipeBackFragment) {
            ((SwipeBackFragment) fragment).setParentFragmentForResult(source);
            ((SwipeBackFragment) fragment).setRequestCode(requestCode);
        }
        String fragmentTag = fragment.getClass().getSimpleName();

        // Unlike replace, add plus hide keeps the source fragment alive under the new one. Popping
        // this entry reverses both steps, which shows the source again.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.h_fragment_enter, R.anim.h_fragment_exit, R.anim.h_fragment_pop_enter, R.anim.h_fragment_pop_exit)
                .add(R.id.fragment_content, fragment, fragmentTag)
                .hide(source)
                .addToBackStack(fragmentTag)
                .commitAllowingStateLoss();
    }

    public <T extends Fragment> T createFragment(Class<T> clazz, Bundle args) {
        try {
            // newInstance needs an accessible no-argument constructor. Any exception is swallowed
            // and replaced by the RuntimeException below, without its cause.
            T fragment = clazz.newInstance();
            if (fragment != null) {
                if (args != null) {
                    fragment.setArguments(args);
                } else {
                    fragment.setArguments(new Bundle());
                }
            }
            return fragment;
        } catch (Exception e) {
        }
        throw new RuntimeException("StandardActivity::newFragment() failed.");
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        // The activity opens and closes with the fade transition mode.
        return ActivityTransition.TransitionMode.FADE;
    }
}
