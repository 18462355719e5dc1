/*
 * Configures an x5 web view for embedded pages and turns its engine events into MWebViewCallback
 * calls. The constructor applies settings and installs a chrome client for JavaScript dialogs,
 * full-screen video, location prompts and storage quotas. It also installs a view client that logs
 * page start, finish and errors and forwards them to the one registered callback. Every link
 * navigation goes to H5Activity instead of loading in place. Certificate errors go to
 * WebViewSSLErrorHandler. Full-screen video casts the view's context to Activity.
 */
package com.brinenix.hf.cet.h5.layout;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.h5.H5Activity;
import com.brinenix.hf.cet.h5.MWebView;
import com.brinenix.hf.cet.h5.WebViewSSLErrorHandler;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * <pre>
 *     desc   : api：x5 简单web
 * </pre>
 */
public class MSimpleWebView extends MWebView {

    /**
     * Log tag for every message this view writes.
     */
    private static final String TAG = "MWebViewLayout";

    /**
     * Set after construction; while it is null, load events are only logged.
     */
    private MWebViewCallback mCallback;

    public MSimpleWebView(Context context) {
        this(context, null);
    }

    public MSimpleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScrollByWebView(true);
        configWebView();
    }


    /**
     * 设置webview状态回调接口
     */
    public void setMWebViewCallback(MWebViewCallback callback) {
        this.mCallback = callback;
    }


    private void configWebView() {
        // Third-party cookies are accepted for this view through the shared CookieManager.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        WebSettings settings = getSettings();

        // JavaScript must be on for page alerts and confirms to reach MWebChromeClient.
        settings.setJavaScriptEnabled(true);
        // 支持js弹窗
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 支持缩放
        settings.setSupportZoom(true);
        // 设置是否使用内置的缩放机制
        settings.setBuiltInZoomControls(true);
        // 隐藏原生的缩放控件
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 开启 DOM storage API 功能
        settings.setDomStorageEnabled(true);
        // 开启数据库存储数据功能
        settings.setDatabaseEnabled(true);
        // 开启 Application Caches 功能
        settings.setAppCacheEnabled(true);
        // App cache lives in a private app directory named "cache", which getDir creates if
        // absent.
        settings.setAppCachePath(getContext().getDir("cache", Context.MODE_PRIVATE).getAbsolutePath());

        // 1024 * 1024 * 8 = 8,388,608 bytes, i.e. 8 MiB.
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        //禁止文件访问
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        //不保存密码
        settings.setSavePassword(false);
        //自适应屏幕
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        settings.setGeolocationEnabled(true);
        // 100 keeps page text at its own size, whatever the system font scale is.
        settings.setTextZoom(100);

        // Both clients are installed during construction, so they are in place before any load a
        // caller starts.
        setWebChromeClient(new MWebChromeClient());
        setWebViewClient(new MWebViewClient());

        settings.setMediaPlaybackRequiresUserGesture(false);
        // setVerticalScrollbarThumbDrawable exists only from API 29 (Q); older devices keep the
        // default thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setVerticalScrollbarThumbDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_transparent));
        }
        // The extension may be null; these scrollbar and video options apply only when it is
        // present.
        if (getX5WebViewExtension() != null) {
            getX5WebViewExtension().setHorizontalScrollBarEnabled(false);//水平不显示小方块
            getX5WebViewExtension().setVerticalScrollBarEnabled(false); //垂直不显示小方块
            getX5WebViewExtension().setScrollBarFadingEnabled(false);
            getX5WebViewExtension().setScrollBarSize(0);
            getX5WebViewExtension().setVerticalScrollBarDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_transparent));

            Bundle data = new Bundle();
            data.putBoolean("require", false);
            // Options are passed by name in a bundle; this one matches
            // setMediaPlaybackRequiresUserGesture(false) for the x5 video player.
            getX5WebViewExtension().invokeMiscMethod("setVideoPlaybackRequiresUserGesture", data);

            Bundle bundle = new Bundle();
            bundle.putBoolean("standardFullScreen", true);// 标准全屏
            bundle.putBoolean("supportLiteWnd", false);// 关闭小窗
            bundle.putInt("DefaultVideoScreen", 1);// 以页面内开始播放
            getX5WebViewExtension().invokeMiscMethod("setVideoParams", bundle);
        }
    }

    /**
     * Holds at most one full-screen view at a time; onShowCustomView sets both fields and
     * onHideCustomView clears the view.
     */
    private class MWebChromeClient extends WebChromeClient {
        private View mCustomView;
        private IX5WebChromeClient.CustomViewCallback mCustomViewCallback;

        @Override
        public boolean onJsAlert(WebView webview, String url, String message, JsResult result) {
            // Returning true tells the engine the page's alert is handled here. The dialog cannot
            // be cancelled, so OK is the only way out and result.confirm always runs.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("提示");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm());
            builder.setCancelable(false);
            builder.create().show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView webview, String url, String message, JsResult result) {
            // Like onJsAlert but with a cancel button, so the page's confirm() gets true on OK and
            // false on cancel.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("提示");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm());
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel());
            builder.setCancelable(false);
            builder.create().show();
            return true;
        }

        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
            // A second request while one is showing is refused by telling the engine the new view
            // is already hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            // Fails with a cast error unless the context is an Activity; the video view is added
            // to the window's content frame on a black background.
            ViewGroup viewGroup = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
            mCustomView.setBackgroundColor(Color.BLACK);
            viewGroup.addView(mCustomView);
            mCustomViewCallback = callback;
            // The web view hides while the video fills the screen. Then orientation switches to
            // sensor landscape and the status and navigation bars are hidden.
            MSimpleWebView.this.setVisibility(View.GONE);
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            ((Activity) getContext()).getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        @Override
        public void onHideCustomView() {
            // The web view is shown again even when no custom view exists.
            MSimpleWebView.this.setVisibility(View.VISIBLE);
            if (mCustomView == null) {
                return;
            }
            // The view is removed, the engine is told it is hidden, and the field is cleared so a
            // new onShowCustomView is accepted. Orientation then goes to portrait, not to whatever
            // it was before.
            mCustomView.setVisibility(View.GONE);
            final ViewGroup viewGroup = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
            viewGroup.removeView(mCustomView);
            mCustomViewCallback.onCustomViewHidden();
            mCustomView = null;
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((Activity) getContext()).getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback geolocationPermissionsCallback) {
            // The page gets location, not remembered, only when the app already holds fine
            // location permission.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                geolocationPermissionsCallback.invoke(origin, true, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                            long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Always grants 5 MiB (5,242,880 bytes), whatever size the page requested.
            quotaUpdater.updateQuota(1024 * 1024 * 5);
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            // Doubles the required size: a need of 3 MB is granted 6 MB.
            quotaUpdater.updateQuota(requiredStorage * 2);
        }
    }

    private class MWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            Log.d(TAG, "[page start] url:" + url);
            super.onPageStarted(webView, url, bitmap);
            // The callback sees each page start after the base class has handled it.
            if (mCallback != null) {
                mCallback.onStartLoad(webView, url);
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            Log.d(TAG, "[page finished] url:" + url);
            super.onPageFinished(webView, url);
            if (mCallback != null) {
                mCallback.onFinishLoad(webView, url);
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // This older callback carries no request, so the error is logged and reported as a
            // main-frame error.
            Log.d(TAG, "[error] url:" + failingUrl + ", isMainFrame:true, errorCode:"
                    + errorCode + ", errorMessage:" + description);
            super.onReceivedError(webView, errorCode, description, failingUrl);
            onError(webView, failingUrl, true, errorCode, description);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            Log.d(TAG, "[error] url:" + webResourceRequest.getUrl() + ", isMainFrame:"
                    + webResourceRequest.isForMainFrame() + ", errorCode:"
                    + webResourceError.getErrorCode() + ", errorMessage:"
                    + webResourceError.getDescription());
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            // Failures of sub-resources such as images or scripts are only logged; only the main
            // document reaches the callback.
            if (webResourceRequest.isForMainFrame()) {
                onError(webView, webResourceRequest.getUrl().toString(), webResourceRequest.isForMainFrame(),
                        webResourceError.getErrorCode(), webResourceError.getDescription().toString());
            }
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            Log.d(TAG, "[error] url:" + webResourceRequest.getUrl() + ", isMainFrame:"
                    + webResourceRequest.isForMainFrame() + ", errorCode:"
                    + webResourceResponse.getStatusCode() + ", errorMessage:"
                    + webResourceResponse.getReasonPhrase());
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            // For HTTP errors the status code, e.g. 404, is passed on as errorCode and the reason
            // phrase as description.
            if (webResourceRequest.isForMainFrame()) {
                onError(webView, webResourceRequest.getUrl().toString(), webResourceRequest.isForMainFrame(),
                        webResourceResponse.getStatusCode(), webResourceResponse.getReasonPhrase());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // Reduces the request to its URL string so both overloads follow one rule.
            return shouldOverrideUrlLoading(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Every navigation is handed to H5Activity, and returning true stops this view from
            // loading it, so the current page stays in place.
            H5Activity.loadUrl(getContext(), url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // The engine holds the load until the handler's proceed or cancel is called.
            WebViewSSLErrorHandler.handleWebViewSSLError(getContext(), sslErrorHandler, sslError);
        }

        /**
         * isMainFrame is accepted but not passed on; the callback gets only the URL, code and
         * description.
         */
        private void onError(WebView webView, String url, boolean isMainFrame, int errorCode, String description) {
            if (mCallback != null) {
                mCallback.onError(webView, url, errorCode, description);
            }
        }
    }
}
