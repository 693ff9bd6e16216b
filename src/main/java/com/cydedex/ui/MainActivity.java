/*
 * The app's main screen after login: a bottom bar of up to five tabs, each backed by a fragment
 * that is added once and then only hidden or shown. onCreate checks the login, registers broadcast
 * receivers, selects the first tab, may show a forced-upgrade dialog, and routes any push-alarm
 * extras in the launch intent. initViewsAndEvents is expected to have run by then, because it
 * builds the tab views and fragment array that selectTab indexes into. Red spots on the tabs
 * follow shared preference keys through onSharedPreferenceChanged and bus events through
 * onEventComming. Push alarms reach playback, live or doorbell screens after an asynchronous
 * device lookup by physical id, and onDestroy releases the server engines, receivers, multicast
 * lock and database helper.
 */
package com.cydedex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.OperationReporter;
import com.cydedex.api.VersionApi;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.custom.CustomItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.library.base.ActivityStack;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.manager.ContactCache;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.FileDownloader;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.VersionChecker;
import com.cydedex.support.widget.itemview.RadioItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devset.EmergencyFragment;
import com.cydedex.ui.discovery.DiscoveryFragment;
import com.cydedex.ui.event.HomeEventsFragment;
import com.cydedex.ui.event.detail.alarm2.AlarmDetailPlayActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.homedevice.HomeDeviceFragment;
import com.cydedex.ui.homedevice.HomeStoreFragment;
import com.cydedex.ui.media.DoorbellCameraPlayActivity;
import com.cydedex.ui.media.playback.MediaLauncher;
import com.cydedex.ui.media.playback.PlaybackHost;
import com.cydedex.ui.service.UpgradeService;
import com.cydedex.ui.service.meshareservice.ButtonReceiver;
import com.cydedex.ui.service.remote.OldPlatformReceiver;
import com.cydedex.ui.service.remote.RemoteMessageReceiver;
import com.cydedex.ui.settings.MeFragment;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Listens for preference changes so the tab red spots track stored flags, receives permission
 * results to pass to the home tab, and handles the tab bar's own clicks.
 */
public class MainActivity extends BaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener {

    private RadioItemView homeTab;
    private RadioItemView eventTab;
    private RadioItemView discoveryTab;
    private RadioItemView meTab;
    private RadioItemView storeTab;
    /**
     * Tab views in bar order; indices 0 to 4 here are the same indices selectTab, onClick and
     * tabFragments use, so the order must not change independently of initFragments.
     */
    private View[] tabViews;

    private BroadcastReceiver activityReceiver;
    /**
     * Index of the tab now shown, or -1 before the first selectTab; -1 tells selectTab there is no
     * previous fragment to hide or deselect.
     */
    private int currentTabIndex = -1;

    private ContactCache contactCache;
    /**
     * Fragments per tab index, built in initFragments; its length is four in every branch except
     * the store-tab branch, where index 4 exists.
     */
    private Fragment[] tabFragments;

    /**
     * Held from initServicesAndReceivers until releaseResources so that Wi-Fi multicast packets
     * are delivered while this screen lives.
     */
    private WifiManager.MulticastLock multicastLock;
    /**
     * Static so the static messageHandler can reach the forced-upgrade dialog's widgets; both are
     * set by showForceUpgradeDialog and stay null when that dialog was never shown.
     */
    private static ProgressBar forceUpgradeProgressBar = null;
    private static Button forceUpgradeButton = null;
    /**
     * Static handler for forced-upgrade download updates: what 1 carries the progress in arg1,
     * what 2 re-enables the button for a retry, and what 3 carries the downloaded package Uri in
     * obj; each branch checks the static widgets for null, so messages arriving with no dialog
     * open are dropped.
     */
    public static Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            if (msg.what == 1) {
                // Progress bar
                if (forceUpgradeProgressBar != null) {
                    forceUpgradeProgressBar.setProgress(msg.arg1);
                }

            } else if (msg.what == 2) {
                // Failure
                if (forceUpgradeButton != null) {
                    forceUpgradeButton.setText(R.string.force_upgrade_try_again);
                    forceUpgradeButton.setEnabled(true);
                }
            } else if (msg.what == 3) {
                // Finished
                final Uri path = (Uri) msg.obj;
                if (forceUpgradeButton != null) {
                    forceUpgradeButton.setText(R.string.force_upgrade_start_install);
                    forceUpgradeButton.setEnabled(true);
                    forceUpgradeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Clears the stored force flag before the installer starts, so
                            // showForceUpgradeDialog will not appear again on the next launch.
                            UserPrefs.putBoolean("key_force_upgrade", false);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The package-archive MIME type makes the system route this VIEW
                            // intent to the package installer; the read-grant flag lets the
                            // installer open the Uri, and NEW_TASK is needed because the app
                            // context is not an activity.
                            intent.setDataAndType(path, "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            CydedexApp.currentContext().startActivity(intent);
                        }
                    });
                }
            }
        }
    };


    /**
     * Each receiver field stays null until its register method runs, which is what the null guards
     * in the register methods and in releaseResources rely on.
     */
    private RemoteMessageReceiver remoteReceiver = null;
    private OldPlatformReceiver networkReceiver = null;
    private ButtonReceiver serviceReceiver = null;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds; checkAppUpgrade compares the time since the
     * last successful check against it.
     */
    private final int checkIntervalMillis = 1000 * 60 * 60 * 24; // 1 day

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so it acts before the base class sets up this activity.
        ActivityStack.finishAll();

        super.onCreate(savedInstanceState);

        // Check whether logged in.
        if (!AccountManager2.isLoggedIn()) {
            // A logged-out user leaves here before any receiver is registered or a tab is
            // selected; onDestroy still runs, and its null checks cope with the receivers that
            // were never created.
            this.finish();
            return;
        }
        registerConnectivityReceiver();
        registerNetworkReceiver();
        registerServiceReceiver();

        // Shows the home tab; this relies on tabViews and tabFragments already being filled by
        // initViewsAndEvents.
        selectTab(0);

        // Reads the stored force-upgrade flag, so the blocking dialog is shown again on every
        // launch until the installer is started from it.
        showForceUpgradeDialog();
        startBackgroundTask();
        // Handles the intent that started the activity; later intents arrive through onNewIntent.
        handleLaunchIntent(this.getIntent());

    }


    @Override
    protected void onResume(){
        super.onResume();
        // Rechecked on every resume, so the events-tab spot matches the stored alarm info even if
        // it changed while the screen was not showing.
        String alarm_info = UserPrefs.getString("key_alarm_info_new", null);

        boolean alarm_new = !TextUtils.isEmpty(alarm_info);
        eventTab.setRedSpotVisibility(alarm_new);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first guide runs until key_show_home_guide is set; after that the single group-guide
        // page runs until its own key is set; both keys are set together when either flow is
        // dismissed, so neither shows afterwards.
        if (!GlobalPrefs.getBoolean("key_show_home_guide", false)) {
            showHomeGuide(true);
        } else if (!GlobalPrefs.getBoolean("key_show_home_group_guide", false)) {
            showHomeGuide(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Routes the new intent's alarm extras; getIntent() is not replaced here, so it keeps
        // returning the original launch intent.
        handleLaunchIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Runs before setContentView, so nothing here may touch the layout's views.
        initServicesAndReceivers();

        setContentView(R.layout.activity_main);

        // bindTabViews must come before setupTabListenersAndIcons and the red-spot refreshes,
        // which dereference the tab fields it assigns.
        bindTabViews();

        setupTabListenersAndIcons();

        // The fragment array is built before onCreate's selectTab(0) indexes into it.
        initFragments();
        requestPermissionsIfNeeded();
        checkServerMaintenance();
        refreshAlarmRedSpot();
        refreshActivityRedSpot();
        // Registered after the views exist, because the listener updates the tab red spots
        // directly.
        registerPreferenceListeners();
        reportStartApp();
    }

    /**
     * Runs the version check on its own one-thread executor with an unbounded queue, so it never
     * waits behind other tasks submitted through the AsyncTask shared executors.
     */
    private void startBackgroundTask() {
        LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<>();
        ThreadPoolExecutor versionUpdateExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, linkedBlockingQueue);
        new VersionChecker().executeOnExecutor(versionUpdateExecutor);
    }

    /**
     * Listens on both the global and the per-user preference files; onDestroy unregisters only the
     * per-user one.
     */
    private void registerPreferenceListeners() {
        if (GlobalPrefs.getPrefs() != null) {
            SharedPreferences sharedPrefs = GlobalPrefs.getPrefs().getPreferences();
            if (sharedPrefs != null) {
                sharedPrefs.registerOnSharedPreferenceChangeListener(this);
            }
        }
        if (UserPrefs.getPrefs() != null) {
            SharedPreferences sharedPrefs = UserPrefs.getPrefs().getPreferences();
            if (sharedPrefs != null) {
                sharedPrefs.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Finds the tab views, sets their starting visibility and red spots, and builds tabViews in
     * index order.
     */
    private void bindTabViews() {
        homeTab = (RadioItemView) findViewById(R.id.riv_home);
        eventTab = (RadioItemView) findViewById(R.id.riv_event);
        eventTab.setRedSpotVisibility(false);
        discoveryTab = (RadioItemView) findViewById(R.id.riv_discovery);
        meTab = (RadioItemView) findViewById(R.id.riv_me);
        storeTab = (RadioItemView) findViewById(R.id.riv_store);

        if(!BrandConfig.hasStoreTab()){
            storeTab.setVisibility(View.GONE);
        }

        boolean hasUnread = UserPrefs.getPrefs().getInt("key_unread_msg_number", 0) > 0;
        // The me-tab spot shows when the unread count is above zero or when the account has no
        // contact email; for example, with 0 unread and an empty email it is still shown.
        boolean showMessageSpot = hasUnread || TextUtils.isEmpty(AccountManager2.getContactEmail());
        meTab.setRedSpotVisibility(showMessageSpot);

        // In customised builds, the home, event, discovery and me tabs take their visibility from
        // the loaded custom item; the store tab keeps whatever hasStoreTab decided.
        if (BrandConfig.isCustomised()) {
            // Custom tab visibility
            homeTab.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.main_tab_page.home));
            eventTab.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.main_tab_page.event));
            discoveryTab.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.main_tab_page.discovery));
            meTab.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.main_tab_page.me));
        }

        tabViews = new View[] { homeTab, eventTab, discoveryTab, meTab, storeTab };
    }

    /**
     * Chooses the fragment per tab by brand; the branches are checked in order, so a cloud-service
     * brand gets the browser fragment at index 2 even if it also has a store tab.
     */
    private void initFragments() {
        if (BrandConfig.hasCloudServiceTab()) {
            // The browser fragment opens the cloud index URL under the cloud service title; the
            // last argument is passed through unchanged.
            Fragment bf = BrowserFragment.newInstance(getString(R.string.title_cloud_service), HostConfig.getCloudIndexUrl(), 5);
            tabFragments = new Fragment[] { new HomeDeviceFragment(), new HomeEventsFragment(), bf,
                    new MeFragment() };
        } else if (BrandConfig.isPrimaryBrand() || BrandConfig.isSecondaryBrand()) {
            tabFragments = new Fragment[] { new HomeDeviceFragment(), new HomeEventsFragment(), new DiscoveryFragment(),
                    new MeFragment() };
        } else if(BrandConfig.hasStoreTab()){
            // Only this branch adds a fifth fragment, so selecting tab 4 indexes into tabFragments
            // only under this configuration.
            tabFragments = new Fragment[] { new HomeDeviceFragment(), new HomeEventsFragment(), new DiscoveryFragment(),
                    new MeFragment(),new HomeStoreFragment() };
        }else {
            tabFragments = new Fragment[] { new HomeDeviceFragment(), new HomeEventsFragment(), new DiscoveryFragment(),
                    new MeFragment() };
        }

    }

    /**
     * Hides the previous fragment and shows or adds the chosen one in a single transaction, so
     * fragments stay alive and keep their state between tab switches; which must be a valid index
     * into both tabFragments and tabViews.
     */
    public void selectTab(int which) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // hide old fragment
        if (currentTabIndex != -1) {
            ft.hide(tabFragments[currentTabIndex]);
            tabViews[currentTabIndex].setSelected(false);
        }

        // show new fragment
        Fragment nextFragment = tabFragments[which];
        // A fragment is added to the content container only the first time; after that it is just
        // shown, since adding an already-added fragment again would fail.
        if (!nextFragment.isAdded()) {
            ft.add(R.id.main_activity_content, nextFragment).commit();
        } else {
            ft.show(nextFragment).commit();
        }

        tabViews[which].setSelected(true);
        // Recorded after the commit call so the next switch knows which fragment to hide.
        currentTabIndex = which;

        // Lets the newly shown fragment supply its own options menu.
        this.supportInvalidateOptionsMenu();

        if (IS_USE_WHITE_THEME && isImmersionBarEnabled()) {
            if (currentTabIndex == 0) {
                mImmersionBar.statusBarDarkFont(true, 0.2f).init();
            } else {
                mImmersionBar.statusBarDarkFont(true, 0.2f).init();
            }
        }
    }

    /**
     * Same switch as selectTab, but it first tells the discovery fragment which inner page to
     * open.
     */
    public void selectTabWithSubPage(int which, int subPage) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // hide old fragment
        if (currentTabIndex != -1) {
            ft.hide(tabFragments[currentTabIndex]);
            tabViews[currentTabIndex].setSelected(false);
        }

        // show new fragment
        Fragment nextFragment = tabFragments[which];

        // The sub-page is set only when index 2 really holds a DiscoveryFragment; in the
        // cloud-service configuration index 2 holds the browser fragment, and the sub-page is
        // ignored.
        if (which == 2 && tabFragments[which] instanceof DiscoveryFragment) {
            ((DiscoveryFragment) tabFragments[which]).setCurrentTab(subPage);
        }
        if (!nextFragment.isAdded()) {
            ft.add(R.id.main_activity_content, nextFragment).commit();
        } else {
            ft.show(nextFragment).commit();
        }

        tabViews[which].setSelected(true);
        currentTabIndex = which;

        this.supportInvalidateOptionsMenu();

        if (IS_USE_WHITE_THEME && isImmersionBarEnabled()) {
            if (currentTabIndex == 0) {
                mImmersionBar.statusBarDarkFont(true, 0.2f).init();
            } else {
                mImmersionBar.statusBarDarkFont(true, 0.2f).init();
            }
        }
    }

    /**
     * Same switch as selectTabWithSubPage, but it also marks the discovery fragment as opened from
     * a campaign and passes the campaign query string in source.
     */
    public void selectTabWithSearch(int which, int subPage, String source) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // hide old fragment
        if (currentTabIndex != -1) {
            ft.hide(tabFragments[currentTabIndex]);
            tabViews[currentTabIndex].setSelected(false);
        }

        // show new fragment
        Fragment nextFragment = tabFragments[which];

        if (which == 2 && tabFragments[which] instanceof DiscoveryFragment) {
            ((DiscoveryFragment) tabFragments[which]).setCampaign(true, source);
            ((DiscoveryFragment) tabFragments[which]).setCurrentTab(subPage);
        }
        // For index 4 the fragment is cast to DiscoveryFragment without an instanceof check.
        if (which == 4) {
            ((DiscoveryFragment) tabFragments[which]).setCampaign(true, source);
            ((DiscoveryFragment) tabFragments[which]).setCurrentTab(subPage);
        }
        if (!nextFragment.isAdded()) {
            ft.add(R.id.main_activity_content, nextFragment).commit();
        } else {
            ft.show(nextFragment).commit();
        }

        tabViews[which].setSelected(true);
        currentTabIndex = which;

        this.supportInvalidateOptionsMenu();

        if (IS_USE_WHITE_THEME && isImmersionBarEnabled()) {
            if (currentTabIndex == 0) {
                mImmersionBar.statusBarDarkFont(true, 0.2f).init();
            } else {
                mImmersionBar.statusBarDarkFont(true, 0.2f).init();
            }
        }
    }


    /**
     * Asks only for the permissions that are not yet granted; a zero flag set means there is
     * nothing to request.
     */
    private void requestPermissionsIfNeeded() {
        int missingFlags = PermissionUtils.getMissingPermissionFlags(this);
        if (missingFlags != 0) {
            PermissionUtils.requestAllPermissions(this, missingFlags);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards every result to the fragment at index 0, which is the home device fragment in
        // every initFragments branch.
        tabFragments[0].onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A non-empty stored maintenance value opens the maintenance page with that value at startup;
     * an empty or absent value does nothing.
     */
    private void checkServerMaintenance() {
        String serverMaint = UserPrefs.getString("key_srv_maint", "");
        Logger.log("--checkServerMaint--serverMaint:" + serverMaint);
        if (!TextUtil.isStringEmpty(serverMaint)) {
            BrowserLauncher.openMaintenancePage(mContext, serverMaint);
        }
    }

    private void refreshAlarmRedSpot() {
        String alarm_info = UserPrefs.getString("key_alarm_info_new", null);
        eventTab.setRedSpotVisibility(!TextUtils.isEmpty(alarm_info));
    }

    /**
     * The discovery spot shows when there is a new activity, a promotion page, or a cloud tag
     * batch that differs from the last one the user saw; for example, a stored key_new_deal of
     * "b1" and a login batch of "b2" show the spot until onClick stores "b2".
     */
    private final void refreshActivityRedSpot() {
        RadioItemView rit = discoveryTab;
        // getLoginInfo() is dereferenced with no null check, so this assumes login info is already
        // loaded.
        if (UserPrefs.getBoolean("key_new_activity", false)
                || UserPrefs.getBoolean("key_promotion_page", false)
                || !UserPrefs.getString("key_new_deal", "").equals(AccountManager2.getLoginInfo().cloud_tag_batch)) {
            rit.setRedSpotVisibility(true);
        } else {
            rit.setRedSpotVisibility(false);
        }
    }

    /**
     * All five tabs use this activity as their click listener, which dispatches on the view id.
     */
    private void setupTabListenersAndIcons() {
        discoveryTab.setOnClickListener(this);
        eventTab.setOnClickListener(this);
        homeTab.setOnClickListener(this);
        meTab.setOnClickListener(this);
        storeTab.setOnClickListener(this);

        // Calendar.MONTH is zero-based, which is why the check below adds one to it.
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Logger.log("month:" + month + "   day:" + day);

        // Holiday icons are used from 22 December to 15 January inclusive; for example, 10 January
        // gives month 0, so month+1 is 1 and day 10 is at most 15, which matches; 21 December
        // gives day 21, which is below 22, so it does not.
        if(((month + 1) == 12 && day>=22)|| (((month+1)==1)&&(day<=15))) {
            homeTab.setNewicon((R.drawable.bottom_radio_home_cherismes));
            eventTab.setNewicon((R.drawable.bottom_radio_events_cherismes));
            discoveryTab.setNewicon((R.drawable.bottom_radio_more_cherismes));
            meTab.setNewicon((R.drawable.bottom_radio_me_cherismes));
        }
    }

    /**
     * Maps each tab id to its index in tabFragments and adds the per-tab side effects.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.riv_home:
                selectTab(0);
                break;
            case R.id.riv_event:
                selectTab(1);
                // Posts a bus event with this code each time the events tab is tapped.
                PermissionEventBus.post(new EventMessage(322));
                break;
            case R.id.riv_discovery:
                // With no cloud tag batch the plain discovery page opens; otherwise it opens on
                // inner page 2, clears the spot, and stores the batch as seen, which makes the
                // third condition in refreshActivityRedSpot false from then on.
                if (TextUtils.isEmpty(AccountManager2.getOrLoadLoginInfo().cloud_tag_batch)) {
                    Logger.log("----cloud_tag_batch-0--");
                    selectTab(2);
                } else {
                    Logger.log("----cloud_tag_batch--" + AccountManager2.getOrLoadLoginInfo().cloud_tag_batch);
                    selectTabWithSubPage(2, 2);
                    discoveryTab.setRedSpotVisibility(false);
                    UserPrefs.putString("key_new_deal", AccountManager2.getOrLoadLoginInfo().cloud_tag_batch);
                }

                // Reports the tap with operation code 5 and the current Unix time in seconds; the
                // result is only logged.
                OperationReporter.reportOperation("", 5, System.currentTimeMillis()/1000, "ok", new HttpRequestManager.ResultCallback() {
                    @Override
                    public void onHttpResult(int error, JSONObject result) {
                        Logger.log("op_report", "HOME_CLICK_CLOUD_TAB result:" + error);
                    }
                });

                break;

            case R.id.riv_store:{
                Log.d("jdoe","riv_store fragment");
                selectTab(4);
                break;
            }

            // The me spot is cleared locally on tap; a later preference change or bus event can
            // turn it back on.
            case R.id.riv_me:
                meTab.setRedSpotVisibility(false);
                selectTab(3);
                break;
        }
    }

    /**
     * Starts network work, opens the per-user database, and takes hold of the receiver and
     * multicast resources that releaseResources later frees.
     */
    private void initServicesAndReceivers() {
        checkAppUpgrade();
        AccountManager2.fetchCloudServiceStatus();

        // The database helper is opened only when login info is available, keyed by that user's
        // id.
        if (AccountManager2.getOrLoadLoginInfo() != null) {
            DatabaseHelper.getInstance(this, AccountManager2.getOrLoadLoginInfo().userId());
        }
        GlobalPrefs.putBoolean("run_after_exit", true);

        // Registered for three actions, but ActivityStopReceiver acts on the force-offline action
        // only.
        activityReceiver = new ActivityStopReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BrandConfig.tokenForceOfflineAction);
        filter.addAction(BrandConfig.chatNewMsgAction);
        filter.addAction(BrandConfig.friendsListChangedAction);
        this.registerReceiver(activityReceiver, filter);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("udp broadcast");
        // Reference counted, so each acquire must be matched by one release; releaseResources
        // releases once and drops the field so it is not released twice.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();

        // Syncs contacts through the lazily fetched shared cache; the two boolean flags and the
        // null callback are passed through unchanged.
        if (getContactCache() != null) {
            getContactCache().syncContacts(true, false, null);
        }

        AccountManager2.fetchSceneModes(new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int error, JSONObject result) {

            }
        });
    }

    /**
     * Fetches the cache instance once and reuses it on later calls.
     */
    private ContactCache getContactCache() {
        if (contactCache == null) {
            contactCache = ContactCache.getInstance();
        }

        return contactCache;
    }

    /**
     * Frees what initServicesAndReceivers and the register methods took; each field is
     * null-checked because onCreate can return before those steps run.
     */
    private void releaseResources() {
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
        if (activityReceiver != null) {
            this.unregisterReceiver(activityReceiver);
            activityReceiver = null;
        }
        if (remoteReceiver != null) {
            this.unregisterReceiver(remoteReceiver);
            remoteReceiver = null;
        }
        if (networkReceiver != null) {
            this.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        if (serviceReceiver != null) {
            this.unregisterReceiver(serviceReceiver);
        }

        // Called last, after the receivers that might still touch the database have been
        // unregistered.
        DatabaseHelper.releaseIfUnused();
    }

    @Override
    public void onBackPressed() {
        // A resource flag decides whether back sends the task to the background, as the home key
        // does, or finishes this screen.
        boolean isApp = ResourceHelper.getBoolean(R.bool.minimize_app_when_press_back_in_main_activity);

        if (isApp) {
            // process like home key down
            moveTaskToBack(true);
        } else {
            finish();
        }
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }

    /**
     * Tears down app-wide networking when the main screen goes away: pending HTTP work, downloads,
     * and both server engines.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        HttpRequestManager.release();
        FileDownloader.stopAll();

        if (UserPrefs.getPrefs() != null) {
            SharedPreferences sharedPrefs = UserPrefs.getPrefs().getPreferences();
            if (sharedPrefs != null) {
                sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
        // Observers are cleared before disconnecting, so no observer gets callbacks from the
        // engine as it shuts down.
        ServerEngine.getInstance().clearObservers();
        ServerEngine.getInstance().disconnect();
        ServerEngine.release();

        // The old-platform engine may not exist, so it is checked for null before being shut down.
        if (OldPlatformServerEngine.getInstance() != null) {
            OldPlatformServerEngine.getInstance().clearObservers();
            OldPlatformServerEngine.getInstance().disconnect();
            OldPlatformServerEngine.release();
        }

        releaseResources();
    }

    /**
     * Routes a push alarm carried in the intent extras; intents without alarm_info are ignored.
     */
    public void handleLaunchIntent(Intent intent) {
        long lastUrgentTime = UserPrefs.getLong("key_urgent_time", 0L);
        PushAlarmInfo alarm_info = (PushAlarmInfo) intent.getSerializableExtra("alarm_info");
        if (alarm_info != null) {
            Logger.log("MainActivity", "-----alarm .alarm_type----" + alarm_info.alarm_type + "   dev_id:" + alarm_info.dev_id);
            // Any stored urgent time other than zero sends every alarm to the urgent page,
            // whatever its type; type 24 is sent there even when no urgent time is stored.
            if (lastUrgentTime != 0 || alarm_info.alarm_type == 24) {
                openUrgentAlarmPage(alarm_info.create_time, alarm_info);
            } else if (alarm_info.alarm_type == 31 ||
                    alarm_info.alarm_type == 32 ||
                    alarm_info.alarm_type == 33) {
                openLivePlay(alarm_info);
            } else if (alarm_info.alarm_type == 11) {
                openDoorbellCall(alarm_info);
            } else if (alarm_info.alarm_type == 37) {
                Logger.log("--ALARM_TYPE_APP_NOTIFICATION--redirect:" + alarm_info.redirect);
                // Passes the redirect code as the action with an empty URL, so actions 15 and 16,
                // which use the URL, get an empty string here.
                handleNotificationAction(alarm_info.redirect, "", alarm_info.title, alarm_info.alarm_type);
            } else if (alarm_info.alarm_type == 40) {
                BrowserLauncher.openConfiguredPage(this);
            } else {
                openAlarmPlayback(alarm_info);
            }
        }
    }

    /**
     * Builds the campaign query from the title and an encoded brand-specific source, then performs
     * the numbered action; the casts of mContext assume mContext is this activity.
     */
    public void handleNotificationAction(int action, String url, String title, int alarm_type) {
        String utm = "";
        // Type 37 labels the source as a lock-screen notification; every other type labels it as a
        // rich notification.
        if (alarm_type == 37) {
            utm = "utm_campaign=" + title + "&utm_source=" + URLEncoder.encode(BrandConfig.getBrandPrefix() + "Lock screen notification")
                    + "&utm_medium=" + "Referral";
        } else {
            utm = "utm_campaign=" + title + "&utm_source=" + URLEncoder.encode(BrandConfig.getBrandPrefix() + "Rich notification")
                    + "&utm_medium=" + "Referral";
        }

        // Cases that hand utm to a path-based launcher prefix it with "&", since it is appended to
        // a URL that already has a query.
        switch (action) {
            case 2:
                // open event page
                ((MainActivity) mContext).selectTab(1);
                break;
            case 3:
                // open discovery page with campaign
                ((MainActivity) mContext).selectTabWithSearch(2, 0, utm);
                break;
            case 4:
                // open me page
                ((MainActivity) mContext).selectTab(3);
                break;
            case 5:
                // open cloud service page
                utm = "&" + utm;
                BrowserLauncher.openCloudServiceWithPath(mContext, utm);
                break;
            case 6:
                // open cloud shop page
                utm = "&" + utm;
                BrowserLauncher.openShopWithPath(mContext, utm);
                break;
            case 7:
                // open cloud activity page
                utm = "&" + utm;
                // This case also clears the new-activity flag, which through the preference
                // listener refreshes the discovery-tab spot.
                UserPrefs.putBoolean("key_new_activity", false);
                BrowserLauncher.openActivityPageWithPath(mContext, utm);
                break;
            case 8:
                // open cloud voucher page
                utm = "&" + utm;
                BrowserLauncher.openVouchersWithPath(mContext, utm);
                break;
            case 9:
                // open help and support
                utm = "&" + utm;
                BrowserLauncher.openHelpAndSupportWithPath(mContext, utm);
                break;
            case 10:
                // rate the app
                Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                // Opens the store listing for this app's package name through a market URI.
                Intent rateUs = new Intent(Intent.ACTION_VIEW, uri);
                rateUs.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(rateUs);
                break;
            case 12:
                // open public message web page
                utm = "&" + utm;
                openWebPage(utm);
                break;
            case 13:
                // open cloud activity page
                utm = "&" + utm;
                BrowserLauncher.openActivityPageWithPath(mContext, utm);
                break;
            case 14:
                // open cloud checkout page
                String checkout_path = HostConfig.getCheckoutUrl();
                // The checkout URL is expected to carry a query already, since the campaign is
                // joined with "&".
                checkout_path = checkout_path + "&" + utm;
                BrowserLauncher.openUrl(mContext, checkout_path);
                break;
            // The separator depends on the URL: one with no "?" gets "?utm_campaign=..." and one
            // that already has a query gets "&utm_campaign=...".
            case 15:
                // custom url action, open internal browser
                if (url.contains("?")) {
                    utm = "&" + utm;
                } else {
                    utm = "?" + utm;
                }
                url = url + utm;
                BrowserLauncher.openUrl(mContext, url);
                break;
            case 16:
                // custom url action, open external browser
                Intent external = new Intent();
                external.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                external.setData(content_url);
                // Starts the external viewer only when some activity can handle the URL, which
                // avoids ActivityNotFoundException for URLs with no handler.
                if (external.resolveActivity(mContext.getPackageManager()) != null) {
                    startActivity(external);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the emergency fragment in the generic host activity, passing the alarm's create time
     * as the urgent time together with the full alarm.
     */
    private void openUrgentAlarmPage(long urgent_time, PushAlarmInfo info) {
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("extra_fragment", EmergencyFragment.class);
        intent.putExtra("extra_urgent_time", urgent_time);
        intent.putExtra("extra_alarm_info", info);
        startActivity(intent);
    }

    /**
     * Looks up the alarm's device asynchronously; nothing happens if the device list is null or no
     * device matches dev_id.
     */
    private void openDoorbellCall(final PushAlarmInfo alarm) {
        DeviceManager.getInstance().getAllDevices(new DeviceManager.DevicesResultCallback() {
            @Override
            public void onResult(List<DeviceItem> devices) {
                if (devices != null) {

                    DeviceItem devCurrent = null;
                    for (final DeviceItem d : devices) {
                        // Matching compares the push dev_id with each device's physical id; the
                        // first match wins.
                        if (alarm.dev_id.equals(d.physical_id)) {
                            devCurrent = d;
                            break;
                        }
                    }
                    if (devCurrent != null) {
                        // The matched device is marked online in the local item before it is
                        // handed on.
                        devCurrent.device_online = 1;
                    }

                    // A calling doorbell opens the camera screen with call_state 1; a matched
                    // device that is no longer calling opens the alarm list.
                    if (devCurrent != null && alarm.isCalling()) {
                        Logger.trace();
                        Intent intent = new Intent(MainActivity.this, DoorbellCameraPlayActivity.class);
                        intent.putExtra("device_item", devCurrent);
                        intent.putExtra("call_state", 1);
                        startActivity(intent);
                    } else {
                        if (devCurrent != null) {
                            openAlarmList();
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens the public message page in the web host, joining the notification URL with the already
     * "&"-prefixed campaign query.
     */
    private void openWebPage(String utm) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        String title = this.getString(R.string.txt_public_msg);
        intent.putExtra("load_title", title);
        intent.putExtra("load_url", HostConfig.getNotificationUrl() + utm);
        startActivity(intent);
    }

    /**
     * Finds the alarm's device, then plays either recorded video from the alarm time or the
     * alarm's clip; an alarm with no matching device is dropped.
     */
    private void openAlarmPlayback(final PushAlarmInfo alarm) {
        DeviceManager.getInstance().getAllDevices(new DeviceManager.DevicesResultCallback() {
            @Override
            public void onResult(List<DeviceItem> devices) {
                if (devices != null) {
                    Logger.log("-----gotoPlaybackActivity---list--" + devices.size());
                    DeviceItem devCurrent = null;

                    Logger.log("-----gotoPlaybackActivity---alarm_id:" + alarm.dev_id);

                    for (final DeviceItem d : devices) {
                        Logger.log("-----gotoPlaybackActivity---physical_id:" + d.physical_id);
                        if (alarm.dev_id.equals(d.physical_id)) {
                            devCurrent = d;
                            break;
                        }
                    }
                    if (devCurrent != null) {
                        Logger.log("-----gotoPlaybackActivity-----alarm.create_time:" + alarm.create_time + "  alarm id:" + alarm.id);
                        // if_cvr values 1 and 2 take the continuous-playback path; the
                        // seconds-based create_time is converted to milliseconds, for example 120
                        // becomes 120000.
                        if (devCurrent.if_cvr == 1 || devCurrent.if_cvr == 2) {
                            // play back from the alarm time
                            MediaLauncher.launchWithBackFlag(MainActivity.this, devCurrent, 0, 2, alarm.create_time * 1000L, false);
                        } else {
                            final DeviceItem devFill = devCurrent;
                            // For other devices, the newest alarms are queried by device and alarm
                            // id, and on success the first item is opened.
                            AlarmManagerHelper.getInstance().queryLatestAlarms(devCurrent.physical_id, alarm.id, new AlarmManagerHelper.AlarmListCallback() {
                                @Override
                                public void onAlarmsResult(int error, List<AlarmItem> list, int start_time) {
                                    if (ErrorCodes.isSuccessCode(error)) {
                                        // An empty list or a failed query both fall back to an
                                        // alarm item built from the push data.
                                        if (list.size() > 0) {
                                            Logger.log("MainActivity", "--alarm time:" + list.get(0).create_time + "  alarmItem aes_key:" + list.get(0).aes_key);
                                            Logger.log("MainActivity", "--create_time:" + alarm.create_time);
                                            Logger.log("MainActivity", "--videourl::" + list.get(0).video_file_url);
                                            Intent intent = new Intent(MainActivity.this, AlarmDetailPlayActivity.class);
                                            intent.putExtra("extra_alarm_item", list.get(0));
                                            intent.putExtra("device_item", devFill);
                                            startActivity(intent);

                                        } else {
                                            openAlarmDetailDirect(alarm, devFill);
                                        }
                                    } else {
                                        openAlarmDetailDirect(alarm, devFill);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds an alarm item from the push fields (time, id and device) so the detail screen can
     * open without a server record.
     */
    private void openAlarmDetailDirect(PushAlarmInfo alarm, DeviceItem devFill) {
        AlarmItem alarmItem = new AlarmItem();
        alarmItem.create_time = alarm.create_time;
        alarmItem.id = alarm.id;
        alarmItem.from_id = alarm.dev_id;
        alarmItem.video_file_url = "http";
        Intent intent = new Intent(MainActivity.this, AlarmDetailPlayActivity.class);
        intent.putExtra("extra_alarm_item", alarmItem);
        intent.putExtra("device_item", devFill);
        startActivity(intent);
    }

    /**
     * Finds the alarm's device and opens live view on the alarm's channel; nothing opens when no
     * device matches.
     */
    private void openLivePlay(final PushAlarmInfo alarm) {
        Logger.log("MainActivity", "-----gotoLivePlayActivity-----");
        DeviceManager.getInstance().getAllDevices(new DeviceManager.DevicesResultCallback() {
            @Override
            public void onResult(List<DeviceItem> devices) {
                if (devices != null) {
                    Logger.log("-----gotoLivePlayActivity---list--" + devices.size());
                    DeviceItem devCurrent = null;
                    Logger.log("-----gotoLivePlayActivity---dev_id:" + alarm.dev_id);
                    for (final DeviceItem d : devices) {
                        Logger.log("-----gotoLivePlayActivity---physical_id:" + d.physical_id);
                        if (alarm.dev_id.equals(d.physical_id)) {
                            devCurrent = d;
                            break;
                        }
                    }
                    if (devCurrent != null) {
                        Logger.log("-----startPlayLiveActivity-----pid:" + devCurrent.physical_id);
                        MediaLauncher.launch(MainActivity.this, devCurrent, alarm.channel);
                    }
                }
            }
        });
    }

    public void openAlarmList() {
        // Storing an empty string clears the new-alarm marker, and the preference listener then
        // hides the events-tab spot, since TextUtils.isEmpty("") is true.
        UserPrefs.putString("key_alarm_info_new", "");
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("extra_fragment", HomeEventsFragment.class);
        this.startActivity(intent);
    }

    /**
     * Shows a dialog with no cancel option while the stored force flag is set; download progress
     * and the result arrive through messageHandler.
     */
    private void showForceUpgradeDialog() {
        boolean isForceUpgrade = UserPrefs.getBoolean("key_force_upgrade", false);
        if (isForceUpgrade) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.force_upgrade);
            builder.setCancelable(true);

            // The progress view stays hidden until the download starts; the static reference lets
            // messageHandler update it.
            final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_force_upgrade, null);
            forceUpgradeProgressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
            forceUpgradeProgressBar.setProgress(0);
            dialogView.setVisibility(View.GONE);

            builder.setView(dialogView);
            // This later call overrides the earlier setCancelable(true), so back presses and
            // outside taps do not close the dialog.
            builder.setCancelable(false);
            // A null listener here, with the real listener attached after show(), keeps the dialog
            // open when the button is pressed.
            builder.setPositiveButton(R.string.force_upgrade_start_download, null);

            final AlertDialog dialog = builder.create();
            dialog.show();

            // getButton returns the button only after show(), which is why it is read here.
            forceUpgradeButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (forceUpgradeButton != null) {
                forceUpgradeButton.setTextColor(getResources().getColor(R.color.text_color_accent));

                forceUpgradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is disabled while the download runs; messageHandler
                        // re-enables it on failure or on completion.
                        forceUpgradeButton.setEnabled(false);
                        forceUpgradeButton.setText(R.string.force_upgrade_loading);
                        dialogView.setVisibility(View.VISIBLE);

                        Intent serviceIntent = new Intent(MainActivity.this, UpgradeService.class);
                        serviceIntent.putExtra("is_force_upgrade_app", true);
                        ResourceHelper.startServiceCompat(MainActivity.this, serviceIntent);
                    }
                });
            }
        }
    }

    /**
     * Keeps the tab spots in step with preference keys; keys not listed here are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("key_alarm_info_new")) {
            refreshAlarmRedSpot();

        } else if (key.equals("has_unread_message") || key.equals("has_new_friend")) {
            // The me spot shows when either unread messages or a new friend is flagged, and hides
            // only when both are false.
            boolean hasNewMessage = UserPrefs.getBoolean("has_unread_message", false);
            boolean hasNewFriend = UserPrefs.getBoolean("has_new_friend", false);
            if (hasNewMessage || hasNewFriend) {
                Logger.log("MainActivity", "-------KEY_UNREAD_MSG_NUMBER----0-");
                meTab.setRedSpotVisibility(true);
            } else {
                Logger.log("MainActivity", "-------KEY_UNREAD_MSG_NUMBER----1-");
                meTab.setRedSpotVisibility(false);
            }
        } else if (key.equals("key_new_activity") || key.equals("key_promotion_page")) {
            refreshActivityRedSpot();
        } else if (key.equals("key_unread_msg_number")) {
            Logger.log("MainActivity", "-------KEY_UNREAD_MSG_NUMBER----2-");
            // The unread count alone decides the me spot here, with no contact-email check, unlike
            // the first value set in bindTabViews.
            boolean hasUnread = UserPrefs.getPrefs().getInt("key_unread_msg_number", 0) > 0;

            meTab.setRedSpotVisibility(hasUnread);
        }
    }

    @Override
    protected boolean isBindEventBusHere() {
        // Tells the base class to subscribe this activity to the event bus, which is what delivers
        // onEventComming.
        return true;
    }

    @Override
    protected void onEventComming(EventMessage eventMessage) {
        super.onEventComming(eventMessage);
        switch (eventMessage.what) {

            case 214:
                Logger.log("MainActivity", "-------KEY_UNREAD_MSG_NUMBER----3-");
                meTab.setRedSpotVisibility(true);
                break;

            case 309:
                // For this code, obj must be a Boolean; the unboxing throws if it is null or of
                // another type.
                boolean state = (boolean) eventMessage.obj;
                if (state) {
                    Logger.log("MainActivity", "-------KEY_UNREAD_MSG_NUMBER----4-");
                    meTab.setRedSpotVisibility(true);
                } else {
                    Logger.log("MainActivity", "-------KEY_UNREAD_MSG_NUMBER----5-");
                    meTab.setRedSpotVisibility(false);
                }
                break;
        }
    }

    /**
     * Asks the server for a newer version at most once per interval; for example, a last check at
     * 0, meaning never, always passes the test.
     */
    private void checkAppUpgrade() {
        final long now = System.currentTimeMillis();
        long last_check = GlobalPrefs.getLong("last_check_upgrade_time", 0L);

        if (now - last_check > checkIntervalMillis) {
            VersionApi.checkAppVersion(new VersionApi.VersionCheckCallback() {
                @Override
                public void onResult(int result, boolean newVersion, String versionName) {
                    if (ErrorCodes.isSuccessCode(result)) {
                        // The time is saved only on success, so a failed check is retried on the
                        // next launch instead of waiting a full day.
                        GlobalPrefs.putLong("last_check_upgrade_time", now);
                        if (newVersion) {
                            showUpgradePrompt(versionName);
                        }
                    }
                }
            });
        }
    }

    /**
     * Formats the prompt with the app name and new version; the positive button starts the upgrade
     * service without the force extra.
     */
    private void showUpgradePrompt(String versionName) {
        String msg = String.format(getResources().getString(R.string.title_dlg_app_upgrade),
                getResources().getString(R.string.app_name) + " " + versionName);
        DialogUtils.showMessageTwoButtons(this, msg, R.string.cancel, R.string.txt_update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent serviceIntent = new Intent(MainActivity.this, UpgradeService.class);
                    ResourceHelper.startServiceCompat(MainActivity.this, serviceIntent);
                }
            }
        });
    }

    /**
     * Overlays guide pages on the content frame: the first flow steps through tips 1, 2 and 3 on
     * each tap, and the group flow shows only tip 4.
     */
    public void showHomeGuide(boolean isShowHomeGuide) {
        View rootView = getWindow().getDecorView().findViewById(R.id.activity_main);
        if (rootView != null) {
            // The parent of the main layout is cast to FrameLayout so that guide views can be
            // stacked on top of the whole screen.
            final FrameLayout container = (FrameLayout) rootView.getParent();
            final View view1 = getLayoutInflater().inflate(R.layout.view_guide_tip1, null);
            final View view2 = getLayoutInflater().inflate(R.layout.view_guide_tip2, null);
            final View view3 = getLayoutInflater().inflate(R.layout.view_guide_tip3, null);
            final View view4 = getLayoutInflater().inflate(R.layout.view_guide_tip4, null);
            view1.setBackgroundColor(getResources().getColor(R.color.home_guide_bg));
            view2.setBackgroundColor(getResources().getColor(R.color.home_guide_bg));
            view3.setBackgroundColor(getResources().getColor(R.color.home_guide_bg));
            view4.setBackgroundColor(getResources().getColor(R.color.home_guide_bg));

            if (isShowHomeGuide) {
                this.enableView(view1);
                container.addView(view1);
                // start animator
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_finger_tap);
                view1.findViewById(R.id.mIv).startAnimation(animation);
            } else {
                this.enableView(view4);
                container.addView(view4);
                // start animator
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_finger_tap);
                view4.findViewById(R.id.mIv).startAnimation(animation);
            }


            // Each tap removes the current tip and adds the next one with its finger animation.
            view1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view1.clearAnimation();
                    container.removeView(view1);
                    container.postInvalidate();
                    // start animator
                    Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_finger_tap);
                    view2.findViewById(R.id.mIv).startAnimation(animation);

                    MainActivity.this.enableView(view2);
                    container.addView(view2);
                }
            });
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view2.clearAnimation();
                    container.removeView(view2);
                    container.postInvalidate();

                    // start animator
                    Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_finger_tap);
                    view3.findViewById(R.id.mIv).startAnimation(animation);

                    MainActivity.this.enableView(view3);
                    container.addView(view3);

                }
            });
            view3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view3.clearAnimation();
                    container.removeView(view3);
                    container.postInvalidate();

                    // Finishing either flow sets both keys, so onStart shows neither guide again.
                    GlobalPrefs.putBoolean("key_show_home_guide", true);
                    GlobalPrefs.putBoolean("key_show_home_group_guide", true);

                }
            });
            view4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view4.clearAnimation();
                    container.removeView(view4);
                    container.postInvalidate();
                    GlobalPrefs.putBoolean("key_show_home_guide", true);
                    GlobalPrefs.putBoolean("key_show_home_group_guide", true);
                }
            });
        }
    }

    /**
     * Makes the overlay focusable and gives it focus, so input goes to the guide and not to the
     * views underneath.
     */
    public void enableView(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * The null guard keeps the receiver from being registered twice; the permission argument means
     * only senders holding that permission are delivered.
     */
    private void registerConnectivityReceiver() {
        if (remoteReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // A very high priority puts this receiver ahead of lower-priority receivers for
            // ordered broadcasts.
            filter.setPriority(1000000);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(BrandConfig.tokenInvalidAction);
            remoteReceiver = new RemoteMessageReceiver();
            registerReceiver(remoteReceiver, filter, BrandConfig.broadcastPermission, null);
        }
    }

    /**
     * Receives the notification live and click actions; unlike the connectivity receiver, this
     * registration sets no sender permission.
     */
    private void registerServiceReceiver() {
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1000000);
            filter.addAction(BrandConfig.notificationLiveAction);
            filter.addAction(BrandConfig.notificationClickAction);
            serviceReceiver = new ButtonReceiver();
            registerReceiver(serviceReceiver, filter);
        }
    }

    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1000000);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(BrandConfig.oldTokenInvalidAction);
            // The receiver is given this activity as its context for the connectivity and
            // old-token actions.
            networkReceiver = new OldPlatformReceiver(this);
            registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * Reports the app start with operation code 1 and the current Unix time in seconds; the result
     * is only logged.
     */
    private void reportStartApp() {
        OperationReporter.reportOperation("", 1, System.currentTimeMillis()/1000, "ok", new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int error, JSONObject result) {
                Logger.log("op_report", "CODE_START_APP result:" + error);
            }
        });

    }

    /**
     * Acts only on the force-offline action and asks the foreground activity to show the offline
     * dialog if it hosts playback.
     */
    private class ActivityStopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is assumed non-null, which holds for broadcasts that matched this
            // filter's actions.
            if (intent.getAction().equals(BrandConfig.tokenForceOfflineAction)) {
                Activity activity = ActivityStack.currentActivity();

                if (activity instanceof PlaybackHost) {
                    ((PlaybackHost) activity).showForceOfflineDialog();
                }
            }
        }
    }
}
