/*
 * Shows a URL or a cached HTML string in a platform android.webkit WebView, using layout
 * activity_h5_1. The static launchers store the url, a load-html flag and an optional fixed title
 * in the intent, while the HTML itself goes into the static HtmlCache. initUrl restores these
 * values from the intent or the saved bundle, and loadUrl then loads the HTML or the URL, on first
 * creation only. Link clicks are routed by scheme to the base client, to onSchemeNativeJump or to
 * an external app, and page script can close the screen through android.closePage.
 */
package com.brinenix.hf.cet.h5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.cache.HtmlCache;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;

public class H5Activity1 extends H5BaseActivity1
        implements View.OnClickListener {

    /**
     * The same key is used for intent extras and for saved state, which lets initUrl read
     * whichever one is present.
     */
    private static final String EXTRA_LOAD_HTML = "extra_load_html";
    private static final String EXTRA_TITLE = "extra_title";
    /**
     * This tag is the same as H5Activity's, so log lines from the two screens look alike.
     */
    private static final String TAG = "H5Activity";

    /**
     * Decides between HTML mode and URL mode; it must be set in initUrl before loadUrl reads it.
     */
    private boolean mLoadHtml;
    private String mHtmlTitle;

    /**
     * 直接加载url
     */
    public static void loadUrl(Context context, String url) {
        // A null or empty url starts nothing.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = getH5Intent(context, url);
            context.startActivity(intent);
        }
    }

    /**
     * 直接加载url
     * @param title HTML title
     */
    public static void loadUrl(Context context, String url, String title) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = getH5Intent(context, url);
            intent.putExtra(EXTRA_TITLE, title);
            context.startActivity(intent);
        }
    }

    /**
     * 加载html 字符串
     * @param title 空则使用h5 document 中设置的title
     */
    public static void loadHtml(Context context, String html, String title) {
        if (!TextUtils.isEmpty(html)) {
            // The cache is written before startActivity so the new screen's loadUrl can read it; a
            // null url goes into the intent.
            HtmlCache.setHtml(html);
            Intent intent = getH5Intent(context, null);
            intent.putExtra(EXTRA_LOAD_HTML, true);
            intent.putExtra(EXTRA_TITLE, title);
            context.startActivity(intent);
        }
    }

    public static Intent getH5Intent(Context context, String url) {
        Intent intent = new Intent(context, H5Activity1.class);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"),
                112, true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_h5_1);
    }

    @Override
    protected void initUi() {
        super.initUi();
        // Routes long presses on the web view to this activity's context menu callbacks.
        registerForContextMenu(mWebView);
    }

    @Override
    protected void setWebViewParams() {
        super.setWebViewParams();
        // Page script sees this activity as window.android, which makes closePage callable.
        mWebView.addJavascriptInterface(this, "android"); //js 交互消息处理
        mWebView.setWebViewClient(new H5WebViewClient());
    }

    @Override
    protected void initUrl(Bundle savedInstanceState) {
        // When a saved bundle exists it is preferred over the intent, so the mode and the title
        // survive recreation.
        mLoadHtml = savedInstanceState == null ?
                getIntent().getBooleanExtra(EXTRA_LOAD_HTML, false) :
                savedInstanceState.getBoolean(EXTRA_LOAD_HTML, false);
        mHtmlTitle = savedInstanceState == null ?
                getIntent().getStringExtra(EXTRA_TITLE) :
                savedInstanceState.getString(EXTRA_TITLE);

        //如果加载 html 字符串不初始化 url
        if (!mLoadHtml) {
            // Skipped in HTML mode because the launcher passed a null url.
            super.initUrl(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_LOAD_HTML, mLoadHtml);
        outState.putString(EXTRA_TITLE, mHtmlTitle);
    }

    @Override
    protected void loadUrl(Bundle savedInstanceState) {
        // No load happens when the activity is recreated from a saved bundle.
        if (savedInstanceState == null) {
            String html = HtmlCache.getHtml();
            // When the cache is empty even though the flag is set, this falls back to mOriginUrl.
            if (mLoadHtml && !TextUtils.isEmpty(html)) { //加载html字符串
                mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8",
                        null);
            } else {
                Log.d(TAG, "[loadUrl] " + mOriginUrl);
                mWebView.loadUrl(mOriginUrl);
            }
        }
    }

    @Override
    public void setTitle(String title) {
        // A non-empty caller title overrides whatever title the page reports.
        if (!TextUtils.isEmpty(mHtmlTitle)) {//优先使用外部传入固定html标题
            mTitleTextView.setText(Helper.StrUtil.getSaleString(mHtmlTitle));
        } else {
            super.setTitle(title);
        }
    }

    /**
     * 重新加载页面
     */
    public void reload(String url) {
        // The in-flight load is abandoned and the bar is reset to 0 before the new url starts.
        mWebView.stopLoading();
        mProgressBar.setProgress(0);
        mWebView.loadUrl(url);
    }


    /**
     * 自定义协议跳转
     *
     * @param uri uri
     * @param url url
     */
    protected void onSchemeNativeJump(Uri uri, String url) {
        // Overridable hook; an unresolvable uri is silently ignored.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        if (Helper.AndroidUtil.isIntentAvailable(getActivity(), intent)) {
            startActivity(intent);
        }
    }

    @Override
    public void finish() {
        // RESULT_OK with an empty intent is reported on every exit, including closePage from
        // script.
        setResult(Activity.RESULT_OK, new Intent());
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the process-wide cache that loadHtml filled.
        HtmlCache.clear();
    }

    protected class H5WebViewClient extends BaseWebViewClient {
        protected H5WebViewClient() {
            super();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "[page start]:" + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both callback forms share one routing method.
            return onShouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return onShouldOverrideUrlLoading(view, url);
        }

        private boolean onShouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "[onShouldOverrideUrlLoading url]" + url);
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return super.shouldOverrideUrlLoading(view, url);
            } else if ("Cet".equals(scheme)) {
                onSchemeNativeJump(uri, url);
                return true;
            } else if (url.contains("://") || url.contains("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Helper.AndroidUtil.isIntentAvailable(getActivity(), intent)) {
                    startActivity(intent);
                }
                return true;
            }
            // A null scheme, or a url without "://" or "tel:", is left to the base client.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "[page finished]" + url);
            super.onPageFinished(view, url);
        }
    }

    /**
     * webview 对象注册方法名为closePage的方法，供js 端调用关闭页面
     */
    @JavascriptInterface
    public void closePage() {
        // Page script calls this on the WebView's JavaScript bridge thread rather than the UI
        // thread; finish() still reports RESULT_OK.
        finish();
    }
}
