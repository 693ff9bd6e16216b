/*
 * Shows a web page in a WebView with JavaScript and DOM storage enabled, under a fixed title.
 */
package com.cydedex.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;

public class WebViewFragment extends SwipeBackFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener {
    public WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void initViews() {
        progressBar = (ProgressBar) findView(R.id.progressBar1);
        setTitleText("Revenue");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_web_mroms, container, false);
        webView = (WebView) view.findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The address comes from the host activity's Intent extra "url", not from the fragment
        // arguments. If that extra is absent, nothing is loaded.
        String url = this.getActivity().getIntent().getExtras().getString("url");
        if (url != null) {
            Log.d("devuser", "url is in webmroms  " + url);
            webView.loadUrl(url.toString());
        }

        return view;
    }

    @Override
    protected void initData(Bundle bundle) {
    }

    /**
     * Preference changes and clicks are received but ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onClick(View v) {
    }

}
