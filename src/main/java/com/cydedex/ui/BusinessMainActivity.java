/*
 * Hosts a two-tab screen that swaps fragments in the main_activity_content1 container.
 * initViewsAndEvents sets the layout, looks up the tabs, progress bar and web view, turns on
 * JavaScript and DOM storage for that web view, and wires both tabs to onClick. If the launching
 * intent has extras, a WebViewFragment that receives those extras fills the container at start.
 * Tab clicks replace the container's fragment with a new one and switch which tab appears
 * selected. The lifecycle overrides only pass through to the superclass.
 */
package com.cydedex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.itemview.RadioItemView;
import com.cydedex.ui.fragment.WebViewFragment;
import com.cydedex.ui.service.meshareservice.ButtonReceiver;
import com.cydedex.ui.service.remote.OldPlatformReceiver;
import com.cydedex.ui.service.remote.RemoteMessageReceiver;
import com.cydedex.ui.settings.MeBusinessFragment;

public class BusinessMainActivity extends BaseActivity 
								implements SharedPreferences.OnSharedPreferenceChangeListener,
														                   ActivityCompat.OnRequestPermissionsResultCallback,
														                   View.OnClickListener 

{

    /* Field variables */
    private int        selectedTab = -1;
    private WebView webView;
    private ProgressBar progressBar;

    private RadioItemView meTab;
    private RadioItemView homeTab;

    /**
     * Holds the two tabs in the order home, then me.
     */
    private View[]        tabViews;

    private RemoteMessageReceiver remoteReceiver = null;

    private OldPlatformReceiver networkReceiver = null;

    private ButtonReceiver cydedexServiceBinder = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /* 初始化视图 */
    private void initViews() {
        // bottom tab bar
        homeTab = (RadioItemView) findViewById(R.id.riv_home);
        // Lookups run only after setContentView in initViewsAndEvents; before that findViewById
        // would return null.
        meTab   = (RadioItemView) findViewById(R.id.riv_me);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        webView =  (WebView) findViewById(R.id.webviewid);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Built after the lookups so the array holds the found views, not nulls.
        tabViews = new View[] { homeTab, meTab};
    }

    /* 绑定监听器 */
    private void bindListeners() {
        // bind tab bar item listener
        homeTab.setOnClickListener(this);
        // The activity handles clicks itself in onClick, switching on the view id.
        meTab.setOnClickListener(this);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // The order matters: the layout, then the view lookups, then the listeners, because
        // bindListeners dereferences the tabs that initViews assigns.
        setContentView(R.layout.activity_mainbusiness);
        initViews();
        bindListeners();
        // The home tab starts selected, matching the web fragment that may be placed below.
        homeTab.setSelected(true);

        Bundle extras = getIntent().getExtras();
        if (null !=extras) {
            String url = extras.getString("url");
            extras.putString("url", url);
            Log.d("jdoe", "here in initview and events busnesins" + url);
            WebViewFragment topFragment = new WebViewFragment();
            // The fragment receives every extra of the intent, including "url", as its arguments.
            topFragment.setArguments(extras);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_activity_content1, topFragment)
                    .commit();
            Log.d("jdoe", String.valueOf(url));
        }
    }

    /** 配置改变监听器 */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.riv_home:
                // A fresh WebViewFragment with no arguments, unlike the start path, which passed
                // the intent extras.
                WebViewFragment topFragment = new WebViewFragment();
                FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
                transaction1.replace(R.id.main_activity_content1, topFragment);
                transaction1.commit();
                // Both flags are set by hand so exactly one tab shows as selected.
                homeTab.setSelected(true);
                meTab.setSelected(false);
                break;

            case R.id.riv_me:
                MeBusinessFragment fragment = new MeBusinessFragment();
                FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
                transaction2.replace(R.id.main_activity_content1, fragment);
                transaction2.commit();
                homeTab.setSelected(false);
                meTab.setSelected(true);
                break;
        }
    }
}
