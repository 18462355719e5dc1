/*
 * Hosts one web page in the platform android.webkit WebView, with a title bar holding back and
 * close buttons and a progress bar, for subclasses to extend through protected hooks. onCreate
 * runs a fixed order: layout hook, URL from the intent or saved state, view lookup, listeners,
 * settings, then the first load. The inner clients turn page progress, titles and history updates
 * into title-bar state. Back navigation uses the WebView history before leaving the activity.
 */
package com.brinenix.hf.cet.h5;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.mvp.BaseActivity;

import java.util.regex.Pattern;

/**
 * 加载H5基类
 */
public class H5BaseActivity1 extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "H5BaseActivity";


    protected ImageView mBackButton;
    protected ImageView mCloseButton;
    protected TextView mTitleTextView;
    protected WebView mWebView;
    protected ProgressBar mProgressBar;

    protected String mOriginUrl;

    /**
     * initUrl runs before loadUrl, which reads mOriginUrl. loadUrl comes last so the clients and
     * settings apply to the first request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setContentView();
        initUrl(savedInstanceState);
        initUi();
        bindListeners();
        setWebViewParams();
        loadUrl(savedInstanceState);
    }

    /**
     * This is empty here, so a subclass must set a layout holding the h5_* ids. Otherwise initUi
     * finds null views and bindListeners fails on the first setOnClickListener.
     */
    protected void setContentView() {

    }

    protected void initUi() {
        mBackButton = findViewById(R.id.h5_title_back);
        mCloseButton = findViewById(R.id.h5_title_close);
        mTitleTextView = findViewById(R.id.h5_title_text);
        mWebView = findViewById(R.id.h5_webview);
        mProgressBar = findViewById(R.id.h5_progress);
    }

    protected void bindListeners() {
        mBackButton.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);

        if (isWebViewRequestFocus()) {
            mWebView.requestFocus(View.FOCUS_DOWN);
            // Focus returns to the WebView on a press or release when it has lost it. Returning
            // false lets the WebView still handle the touch itself.
            mWebView.setOnTouchListener((view, event) -> {
                int act = event.getAction();
                if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_UP) {
                    if (!mWebView.hasFocus()) {
                        view.requestFocusFromTouch();
                    }
                }
                return false;
            });
        }
    }

    protected void setWebViewParams() {
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);


        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDisplayZoomControls(false);

        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webSetting.setAllowFileAccess(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setGeolocationEnabled(true);
        webSetting.setTextZoom(100);
        webSetting.setDefaultFontSize(14);

        mWebView.setWebChromeClient(new BaseWebChromeClient());
        mWebView.setWebViewClient(new BaseWebViewClient());

        // This runs before addJSInterface, so bridges a subclass adds are not removed afterwards.
        dealJavascriptLeak();

        addJSInterface();

        // Lets media play without a user tap.
        webSetting.setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * Removes three named bridge objects from the WebView so page script cannot call them.
     */
    private void dealJavascriptLeak() {
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
    }

    /**
     * Nothing is loaded on restore, since restoreState in onRestoreInstanceState brings back the
     * saved pages, which a load here would replace.
     */
    protected void loadUrl(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            mWebView.loadUrl(mOriginUrl);
        }
    }

    /**
     * The "url" entry feeds initUrl after recreation, and saveState keeps the WebView back/forward
     * list.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", mOriginUrl);
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    protected void initUrl(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            mOriginUrl = getIntent().getStringExtra("url");
        } else {
            mOriginUrl = savedInstanceState.getString("url");
        }
    }

    /**
     * Loading about:blank stops the current page before destroy. The null check covers an onCreate
     * that ended before initUi.
     */
    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.h5_title_back) {
            onBackPressed();
        } else if (id == R.id.h5_title_close) {
            finish();
        }
    }

    /**
     * Walks the web history first. Only when no entries are left does the activity's own back
     * behaviour run.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            goback();
        } else {
            super.onBackPressed();
        }
    }

    protected void goback() {
        mWebView.goBack();
    }

    // 标题像网址时不显示
    public void setTitle(String title) {
        // This is a whole-string match: a title containing '.', '?', '/' or ':', or beginning with
        // http, is cleared. So "m.example.com" shows nothing while "Lesson 3" shows. A null title
        // makes matches throw, which is caught and leaves the old text.
        try {
            if (Pattern.matches(".*([.?/:]|^http|^https).*", title)) {
                mTitleTextView.setText("");
            } else {
                mTitleTextView.setText(title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the close button's space in the layout while there is no
     * history to go back to.
     */
    protected void setCloseButtonVisibility(WebView view) {
        if (view != null && view.canGoBack()) {
            mCloseButton.setVisibility(View.VISIBLE);
        } else {
            mCloseButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Override this to return false and skip both the focus request and the touch listener.
     */
    protected boolean isWebViewRequestFocus() {
        return true;
    }

    /**
     * 添加javascriptInterface
     */
    protected void addJSInterface() {
    }

    protected class BaseWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
            super.onShowCustomView(view, customViewCallback);
            // Reports the custom view hidden right after it is offered, so fullscreen requests
            // such as video end immediately.
            customViewCallback.onCustomViewHidden();
        }

        @Override
        public void onReceivedTitle(WebView webView, String s) {
            super.onReceivedTitle(webView, s);
            setTitle(s);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            mProgressBar.setProgress(newProgress);
            // The bar is hidden at 100, and onPageStarted shows it again on the next load.
            if (newProgress >= 100) {
                mProgressBar.setProgress(100);
                mProgressBar.setVisibility(View.GONE);
            }
            Log.d(TAG, "progress:" + newProgress);
        }
    }

    protected class BaseWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
            mProgressBar.setVisibility(View.VISIBLE);
            // A progress of 0 is replaced by 5 so the bar is visibly started. Any non-zero value,
            // say 30, is shown as is.
            mProgressBar.setProgress(webView.getProgress() == 0 ? 5 : webView.getProgress());
            setCloseButtonVisibility(webView);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            setCloseButtonVisibility(webView);
            setTitle(webView.getTitle());
        }

        // 不保留浏览历史
        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            Log.d(TAG, "doUpdateVisitedHistor");
            super.doUpdateVisitedHistory(webView, url, isReload);
            // Clears the back/forward list on each history update, then sets the close button from
            // the current canGoBack.
            mWebView.clearHistory();
            setCloseButtonVisibility(mWebView);
        }

        /**
         * Returning false keeps every URL loading inside this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return false;
        }
    }
}
