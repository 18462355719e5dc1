/*
 * Shows one page of the H5 site in an X5 SDK WebView and lets that page call back into the app.
 * The address is fixed from NetConst.BASE_H5_URL. After each load, the intent's masterId and, for
 * same-origin pages, the stored token are passed to the page's classInfoParameter function as
 * JSON. Page script reaches closePage and goMasterCourse through the bridge named android, and
 * finish always reports RESULT_OK.
 */
package com.brinenix.hf.cet.h5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.MasterCourseDetailActivity;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.NetConst;
import com.orhanobut.hawk.Hawk;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师主页
 */
public class MasterHomeActivity extends BaseActivity {

    /**
     * Intent extra key, read in onPageFinished and forwarded to the page under the same name.
     */
    public static final String EXTRA_MASTERID = "masterId";

    private MWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBar();
        setContentView(R.layout.activity_master_home);

        mWebView = findViewById(R.id.h5_webview);
        setWebViewParams();

        // The address is the same on every launch; what differs per launch is the masterId sent
        // after the load.
        String stringExtra = NetConst.BASE_H5_URL + "/univ/course/index.html#/pages/teachersDetails/index";

        mWebView.loadUrl(stringExtra);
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
        webSetting.setAppCacheMaxSize(8 * 1024 * 1024);
        webSetting.setAllowFileAccess(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setGeolocationEnabled(true);
        webSetting.setTextZoom(100);
        webSetting.setDefaultFontSize(14);

        // Exposes this activity to page script as the object android, with closePage and
        // goMasterCourse as the annotated entry points.
        mWebView.addJavascriptInterface(this, "android");

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String s) {
                return super.shouldInterceptRequest(webView, s);
            }

            // 页面加载完后把老师id和token传给页面
            @Override
            public void onPageFinished(WebView webView, String s) {
                // This runs on every finished load, so the page receives masterId each time, and
                // the token only when the page is on the same origin as BASE_H5_URL.
                Map<String, Object> map = new HashMap<>();
                // A null id or token drops out of the JSON, since JSONObject.put with a null value
                // removes the key.
                String masterId = getIntent().getStringExtra(EXTRA_MASTERID);
                String token = Hawk.get("token");
                map.put("masterId", masterId);
                if (isOwnOrigin(s)) {
                    map.put("token", token);
                }
                // Double quotes are escaped so the JSON survives inside a single-quoted script
                // string. For example, {"masterId":"12"} becomes
                // classInfoParameter('{\"masterId\":\"12\"}'), and the page receives the original
                // text.
                webView.evaluateJavascript("javascript:classInfoParameter('" + getJson(map).toString().replace("\"", "\\\"") + "')", null);
                super.onPageFinished(webView, s);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }
        });

        // Applied only when the X5 extension is available; with a null extension only the standard
        // settings take effect.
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

    private static boolean isOwnOrigin(String url) {
        Uri page = Uri.parse(url == null ? "" : url);
        Uri base = Uri.parse(NetConst.BASE_H5_URL);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost())
                && base.getPort() == page.getPort();
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_TRANSPARENT);
    }

    @JavascriptInterface
    public void closePage() {
        this.finish();
    }

    /**
     * Splits on "-" and passes the last part, then the first: "a-b-c" gives "c" and "a", and "7"
     * gives "7" twice. A null argument throws inside the try and is caught, so nothing opens.
     */
    @JavascriptInterface
    public void goMasterCourse(String masterId) {
        try {
            String[] strings = masterId.split("-");
            Intent masterCourseIntent = MasterCourseDetailActivity.getIntent(this, strings[strings.length - 1], strings[0]);
            startActivity(masterCourseIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every finish, including one from closePage, reports RESULT_OK with an empty Intent.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        setResult(Activity.RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Copies each map entry into a new JSONObject. A JSONException stops the copy, and the object
     * built so far is returned.
     */
    public static JSONObject getJson(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        try {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                json.put(key, map.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
