/*
 * Hosts a WebView screen whose title, toolbar, back handling and menu depend on an integer
 * business type passed in the arguments, and which also runs in-app subscription purchases that
 * page script asks for. newInstance stores the arguments and onCreate reads them. initViews
 * configures the WebView, attaches PageWebViewClient, WebChromeClientEx and a script bridge named
 * "NativeAPI", and initData loads the first URL. The two clients share isLoadSuccess, the progress
 * animation and the error panel to choose between showing the page and showing the error view. A
 * purchase starts when script calls do_payment, which needs connectBilling to have set
 * billingReady, then runs queryActiveSubscriptions, querySkuDetails and launchBillingFlow in turn;
 * results arrive in handlePurchases, are polled on the server with a Timer, and are reported back
 * to script through javascript: URLs built from jsCallbackName.
 */
package com.cydedex.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.GooglePayRequest;
import com.cydedex.immersionbar.KeyboardListener;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.webbridge.JsBridge;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.ui.MainActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class BrowserFragment extends SwipeBackFragment
{
    /**
     * Substrings tested against each navigation URL in shouldOverrideUrlLoading; a URL containing
     * any of them is handed to an outside app with ACTION_VIEW instead of loading in this WebView.
     */
    private static final String[] externalUrls = {"user.vendor.example/user/login", "www.brand.example/zplayer"};
    /**
     * Menu item ids shared by onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected;
     * each must stay distinct so findItem and getItemId resolve the right item.
     */
    private static final int MENU_ITEM_SECURITY = 3;
    private static final int view_tip = 9;
    private static final int id_menu_item_ic_close = 10;
    private static final int id_menu_item_ic_forward = 11;
    private final String mLogTag = "Webview";
    /**
     * Replaced by every call to animateProgress and finishProgress; mProgress keeps the last
     * animated value so the finishing animation starts where the loading one stopped.
     */
    private ValueAnimator mAnimProgress;
    private int mProgress = 0;
    private WebView mWebView;
    private LinearLayout mErrorView;
    private ProgressBar mProgressBar;
    private View mHeadLine;
    private TextView mTitleView;
    /**
     * Titles of pages that finished loading, pushed in onPageFinished and emptied by loadPage; an
     * entry is not pushed again when one with the same url is already present, because
     * HistoryEntry compares by url.
     */
    private final Stack<HistoryEntry> mHistoryStack = new Stack<>();
    /**
     * Pending callback of the legacy file chooser, answered in onActivityResult for request code 1
     * and then cleared; while it is set, later legacy chooser requests are ignored.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback of onShowFileChooser, answered in onActivityResult for request code 2; a
     * newer chooser request first answers the old one with null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private TextView mUrlView = null;
    private String mTitle = null;
    private String mUrl = null;
    /**
     * Set by event 419; while true, onResume and setUserVisibleHint rewrite the tokenid parameter
     * of mUrl with the current token and then clear it.
     */
    private boolean pause = false;
    /**
     * Read from the arguments with 0 as default; decides titles, toolbar visibility, navigation
     * behaviour, menu items and which URLs stay inside the WebView.
     */
    private int mBusinessType = 0;
    /**
     * Reset to true at every page start and set to false by any error callback; onPageFinished
     * reads it to show either the page or the error view.
     */
    private boolean isLoadSuccess = true;
    private BillingClient billingClient;
    /**
     * Compared with the isUp value from script in launchBillingFlow: 0 buys a new subscription, 1
     * or 2 replaces the held one with mode 2 or 1, and any other value takes the replacement
     * branch that uses mode 4.
     */
    private final int upgradeFlag = 1;
    private final int downgradeFlag = 2;
    /**
     * Name of the page script function supplied by do_payment; every result sent back to the page
     * is built as a javascript: call to this name.
     */
    private String jsCallbackName;
    /**
     * Written by do_payment from the script bridge and read later by billing and Timer callbacks,
     * which can run on other threads, so it is volatile.
     */
    private volatile String orderId;
    /**
     * Activity captured by connectBilling; it is the context for the billing client and the
     * activity passed to launchBillingFlow.
     */
    private Activity activity2;
    /**
     * Polling timer made by startPolling; it is cancelled on a final server answer, after too many
     * retries, at the start of a new subscription query and in onDestroy.
     */
    private Timer retryTimer;
    private volatile String packageName;
    /**
     * Handles the action sheet built in onOptionsItemSelected, whose buttons are listed as refresh
     * then open in browser, so index 0 reloads and index 1 opens the current URL outside the app.
     */
    private ActionListSheet.ActionSheetListener actionSheetListener = new ActionListSheet.ActionSheetListener()
    {
        @Override
        public void onOtherButtonClick(int nButtonIndex)
        {
            switch (nButtonIndex)
            {
                case 0:
                    mWebView.reload();
                    break;
                case 1:
                    openInBrowser(mWebView.getUrl());
                    break;
            }
        }

        @Override
        public void onDismiss(boolean isCancle)
        {
        }
    };
    private boolean needRefresh = false;
    /**
     * Set only by the billing setup listener; connectBilling returns early while it is true, and
     * do_payment refuses to start a purchase while it is false.
     */
    public boolean billingReady = false;
    /**
     * Counts server answers with status 0 for the current order; the first such answer starts
     * polling, and once the count passes 6 polling stops and failure code 100 is reported.
     */
    private int retryCount = 0;
    /**
     * Purchased subscriptions whose SKU equals the oldSku sent by script, refilled by
     * queryActiveSubscriptions; the replacement branches of launchBillingFlow need exactly one
     * auto-renewing entry here.
     */
    private List<Purchase> heldPurchases = new LinkedList<>();


    /**
     * Packs title, URL and business type under the argument keys that onCreate reads back.
     */
    public static BrowserFragment newInstance(String title, String url, int businessType)
    {
        BrowserFragment fragment = new BrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putString("load_title", title);
        bundle.putString("load_url", url);
        bundle.putInt("business_type", businessType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * setHasOptionsMenu is needed for the menu callbacks below to run; the arguments are copied to
     * fields here so initViews and initData can use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mTitle = getStringArg("load_title");
        mUrl = getStringArg("load_url");
        mBusinessType = getIntArg("business_type", 0);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_browser, container, false);
    }

    /**
     * Sets up toolbar titles, the error panel, navigation handling, WebView settings, clients and
     * the script bridge; it runs before initData, which starts the first load.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void initViews()
    {
        mTitleView = (TextView) findView(R.id.common_toolbar_title);

        // immersionBar may be null, so the keyboard handling is set up only when it exists; the
        // keyboard listener does nothing.
        if (null != immersionBar)
        {
            immersionBar.keyboardEnable(true, 16)
                    .setOnKeyboardListener(new KeyboardListener()
                    {
                        @Override
                        public void onKeyboardChanged(boolean isPopup, int keyboardHeight)
                        {
                        }
                    })
                    .init();
        }

        // Brand-specific page titles
        if (BrandConfig.isCustomBrand() && mBusinessType != 5)
        {
            // Type 5 keeps its default title on custom brands, type 8 gets the support title and
            // every other type gets the general brand title.
            Logger.debug("dev", "---mBusinessType--" + mBusinessType);
            if (mBusinessType == 8)
                setTitleRes(R.string.title_cloud_hubbell_sopport);
            else
                setTitleRes(R.string.title_cloud_hubbell);
        }
        // These checks run after the brand branch, so for types 9, 10 and 20 the later setTitleRes
        // call replaces any brand title.
        if (mBusinessType == 9)
        {
            setTitleRes(R.string.txt_public_msg);
        }
        if (mBusinessType == 10)
        {
            setTitleRes(R.string.txt_pay_mana);
        }
        if (mBusinessType == 20)
        {
            setTitleRes(R.string.help);
        }

        mWebView = (WebView) findView(R.id.web_client);
        mProgressBar = (ProgressBar) findView(R.id.view_loading);
        mHeadLine = findView(R.id.head_line);
        mErrorView = (LinearLayout)findView(R.id.ll_errorview);
        // Tapping the error panel retries the saved URL only while the network is up; otherwise it
        // just shows a toast and the panel stays.
        mErrorView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(TextUtil.isNetworkAvailable(BrowserFragment.this.getContext())) {
                    BrowserFragment.this.loadPage(BrowserFragment.this.mUrl);
                    Log.d("url",mUrl);
                }
                else {
                    ResourceHelper.showCenteredToast("Network error");
                    Log.d("url","network error");
                }
            }
        });

        // A custom navigation action is installed only for types 1, 3, 4, 5 and 7: types 1 and 4
        // close the activity, while 3, 5 and 7 step back through WebView history and fall back to
        // the fragment's goBack when the history is empty.
        if (mBusinessType == 1 || mBusinessType == 3 || mBusinessType == 4 || mBusinessType == 5 || mBusinessType == 7)
        {
            getToolbar().setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Logger.info("onclick mBusinessType:" + mBusinessType);
                    if (mBusinessType == 1 || mBusinessType == 4)
                    {
                        finishActivity();
                    }
                    else if (mBusinessType == 3 || mBusinessType == 5 ||
                            mBusinessType == 6 || mBusinessType == 7)
                    {
                        if (mWebView != null)
                        {
                            if (mWebView.canGoBack())
                            {
                                mWebView.goBack();
                            }
                            else
                                goBack();
                        }
                    }
                }
            });
        }

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Remote debugging follows the stored preference; the NoSuchMethodError catch covers
        // WebView builds that lack this static method.
        try
        {
            WebView.setWebContentsDebuggingEnabled(GlobalPrefs.getBoolean("key_is_webview_debug", false));
        }
        catch (NoSuchMethodError e)
        {
            Logger.info("Webview do not have setWebContentsDebuggingEnabled method.");
        }

        WebSettings settings = mWebView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true); // 启用js
        settings.setPluginState(WebSettings.PluginState.ON);
        // The default cache mode is replaced just below by cache-first loading when there is no
        // network at setup time; the choice is made once and not re-checked later.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Lets media on the page start playing without a tap, on API 17 and above where the
        // setting exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            settings.setMediaPlaybackRequiresUserGesture(false);

        // 判断是否联网
        if (!TextUtil.isNetworkAvailable(activity))
        {
            /* 设置缓存模式 */
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath("/camapp/webview/");

        settings.setSupportZoom(false);// 网页放大缩小
        settings.setAllowFileAccessFromFileURLs(true);

        // With an account, the agent becomes for example account "abc", version "1.2" and code 12
        // giving "User/abc camapp/1.2/12/GooglePay" followed directly by the default agent with no
        // separator; with no account it is only the default agent.
        String userAgent = "";
        String defaultUserAgent = WebSettings.getDefaultUserAgent(activity);

        String account = AccountManager2.getAccountName();
        if(!TextUtils.isEmpty(account)) {
            userAgent = "User/"+account+" camapp/" + CydedexApp.getVersionName()
                    + "/" + CydedexApp.getVersionCode();
            userAgent += "/" + "GooglePay";
        }
        userAgent += defaultUserAgent;
        settings.setUserAgentString(userAgent);
        // The chrome client handles dialogs, titles, progress and file choosers, the view client
        // handles navigation and errors, and the bridge object is exposed to page script as
        // NativeAPI with this fragment as its host.
        mWebView.setWebChromeClient(new WebChromeClientEx());
        mWebView.setWebViewClient(new PageWebViewClient());
        mWebView.addJavascriptInterface(new PayJsBridge(activity, mWebView, mUrl, this), "NativeAPI");

        Log.d("GooglePay", "mUrl:" + mUrl);
        // Subscription pages connect billing as soon as the view is set up; onPageStarted connects
        // again for later navigation to such pages.
        if (mUrl != null && (mUrl.contains("androidsubscribe")|| mUrl.contains("clips-service-androidsubscribe"))) {
            connectBilling();
        }
    }

    /**
     * Only type 5 reacts to resume: the cloud or discovery page is reloaded when online and not
     * paused, and a paused URL that carries tokenid is reloaded with the fresh token.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (mBusinessType == 5)
        {
            if (!pause && mUrl.equals(HostConfig.getCloudUrl()))
            {
                if(TextUtil.isNetworkAvailable(getContext())) {
                    loadPage(mUrl);
                }
            }
            if (pause && mUrl.contains("tokenid"))
            {
                // The pattern matches "tokenid=" followed by two or more word characters, so
                // "a?tokenid=ab12&x=1" becomes "a?tokenid=" plus the current token plus "&x=1"; a
                // value of one character is left unchanged.
                mUrl = mUrl.replaceAll("tokenid=\\w{2,}", "tokenid=" + AccountManager2.getTokenId());
                loadPage(mUrl);
                pause = false;
            }
            if (!pause && mUrl.equals(HostConfig.getDiscoveryUrl()))
            {
                if(TextUtil.isNetworkAvailable(getContext())) {
                    Logger.info("mBusinessType:  mUrl: " + mUrl);
                    loadPage(mUrl);
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * When the fragment is hidden or shown through a transaction, the WebView is paused or resumed
     * with it.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        Logger.info("------onHiddenChanged--------------" + hidden);
        if (hidden)
            mWebView.onPause();
        else
            mWebView.onResume();
    }

    /**
     * Cancelling the timer stops server polling once the fragment is gone; the billing connection
     * is ended only when it reports ready, and the field is then cleared.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            Logger.debug("GooglePay", "-----endConnection-----");
            billingClient = null;
        }
    }

    /**
     * Same token rewrite as onResume but without a reload, so the new URL takes effect at the next
     * loadPage; mWebView is checked because this can be called before the views exist.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (pause && mUrl.contains("tokenid"))
        {
            mUrl = mUrl.replaceAll("tokenid=\\w{2,}", "tokenid=" + AccountManager2.getTokenId());
            pause = false;
        }
        if (null != mWebView)
        {
            if (!isVisibleToUser)
                mWebView.onPause();
            else
                mWebView.onResume();
        }
    }

    /**
     * Returning true registers this fragment for bus events so onEventBusMessage receives them.
     */
    @Override
    protected boolean needsEventBus()
    {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage message)
    {
        super.onEventBusMessage(message);
        switch (message.what)
        {
            case 419:
                pause = true;
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when the back press is consumed here and false to let the host handle it;
     * payment management pages skip WebView history and leave at once, and any exception is
     * treated as consumed.
     */
    @Override
    public boolean onBackPressed()
    {
        Logger.debug(mLogTag, "--onBackPressed--" + mWebView.getUrl());
        if (mWebView.getUrl() != null && mWebView.getUrl().contains("paymentmanagement"))
        {
            goBack();
            return true;

        }
        try
        {
            if (mWebView != null && mWebView.canGoBack())
            {
                mWebView.goBack();
                if (!mHistoryStack.isEmpty() && !TextUtils.isEmpty(mHistoryStack.pop().title))
                    setToolbarTitle(mHistoryStack.pop().title);
                return true;
            }
            else
            {
                // When there is no WebView history, type 3 also returns to the main screen, and
                // false is still returned to the caller.
                if (mBusinessType == 3)
                {
                    returnToMain();
                }
                return false;
            }

        }
        catch (Exception e)
        {
            return true;
        }

    }


    /**
     * Animates from 0 to 800 on a bar whose max is 1000 over 10 seconds with deceleration, so
     * while loading the bar creeps toward 80 percent and never finishes by itself; finishProgress
     * takes over from the value saved in mProgress.
     */
    private void animateProgress(final ProgressBar bar)
    {
        mAnimProgress = ValueAnimator.ofInt(0, 800);
        mAnimProgress.setDuration(10000L);
        mAnimProgress.setInterpolator(new DecelerateInterpolator());
        mAnimProgress.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // mProgress is kept so the finishing animation can start from the current
                // position.
                mProgress = (Integer) animation.getAnimatedValue();
                bar.setProgress(mProgress);
                bar.postInvalidate();
            }
        });
        mAnimProgress.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        });
        mAnimProgress.start();
    }

    /**
     * Runs the bar from the last value to 1000 in 500 ms and then hides it; for example, a page
     * that finishes at 560 animates 560 to 1000 linearly.
     */
    private void finishProgress()
    {
        mAnimProgress = ValueAnimator.ofInt(mProgress, 1000);
        mAnimProgress.setInterpolator(new LinearInterpolator());
        mAnimProgress.setDuration(500L);
        mAnimProgress.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                mProgress = (Integer) animation.getAnimatedValue();
                mProgressBar.setProgress(mProgress);
                mProgressBar.postInvalidate();
            }
        });
        mAnimProgress.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // The bar is hidden only at the end of this finishing animation; the loading
                // animation never hides it.
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        });
        mAnimProgress.start();
    }

    /**
     * Sets the argument title and loads the argument URL when they are non-empty; type 5 hides the
     * toolbar, and type 7 hides it and gives the white headline view the status bar padding
     * instead.
     */
    @Override
    protected void initData(Bundle savedInstanceState)
    {
        Logger.trace();
        if (!TextUtils.isEmpty(mTitle))
        {
            setToolbarTitle(mTitle);
        }

        if (!TextUtils.isEmpty(mUrl))
        {
            loadPage(mUrl);
        }

        if (mBusinessType == 5)
            getToolbar().setVisibility(View.GONE);
        else if (mBusinessType == 7)
        {
            getToolbar().setVisibility(View.GONE);
            mHeadLine.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            immersionBar.reset();
            applyImmersionBarWithPadding(mHeadLine, R.color.white);
        }
    }

    /**
     * Children are removed and the WebView destroyed before the view is torn down; the field is
     * nulled so later null checks skip it.
     */
    @Override
    public void onDestroyView()
    {
        Logger.trace();
        if (mWebView != null)
        {
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }

    /**
     * Clears the title history and the current content before loading, so titles of earlier pages
     * are not reused.
     */
    private void loadPage(String url)
    {
        mHistoryStack.clear();
        mWebView.clearView();
        mWebView.loadUrl(url);
    }

    /**
     * Changes nothing unless both the WebView and the progress bar exist, that is between
     * initViews and onDestroyView.
     */
    private void setWebViewVisible(boolean visible)
    {
        if (mWebView != null && mProgressBar != null)
        {
            mWebView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Request code 1 belongs to the legacy chooser and 2 to onShowFileChooser; each pending
     * callback is answered once, with null when the picker was cancelled or returned no data, and
     * then cleared so a later chooser can open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 1)
        {
            if (null == uploadMessage)
                return;
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
        else if (requestCode == 2)
        {
            if (null == filePathCallback || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                return;
            }
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            filePathCallback = null;
        }
    }

    /**
     * Adds all four items as always-shown actions; which ones are visible is decided each time in
     * onPrepareOptionsMenu. Exceptions while adding are ignored.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        try {
            MenuItem itemclose = menu.add(Menu.NONE, id_menu_item_ic_close, 0, "BACK");
            itemclose.setIcon(R.drawable.web_browser_close_icon);
            itemclose.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem itemforward = menu.add(Menu.NONE, id_menu_item_ic_forward, 0, "FORWARD");
            itemforward.setIcon(R.drawable.menu_icon_forward);
            itemforward.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem itemSecurity = menu.add(Menu.NONE, MENU_ITEM_SECURITY, 0, getString(R.string.delete));
            itemSecurity.setIcon(R.drawable.menu_icon_device_setting_general);
            itemSecurity.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem view = menu.add(Menu.NONE, view_tip, 0, getString(R.string.txt_title_discovery_private));
            view.setIcon(R.drawable.menu_icon_discovery);
            view.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }catch (Exception e){}

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * All items start hidden. Types 1, 3, 4 and 5 show the close item only when the WebView can go
     * back, and type 1 also shows forward when possible plus the security item; type 2 shows only
     * the tip item. onPageFinished and doUpdateVisitedHistory call invalidateOptionsMenu, so this
     * is redone after each navigation.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItemSecurity = menu.findItem(MENU_ITEM_SECURITY);
        MenuItem menuItemClose = menu.findItem(id_menu_item_ic_close);
        MenuItem menuItemForward = menu.findItem(id_menu_item_ic_forward);
        MenuItem view = menu.findItem(view_tip);

        if (menuItemClose != null)
            menuItemClose.setVisible(false);

        if (menuItemForward != null)
            menuItemForward.setVisible(false);
        if (view != null)
            view.setVisible(false);
        Logger.info("--mBusinessType--" + mBusinessType);
        if (mBusinessType == 1 || mBusinessType == 3 || mBusinessType == 4 || mBusinessType == 5)
        {
            if (mWebView.canGoBack())
            {
                if (menuItemClose != null)
                    menuItemClose.setVisible(true);
                getToolbar().setNavigationIcon(R.drawable.menu_icon_back);
            }
            else
            {
                if (menuItemClose != null)
                    menuItemClose.setVisible(false);
                getToolbar().setNavigationIcon(R.drawable.menu_icon_back);
            }
            if (mBusinessType == 1)
            {
                if (mWebView.canGoForward())
                {
                    if (menuItemForward != null)
                        menuItemForward.setVisible(true);
                }
                else
                {
                    if (menuItemForward != null)
                        menuItemForward.setVisible(false);
                }

                if (menuItemSecurity != null)
                    menuItemSecurity.setVisible(true);
            }
            else
            {
                if (menuItemSecurity != null)
                    menuItemSecurity.setVisible(false);
            }
        }
        else if (mBusinessType == 2)
        {

            if (view != null)
                view.setVisible(true);
            if (menuItemSecurity != null)
                menuItemSecurity.setVisible(false);
            if (menuItemClose != null)
                menuItemClose.setVisible(false);
            if (menuItemForward != null)
                menuItemForward.setVisible(false);
        }
        else
        {
            if (menuItemSecurity != null)
                menuItemSecurity.setVisible(false);
            if (menuItemClose != null)
                menuItemClose.setVisible(false);
            if (menuItemForward != null)
                menuItemForward.setVisible(false);
        }

    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it.
     */
    private void openInBrowser(String url)
    {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * Returns true for the four items added here and passes any other item to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == MENU_ITEM_SECURITY)
        {
            // The titles are listed as refresh then open in browser, matching indexes 0 and 1 in
            // actionSheetListener.
            ActionListSheet.createBuilder(getContext(),
                    getActivityFragmentManager())
                    .setCancelableOnTouchOutside(true)
                    .setOtherButtonTitles(getResources().getString(R.string.browser_refresh),
                            getResources().getString(R.string.browser_open_in_browser))
                    .setCancelButtonTitle("Cancel")
                    .setListener(actionSheetListener).show();

        }
        else if (item.getItemId() == id_menu_item_ic_close)
        {
            Logger.info("--MENU_ITEM_BACK--url:" + mWebView.getUrl());
            if (mWebView != null && mWebView.canGoBack())
            {
                if (mWebView.getUrl().contains("paymentmanagement"))
                    goBack();
                else
                    goBack();
            }

        }
        else if (item.getItemId() == id_menu_item_ic_forward)
        {
            Logger.info("--MENU_ITEM_FORWARD--url:" + mWebView.getUrl());
            if (mWebView != null && mWebView.canGoForward())
            {
                mWebView.goForward();
            }

        }
        else if (item.getItemId() == view_tip)
        {
            // Shows a dialog with the security tip text; the tip item is only visible for type 2.
            DialogUtils.showResDialog(activity, R.string.txt_title_discovery_live_demo, R.string.dlg_txt_discovery_security_tip, 0, R.string.ok, true, null);
        }
        else
        {
            Logger.info("--else--url:" + mWebView.getUrl());
            return super.onOptionsItemSelected(item);

        }
        return true;
    }

    /**
     * Returns null once onDestroyView has run.
     */
    public WebView getWebView()
    {
        return mWebView;
    }

    /**
     * Turns off the swipe-to-go-back gesture of the base fragment for this screen.
     */
    @Override
    public boolean isSwipeBackEnabled()
    {
        return false;
    }

    /**
     * Drives the loading state: each page start hides the page and restarts progress, and each
     * finish either shows the page and records its title or shows the error panel, depending on
     * whether an error callback cleared isLoadSuccess in between.
     */
    class PageWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            Logger.debug(mLogTag, "onPageStarted url=" + url);
            // connectBilling returns at once when billing is already ready, so repeated starts of
            // subscription pages do not rebuild the client.
            if(url.contains("androidsubscribe"))
                connectBilling();
            isLoadSuccess = true;

            setWebViewVisible(false);
            mErrorView.setVisibility(View.GONE);
            mProgressBar.setMax(1000);
            animateProgress(mProgressBar);

            if (mUrlView != null)
            {
                mUrlView.setText(url);
                mUrlView.setVisibility(View.VISIBLE);
            }
            // For type 10 the toolbar title follows the page: billing history URLs get the history
            // title and payment management URLs get the management title.
            if (mBusinessType == 10)
            {
                if (url.contains("billinghistory"))
                {
                    setTitleRes(R.string.txt_pay_mana_his);
                }
                else if (url.contains("paymentmanagement"))
                {
                    setTitleRes(R.string.txt_pay_mana);
                }
            }
        }

        /**
         * Runs after every page load, including pages that failed; only the success path refreshes
         * the menu, finishes the progress bar and records history.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            Logger.debug(mLogTag, "onPageFinished =isLoadSuccess:" + isLoadSuccess);
            if (isLoadSuccess)
            {
                getActivity().invalidateOptionsMenu();
                Logger.trace();
                if (!view.getSettings().getLoadsImagesAutomatically())
                {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                finishProgress();
                setWebViewVisible(true);
                if (mUrlView != null)
                    mUrlView.setVisibility(View.GONE);

                // Long titles are shortened, for example a 25-character title becomes its first 18
                // characters plus "...", 21 in all; titles of 20 characters or fewer stay as they
                // are.
                String title = view.getTitle();
                if (null != title && title.length() > 20)
                {
                    title = title.substring(0, 18) + "...";
                }

                HistoryEntry entry = new HistoryEntry(url, title);
                // contains relies on HistoryEntry.equals, which compares urls only, so a page
                // revisited with a new title is not added again.
                if (null != url && !mHistoryStack.contains(entry))
                {
                    mHistoryStack.push(entry);
                }
            }
            else
            {
                mWebView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
            }

            // For type 7, the root, subscribe, manage and explore routes of the bundle URL show
            // the headline instead of the toolbar; any other page shows the toolbar and hides the
            // headline.
            if(mBusinessType ==7)
            {
                if(mWebView.getUrl().equals(HostConfig.getBundleUrl()+"#/subscribe") ||
                        mWebView.getUrl().equals(HostConfig.getBundleUrl()+"#/manage") ||
                        mWebView.getUrl().equals(HostConfig.getBundleUrl()+"#/explore") ||
                        mWebView.getUrl().equals(HostConfig.getBundleUrl()+"#/"))
                {
                    getToolbar().setVisibility(View.GONE);
                    mHeadLine.setVisibility(View.VISIBLE);
                }
                else
                {
                    getToolbar().setVisibility(View.VISIBLE);
                    mHeadLine.setVisibility(View.GONE);
                }

            }

        }

        /**
         * Checks in order: tel: links open the dialer, URLs containing an externalUrls entry open
         * outside the app, and type 5 sends every URL outside its allowed set to BrowserLauncher;
         * returning false lets the WebView load the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Logger.debug(mLogTag, "shouldOverrideUrlLoading url:" + url);
            if (url != null && url.startsWith("tel:"))
            {
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                activity.startActivity(intent);
                return true;
            }
            else
            {
                for (String externalUrl : externalUrls)
                {
                    if (url == null || !url.contains(externalUrl))
                    {
                        continue;
                    }

                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // The allowed set for type 5 is the cloud, discovery, store, propaganda and deals
                // URLs plus one fixed store page; matching is by exact string equality, so an
                // added query string counts as outside.
                if (mBusinessType == 5 && (!url.equals(HostConfig.getCloudUrl()) && !url.equals(HostConfig.getDiscoveryUrl())
                        && !url.equals(BrandConfig.storeUrl) && !url.equals("https://www.brand.example/store")
                        && !url.equals(HostConfig.getPropagandaUrl()) && !url.equals(HostConfig.getDealsUrl())))
                {
                    BrowserLauncher.openWebUrl(activity, url);
                    return true;
                }
                return false;
            }
        }

        /**
         * History changes alter what back and forward can do, so the menu is rebuilt to update
         * item visibility.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
        {
            super.doUpdateVisitedHistory(view, url, isReload);
            getActivity().invalidateOptionsMenu();
        }

        /**
         * On API 23 and later the overload below handles main-frame errors, so this older callback
         * acts only on earlier versions.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.debug(mLogTag, "onReceivedError =errorCode:" + errorCode);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                mErrorView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                isLoadSuccess = false;
            }

        }

        /**
         * Only failures of the main page switch to the error panel; failed images, scripts or
         * frames leave the page visible.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame())
            {
                Logger.debug(mLogTag, "onReceivedError =M:");
                mErrorView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                isLoadSuccess = false;
            }
        }

        //只针对main frame错误
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            super.onReceivedHttpError(view, request, errorResponse);
            Logger.debug(mLogTag, "onReceivedHttpError url = " + request.getUrl());
            // Only HTTP errors for a URL exactly equal to the starting mUrl count, so errors on
            // pages reached later do not show the error panel.
            if (request.getUrl().toString().equals(mUrl))
            {
                int code = errorResponse.getStatusCode();
                Logger.debug(mLogTag, "onReceivedHttpError code = " + code);

                // Only 404 and 500 switch to the error panel; other status codes leave the page as
                // it is.
                if (404 == code || 500 == code)
                {
                    mErrorView.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                    isLoadSuccess = false;
                }
            }
        }

        /**
         * Any certificate error cancels the load; no option to continue is offered.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            handler.cancel();
        }
    }

    /**
     * Turns script dialogs into app dialogs, updates the title from the page, serves file choosers
     * and shows the WebView early once load progress reaches 75.
     */
    class WebChromeClientEx extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // The WebView is shown at 75 percent, before onPageFinished, so a mostly loaded page
            // appears early; the custom bar keeps its own animation and ignores newProgress.
            if (75 <= newProgress)
            {
                setWebViewVisible(true);
            }

            super.onProgressChanged(view, newProgress);
        }

        /**
         * Returning true means the app answers the prompt; the positive button confirms with the
         * typed text, while the other button or cancelling the dialog cancels, so the script
         * always gets an answer.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result)
        {
            final EditText input = new EditText(activity);

            DialogUtils.showInputDialog(activity, input, message, defaultValue, R.string.ok, R.string.cancel, true,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (DialogInterface.BUTTON_POSITIVE == which)
                            {
                                result.confirm(input.getText().toString());
                            }
                            else
                            {
                                result.cancel();
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            result.cancel();
                        }
                    });

            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // Two-character backslash-n sequences in the message become real line breaks; the
            // dialog is not cancelable, so the only way out is OK, which confirms.
            DialogUtils.showMessageDialogWithListener(getActivity(), message.replace("\\n", "\n"), R.string.ok, false,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            result.confirm();
                        }
                    });
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
        {
            // The negative button cancels and any other button confirms; the dialog is not
            // cancelable, so one of the two always runs.
            DialogUtils.showMessageButtons(activity, message.replace("\\n", "\n"), R.string.no, R.string.yes, false,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (DialogInterface.BUTTON_NEGATIVE == which)
                            {
                                result.cancel();
                            }
                            else
                            {
                                result.confirm();
                            }
                        }
                    });
            return true;
        }

        /**
         * Below API 23 a title containing 404, 500 or Error marks the load as failed, since the
         * per-request HTTP error callback is only available from that level; custom brands keep
         * the titles set in initViews.
         */
        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);
            Logger.debug(mLogTag, "onReceivedTitle:" + title);
            if (!TextUtils.isEmpty(title))
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (title.contains("404") || title.contains("500") || title
                        .contains("Error")))
                {
                    mErrorView.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                    isLoadSuccess = false;
                }
                try
                {
                    if (!BrandConfig.isCustomBrand())
                        setToolbarTitle(title);
                }
                catch (Exception e)
                {
                }
            }
        }

        // Legacy file chooser callback (not part of the public WebChromeClient API)
        public void openFileChooser(ValueCallback<Uri> uploadMsg)
        {
            // Passes an empty accept type; the accept type is not used further down.
            openFileChooser(uploadMsg, "");
        }

        // Legacy file chooser callback; only one upload is handled at a time
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
        {
            // While an earlier upload is pending the new request is dropped without answering its
            // callback.
            if (null == uploadMessage)
                uploadMessage = uploadMsg;
            else
                return;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            getString(R.string.title_dlg_more_feedback_select_image);
            // Request code 1 routes the picked image back to the legacy branch of
            // onActivityResult.
            startActivityForResult(intent, 1);

        }

        // Legacy file chooser callback with capture hint
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
        {
            // The capture hint is not used; the call is handled like the two-argument version.
            openFileChooser(uploadMsg, acceptType);
        }

        /**
         * Any earlier pending callback is answered with null before being replaced, so the page is
         * not left waiting; returns false and clears the callback when no app can pick files,
         * which tells the WebView no answer will come.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            if (null != BrowserFragment.this.filePathCallback)
            {
                BrowserFragment.this.filePathCallback.onReceiveValue(null);
                BrowserFragment.this.filePathCallback = null;
            }
            BrowserFragment.this.filePathCallback = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            boolean success = true;
            try
            {
                startActivityForResult(intent, 2);
            }
            catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
                BrowserFragment.this.filePathCallback = null;
                ResourceHelper.showShortToast("Cannot Open File Chooser");
                success = false;
            }
            return success;
        }

        /**
         * Makes the WebView visible when a script runs too long, so the page is not left hidden
         * behind the loading state.
         */
        @Override
        public boolean onJsTimeout()
        {
            setWebViewVisible(true);
            return false;
        }
    }

    /**
     * Title and url of a finished page kept in mHistoryStack.
     */
    class HistoryEntry
    {
        public String url;
        public String title;

        public HistoryEntry(String url, String title)
        {
            this.url = url;
            this.title = title;
        }

        /**
         * Two entries are equal when their urls are equal, and an entry also equals a String with
         * the same url; the url of this entry must not be null when compared.
         */
        @Override
        public boolean equals(Object obj)
        {
            return obj == this ? true : (obj instanceof HistoryEntry) ? url.equals(((HistoryEntry) obj).url) : (obj instanceof String ? obj
                    .equals(url) : false);
        }
    }

    /**
     * Posts event 308, then starts the main activity with CLEAR_TOP so activities above it are
     * cleared; this activity is finished even when the fragment has no activity to start from.
     */
    private void returnToMain()
    {
        if (getActivity() != null)
        {
            PermissionEventBus.post(new EventMessage(308));
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finishActivity();
    }

    /**
     * Writes to the custom toolbar title view, which is separate from the support action bar title
     * set by setTitleText and setTitleRes.
     */
    public void setToolbarTitle(String title)
    {
        if (mTitleView != null)
            mTitleView.setText(title);
    }

    /**
     * HTML in the title is reduced to plain text, for example "<b>Help</b>" becomes "Help"; the
     * host activity must be an AppCompatActivity for the cast to succeed.
     */
    @Override
    public void setTitleText(CharSequence title)
    {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (null != actionBar)
        {
            actionBar.setTitle(Html.fromHtml(title.toString()).toString());
        }
    }

    /**
     * Sets the support action bar title from a string resource; nothing happens when the activity
     * has no action bar.
     */
    @Override
    public void setTitleRes(int strId)
    {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (null != actionBar)
        {
            actionBar.setTitle(strId);
        }
    }


    /**
     * Builds a billing client wired to handlePurchases and starts its connection; billingReady
     * turns true only when setup later reports OK, so a do_payment arriving before then is
     * refused. Each call made while not ready builds a new client and replaces the field.
     */
    private void connectBilling() {
        activity2 = getActivity();
        if (billingReady) {
            Logger.debug("GooglePay", "---init--bBillingClientReady------" + billingReady);
            return;
        }

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Logger.debug("GooglePay", "onPurchasesUpdated getDebugMessage:" + billingResult.getDebugMessage());
                Logger.debug("GooglePay", "onPurchasesUpdated code:" + billingResult.getResponseCode() + " mOrderId:" + orderId);
                handlePurchases(billingResult, purchases);
                Logger.debug("GooglePay", "*****subscribe end*****");
            }
        };
        // enablePendingPurchases is required by the billing library before build; purchase updates
        // for this client are delivered to the listener above.
        billingClient = BillingClient.newBuilder(activity2)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.debug("GooglePay", "BillingClient startConnection successful!");
                    billingReady = true;
                } else {
                    Logger.debug("GooglePay", "BillingClient startConnection not ok!");
                    billingReady = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.debug("GooglePay", "---onBillingServiceDisconnected--");
                billingReady = false;
            }
        });
    }

    /**
     * An OK result with no purchase list leads to checkDowngradeStatus, and a list sends each
     * purchase to processPurchase. Already owned only reports failure, a cancel sends (2) to
     * script and reports failure, and any other code shows a toast, reports failure and sends (1);
     * a report the server accepts also sends (false), so script can get two callbacks, for example
     * (2) then (false) on cancel.
     */
    private synchronized void handlePurchases(final BillingResult billingResult, final List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                checkDowngradeStatus();
            } else {
                Logger.debug("GooglePay", "onPurchasesUpdated ok purchases size:" + purchases.size());
                for (final Purchase purchase : purchases) {
                    Logger.debug("GooglePay", "onPurchasesUpdated purchase state:" + purchase.getPurchaseState());
                    processPurchase(purchase);

                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Logger.debug("GooglePay", "onPurchasesUpdated ITEM_ALREADY_OWNED");
            reportPayFailure(billingResult.getResponseCode());
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Logger.debug("GooglePay", "onPurchasesUpdated USER_CANCELED:");
            String callback = "javascript:" + jsCallbackName + "(2)";
            mWebView.loadUrl(callback);
            reportPayFailure(billingResult.getResponseCode());
        } else {
            ResourceHelper.showCenteredToast("errors in purchase:" + billingResult.getResponseCode());
            reportPayFailure(billingResult.getResponseCode());
            String callback = "javascript:" + jsCallbackName + "(1)";
            mWebView.loadUrl(callback);
        }
    }

    /**
     * Cancels any earlier polling, asks the billing client for held subscriptions and keeps only
     * purchased ones whose SKU equals oldSku; it then always moves on to querySkuDetails, and
     * after a non-OK answer heldPurchases keeps what an earlier query left in it.
     */
    private void queryActiveSubscriptions(final String orderId,
                                          final String productId,
                                          final String accountId,
                                          final String profileId,
                                          final int isUp, final String packageName, final String oldSku) {

        if (retryTimer != null)
            retryTimer.cancel();
        Logger.debug("GooglePay", "begin  queryPurchasesAsync:");
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
            new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Logger.debug("GooglePay", "queryPurchasesAsync Purchase size:" + purchases.size());
                        if (heldPurchases.size() >= 0) {
                            heldPurchases.clear();
                        }
                        for (Purchase purchase : purchases) {
                            Logger.debug("GooglePay", "purchase sku:" + purchase.getSkus() + " state:" + purchase.getPurchaseState() + "  isAutoRenewing:" + purchase.isAutoRenewing() + " oldSku:" + oldSku);
                            for (String sku : purchase.getSkus()) {
                                if (sku.equals(oldSku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    heldPurchases.add(purchase);
                                }
                            }
                        }
                    }
                    Logger.debug("GooglePay", "end  queryPurchasesAsync");
                    querySkuDetails(orderId, productId, accountId, profileId, isUp, packageName, oldSku);
                }
            });
    }

    /**
     * Asks for the subscription details of the single productId and launches the billing flow for
     * each detail returned; a failed or empty answer is only logged and script is not called back.
     */
    private void querySkuDetails(final String orderId,
                                 final String productId,
                                 final String accountId,
                                 final String profileId,
                                 final int isUp, final String packageName, final String oldSku) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        Logger.debug("GooglePay", "begin  querySkuDetailsAsync skuList:" + skuList.toString());
        SkuDetailsParams.Builder params =
                SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(
                params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        Logger.debug("GooglePay", "onSkuDetailsResponse skuDetailsList :" + skuDetailsList + " billingResult   " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    Logger.debug("GooglePay", "use sku to subscribe");
                                    launchBillingFlow(skuDetails, accountId,profileId,isUp, packageName, oldSku);
                                }
                            } else {
                                Logger.debug("GooglePay", "skuDetailsList is null");
                            }
                        } else {
                            Logger.debug("GooglePay", "onSkuDetailsResponse fail responcode:" + billingResult.getResponseCode());
                        }
                        Logger.debug("GooglePay", "end  querySkuDetailsAsync");
                    }
                });
    }


    /**
     * Checks subscription support, then builds the flow parameters by isUp: 0 is a new purchase, 1
     * or 2 replace the held subscription with mode 2 or 1, and any other value replaces it with
     * mode 4. The token parameter is only logged for presence. The flow's outcome does not come
     * back here; it arrives through onPurchasesUpdated and handlePurchases.
     */
    private void launchBillingFlow(SkuDetails skuDetails, String accountId, String profileId, int UpgradeDowngrade, String token, String oldSku) {
        Logger.debug("GooglePay", "is_up:" + UpgradeDowngrade + "  skuDetails:" + skuDetails.toString());
        Logger.debug("GooglePay", "token from server present:" + !TextUtils.isEmpty(token));
        BillingFlowParams billingFlowParams;
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Logger.debug("GooglePay", "code:" + responseCode);
            Toast.makeText(activity, "not support billclient feature", Toast.LENGTH_SHORT).show();
            return;
        }
        if (UpgradeDowngrade == 0) {
            Logger.debug("GooglePay", "is_up==0 begin to buy a  subscribe ");
            billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(accountId)
                    .setObfuscatedProfileId(profileId)
                    .build();
        } else if (UpgradeDowngrade != upgradeFlag && UpgradeDowngrade != downgradeFlag) {
            // Any other is_up value downgrades the held subscription with proration mode 4
            if (heldPurchases.size() == 0) {
                ResourceHelper.showShortToast("no subscribe to be downgrade.");
                callJs("2");
                return;
            }
            Logger.debug("GooglePay", "heldSubscriptions size:" + heldPurchases.size());
            // Replacement needs exactly one held purchase in state 1 that auto-renews; for example
            // two held entries show a toast and return without calling script.
            if (heldPurchases.size() != 1 || heldPurchases.get(0).getPurchaseState() != 1 || !heldPurchases.get(0).isAutoRenewing()) {
                Toast.makeText(activity, "this subscribe cannot be downgrade", Toast.LENGTH_SHORT).show();
                return;
            }
            Logger.debug("GooglePay", "is_up==-1 begin to downgrade a  subscribe");
            // Account and profile ids are attached only when both are non-empty; otherwise the
            // replacement is sent without them.
            if (!accountId.isEmpty() && !profileId.isEmpty())
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(accountId)
                        .setObfuscatedProfileId(profileId)
                        .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldSkuPurchaseToken(heldPurchases.get(0).getPurchaseToken())
                                .setReplaceSkusProrationMode(4)
                                .build())
                        .build();
            else {
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldSkuPurchaseToken(heldPurchases.get(0).getPurchaseToken())
                                .setReplaceSkusProrationMode(4).build())
                        .build();
            }
        } else {
            int mode = UpgradeDowngrade == upgradeFlag ? 2 : 1;
            if (heldPurchases.size() == 0) {
                ResourceHelper.showShortToast("no subscribe to be upgrade.");
                callJs("2");
                return;
            }
            Logger.debug("GooglePay", "heldSubscriptions size:" + heldPurchases.size());
            Logger.debug("GooglePay", "is_up==1 begin to upgrade a  subscribe");
            Logger.debug("GooglePay", "getPurchaseState:" + heldPurchases.get(0).getPurchaseState() + " isautorenew:" + heldPurchases.get(0).isAutoRenewing());
            // For isUp 1 or 2, more than one held purchase, a purchase in another state or one
            // that does not auto-renew shows a toast and sends (1) to script on the UI thread.
            if (!(heldPurchases.size() == 1 && heldPurchases.get(0).getPurchaseState() == 1 && heldPurchases.get(0).isAutoRenewing())) {
                Logger.debug("GooglePay", "no old purchase token or too more  size:" + heldPurchases.size());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "this sku cannot be upgrade", Toast.LENGTH_SHORT).show();
                        callJs("1");
                    }
                });

                return;

            }

            Logger.debug("GooglePay", " upgrade ProrationMode:IMMEDIATE_AND_CHARGE_PRORATED_PRICE");
            if (!accountId.isEmpty() && !profileId.isEmpty())
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setObfuscatedAccountId(accountId)
                            .setObfuscatedProfileId(profileId)
                            .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldSkuPurchaseToken(heldPurchases.get(0).getPurchaseToken())
                                    .setReplaceSkusProrationMode(mode)
                                    .build())
                            .build();
                else {
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldSkuPurchaseToken(heldPurchases.get(0).getPurchaseToken())
                                    .setReplaceSkusProrationMode(mode).build())
                            .build();
                }
        }

        if (billingFlowParams != null) {
            // Only the immediate launch code is logged here; the purchase result is delivered
            // later to the listener set in connectBilling.
            responseCode = billingClient.launchBillingFlow(activity2, billingFlowParams).getResponseCode();
            Logger.debug("GooglePay", "responseCode:" + responseCode);
        } else {
            Logger.debug("GooglePay", "billingFlowParams is  null :");
            String callback = "javascript:" + jsCallbackName + "(2)";
            mWebView.loadUrl(callback);
        }


    }

    /**
     * Wraps the result in a script call, for example callback name "onPay" with "2" gives
     * "javascript:onPay(2)".
     */
    private void callJs(String result) {
        String callback = "javascript:" + jsCallbackName + "("+ result +")";
        mWebView.loadUrl(callback);
    }

    /**
     * Only purchases in state 1 go further; an unacknowledged one is acknowledged with its token,
     * the acknowledgement answer is only logged, and the server check starts at once without
     * waiting for it.
     */
    private void processPurchase(Purchase purchase) {
        Logger.debug("GooglePay", "getPurchaseState:" + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Logger.debug("GooglePay", "acknowledgePurchase responcode:" + billingResult.getResponseCode());
                    }
                });
            }
            checkPaymentStatus();
        }
    }

    /**
     * Asks the server for the state of orderId: status 0 means keep waiting, so the first such
     * answer starts a 10-second poll and each answer counts; the seventh status-0 answer, about 60
     * seconds after the first, stops polling and reports failure 100. Any other status stops
     * polling and sends (true) to script, and an error code from the server does nothing.
     */
    private void checkPaymentStatus() {
        GooglePayRequest.reportPayResult(orderId, new GooglePayRequest.OrderStatusCallback() {
            @Override
            public void onOrderStatus(int error, int status, String planId) {
                if (ErrorCodes.isSuccessCode(error)) {
                    if (status == 0) {
                        if (retryCount == 0) {
                            startPolling(false);
                        }
                        retryCount++;
                        Logger.debug("GooglePay", "---searchCount:" + retryCount);
                        if (retryCount > 6) {
                            if (retryTimer != null)
                                retryTimer.cancel();
                            Logger.debug("GooglePay", "---google pay retry fail :" + retryCount);
                            retryCount = 0;
                            reportPayFailure(100);
                        }
                    } else {
                        if (retryTimer != null)
                            retryTimer.cancel();
                        String callback = "javascript:" + jsCallbackName + "(true)";
                        mWebView.loadUrl(callback);
                        Logger.debug("GooglePay", "---google pay success !");
                    }
                }
            }
        });
    }

    /**
     * Same waiting and retry logic as checkPaymentStatus, but it asks the server to apply the
     * replacement for orderId, passing 4 and packageName, and polls this method again instead.
     */
    private void checkDowngradeStatus() {
        GooglePayRequest.downgradeOrder(orderId, 4, packageName, new GooglePayRequest.OrderStatusCallback() {
            @Override
            public void onOrderStatus(int error, int status, String planId) {
                if (ErrorCodes.isSuccessCode(error)) {
                    if (status == 0) {
                        if (retryCount == 0) {
                            startPolling(true);
                            Log.d("GooglePay","downgrade success");
                        }
                        retryCount++;
                        Logger.debug("GooglePay", "---searchCount:" + retryCount);
                        if (retryCount > 6) {
                            if (retryTimer != null)
                                retryTimer.cancel();
                            Logger.debug("GooglePay", "---google pay retry fail :" + retryCount);
                            retryCount = 0;
                            reportPayFailure(100);
                        }

                    } else {
                        if (retryTimer != null)
                            retryTimer.cancel();
                        String callback = "javascript:" + jsCallbackName + "(true)";
                        mWebView.loadUrl(callback);
                        Logger.debug("GooglePay", "---google pay success !");
                    }
                }
            }
        });
    }

    /**
     * Runs the chosen check every 10 seconds after a first 10-second delay on the Timer's own
     * thread; the flag selects checkDowngradeStatus when true and checkPaymentStatus otherwise.
     */
    private void startPolling(final boolean b) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (b )
                    checkDowngradeStatus();
                else
                    checkPaymentStatus();
            }
        };
        retryTimer = new Timer();
        retryTimer.schedule(timerTask, 10000, 10000);
    }

    /**
     * Sends the order id and code to the server; only when the server accepts the report does
     * script receive (false), and a rejected report is only logged.
     */
    private void reportPayFailure(int responseCode) {
        GooglePayRequest.reportFailure(orderId, responseCode, new GooglePayRequest.FailReportCallback() {
            @Override
            public void onFailReported(int errorCode, String errorMsg) {
                if (ErrorCodes.isSuccessCode(errorCode)) {
                    Logger.debug("GooglePay", "sendPayFail2Server ok");
                    String callback = "javascript:" + jsCallbackName + "(false)";
                    mWebView.loadUrl(callback);
                } else {
                    Logger.debug("GooglePay", "sendPayFail2Server fail");
                }
            }
        });
    }

    /**
     * Bridge object exposed to page script as NativeAPI; close ends the host activity, and
     * do_payment starts a subscription purchase.
     */
    public class PayJsBridge extends JsBridge
    {
        public PayJsBridge(Context context, WebView view, String sourceUrl, Object host)
        {
            super(context, view, sourceUrl, host);
        }

        @Override
        @JavascriptInterface
        public void close()
        {
            BrowserFragment.this.finishActivitySafely();
        }

        //for google pay
        @Override
        public void do_payment(String source, String orderId, String productId, String accountId,
                               String profileId, int isUp, String packageName, String oldSku, String callbackName) {
            Logger.debug("GooglePay", "*****subscribe begin*****");
            Logger.debug("GooglePay", "order id:" + orderId
                + " prd_id:" + productId
                + " account_id:" + accountId
                + " profile_id:" + profileId
                + "is_up:"+isUp
                + "  callback:"+ callbackName);
            BrowserFragment.this.jsCallbackName = callbackName;
            BrowserFragment.this.orderId = orderId;
            BrowserFragment.this.packageName = packageName;
            if (BrowserFragment.this.billingReady) {
                queryActiveSubscriptions(orderId, productId, accountId, profileId, isUp, packageName, oldSku);
            } else {
                Toast.makeText(BrowserFragment.this.activity, "bBillingClient not Ready", Toast.LENGTH_SHORT).show();
            }
        }

    }
}
