/*
 * Runs the home screen that lists the user's devices and surrounds that list with scene modes, a
 * banner carousel, a corner ad, a message badge, update and billing notices, and weather and
 * location text. Device data comes from two paths: a cache load that shows a spinning icon, and a
 * network load that also queries cloud status. Both paths refill the shared deviceItems list and
 * post LOAD_DEVICE_INFO to the fragment's Handler, which redraws the list on the Handler's thread.
 * Event-bus messages, preference changes, pull-to-refresh, clicks and activity results each start
 * one of these loads or a narrower refresh. Scene modes are fetched after a 5-second delay and
 * re-sorted by a stored order before the horizontal mode strip is drawn.
 */
package com.cydedex.ui.homedevice;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.CloudRequest;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.CloudStatus;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.CloudDeviceCache;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.refresh.OnRefreshListener;
import com.cydedex.support.refresh.PullToRefreshLayout;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.LocationHelper;
import com.cydedex.support.util.LocationStore;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.HomeWebCustomDlg;
import com.cydedex.support.widget.ModePopupWnd;
import com.cydedex.support.widget.device_swipe.DeviceListView;
import com.cydedex.support.widget.recycle.TouchableRecyclerView;
import com.cydedex.thermostat.accessory.InitFirstFragment;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.preset.PivotPresetFragment;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.scene.SceneModeActivity;
import com.cydedex.ui.scene.SceneModeSortCache;
import com.cydedex.ui.settings.HomeSettingActivity;
import com.stx.xhb.xbanner.XBanner;
import com.evdavel.yahooweather.WeatherInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The fragment registers itself as the listener for user-preference changes and for every
 * clickable view that initViews wires up, so onClick and onSharedPreferenceChanged receive those
 * events.
 */
public class HomeDeviceFragment extends SwipeBackFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener {

    /**
     * The what code for the one message that redraws the device list. It is posted by the cache
     * callback, and by the network callback when that load succeeds.
     */
    private static final int LOAD_DEVICE_INFO = 1001;

    /**
     * The what codes the Handler dispatches on: a delayed scene-mode fetch, starting and stopping
     * the loading-icon animation, and location and weather text posted from event-bus messages.
     */
    private static final int MSG_LOAD_MODE = 1002;
    private static final int MSG_LOAD_ON = 1003;
    private static final int MSG_LOAD_OFF = 1004;
    private static final int MSG_UPDATE_LOCATION = 1005;
    private static final int MSG_WEATHER_INFO = 1006;

    private View weatherLayout;
    private TextView weatherTitle;
    private TouchableRecyclerView sceneModeList;
    private View sceneModeContainer;
    private View deviceMgrContainer;

    /**
     * Built in initData around the deviceItems list, and also handed to the refresh layout so that
     * layout can reach it.
     */
    private HomeDeviceAdapter deviceAdapter;
    private SceneModeAdapter sceneModeAdapter;
    private DeviceListView deviceList;
    private PullToRefreshLayout refreshLayout;
    private LinearLayout adContainer;           //隐藏广告区，暂未用上
    private LinearLayout noDevicesLayout;       //无设备界面
    private ImageView loadingIcon;
    private TextView messageText;                //铃铛上index

    private RelativeLayout adLayout;

    private SimpleDraweeView adImage;
    private ImageView addDeviceButton;
    private ImageView adButton;
    private ImageView messageButton;        //铃铛
    private RelativeLayout messageLayout;   //铃铛上的标红位置，邮件数大于0才显示
    private LinearLayout noticeLayout;
    private ImageView closeNoticeButton;
    private LinearLayout noticeBillLayout;
    private ImageView closeNoticeBillButton;
    DraweeController adController;
    private RelativeLayout modeLayout;
    private TextView modeNameText;
    private ImageView modeIcon;
    private TextView locationSubtitle;
    private ObjectAnimator slideInAnimator;
    private ObjectAnimator slideOutAnimator;
    private Dialog loadingDialog;
    private Dialog updateDialog;
    private Animation loadingAnimation;
    private LinearInterpolator loadingInterpolator;

    private XBanner banner;
    private FrameLayout bannerContainer;
    private ImageView closeBannerButton;
    /**
     * Filled once in initBanner from the login info, or with local placeholders when there is
     * none, then handed to the XBanner as its data.
     */
    private List<BannerItem> bannerItems;
    /**
     * Maps a device physical_id to the share-invite dialog open for it, so a second invite for the
     * same device replaces the first instead of stacking. It is created lazily in
     * showDelayedDeviceDialog.
     */
    private HashMap<String, Dialog> bannerDialogs;
    /**
     * Null until loadModes gets a result. The same instance is cleared and refilled, re-sorted in
     * place by refreshSceneModes, and passed to the scene adapter and the mode popup.
     */
    private List<ModeInfo> modeList;

    /**
     * Only the most recent timer and task are kept. showLoadingIcon cancels both before scheduling
     * new ones, so only the latest 10-second timeout hides the icon.
     */
    private TimerTask loadingTimerTask;
    private Timer loadingTimer;

    /**
     * Starts at 0, so the first LOAD_DEVICE_INFO always runs the force-upgrade check. After that
     * the check runs at most once per 600000 ms.
     */
    private long lastRefreshTime = 0;
    /**
     * Created once here and reused. Each load callback clears it and adds the new items rather
     * than replacing it, and this is the list instance given to the HomeDeviceAdapter constructor.
     */
    private List<DeviceItem> deviceItems = new ArrayList<>();
    /**
     * Set by event 420 and read when the update notice is tapped. It stays null until that event
     * arrives, so a tap before then does nothing.
     */
    private String latestVersion;
    /**
     * Set only by the close buttons. The scroll-down handler reads both flags.
     */
    private boolean noticeClosed = false;
    private boolean noticeBillClosed = false;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Passing a null parent means the layout's own root layout parameters are not applied
        // against the container.
        return inflater.inflate(R.layout.fragment_home_device, null);
    }

    public HomeDeviceFragment() {
        // bannerItems must exist before initViews calls initBanner, which appends to it.
        bannerItems = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The listener is registered only when both the prefs wrapper and its SharedPreferences
        // exist. onDestroy makes the same checks before unregistering.
        if (UserPrefs.getPrefs() != null) {
            android.content.SharedPreferences prefs = UserPrefs.getPrefs().getPreferences();
            if (prefs != null) {
                prefs.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    @Override
    protected void initViews() {
        ImmersionBar.setToolbar(getActivity(), getToolbar());
        setTitleText("");

        refreshLayout = (PullToRefreshLayout) findView(R.id.swipe_refresh_layout);
        weatherLayout = findView(R.id.ll_weather);       //左上角天气界面View
        weatherTitle = (TextView) findView(R.id.tv_title_weather);  //title
        locationSubtitle = (TextView) findView(R.id.tv_sub_title_location);
        adContainer = (LinearLayout) findView(R.id.mLl_ui);     //隐藏广告区，暂未用上
        loadingIcon = (ImageView) findView(R.id.mIv_loading);   //加载中图标
        addDeviceButton = (ImageView) findView(R.id.mIv_add);   //加号 添加设备
        messageButton = (ImageView) findView(R.id.mIv_msg);     //铃铛
        messageLayout = (RelativeLayout) findView(R.id.rlt_msg);    //铃铛红点
        messageText = (TextView) findView(R.id.mTv_msg);        //铃铛上的index 表示消息数量
        // The count text starts hidden. The red-dot container below is hidden as well when the
        // stored unread count is 0 or less.
        messageText.setVisibility(View.GONE);

        adLayout = (RelativeLayout) findView(R.id.mRl_AD);
        adImage = (SimpleDraweeView) findView(R.id.mIv_ad);
        adButton = (ImageView) findView(R.id.mIv_AD);
        noticeLayout = (LinearLayout) findView(R.id.rl_notice);
        closeNoticeButton = (ImageView) findView(R.id.iv_close_notice);
        noticeBillLayout = (LinearLayout) findView(R.id.rl_notice_bill);
        closeNoticeBillButton = (ImageView) findView(R.id.iv_close_notice_bill);

        modeLayout = (RelativeLayout) findView(R.id.rl_mode);
        modeNameText = (TextView) findView(R.id.tv_mode);
        modeIcon = (ImageView) findView(R.id.iv_mode_icon);

        // Must run after adLayout and adImage are found, since it shows or hides them.
        initAdArea();

        // Nothing here sets the badge visible again. onSharedPreferenceChanged can only hide it
        // further.
        if (UserPrefs.getPrefs().getInt("key_unread_msg_number", 0) <= 0) {
            messageLayout.setVisibility(View.GONE);
        }

        // The scene-mode strip, device-manager entry, empty-state view and banner all live in a
        // header inflated separately and added to the device list, so they scroll with the
        // devices.
        View headerView = LayoutInflater.from(activity).inflate(R.layout.header_home_device, null);
        sceneModeContainer = headerView.findViewById(R.id.container_scene_mode);    //下拉listView,上面第一栏scene mode
        sceneModeList = (TouchableRecyclerView) headerView.findViewById(R.id.scene_mode);   //  ！！icons場景模式recycleview！！
        deviceMgrContainer = headerView.findViewById(R.id.container_dev_mgr);   //设备分组管理入口
        noDevicesLayout = (LinearLayout) headerView.findViewById(R.id.ll_no_devices);  //没有设备显示界面
        banner = (XBanner) headerView.findViewById(R.id.banner);
        bannerContainer = (FrameLayout) headerView.findViewById(R.id.fl_banner);
        closeBannerButton = (ImageView) headerView.findViewById(R.id.iv_close_banner);
        closeBannerButton.setOnClickListener(this);


        // Runs before the header is attached. It sizes the banner and decides from the stored
        // closed ids whether the banner container is shown.
        initBanner();
        deviceList = (DeviceListView) findView(R.id.dev_list);      //!!! 设备列表
        // The header is added here in initViews, while the adapter is set later in initData.
        deviceList.addHeaderView(headerView); //ListView header放置的上面3行内容


        refreshLayout.setOnRefreshListener(refreshListener);

        noDevicesLayout.setOnClickListener(this);
        weatherLayout.setOnClickListener(this);
        sceneModeContainer.setOnClickListener(this);
        deviceMgrContainer.setOnClickListener(this);

        messageButton.setOnClickListener(this);
        adButton.setOnClickListener(this);
        adLayout.setOnClickListener(this);
        addDeviceButton.setOnClickListener(this);
        noticeLayout.setOnClickListener(this);
        closeNoticeButton.setOnClickListener(this);
        noticeBillLayout.setOnClickListener(this);
        closeNoticeBillButton.setOnClickListener(this);
        // Scrolling the device list up slides the corner ad down out of view, and scrolling down
        // slides it back in. Each direction is guarded by the ad layout's tag so the animation is
        // not restarted on every scroll event.
        deviceList.setOnScrollListener(new DeviceListView.OnScrollChange() {
            @Override
            public void ScrollUp() {
                slideOutAd(adLayout);
            }

            @Override
            public void ScrollDown() {
                slideInAd(adLayout);
                if (!noticeClosed)
                    ;
                if (!noticeBillClosed)
                    ;
            }
        });

        // The scene strip tells the refresh layout when a pull may start, so a horizontal swipe on
        // the modes does not turn into pull-to-refresh. checking() passes through whether a tap
        // should count as a click.
        sceneModeList.setCannPullListener(new TouchableRecyclerView.CannPullListener() {
            @Override
            public void enable() {
                refreshLayout.pullEnabled = true;
                refreshLayout.canPull = true;
            }

            @Override
            public void checking(boolean click) {
                sceneModeAdapter.clickEnabled = click;
            }

            @Override
            public void disable() {
                refreshLayout.pullEnabled = false;
            }
        });
        //scene mode滑动停止后，才允许点击和下拉刷新
        sceneModeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Clicks and pulling come back only once the strip is idle. During dragging or
                // settling, taps on modes are ignored.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    sceneModeAdapter.clickEnabled = true;
                    refreshLayout.pullEnabled = true;
                    refreshLayout.canPull = true;
                } else {
                    sceneModeAdapter.clickEnabled = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Partner builds show a fixed title, and every other build shows the localized welcome
        // string.
        if (BrandConfig.isPartnerBrand()) {
            weatherTitle.setText("Northvale");
        } else {
            weatherTitle.setText(ResourceHelper.getString(R.string.welcome_home));
        }

        // Posting defers the first draw of the mode strip until the view has been laid out.
        // modeList is usually still null at this point, so the adapter starts empty and loadModes
        // fills it later.
        sceneModeList.post(new Runnable() {
            @Override
            public void run() {
                refreshSceneModes();    //有modelist的，显示mode图标以及名字
            }
        });
        //与DeviceListView的初始化绑定
        deviceAdapter = new HomeDeviceAdapter(getContext(), deviceItems);
        // The refresh layout gets both the list and its adapter, since it is handed the adapter as
        // well as the list.
        deviceList.setAdapter(deviceAdapter);
        refreshLayout.setListView(deviceList);
        refreshLayout.setDevAdapter(deviceAdapter);

        //加载内存cache中数据
        requestDeviceList();
        // The cache load runs first so something shows at once. The network load follows 300 ms
        // later, and whichever finishes last decides what the list holds.
        deviceList.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadDeviceList();
            }
        }, 300);

        // Scene modes are fetched once, 5000 ms after start-up, through the Handler. Later fetches
        // come from preference changes, event 307 and the scene activity's result.
        handler.sendEmptyMessageDelayed(MSG_LOAD_MODE, 5000);
    }


    /**
     * Sizes the banner, fills its data, hooks up clicks and image loading, and sets the
     * container's visibility from the closed-banner ids stored in global prefs.
     */
    private void initBanner() {
        if (banner != null) {
            // The height is half the screen width, so a 1080-pixel-wide screen gets a
            // 540-pixel-tall banner.
            banner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.getScreenWidth(activity) / 2));

            banner.setOnItemClickListener(new XBanner.OnItemClickListener() {
                @Override
                public void onItemClick(XBanner banner, Object model, View view, int position) {
                    Logger.d("click pos:" + position);
                    BannerItem b = (BannerItem) model;
                    Logger.d("b.redirect:" + b.id + "   title:" + b.linkUrl);
                    handleBannerAction(b.id, b.title, b.linkUrl);
                }
            });
            // The flag is overwritten on each pass of the loop, so the container follows whether
            // the last banner's id is absent from the stored string. With no banners the flag
            // stays false and the container is hidden.
            boolean bCloseId = false;

            // The stored value is the underscore-joined record written by saveClosedBannerIds.
            // contains does a plain substring test on it.
            String idTAG = GlobalPrefs.getString("key_banner_close", "");
            Logger.d("idTAG:" + idTAG);
            List<LoginInfo.Banner> blist = AccountManager2.getLoginInfo().getmBannerList();
            for (int i = 0; i < blist.size(); i++) {
                LoginInfo.Banner b = blist.get(i);
                {
                    bCloseId = !idTAG.contains(b.id);
                    bannerItems.add(new BannerItem(b.url, b.redirect, b.link, b.version, b.title));
                }
            }
            Logger.d("bCloseId:" + bCloseId);
            if (bCloseId) {
                bannerContainer.setVisibility(View.VISIBLE);
            } else {
                bannerContainer.setVisibility(View.GONE);
            }

            Logger.d("----mBannerInfoList -size--" + bannerItems.size());

            //本地banner
            if (bannerItems.size() == 0) {
                // With no server banners, local placeholders are used. The first is added for
                // every brand and the second only for the main brand, so a partner build shows a
                // single local banner.
                Logger.d("----banner 0---");
                // loadBanner treats type -99 as a bundled image and picks the drawable from the
                // imageUrl value, either "1" or "2".
                bannerItems.add(new BannerItem("1", 5, "", -99, ""));
                if (BrandConfig.isMainBrand())
                    bannerItems.add(new BannerItem("2", 6, "", -99, ""));
            }

            // One item never auto-plays. Two or more turn auto-play on.
            if (bannerItems.size() > 1) {
                banner.setAutoPlayAble(true);        //单个广告时 不轮播
            }
            banner.setBannerData(R.layout.layout_fresco_banner_iv, bannerItems);
            // Each page is drawn with FIT_XY scaling. Remote items load from imageUrl as a URI,
            // and local items get a bundled drawable.
            banner.loadImage(new XBanner.XBannerAdapter() {
                @Override
                public void loadBanner(XBanner banner, Object model, View view, int position) {
                    SimpleDraweeView draweeView = (SimpleDraweeView) view.findViewById(R.id.banner_image_view);
                    draweeView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
                    BannerItem b = (BannerItem) model;
                    if (b.type == -99) {
                        if (b.imageUrl.equals("1")) {
                            draweeView.setActualImageResource(R.drawable.newbanner1);
                        } else if (b.imageUrl.equals("2")) {
                            draweeView.setActualImageResource(R.drawable.newbanner2);
                        }
                    } else {
                        draweeView.setImageURI(Uri.parse(b.imageUrl));

                    }


                }
            });
        }
    }

    /**
     * Turns a banner's action id into navigation. Tabs are chosen on MainActivity, and web pages
     * are opened with tracking parameters appended. Ids not listed do nothing.
     */
    private void handleBannerAction(int id, String title, String linkUrl) {
        // The tracking tail reads utm_campaign=<linkUrl>&utm_source=<encoded brand prefix plus
        // Homepage banner>&utm_medium=Referral. The encoding turns spaces into plus signs.
        String tag = "utm_campaign=" + linkUrl + "&utm_source=" +
                URLEncoder.encode(BrandConfig.getBrandPrefix() + "Homepage banner") + "&utm_medium=Referral";
        // These cases cast the host activity to MainActivity, so the fragment must be hosted
        // there.
        switch (id) {
            case 2:
                ((MainActivity) activity).selectTab(1);
                break;
            case 3:
                ((MainActivity) activity).selectTab(2);
                break;
            case 4:
                ((MainActivity) activity).selectTab(3);
                break;
            case 5:
                ((MainActivity) activity).selectTabWithSearch(2, 0, linkUrl);
                break;
            case 6:
                // Cases 6 to 9, 12 and 14 put "&" in front of the tracking tail and append it to
                // the opened page's address.
                final String utmShop = "&" + tag;
                BrowserLauncher.openShopWithPath(activity, utmShop);
                break;
            case 7:
                String utmAct = "&" + tag;
                UserPrefs.putBoolean("key_new_activity", false);
                BrowserLauncher.openActivityPageWithPath(activity, utmAct);
                break;
            case 8:
                final String utmVoucher = "&" + tag;
                BrowserLauncher.openVouchersWithPath(activity, utmVoucher);
                break;
            case 9:
                final String utmHelp = "&" + tag;

                BrowserLauncher.openHelpAndSupportWithPath(activity, utmHelp);
                break;
            //跳转到google play
            case 10:
                // Opens the store listing for this app's own package. NEW_TASK is added because
                // the intent is started from the activity context, not as a result request.
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(marketIntent);
                break;

            //打开消息页面
            case 12:
                String utm = "&" + tag;
                HomeDeviceFragment.openWebMessagesWithParam(activity, utm);
                break;
            case 13:
                ((MainActivity) activity).selectTabWithSearch(2, 2, linkUrl);
                break;
            case 14:
                final String utmOrders = "&" + tag;
                BrowserLauncher.openUrl(activity,HostConfig.getCheckoutUrl() + utmOrders);
                break;
            case 15:
                // For case 15 the banner title holds the address itself. A title with no query
                // gets "?" before the tail, and one that already has "?" gets "&".
                String s = title.contains("?") ? "&" + tag : "?" + tag;

                BrowserLauncher.openUrl(activity,title + s);
                break;
            case 16:
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(title);
                intent.setData(content_url);
                // The title is opened with a VIEW intent only when some installed app resolves it,
                // so startActivity cannot fail for lack of a handler.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
            case 17:
                 Log.d("devtrace","in case HomeDeviceFragment");
                ((MainActivity) activity).selectTabWithSearch(2, 4, linkUrl);
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws the scene strip in case mode selection changed while another screen was in
        // front.
        if (sceneModeList != null) {
            RecyclerView.Adapter adapter = sceneModeList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // Pulling is re-enabled here in case it was left disabled by the scene strip before the
        // fragment was paused.
        refreshLayout.pullEnabled = true;
        refreshLayout.canPull = true;
        // May show a one-time web popup stored in user prefs.
        showHomePopup();
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected boolean isImmersionEnabled() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop on pause. Nothing in this fragment restarts them on resume.
        LocationHelper.getInstance(getActivity()).stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mirrors the registration in onCreate, so the fragment stops receiving preference changes
        // once destroyed.
        if (UserPrefs.getPrefs() != null) {
            android.content.SharedPreferences prefs = UserPrefs.getPrefs().getPreferences();
            if (prefs != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }

    /**
     * 主动去请求cloud接口的
     */
    private void loadDeviceList() {
        // Network path: the cloud status query and the device request are started together and
        // report independently through their own callbacks.
        loadCloudStatus();
        // The first argument 2 is passed the same way to the cache load in requestDeviceList.
        HomeDeviceLoader.getInstance().loadDevicesFromNet(2, new HomeDeviceLoader.OnDevicesReadyListener() {
            @Override
            public void onDevicesReady(int rspCode, List<DeviceItem> deviceList, String messageData) {
                // On failure the old deviceItems stay untouched, the refresh ends with reset(1)
                // and the loading dialog closes. On success the list is refilled and the load finishes through
                // LOAD_DEVICE_INFO, which calls reset(0).
                if (ErrorCodes.isSuccessCode(rspCode)) {
                    // The callback replaces the contents of the shared list, keeping the instance
                    // the adapter was built with.
                    if (deviceItems == null) {
                        deviceItems = new ArrayList<>();
                    } else {
                        deviceItems.clear();
                    }
                    if (deviceList != null) {
                        deviceItems.addAll(deviceList);
                    }
                    Message msg = Message.obtain();
                    msg.what = LOAD_DEVICE_INFO;
                    msg.obj = messageData;
                    handler.sendMessage(msg);
                } else {
                    refreshLayout.reset(1);
                    dismissLoading();
                }
            }
        });
    }

    /**
     * 显示加载图标，从缓存加载设备列表
     */
    private void requestDeviceList() {
        // The icon shows and a 10-second timeout starts before the cache is read.
        // deviceListCallback hides it again as soon as the cache answers.
        showLoadingIcon();
        // deviceListCallback is the single field-level listener, so every cache load ends the same
        // way.
        HomeDeviceLoader.getInstance().loadDevicesFromCache(2, deviceListCallback);
    }

    public void hideLoadingIcon() {
        // Goes through the Handler, which makes the method safe to call from the timer's thread.
        handler.sendEmptyMessage(MSG_LOAD_OFF);
    }

    private void loadCloudStatus() {
        // An empty or null device list ends the callback early, so the CloudStatus argument is
        // ignored in that case too.
        CloudRequest.queryCloudStatus(null, new CloudRequest.CloudStatusCallback() {
            @Override
            public void onResult(int resultCode, List<CloudDeviceItem> cloudDeviceItems, CloudStatus cs,String message) {
                if (cloudDeviceItems == null || cloudDeviceItems.size() <= 0) {
                    return;
                }
                // The cloud device list is shared through CloudDeviceCache.
                CloudDeviceCache.getInstance().setCloudDevices(cloudDeviceItems);

                //检查cloud 状态 status state BILLING_FAIL 显示通知
                for (int i = 0; i < cloudDeviceItems.size(); i++) {
                    // For each item with status 6, the billing notice may be shown, limited by a
                    // stored timestamp in seconds.
                    if (cloudDeviceItems.get(i).status == 6) {
                        Logger.i("devlog", "----bill fail---");
                        // The first status-6 item in a pass writes the current time, so later
                        // matching items in the same pass fall inside the one-day window and are
                        // skipped.
                        long lastPaymentFail = GlobalPrefs.getPrefs().getLong("key_last_payment_fail", 0);
                        //失败时间超过一天
                        if (lastPaymentFail == 0 || ((System.currentTimeMillis() / 1000 - lastPaymentFail) > 3600 * 24)) {
                            // Only the visibility change goes through runOnUiThread; the
                            // preference write below runs in the callback itself.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //显示tip
                                    noticeBillLayout.setVisibility(View.VISIBLE);
                                }
                            });
                            //更新上次cloud fail时间
                            GlobalPrefs.getPrefs().putLong("key_last_payment_fail", System.currentTimeMillis() / 1000);
                        }
                    }
                }

                // The expiry popup has its own opt-out flag and time limits inside
                // showCloudExpireDialog.
                if (cs != null) {
                    Logger.i("hdf", "--cloud--csSur----:" + cs.pid + "  " + cs.day + "   " + cs.template);
                    showCloudExpireDialog(cs);
                }
            }
        });
    }

    /**
     * Re-sorts modeList in place by the stored order, updates the toolbar mode name and icon from
     * the selected entry, then creates or updates the adapter and scrolls to the selection.
     */
    private void refreshSceneModes() {
        if (!TextUtil.isListEmpty(modeList)) {
            // The sort map is read as position to mode_type. Keys 0 to size-1 give the order, and
            // mode types missing from its values keep their old relative order after the sorted
            // ones.
            ArrayMap<Integer, Integer> sortMap = SceneModeSortCache.loadSortMap();
            if (!TextUtil.isMapEmpty(sortMap)) {
                Collection<Integer> typeList = sortMap.values();
                List<ModeInfo> equalList = new ArrayList<>();
                List<ModeInfo> otherList = new ArrayList<>();

                for (ModeInfo info : modeList) {
                    //排除在typeList里面的
                    if (!typeList.contains(info.mode_type)) {
                        otherList.add(info);
                    }
                }
                //里面typeList的排序好
                for (int i = 0; i < sortMap.size(); i++) {
                    // For example, a map {0:2, 1:0} and modes of types 0, 1, 2 give equalList [2,
                    // 0] and otherList [1], so the final order is 2, 0, 1.
                    for (ModeInfo info : modeList) {
                        if (sortMap.get(i) == info.mode_type) {
                            equalList.add(info);
                            break;
                        }
                    }
                }
                // Clearing and refilling in place keeps the same list object that the adapter and
                // the mode popup hold.
                modeList.clear();
                modeList.addAll(equalList);
                modeList.addAll(otherList);
            }
        }

        if (modeList != null) {
            for (ModeInfo info : modeList) {
                // Every selected entry overwrites the name and icon, so with several selected the
                // last one wins. Types 0 and 1 each have their own icon, and any other type uses
                // the custom icon.
                if (info.isSelect) {
                    modeNameText.setText(info.mode_name);
                    if (info.mode_type == 0) {
                        modeIcon.setImageResource(R.drawable.icon_home_scene_mode_away_on_new);
                    } else if (info.mode_type == 1) {
                        modeIcon.setImageResource(R.drawable.icon_home_scene_mode_away_off_new);
                    } else {
                        modeIcon.setImageResource(R.drawable.icon_home_scene_mode_custom_on);
                    }
                }
            }


        }
        // The adapter is built once, with a horizontal layout manager. After that only updateModes
        // is called with the same list.
        if (sceneModeAdapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);   //水平方向
            sceneModeList.setLayoutManager(layoutManager);
            sceneModeAdapter = new SceneModeAdapter(getContext(), modeList);
            refreshLayout.setScenceAdapter(sceneModeAdapter);
            sceneModeList.setAdapter(sceneModeAdapter);
        } else {
            sceneModeAdapter.updateModes(modeList);
        }

        // Scrolls the strip so the first selected mode is visible.
        if ((modeList != null) && (modeList.size() > 0)) {
            for (int i = 0; i < modeList.size(); i++) {
                if (modeList.get(i).isSelect) {
                    sceneModeList.scrollToPosition(i);
                    break;
                }
            }
        }
    }


    //fragment接受activity返回的进行处理
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request codes match the ones this fragment starts with: 3 for the upgrade screen, 4
        // for the scene-mode screen and 5 for add-device.
        switch (requestCode) {
            // After an upgrade screen returns, the check is repeated, so several devices needing a
            // forced upgrade are handled one after another.
            case 3:
                checkForceUpgrade();   //对应升级页面的finish()方法
                break;
            case 4:
                loadModes();
                break;
            case 5:
                handleDeviceAddResult(data);
                break;
        }
    }

    @Override
    protected void onEventBusMessage(EventMessage eventMessage) {
        super.onEventBusMessage(eventMessage);
        switch (eventMessage.what) {
            // Codes 8, 25, 100, 333 and 338, and 332 with arg1 1, re-read the cache. Codes 13, 20,
            // 101, 212, 308 and 415, and 332 with any other arg1, go to the network.
            case 8:
                requestDeviceList();
                break;
            case 13:
            case 20:
            case 101:
            case 212:
            case 308:
                loadDeviceList();
                break;
            case 25:
                requestDeviceList();
                break;
            case 26:
                refreshSceneModes();
                break;
            case 100:
                requestDeviceList();
                break;
            case 307:
                loadModes();
                break;
            case 322:
                //将app内的红点消除了
                if (deviceItems != null) {
                    // Clears the per-device unread count in memory and redraws. Nothing is
                    // fetched.
                    for (DeviceItem item : deviceItems) {
                        item.no_read_num = 0;
                    }
                    deviceAdapter.updateDevices(deviceItems);
                    deviceAdapter.notifyDataSetChanged();
                }
                break;
            case 332:
                if (eventMessage.arg1 != 1) {
                    loadDeviceList();
                    break;
                }
                requestDeviceList();
                break;
            case 333:
            case 338:
                requestDeviceList();
                break;
            case 400:
                refreshDeviceList();
                break;
            case 415:
                loadDeviceList();
                break;
            case 417:
                // Location and weather text are set by posting to the Handler, so the views are
                // updated on the Handler's thread whatever thread sent the event.
                Message msg = handler.obtainMessage();
                msg.what = MSG_UPDATE_LOCATION;
                msg.obj = eventMessage.obj;
                handler.sendMessage(msg);
                break;
            case 418:
                Message msgWtr = handler.obtainMessage();
                msgWtr.what = MSG_WEATHER_INFO;
                msgWtr.obj = eventMessage.obj;
                handler.sendMessage(msgWtr);
                break;
            // Three independent rules decide whether to show the update notice, and the same fixed
            // version string is both the comparison base and the value stored.
            case 420:
                //获取到google 上APK版本号
                latestVersion = (String) eventMessage.obj;
                // 以下是比较本地版本与goog上版本
                int bNewGoogleVersion = TextUtil.compareVersions(latestVersion, "6.0.2.23");

                // The count, version and time are read once before any rule runs, so a write by
                // one rule does not affect the others in the same call.
                int count = GlobalPrefs.getPrefs().getInt("key_last_update_count", 0); //达到3次后不再显示
                String version = GlobalPrefs.getPrefs().getString("key_last_update_version", "");
                int iversion = 0;
                if (!TextUtils.isEmpty(version)) {
                    iversion = TextUtil.compareVersions(version, "6.0.2.23");
                }
                // The time is stored in seconds, and a week is 604800 seconds.
                boolean bweek = false;
                long time = GlobalPrefs.getPrefs().getLong("key_last_update_time", 0);

                if (time > 0) {
                    if (System.currentTimeMillis() / 1000 - time > 3600 * 24 * 7) {
                        bweek = true;
                    }
                }

                Logger.d("--bNewGoogleVersion:" + bNewGoogleVersion + "--version:" + version + "--iversion:" + iversion + "--time:" + time + "--bweek:" + bweek + "--count:" + count);

                // The first rule needs no stored version and no stored time, so it fires once and
                // sets the count from 0 to 1. It cannot coincide with the second rule, which needs
                // a stored time.
                if (TextUtils.isEmpty(version) && bNewGoogleVersion > 0 && time == 0) {
                    Logger.dump();
                    noticeLayout.setVisibility(View.VISIBLE);

                    count += 1;
                    GlobalPrefs.getPrefs().putLong("key_last_update_time", System.currentTimeMillis() / 1000);
                    GlobalPrefs.getPrefs().putString("key_last_update_version", "6.0.2.23");
                    GlobalPrefs.getPrefs().putInt("key_last_update_count", count);
                }

                // Weekly repeats while count is below 3. Starting from 1 after the first notice,
                // repeats store 2 and then 3, so the notice shows at most three times under these
                // two rules.
                if (bweek && iversion == 0 && bNewGoogleVersion > 0 && count < 3) {
                    Logger.dump();
                    noticeLayout.setVisibility(View.VISIBLE);
                    GlobalPrefs.getPrefs().putLong("key_last_update_time", System.currentTimeMillis() / 1000);
                    GlobalPrefs.getPrefs().putString("key_last_update_version", "6.0.2.23");
                    GlobalPrefs.getPrefs().putInt("key_last_update_count", count + 1);
                }

                // A stored version that compares lower than the base shows the notice and resets
                // the count to 0, which starts a new cycle of weekly reminders.
                if (iversion < 0 && bNewGoogleVersion > 0) {
                    Logger.dump();
                    noticeLayout.setVisibility(View.VISIBLE);
                    GlobalPrefs.getPrefs().putLong("key_last_update_time", System.currentTimeMillis() / 1000);
                    GlobalPrefs.getPrefs().putString("key_last_update_version", "6.0.2.23");
                    GlobalPrefs.getPrefs().putInt("key_last_update_count", 0);

                }
                break;
        }
    }

    /**
     * Handles the add-device screen's result. The list reloads from the network even when the
     * intent carries no new devices.
     */
    private void handleDeviceAddResult(Intent data) {
        // always refresh last device list
        loadDeviceList();

        // Without a devices extra nothing more happens, so cancelling the add flow only refreshes
        // the list.
        if (data == null || !data.hasExtra("devices")) {
            return;
        }
        // newly added devices
        List<DeviceItem> devList = (List<DeviceItem>) data.getSerializableExtra("devices");
        if (data.hasExtra("add_dev_type")) {
            int type = data.getIntExtra("add_dev_type", -1);
            // Types 0, 1, 3, 4 and 5 may open the setup screen for a new device of type 19, type 2
            // offers the pivot preset dialog, and any other value or a missing extra does nothing
            // more.
            switch (type) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 5:
                    if (containsThermostat(devList)) {
                        openThermostatSettings(devList);
                    }
                    break;
                case 2:
                    showPresetPivotDialog(devList);
                    break;
            }
        }
    }

    /**
     * False for a null or empty list, true as soon as any item has type() 19.
     */
    private boolean containsThermostat(List<DeviceItem> devList) {
        if (TextUtil.isListEmpty(devList)) {
            return false;
        }
        for (DeviceItem item : devList) {
            if (item.type() == 19) return true;
        }
        return false;
    }

    /**
     * Opens StandardActivity with InitFirstFragment for the first type-19 device, after renaming
     * it to the localized title string.
     */
    private void openThermostatSettings(List<DeviceItem> devList) {
        DeviceItem item = null;
        for (DeviceItem d : devList) {
            if (d.type() == 19) {
                item = d;
                break;
            }
        }
        if (item != null) {
            // The name is set on the item before it goes into the intent, so the opened screen
            // receives the renamed device.
            item.device_name = getString(R.string.txt_title_thermostat);
            Intent intent = new Intent(activity, StandardActivity.class);
            intent.putExtra("extra_fragment", InitFirstFragment.class);
            intent.putExtra("device_item", item);
            startActivity(intent);
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void showPresetPivotDialog(List<DeviceItem> devList) {
        // Takes the first device of the list, so the list must hold at least one item.
        final DeviceItem device = devList.get(0);
        if (device.isExtendValid(25, false)) {
            String title = activity.getString(R.string.dlg_title_preset_pivot_new_access);
            // Chinese uses the title as is. Other languages format the device name into it, and if
            // formatting throws, the unformatted title is kept.
            if (!CydedexApp.getLanguageCode().equals("zh")) {
                try {
                    title = String.format(activity.getString(R.string.dlg_title_preset_pivot_new_access), device.getDeviceName());
                } catch (Exception e) {
                    //ignore
                }
            }
            // Only the positive button opens the preset screen. The other button just closes the
            // dialog.
            DialogUtils.showMessageTwoButtons(activity, title, R.string.later, R.string.txt_set_now, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int buttonId) {
                    if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(activity, StandardActivity.class);
                        intent.putExtra("extra_fragment", PivotPresetFragment.class);
                        intent.putExtra("device_item", device);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Waits 2000 ms, loads the device by id, then shows a share-invite dialog for it, keeping one
     * dialog per physical_id.
     */
    private void showDelayedDeviceDialog(final String id) {
        deviceList.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceManager.getInstance().loadDevice(id, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(final DeviceItem item) {
                        if (item == null) {
                            return;
                        }
                        // An existing dialog for the same device is dismissed and dropped before
                        // the new one is shown.
                        if (bannerDialogs != null && bannerDialogs.size() > 0 && bannerDialogs.containsKey(item.physical_id)) {
                            Dialog dialog = bannerDialogs.get(item.physical_id);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            bannerDialogs.remove(item.physical_id);
                        }
                        // The two buttons send operation flag 3 or 4 to the device-role request.
                        // Each removes its entry so the map does not keep closed dialogs.
                        Dialog mDialog = DialogUtils.showShareInviteDialog(activity, item, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sendDeviceOperation(item, 3);
                                bannerDialogs.remove(item.physical_id);
                            }
                        }, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sendDeviceOperation(item, 4);
                                bannerDialogs.remove(item.physical_id);
                            }
                        });
                        // The map is created here if needed, after the dialog is built, so the put
                        // below never sees a null map.
                        if (bannerDialogs == null) {
                            bannerDialogs = new HashMap<>();
                        }
                        bannerDialogs.put(item.physical_id, mDialog);
                    }
                });
            }
        }, 2000);
    }

    /**
     * The loading dialog is closed by dismissLoading when the reload started in onResult posts
     * LOAD_DEVICE_INFO or fails.
     */
    protected void sendDeviceOperation(final DeviceItem deviceInfo, final int flag) {
        loadingDialog = DialogUtils.showLoadingDialog(activity);
        // The list reloads whatever the result. The toast only reports whether the role change
        // succeeded.
        DeviceManager.getInstance().changeDeviceRole(deviceInfo, flag, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int rspCode) {
                loadDeviceList();
                if (ErrorCodes.isSuccessCode(rspCode)) {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                } else {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * Safe to call when no dialog was ever shown. The field keeps the last dialog, and dismissing
     * a dialog that is no longer showing has no effect.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    //检查是否有需要强制升级的设备
    private void checkForceUpgrade() {
        // Uses the device manager's full device list with no result code. Only the first device
        // marked for a forced upgrade gets a dialog.
        DeviceManager.getInstance().getAllDevices(new DeviceManager.DevicesResultCallback() {
            @Override
            public void onResult(List<DeviceItem> deviceList) {
                if (!TextUtil.isListEmpty(deviceList)) {
                    for (DeviceItem device : deviceList) {
                        if (device.isForceUpgrade()) {
                            showForceUpgradeDialog(device);
                            return;
                        }
                    }
                }
            }
        });
    }

    private void checkForceUpgradeDevices() {
        // Unlike checkForceUpgrade, this asks the manager to check upgrades and acts only on a
        // success code. The first flagged device wins.
        DeviceManager.getInstance().checkUpgrades(new DeviceManager.DeviceListCallback() {
            @Override
            public void onDevices(int resultCode, List<DeviceItem> deviceList) {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    if (TextUtil.isListEmpty(deviceList) || deviceList.size() <= 0) {
                        return;
                    }
                    for (DeviceItem item : deviceList) {
                        if (item.isForceUpgrade()) {
                            showForceUpgradeDialog(item);
                            return;
                        }
                    }
                }
            }
        });
    }

    private void showForceUpgradeDialog(final DeviceItem device) {
        // A new dialog is built only when none is on screen, so repeated checks do not stack
        // force-upgrade dialogs.
        if (updateDialog == null || !updateDialog.isShowing()) {
            updateDialog = DialogUtils.showForceUpgradeDialog(activity, device, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //下载并升级，去升级界面
                    DeviceManager.getInstance().upgradeDevice(device, new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int resultCode) {
                            // On success the dialog is dropped and the upgrade screen opens with
                            // request code 3, whose result runs checkForceUpgrade again. On
                            // failure the dialog stays open and an error toast shows.
                            if (ErrorCodes.isSuccessCode(resultCode)) {
                                updateDialog.dismiss();
                                updateDialog = null;
                                Intent intent = new Intent(activity, UpdateDeviceActivity.class);
                                intent.putExtra("device_item", device);
                                startActivityForResult(intent, 3);
                            } else {
                                ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
        // The current scene mode changing refetches modes. A cleared alarm info resets unread
        // counts. The unread message count can only hide the badge here.
        if (key.equals("key_current_scene_mode")) {
            loadModes();
        } else if (key.equals("key_alarm_info")) {
            // Unread counts are zeroed only when the alarm info is now empty or missing.
            if (TextUtils.isEmpty(UserPrefs.getString("key_alarm_info", null)) && deviceItems != null) {
                for (DeviceItem item : deviceItems) {
                    item.no_read_num = 0;
                }
                deviceAdapter.updateDevices(deviceItems);
                deviceAdapter.notifyDataSetChanged();
            }
        } else if (key.equals("key_unread_msg_number")) {
            int msgNum = UserPrefs.getPrefs().getInt("key_unread_msg_number", 0);
            if (msgNum <= 0) {
                messageLayout.setVisibility(View.GONE);
            }
        }
    }

    private void loadModes() {
        // A null result leaves the current modes untouched. Any non-null result, even an empty
        // list, replaces them and redraws the strip.
        AccountManager2.fetchModes(new HttpCallbacks.ParcelableListCallback<ModeInfo>() {
            @Override
            public void onResult(int rspCode, List<ModeInfo> result) {
                if (result != null) {
                    if (modeList == null) {
                        modeList = new ArrayList<ModeInfo>();
                    }
                    // Refilling the existing list keeps the references held by the adapter and the
                    // popup valid.
                    modeList.clear();
                    modeList.addAll(result);

                    refreshSceneModes();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_weather:
                // Taps count only when the pull-to-refresh drag distance is not positive, so a
                // pull that ends on the view does not open settings.
                if (!(refreshLayout.dragDistance > 0)) {
                    Intent intent = new Intent(activity, HomeSettingActivity.class);
                    activity.startActivity(intent);
                }
                break;
            case R.id.mIv_add:
                if (!(refreshLayout.dragDistance > 0)) {
                    // Request code 5 brings the result back to handleDeviceAddResult through
                    // onActivityResult.
                    AddDeviceActivity.launch(this, activity, 5);
                }
                break;
            case R.id.rl_mode:
                // The settings entry of type 1001 is added to modeList only when it is not already
                // there, so reopening the popup does not repeat it. It stays in the shared list
                // afterwards.
                boolean mode = false;
                for (ModeInfo info : modeList) {
                    if (info.mode_type == 1001) {
                        mode = true;
                    }
                }
                if (!mode) {
                    ModeInfo info = new ModeInfo();
                    info.isSelect = false;
                    info.mode_type = 1001;
                    info.mode_name = getString(R.string.txt_setting_item_mode_settings);
                    modeList.add(info);
                }
                Logger.d("--mModeInfos--:" + modeList.size());
                ModePopupWnd w = new ModePopupWnd(getContext(), findView(R.id.rl_tb), modeList, this);
                w.show();
                break;
            case R.id.mIv_msg:
                // Zeroing the stored count also fires onSharedPreferenceChanged, which hides the
                // badge.
                UserPrefs.getPrefs().putInt("key_unread_msg_number", 0);
                messageLayout.setVisibility(View.GONE);
                openWebMessages(getActivity());  // 跳转到消息通知
                break;
            case R.id.mRl_AD:
                onAdClick();
                break;
            case R.id.mIv_AD:
                // Clearing this flag makes shouldShowAd false from now on, unless the one-time
                // pass in key_main_ad_same is used.
                UserPrefs.putBoolean("key_main_ad_frist", false);
                hideAd();
                break;
            case R.id.rl_notice:
                // Does nothing until event 420 has stored a store version.
                if (!TextUtils.isEmpty(latestVersion)) {
                    checkGooglePlayUpdate(latestVersion);
                }
                break;
            case R.id.iv_close_notice:
                noticeLayout.setVisibility(View.GONE);
                // Only the close button sets the flag. Tapping the notice itself leaves it false.
                noticeClosed = true;
                break;
            case R.id.rl_notice_bill:
                // Tapping the billing notice hides it and opens the configured web page, but
                // noticeBillClosed stays false.
                noticeBillLayout.setVisibility(View.GONE);
                BrowserLauncher.openConfiguredPage(getContext());
                break;
            case R.id.iv_close_notice_bill:
                noticeBillLayout.setVisibility(View.GONE);
                noticeBillClosed = true;
                break;
            //关闭banner
            case R.id.iv_close_banner:
                if (bannerContainer != null)
                    bannerContainer.setVisibility(View.GONE);
                //修改sp
                StringBuilder sb = new StringBuilder();

                // Collects every banner id from the login info into a comma list, for example ids
                // a, b, c become "a,b,c", without a trailing comma.
                List<LoginInfo.Banner> blist = AccountManager2.getLoginInfo().getmBannerList();
                Logger.i("devlog", "bl:" + blist.size());
                for (int i = 0; i < blist.size(); i++) {
                    Logger.i("devlog", "bl  id:" + blist.get(i).id);
                    sb.append(blist.get(i).id);
                    //最后一个不用加“，”
                    if (i != blist.size() - 1) {
                        sb.append(",");
                    }
                }
                Logger.i("devlog", "sb:" + sb.toString());
                // Hiding is immediate. The ids are stored only once the account request answers.
                saveClosedBannerIds(sb.toString());
                break;
            case R.id.container_scene_mode:
                SceneModeActivity.start(this, activity, 4);
                break;
            case R.id.container_dev_mgr:
                Intent intentMgr = new Intent(activity, StandardActivity.class);
                intentMgr.putExtra("extra_fragment", DeviceSortFragment.class);
                activity.startActivityForResult(intentMgr, 1);
                break;
            case R.id.ll_no_devices:
                AddDeviceActivity.launch(this, activity, 5);
                break;
        }
    }

    public static void saveClosedBannerIds(final String ids){
        // Static so other screens can record closed banners as well. The ids are sent with the
        // account request, and the stored record is updated in its callback whatever the response
        // code.
        AccountManager2.fetchAccountInfo(ids, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int rspCode, final JSONObject jsonObj) {
                Logger.i("devlog", "-----jsonObj-----" + jsonObj.toString());
                // Each call appends, so the record grows as the stored value, or a fixed default
                // when none is stored, followed by an underscore and the new comma list.
                // initBanner searches this whole string.
                String prior=GlobalPrefs.getString("key_banner_close","0000");
                GlobalPrefs.putString("key_banner_close",prior+"_"+ids);
            }
        });
    }

    public static void openWebMessages(Context context) {
        Logger.d("---gotoWebMsg----");
        // A null context is ignored. The page opens in WebActivity through BrowserFragment with
        // the localized messages title.
        if (context != null) {
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("extra_fragment", BrowserFragment.class);
            intent.putExtra("load_title", context.getString(R.string.txt_public_msg));
            intent.putExtra("load_url", HostConfig.getNotificationUrl());
            context.startActivity(intent);
        }
    }


    public static void openWebMessagesWithParam(Context context, String utm) {
        Logger.d("---gotoWebMsg---2-");
        if (context != null) {
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("extra_fragment", BrowserFragment.class);
            intent.putExtra("load_title", context.getString(R.string.txt_public_msg));
            // The tracking string is appended to the notification address as given, with no
            // separator added here.
            intent.putExtra("load_url", HostConfig.getNotificationUrl() + utm);
            context.startActivity(intent);
        }
    }

    private void checkGooglePlayUpdate(String googleNewVersion) {
        Logger.d("---checkGoogleplayNewVersion----");
        // Opens the store page only when the given version compares above the fixed base version.
        // Otherwise the tap does nothing.
        int compare = TextUtil.compareVersions(googleNewVersion, "6.0.2.23");
        if (compare > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getContext().getPackageName()));
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName()));
            startActivity(intent);
        }

    }

    //广告


    public void initAdArea() {
        // The ad area is first reset to hidden. It is shown only if an ad address is stored and
        // shouldShowAd passes, which may use up the one-time pass in key_main_ad_same.
        if (shouldShowAd()) {
            hideAd();
            String adUrl = UserPrefs.getPrefs().getString("key_main_ad_url", "");
             int time= UserPrefs.getPrefs().getInt("key_main_ad_time", 0);
            if (!TextUtils.isEmpty(adUrl)) {
                adLayout.setVisibility(View.VISIBLE);
                // GIFs need a Fresco controller with auto-play so the animation runs. Other images
                // go through ImageLoader.
                if (adUrl.endsWith(".gif")) {
                    adController =
                            Fresco.newDraweeControllerBuilder()
                                    .setAutoPlayAnimations(true)
                                    .setUri(adUrl)
                                    .build();
                    adImage.setController(adController);
                } else {
                    ImageLoader.setViewImage(adUrl, adImage);
                }
                // The stored time is in seconds, so 5 hides the ad after 5000 ms and also turns
                // off the stored show flag, as the close button does.
                if(time>0){
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            UserPrefs.putBoolean("key_main_ad_frist", false);
                            hideAd();
                        }

                    }, time*1000);
                }

            }
        }

    }


    public void hideAd() {
        // The GIF animation is stopped before hiding, so it does not keep running while the view
        // is gone.
        if (adController != null && adController.getAnimatable() != null) {
            adController.getAnimatable().stop();
        }
        adLayout.setVisibility(View.GONE);
    }

    private void slideInAd(View v) {
        // The tag records the last slide, 1 for in and 2 for out. Sliding in needs an earlier
        // slide and a passing shouldShowAd, and a repeat of the same direction does nothing.
        if ((adLayout.getTag() != null) && shouldShowAd()) {
            if ((adLayout.getTag() == null) || ((int) adLayout.getTag() != 1)) {
                adLayout.setTag(1);
                if (slideInAnimator == null) {
                    slideInAnimator = new ObjectAnimator();
                    slideInAnimator = ObjectAnimator.ofFloat(v, "translationY", 300, 0);
                    slideInAnimator.setDuration(300);
                }
                slideInAnimator.start();
            }
        }
    }

    private void slideOutAd(View v) {
        // The animator is built once from the first view passed and moves it 300 pixels down over
        // 300 ms. The slide-in animator reverses that move.
        if (adLayout.getTag() == null || (int) adLayout.getTag() != 2) {
            adLayout.setTag(2);
            if (slideOutAnimator == null) {
                slideOutAnimator = new ObjectAnimator();
                slideOutAnimator = ObjectAnimator.ofFloat(v, "translationY", 0, 300);
                slideOutAnimator.setDuration(300);
            }
            slideOutAnimator.start();
        }
    }

    private void showHomePopup() {
        // The popup shows only when its flag is set and the stored time is 0 or less. The flag is
        // cleared first, so it shows at most once even if the address is empty.
        if (UserPrefs.getBoolean("key_show_home_main_popup", false)) {
            if (UserPrefs.getInt("key_show_home_main_popup_time", 0) <= 0) {
                UserPrefs.putBoolean("key_show_home_main_popup", false);
                final String s = UserPrefs.getString("key_show_home_main_popup_url", "");
                if (!TextUtils.isEmpty(s)) {
                    new HomeWebCustomDlg(getActivity(), s, false).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Event 308 makes onEventBusMessage reload the device list from the
                            // network after the popup closes.
                            PermissionEventBus.post(new EventMessage(308));
                        }
                    });
                }
            }
        }
    }

    private void showCloudExpireDialog(CloudStatus cs) {
        // A set opt-out flag suppresses the expiry popup entirely.
        if (UserPrefs.getBoolean("key_home_cloud_expire", false))
            return;

        // Type 0 is limited to once per 86400000 ms, one day. Other types use a separate timestamp
        // and 432000000 ms, five days. Both are in milliseconds, unlike the second-based billing
        // timestamp.
        if (cs.type == 0) {
            long lastTimeEnd = UserPrefs.getLong("key_home_cloud_expire_time_end", 0);
            long nowTime = System.currentTimeMillis();
            if (nowTime - lastTimeEnd < 24 * 60 * 60 * 1000) {
                return;
            }
            // 弹出对话框后 更新最后弹窗时间
            UserPrefs.putLong("key_home_cloud_expire_time_end", nowTime);
        } else {
            long lastTimePls = UserPrefs.getLong("key_home_cloud_expire_time_pls", 0);
            long nowTime = System.currentTimeMillis();
            if (nowTime - lastTimePls < 5 * 24 * 60 * 60 * 1000) {
                return;
            }
            // 弹出对话框后 更新最后弹窗时间
            UserPrefs.putLong("key_home_cloud_expire_time_pls", nowTime);
        }
        // The timestamp is written before this check, so an empty template still uses up the
        // window without showing anything.
        if (!TextUtils.isEmpty(cs.template)) {
            // Physical ids are joined with "-", so ["a", "b"] gives "a-b", and the page address
            // ends with physical_id=a-b&days=<day>.
            String pids = "";
            for (int i = 0; i < cs.pid.size(); i++) {
                if (pids == "") {
                    pids = cs.pid.get(i);
                } else {
                    pids = pids + "-" + cs.pid.get(i);
                }
            }
            String url = HostConfig.webHost + cs.template + "?physical_id=" + pids + "&days=" + cs.day;
            Logger.d("showCloudWeb url:" + url);
            new HomeWebCustomDlg(getActivity(), url, false).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
    }

    public void onAdClick() {
        // Taps on the ad turn off the stored show flag and hide it, then switch MainActivity to
        // tab 2.
        UserPrefs.putBoolean("key_main_ad_frist", false);
        hideAd();
        ((MainActivity) getActivity()).selectTab(2);
    }

    /**
     * Has a side effect. When key_main_ad_same is false, it flips it back to true and returns true
     * once. Otherwise key_main_ad_frist decides, defaulting to true. slideInAd also
     * calls this, so a scroll can use up that one-time pass.
     */
    public boolean shouldShowAd() {
        if (!UserPrefs.getPrefs().getBoolean("key_main_ad_same", true)) {
            UserPrefs.putBoolean("key_main_ad_same", true);
            return true;
        }
        return UserPrefs.getPrefs().getBoolean("key_main_ad_frist", true);
    }

    /**
     * Created with the no-argument constructor, so messages run on the Looper of the thread that
     * constructs the fragment. Timer and network callbacks reach the views only through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LOAD_DEVICE_INFO) {
                // reset(0) ends the refresh state. Pulling is re-enabled here in case the scene
                // strip had disabled it.
                refreshLayout.reset(0);
                refreshLayout.pullEnabled = true;
                refreshLayout.canPull = true;

                // The empty-state header shows when the refilled list has no items.
                if (deviceItems.size() > 0) {
                    noDevicesLayout.setVisibility(View.GONE);
                } else {
                    noDevicesLayout.setVisibility(View.VISIBLE);
                }
                deviceAdapter.updateDevices(deviceItems);
                deviceAdapter.notifyDataSetChanged();
                dismissLoading();
                // The load's extra data is read as a device id. A non-empty value opens that
                // device's share-invite dialog after the 2000 ms delay.
                String id = (String) (msg.obj);
                if (!TextUtils.isEmpty(id)) {
                    showDelayedDeviceDialog(id);
                }
                //距上次检查超过10分钟才重新检查强制升级
                long currentTime = System.currentTimeMillis();
                // 600000 ms is ten minutes. Loads closer together than that skip the force-upgrade
                // check.
                if ((currentTime - lastRefreshTime) > 600000) {
                    lastRefreshTime = currentTime;
                    checkForceUpgradeDevices();
                }
            } else if (msg.what == MSG_LOAD_MODE) {
                loadModes();
            } else if (msg.what == MSG_UPDATE_LOCATION) {
                // The object is used as plain text for the location line.
                String url = (String) msg.obj;
                locationSubtitle.setText(url);
            } else if (msg.what == MSG_WEATHER_INFO) {
                WeatherInfo weatherInfo = (WeatherInfo) msg.obj;
                String[] weather = LocationStore.getInstance().buildWeatherArgs(weatherInfo);
                // A stored city detail takes priority over the first string built from the weather
                // info.
                if (!TextUtils.isEmpty(UserPrefs.getPrefs().getString("key_google_map_city_detail", ""))) {
                    locationSubtitle.setText(UserPrefs.getPrefs().getString("key_google_map_city_detail", ""));
                } else {
                    locationSubtitle.setText(weather[0]);
                }
            } else if (msg.what == MSG_LOAD_ON) {
                // A fresh rotation animation with a linear interpolator is loaded each time the
                // icon is turned on.
                loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_devlist_loading);
                loadingInterpolator = new LinearInterpolator();
                loadingAnimation.setInterpolator(loadingInterpolator);
                loadingIcon.setAnimation(loadingAnimation);
                loadingIcon.setVisibility(View.VISIBLE);
            } else if (msg.what == MSG_LOAD_OFF) {
                // The animation is cleared before hiding, so the icon stops rotating.
                loadingIcon.clearAnimation();
                loadingIcon.setVisibility(View.GONE);
            }
        }
    };

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A manual pull reloads from the network and hides both notices. The close flags are
            // left unchanged.
            loadDeviceList();
            noticeBillLayout.setVisibility(View.GONE);
            noticeLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Cache-path listener. rspCode is not checked, so the list is replaced even when the cache
     * reports an error.
     */
    private HomeDeviceLoader.OnDevicesReadyListener deviceListCallback = new HomeDeviceLoader.OnDevicesReadyListener() {
        @Override
        public void onDevicesReady(int rspCode, List<DeviceItem> deviceList, String messageData) {
            //加载完毕，关闭刷新图标
            hideLoadingIcon();
            if (deviceItems == null) {  //有可能在其它地方初始化了
                deviceItems = new ArrayList<>();    //一定要new出来，不然后面取值都是空指针
            } else {
                deviceItems.clear();
            }
            if (deviceList != null) {
                deviceItems.addAll(deviceList);
            }
            Message msg = Message.obtain();
            msg.what = LOAD_DEVICE_INFO;
            msg.obj = messageData;
            handler.sendMessage(msg);
        }
    };

    public void showLoadingIcon() {
        // The icon is turned on through the Handler, like every other view change from this
        // method.
        handler.sendEmptyMessage(MSG_LOAD_ON);
        // A running timeout is cancelled before a new one is scheduled, so an earlier timer cannot
        // hide the icon of a newer load.
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }

        if (loadingTimerTask != null) {
            loadingTimerTask.cancel();
            loadingTimerTask = null;
        }
        // A new Timer is made each time because a cancelled Timer cannot schedule again. Its task
        // runs on the timer's own thread and so posts back through the Handler.
        loadingTimer = new Timer();
        loadingTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_LOAD_OFF);
            }
        };
        //10秒后关闭加载图标
        loadingTimer.schedule(loadingTimerTask, 10 * 1000L);
    }

    public void refreshDeviceList() {
        // Only redraws from the current deviceItems. Nothing is reloaded.
        deviceAdapter.notifyDataSetChanged();
    }
}
