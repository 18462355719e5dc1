/*
 * Hosts one web page in an X5 SDK WebView, with a title bar holding back and close buttons and a
 * progress bar, as a base that subclasses adjust through its protected hooks. onCreate runs the
 * steps in a fixed order: layout, the URL from the intent or saved state, view lookup, listeners,
 * WebView settings and then the first load. The inner chrome client and view client turn page
 * progress, titles and history updates into title-bar state. The back button walks the WebView
 * history before it leaves the activity.
 */
package com.brinenix.hf.cet.h5;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.regex.Pattern;

/**
 * 加载H5基类
 */
public class H5BaseActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "H5BaseActivity";


    protected ImageView mBackButton;
    protected ImageView mCloseButton;
    protected TextView mTitleTextView;
    protected MWebView mWebView;
    protected ProgressBar mProgressBar;

    /**
     * URL of the first page. initUrl reads it from the "url" extra or from saved state, and
     * onSaveInstanceState writes it back so a recreated activity keeps it.
     */
    protected String mOriginUrl;

    /**
     * The order matters: initUi must follow setContentView, or findViewById returns null. loadUrl
     * runs last so the clients and settings are in place before the first request.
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
     * A subclass may inflate another layout here, but it must keep the h5_* ids that initUi looks
     * up.
     */
    protected void setContentView() {
        setContentView(R.layout.activity_h5_base);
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
            // On a press or release, focus is pulled back to the WebView if it has lost it.
            // Returning false leaves the event to the WebView, so scrolling and taps still work.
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
        webSetting.setAppCacheEnabled(true);
        webSetting.setAppCachePath(getDir("cache", Context.MODE_PRIVATE).getAbsolutePath());
        // The app cache limit is 8 * 1024 * 1024 = 8,388,608 bytes.
        webSetting.setAppCacheMaxSize(8 * 1024 * 1024);
        webSetting.setAllowFileAccess(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setGeolocationEnabled(true);
        webSetting.setTextZoom(100);
        webSetting.setDefaultFontSize(14);

        mWebView.setWebChromeClient(new BaseWebChromeClient());
        mWebView.setWebViewClient(new BaseWebViewClient());

        // This runs before addJSInterface, so an interface a subclass adds there is not removed
        // afterwards, even if it uses one of these names.
        dealJavascriptLeak();

        addJSInterface();

        // Together with the X5 extension call below, this lets media start without a tap.
        webSetting.setMediaPlaybackRequiresUserGesture(false);

        // getX5WebViewExtension can return null, and then only the standard settings above apply.
        // Otherwise the scrollbars are restyled and the video gesture requirement is also turned
        // off through invokeMiscMethod.
        if (mWebView.getX5WebViewExtension() != null) {
            mWebView.getX5WebViewExtension().setVerticalTrackDrawable(null);
            mWebView.getX5WebViewExtension().setHorizontalScrollBarEnabled(false);
            mWebView.getX5WebViewExtension().setVerticalScrollBarEnabled(true);
            mWebView.getX5WebViewExtension().setVerticalScrollBarDrawable(ContextCompat.getDrawable(this, R.drawable.shape_scrollbar_verhumb));
            Bundle data = new Bundle();
            data.putBoolean("require", false);
            mWebView.getX5WebViewExtension().invokeMiscMethod("setVideoPlaybackRequiresUserGesture", data);
        }
    }

    /**
     * Removes three named JavaScript bridge objects from the WebView so page script cannot call
     * them.
     */
    private void dealJavascriptLeak() {
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
    }

    /**
     * Nothing is loaded on restore, because onRestoreInstanceState brings the saved pages back
     * through restoreState, and a fresh load here would replace them.
     */
    protected void loadUrl(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            mWebView.loadUrl(mOriginUrl);
        }
    }

    /**
     * The "url" entry feeds initUrl after recreation, and saveState keeps the WebView back/forward
     * list for onRestoreInstanceState.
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
     * The null check covers an onCreate that ended before initUi. Loading about:blank stops the
     * current page before the WebView is destroyed.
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
     * Steps back through the WebView history while it has entries, and only then falls to the
     * default activity back behaviour.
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
        // Pattern.matches needs the whole title to match, so a title with '.', '?', '/' or ':'
        // anywhere, or one starting with http, is blanked. For example, "m.example.com" shows
        // nothing while "Course list" shows as is. A null title throws inside matches, which is
        // caught, leaving the old text.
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
     * The close button shows only while the WebView can go back. INVISIBLE keeps its space in the
     * title bar.
     */
    protected void setCloseButtonVisibility(WebView view) {
        if (view != null && view.canGoBack()) {
            mCloseButton.setVisibility(View.VISIBLE);
        } else {
            mCloseButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A subclass returns false to skip both the focus request and the touch listener in
     * bindListeners.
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
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
            super.onShowCustomView(view, customViewCallback);
            // The custom view is reported hidden right after it is offered, so a page's request to
            // show one, such as fullscreen video, ends at once.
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
            // The bar is hidden at 100, and onPageStarted makes it visible again for the next
            // page.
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
            // A start value of 0 would look empty, so 5 is shown until real progress arrives:
            // getProgress() 0 shows 5, while 40 shows 40.
            mProgressBar.setProgress(webView.getProgress() == 0 ? 5 : webView.getProgress());
            setCloseButtonVisibility(webView);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            setCloseButtonVisibility(webView);
            // Reapplies the finished page's title through the same URL filter in setTitle.
            setTitle(webView.getTitle());
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // The SSL decision is left to WebViewSSLErrorHandler. super is not called, so the
            // default handling does not run as well.
            WebViewSSLErrorHandler.handleWebViewSSLError(getActivity(), sslErrorHandler, sslError);
        }

        // 不保留浏览历史
        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            Log.d(TAG, "doUpdateVisitedHistor");
            super.doUpdateVisitedHistory(webView, url, isReload);
            // Clears the back/forward list on every history update, then recomputes the close
            // button from what canGoBack now reports.
            mWebView.clearHistory();
            setCloseButtonVisibility(mWebView);
        }

        /**
         * Returning false keeps every URL from this overload loading inside this WebView instead
         * of handing it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return false;
        }
    }
}
