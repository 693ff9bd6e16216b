/*
 * Hosts a fullscreen landscape player for a public device. initViewsAndEvents reads the serialized
 * PublicDeviceItem from the launching intent, keeps the screen on and installs a
 * DiscoveryPlayFragment through replaceFragment, which records it in currentFragment. Orientation
 * changes toggle the window fullscreen flag. Back presses go first to the current fragment when it
 * is a BaseMediaFragment, and onDestroy clears the screen-on flags set at startup.
 */
package com.cydedex.ui.discovery;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import com.cydedex.R;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.ui.media.playback.BaseMediaFragment;

public class DiscoveryPlayActivity extends BaseActivity {
    /** 公有设备数据 */
    protected PublicDeviceItem deviceItem = null;
    /** 当前切换到Fragment */
    protected Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Keeps the display awake and turns it on while playing, so the screen timeout cannot
        // interrupt playback; onDestroy clears the same pair of flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        Intent intent = getIntent();
        if (null != intent) {
            if (intent.hasExtra("extra_device_item_discovery")) {
                // Without this extra, deviceItem stays null and the fragment is still created with
                // that null value.
                deviceItem = (PublicDeviceItem) intent.getSerializableExtra("extra_device_item_discovery");
            }
        }

        setContentView(R.layout.activity_container);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        showPlayFragment();
        // Applies the fullscreen state that matches the orientation in effect at creation; later
        // changes go through onConfigurationChanged.
        setPortraitFlags(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        View actionBar = findViewById(R.id.common_toolbar);
        actionBar.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that the launching intent uses.
        outState.putSerializable("extra_device_item_discovery", deviceItem);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any other orientation value leaves the window flags unchanged.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setPortraitFlags(true);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setPortraitFlags(false);
                break;
        }
    }

    private void showPlayFragment() {
        DiscoveryPlayFragment fragment = DiscoveryPlayFragment.newInstance(deviceItem);
        // getArguments is used without a null check, so newInstance must attach a Bundle or this
        // line throws NullPointerException.
        fragment.getArguments().putInt("dev_channel", 0);
        fragment.getArguments().putSerializable("extra_device_item_discovery", deviceItem);
        fragment.getArguments().putInt("play_type", 0);
        replaceFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        boolean result = true;
        Fragment fragment = getCurrentFragment();
        if (null != fragment && fragment instanceof BaseMediaFragment) {
            BaseMediaFragment mediaFragment = (BaseMediaFragment) fragment;
            // The fragment returns true when it handled back itself; result is then false and the
            // activity stays open.
            result = !mediaFragment.onBackPressed();
        }
        if (result) {
            super.onBackPressed();
        }
    }

    /**
     * Replace or add fragment.
     *
     * @param fragment the fragment.
     * @see #getCurrentFragment()
     */
    protected void replaceFragment(Fragment fragment) {
        // Skips null and the fragment already shown, so calling again with the same instance adds
        // no transaction.
        if (null != fragment && currentFragment != fragment) {
            android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_content, fragment);
            ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Allows the replace to commit even after state has been saved, but the transaction is
            // lost if the activity is later restored.
            ft.commitAllowingStateLoss();
            currentFragment = fragment;
        }
    }

    /**
     * Unchecked cast to the type the caller expects, so a wrong T fails only where the result is
     * used. Returns null until a fragment has been set.
     */
    public <T extends Fragment> T getCurrentFragment() {
        T fragment = null;
        if (null != currentFragment) {
            fragment = (T) currentFragment;
        }
        return fragment;
    }

    /**
     * 设置全屏
     *
     * @param isPortrait <code>true</code>恢复竖屏；<code>false</code>全屏
     */
    protected void setPortraitFlags(boolean isPortrait) {
        // setFlags changes only the bits in the mask. This call therefore just clears
        // FLAG_FULLSCREEN, and FORCE_NOT_FULLSCREEN lies outside the mask.
        if (isPortrait) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Landscape sets FLAG_FULLSCREEN, which hides the status bar.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
}
