/*
 * Shows the shop's order history in a WebView, built from the shop host in app metadata with an
 * order-history path appended. createContentView inflates the layout, sets the window's soft-input
 * mode, starts the load and installs the progress, page and key handlers. initViews binds the
 * progress bar and the toolbar title. It also makes the navigation icon walk back through WebView
 * history before handing back to the activity. The page callbacks share the progressBar field with
 * initViews.
 */
package com.cydedex.ui.homedevice;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;

public class OrderHistoryFragment extends SwipeBackFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

    public WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    /**
     * Sets the progress bar field read by the page callbacks, then hooks the toolbar navigation
     * icon.
     */
    @Override
    protected void initViews() {

        progressBar=(ProgressBar) findView(R.id.progressBar1);
        setTitleRes(R.string.title_order_history);

        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("navlog","onclick in here");

                // Goes back in page history while possible; with none left, the activity handles
                // back as if the system key were pressed. Does nothing while webView is null.
                if(webView!=null){
                    if(webView.canGoBack()) {
                        Log.d("navlog","webview can go back");
                        webView.goBack();// 返回前一个页面
                    }
                    else {
                        Log.d("navlog","icon gone");
                        getActivity().onBackPressed();
                    }
                }
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView=inflater.inflate(R.layout.fragment_order_history, container, false);

        // Keeps the keyboard hidden on entry and pans the window instead of resizing it when the
        // keyboard opens for a form field. The mode is set on the host activity's window, so it
        // stays in force after this fragment is gone.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        webView= (WebView) rootView.findViewById(R.id.webview);

        webView.loadUrl(CydedexApp.getMetaDataString("key_shop_host") + "/sales/order/history");
        WebSettings webSettings = webView.getSettings();

        // JavaScript must stay on for the injected javascript: URLs that hide the live-chat
        // element, besides the page's own scripts.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Only the latest WebViewClient is kept, so the client set below replaces this one.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Only 100 hides the bar; any lower progress, including a fresh load at 0, shows
                // it.
                if (newProgress == 100) {

                    progressBar.setVisibility(View.GONE);//加载完网页进度条消失

                } else {

                    progressBar.setVisibility(View.VISIBLE);

                }
            }

        });
        // Shows the progress bar from page start to finish and hides the element with id
        // w-livechat through a javascript: URL on the current page.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);

                //开始加载网页时显示进度条

                progressBar.setVisibility(View.VISIBLE);

                //隐藏页面上的 w-livechat 元素

                webView.loadUrl("javascript:(function() { document.getElementById('w-livechat').style.display='none';})()");

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                //网页加载完成时，进度条消失

                progressBar.setVisibility(View.GONE);

                // Repeated once loading ends, because the element may not be in the document yet
                // when the page starts.
                webView.loadUrl("javascript:(function() { document.getElementById('w-livechat').style.display='none';})()");

            }

        });

        // Consumes only the back key; other keys reach the WebView's default handling. Back
        // acts only on key down.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On back key down, history is popped if possible; otherwise the activity's back
                // handling takes over.
                if (event.getAction() == KeyEvent.ACTION_DOWN){

                    //表示按返回键时的操作

                    if(keyCode == KeyEvent.KEYCODE_BACK && webView != null){

                        //后退

                        if (webView.canGoBack()) {
                            //网页回退
                            webView.goBack();
                        }else{
                            //如果不能回退退出程序
                            getActivity().onBackPressed();
                        }

                    }
                }
                return keyCode == KeyEvent.KEYCODE_BACK; }
        });
        return rootView;
    }

    /**
     * No-op; input is handled by the toolbar and key listeners above.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * No-op; no preference change affects this page.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
