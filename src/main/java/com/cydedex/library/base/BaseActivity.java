package com.cydedex.library.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.library.R;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.widget.statusbar.StatusBarHelper;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base activity. onCreate keeps the activity in ActivityStack, runs the open transition, binds the
 * EventBus when asked and then calls initViewsAndEvents, where the subclass sets its layout.
 * setContentView picks up the layout's common_toolbar as action bar and makes the status bar
 * immersive.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * With the white theme the toolbar is light, so the status bar icons are drawn dark.
     */
    public static boolean IS_USE_WHITE_THEME = false;

    protected Context mContext = null;
    protected Toolbar mToolbar;
    protected ImmersionBar mImmersionBar;
    /**
     * Created by subclasses that tint the status bar themselves, in onTintStatusBar.
     */
    protected StatusBarHelper mStatusBarHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTransition.apply(this, getOverridePendingTransitionMode());
        mContext = this;
        ActivityStack.getInstance().push(this);

        Intent intent = getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            getBundleExtras(extras);
        }

        if (isBindEventBusHere()) {
            EventBus.getDefault().register(this);
        }

        initViewsAndEvents(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initToolbar();
    }

    /**
     * The layout's common_toolbar, if it has one, becomes the action bar with an up button that
     * acts as back. The status bar is then set up: immersion first, then the subclass tint.
     */
    private void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.common_toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        if (isImmersionBarEnabled()) {
            initImmersionBar();
        }
        onTintStatusBar();
    }

    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        if (mToolbar != null) {
            mImmersionBar.titleBar(mToolbar);
        }
        if (IS_USE_WHITE_THEME) {
            mImmersionBar.statusBarDarkFont(true, 0.2f);
        }
        mImmersionBar.init();
    }

    /**
     * Whether the status bar is made immersive when the layout is set. mImmersionBar stays null
     * when this returns false.
     */
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    /**
     * Runs each time a layout is set, after the immersion bar. Subclasses that colour the status
     * bar themselves create mStatusBarHelper here; by default the immersion bar is left as it is.
     */
    protected void onTintStatusBar() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityTransition.apply(this, getOverridePendingTransitionMode());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mImmersionBar != null) {
            mImmersionBar.destroy();
        }
        // A finishing activity leaves the stack here rather than in finish, so that
        // ActivityStack.finishAll can walk the stack while it finishes each activity.
        if (isFinishing()) {
            ActivityStack.getInstance().removeAndFinishActivity(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage event) {
        if (event != null) {
            onEventComming(event);
        }
    }

    /**
     * Receives the EventBus messages while isBindEventBusHere returns true.
     */
    protected void onEventComming(EventMessage eventMessage) {
    }

    protected boolean isBindEventBusHere() {
        return false;
    }

    /**
     * Called from onCreate with the intent's extras, when there are any.
     */
    protected void getBundleExtras(Bundle extras) {
    }

    /**
     * The animation for opening and finishing this activity; null keeps the system animation.
     */
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return null;
    }

    protected abstract void initViewsAndEvents(Bundle savedInstanceState);

    protected void readyGo(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    protected void readyGoThenKill(Class<?> clazz) {
        readyGo(clazz, null);
        finish();
    }

    protected void readyGoForResult(Class<?> clazz, int requestCode) {
        readyGoForResult(clazz, requestCode, null);
    }

    protected void readyGoForResult(Class<?> clazz, int requestCode, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    protected void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    protected Serializable getSerializeFromExtra(String key) {
        Intent intent = getIntent();
        return intent != null ? intent.getSerializableExtra(key) : null;
    }

    protected Parcelable getParcelableFromExtra(String key) {
        Intent intent = getIntent();
        return intent != null ? intent.getParcelableExtra(key) : null;
    }

    protected String getStringFromExtra(String key) {
        Intent intent = getIntent();
        return intent != null ? intent.getStringExtra(key) : null;
    }

    protected int getIntFromExtra(String key, int defaultValue) {
        Intent intent = getIntent();
        return intent != null ? intent.getIntExtra(key, defaultValue) : defaultValue;
    }

    /**
     * The device id a screen was opened for ("extra_device_id").
     */
    protected String getIntentExtraId() {
        return getStringFromExtra("extra_device_id");
    }
}
