/*
 * Shows a web page inside an AlertDialog with a close button and a transparent window. The page
 * runs with JavaScript enabled and can call a bridge object named NativeAPI. The constructor
 * builds the dialog once. show() displays it and then loads the URL. Bridge calls that navigate or
 * close dismiss the dialog first, then hand the call on to JsBridge.
 */
package com.cydedex.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.webbridge.JsBridge;

public class HomeWebCustomDlg implements View.OnClickListener {
    private   Dialog mDialog;
    private View mRootView;

    private View   mBtnClose;
    private WebView mWebView;

    private Context mContext;
    private String  mUrl;

    public HomeWebCustomDlg(Context context, String url, boolean cancelAble) {
        mContext = context;
        mUrl = url;
        initView(mContext, cancelAble);
    }

    private void initView(Context context, boolean cancelAble) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        mRootView = LayoutInflater.from(context).inflate(R.layout.dlg_home_web_custom, null);

        View containerView = mRootView.findViewById(R.id.dlg_container);
        // Sizes the web view from the screen width. For example, a 1080-pixel screen gives a width
        // of 864 and a height of 864*4/3 = 1152. The container keeps the same width but wraps its
        // content in height.
        int width = DisplayUtils.getScreenWidth(mContext) * 4/5;
        int height = width * 4 / 3;

        LinearLayout.LayoutParams containerLayoutParams = (LinearLayout.LayoutParams )containerView.getLayoutParams();

        containerLayoutParams.width = width;
        containerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        containerView.setLayoutParams(containerLayoutParams);

        mBtnClose = mRootView.findViewById(R.id.iv_close);
        mBtnClose.setOnClickListener(this);

        mWebView = (WebView) mRootView.findViewById(R.id.web_view);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mWebView.getLayoutParams();

        layoutParams.width = width;
        layoutParams.height = height;
        mWebView.setLayoutParams(layoutParams);

        builder.setView(mRootView);
        // This builder setting is replaced by the dialog's own setCancelable call below, so
        // cancelability finally follows the constructor's cancelAble flag.
        builder.setCancelable(false);

        mDialog = builder.create();

        mDialog.setCanceledOnTouchOutside(cancelAble);
        mDialog.setCancelable(cancelAble);
        // Clears the window background so that only the inflated layout is drawn.
        mDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        WebSettings webSettings = mWebView.getSettings();
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        webSettings.setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient());
        // The bridge gets this object as its listener. "NativeAPI" is the name page scripts use to
        // call it.
        NativeAPIJavascriptImpl nativeAPIJavascript = new NativeAPIJavascriptImpl(mContext, mWebView, mUrl, this);
        mWebView.addJavascriptInterface(nativeAPIJavascript, "NativeAPI");
    }

    /**
     * Each call shows the dialog and then reloads the URL. The method returns the dialog so the
     * caller can keep a handle to it.
     */
    public Dialog show() {
        if (mDialog != null) {
            mDialog.show();

            startLoading();
        }
        return mDialog;
    }

    private void startLoading() {
        // A null or empty URL leaves the web view as it is. Otherwise clearView blanks the
        // previous content before the new load.
        if (!TextUtils.isEmpty(mUrl)){
            mWebView.clearView();
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.iv_close:
                mDialog.dismiss();
                break;
        }
    }

    /**
     * An inner, non-static class, so each overridden bridge call can dismiss the enclosing dialog
     * before or instead of the base behaviour.
     */
    public class NativeAPIJavascriptImpl extends JsBridge {

        public NativeAPIJavascriptImpl(Context context, WebView webView, String url, Object listener) {
            super(context, webView, url, listener);
        }

        @Override
        @JavascriptInterface
        public void open(String url) {
            mDialog.dismiss();

            super.open(url);
        }

        @Override
        @JavascriptInterface
        public void jump(String target) {
            mDialog.dismiss();

            super.jump(target);
        }

        @Override
        @JavascriptInterface
        public void jump(String target, String className) {
            mDialog.dismiss();

            super.jump(target, className);
        }

        /**
         * Has an empty body, so a payment request through this bridge does nothing in this dialog.
         */
        @Override
        public void do_payment(String cartPriceAmount, String cartPriceCurrency, String tntId,
						   String orderId, String promotionId, int oldNewTag,
						   String productName, String url, String productCountry) {

        }

        /**
         * Only dismisses the dialog. Nothing is passed on to JsBridge.
         */
        @Override
        @JavascriptInterface
        public void close() {
            mDialog.dismiss();
        }
    }
}
