/*
 * Shows web content in a com.tencent.smtt WebView: either a remote URL, or an HTML string handed
 * over through the static HtmlCache. The static launchers put the url, a load-html flag and an
 * optional fixed title into the intent. initUrl reads these back, or reads them from the saved
 * bundle after recreation, and loadUrl then picks the HTML or the URL. Link clicks are routed by
 * scheme to the base client, to onSchemeNativeJump or to an external app, and downloads go to an
 * external viewer. Page script can close the screen through the android.closePage bridge.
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
import android.widget.Toast;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.cache.HtmlCache;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebView;

public class H5Activity extends H5BaseActivity
        implements View.OnClickListener, DownloadListener, MWebView.OnScrollChangeListener {

    /**
     * One key serves both the intent and the saved bundle, so initUrl can read the value from
     * either source.
     */
    private static final String EXTRA_LOAD_HTML = "extra_load_html";
    private static final String EXTRA_TITLE = "extra_title";
    private static final String TAG = "H5Activity";

    /**
     * True when the screen shows cached HTML instead of a URL; initUrl must set it before loadUrl
     * runs.
     */
    private boolean mLoadHtml;
    /**
     * Title supplied by the caller; when it is non-empty it overrides any title the page reports.
     */
    private String mHtmlTitle;

    /**
     * 直接加载url
     */
    public static void loadUrl(Context context, String url) {
        // A null or empty url is ignored without feedback, and no activity is started.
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
            // The HTML is stored in the static cache before the activity starts so that loadUrl
            // can find it; the intent only carries the flag and a null url.
            HtmlCache.setHtml(html);
            Intent intent = getH5Intent(context, null);
            intent.putExtra(EXTRA_LOAD_HTML, true);
            intent.putExtra(EXTRA_TITLE, title);
            context.startActivity(intent);
        }
    }

    public static Intent getH5Intent(Context context, String url) {
        Intent intent = new Intent(context, H5Activity.class);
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
        setContentView(R.layout.activity_h5);
    }

    @Override
    protected void initUi() {
        super.initUi();
        // Lets a long press on the web view raise this activity's context menu callbacks.
        registerForContextMenu(mWebView);
    }

    @Override
    protected void setWebViewParams() {
        super.setWebViewParams();
        // Exposes this activity to page script as window.android, which is how the page reaches
        // closePage.
        mWebView.addJavascriptInterface(this, "android"); //js 交互消息处理
        // Set after super so this routing client replaces any client the base setup installed.
        mWebView.setWebViewClient(new H5WebViewClient());
        mWebView.setDownloadListener(this);//add 下载监听
    }

    @Override
    protected void initUrl(Bundle savedInstanceState) {
        // After recreation the saved bundle wins over the intent, so the mode and the title
        // survive.
        mLoadHtml = savedInstanceState == null ?
                getIntent().getBooleanExtra(EXTRA_LOAD_HTML, false) :
                savedInstanceState.getBoolean(EXTRA_LOAD_HTML, false);
        mHtmlTitle = savedInstanceState == null ?
                getIntent().getStringExtra(EXTRA_TITLE) :
                savedInstanceState.getString(EXTRA_TITLE);

        //如果加载 html 字符串不初始化 url
        if (!mLoadHtml) {
            // HTML mode skips the base url setup entirely, since loadHtml put a null url in the
            // intent.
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
        // Loads only on first creation; when a saved bundle exists, nothing is loaded here.
        if (savedInstanceState == null) {
            String html = HtmlCache.getHtml();
            // If the flag is set but the cache holds nothing, this falls back to loading
            // mOriginUrl.
            if (mLoadHtml && !TextUtils.isEmpty(html)) { //加载html字符串
                // With a null base URL, relative links inside the HTML have no origin to resolve
                // against.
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
        // A caller-supplied title always wins; the page's own title reaches the base only when it
        // is empty.
        if (!TextUtils.isEmpty(mHtmlTitle)) {//优先使用外部传入固定html标题
            mTitleTextView.setText(Helper.StrUtil.getSaleString(mHtmlTitle));
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.h5_title_text: //标题点击顶部
                scrollToTop();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void scrollToTop() {
        try {
            // The extension object is checked before use, and any exception is logged and
            // swallowed so a title tap cannot crash the screen.
            if (mWebView != null && mWebView.getX5WebViewExtension() != null) {
                mWebView.getX5WebViewExtension().scrollTo(0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Log.d(TAG, "[onDownloadStart]:"
                + "\nurl:" + url
                + "\nuserAgent:" + userAgent
                + "\ncontentDisposition:" + contentDisposition
                + "\nmimetype:" + mimetype
                + "\ncontentLength:" + contentLength
        );
        // Downloads are not handled in the app: the URL goes to whatever activity can view it, and
        // a short toast is shown when none resolves.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (Helper.AndroidUtil.isIntentAvailable(this, intent)) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), "未检测到浏览器，下载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 重新加载页面
     */
    public void reload(String url) {
        // Stopping first abandons the current load, and the bar is reset to 0 so progress starts
        // fresh for the new url.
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
        // Hook for subclasses; when no activity resolves the uri, the link is dropped without
        // feedback.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        if (Helper.AndroidUtil.isIntentAvailable(getActivity(), intent)) {
            startActivity(intent);
        }
    }

    @Override
    public void onPageTop(int l, int t, int oldl, int oldt) {
    }

    @Override
    public void onPageEnd(int l, int t, int oldl, int oldt) {
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
    }

    @Override
    public void finish() {
        // Every exit, including closePage from script, reports RESULT_OK with an empty intent to a
        // caller waiting for a result.
        setResult(Activity.RESULT_OK, new Intent());
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the process-wide HTML cache that loadHtml filled, so a later screen that reads it
        // will find it empty.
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
            // Both overloads funnel into one routing method, so the old and new callback forms
            // behave the same.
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
            // Reached when the scheme is null or the url has neither "://" nor "tel:", leaving the
            // decision to the base client.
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
        // Called by page script as android.closePage(); it goes through finish(), so the caller
        // still sees RESULT_OK.
        finish();
    }
}
