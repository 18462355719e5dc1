/*
 * Wraps an MSimpleWebView in a full-size frame that stays hidden until a page finishes loading.
 * The layout registers itself as the web view's callback, so each load event passes through it
 * first. It toggles visibility, requests a layout and then forwards the event to the caller's
 * MWebViewCallback. Callers set that callback, then pass a URL or an HTML string. Empty input
 * hides the frame and loads nothing.
 */
package com.brinenix.hf.cet.h5.layout;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brinenix.hf.cet.helper.PixelUtil;
import com.tencent.smtt.sdk.WebView;

/**
 * <pre>
 *     desc   : api：x5 简单web
 * </pre>
 */
public class MSimpleWebLayout extends FrameLayout implements MWebViewCallback {

    /**
     * The only child, created once in the constructor; every load goes through it.
     */
    private MSimpleWebView mWebView;
    /**
     * Last HTML given to setHtmlData, kept to skip reloading identical content; setData never
     * reads or changes it.
     */
    private String mHtml;
    /**
     * Outer listener; while it is null, load events only change this layout's visibility.
     */
    private MWebViewCallback mCallback;

    public MSimpleWebLayout(Context context) {
        this(context, null);
    }

    public MSimpleWebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        createWebView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        addView(mWebView, params);
        // Starts hidden; only onFinishLoad makes it visible.
        setVisibility(GONE);
    }

    /**
     * 设置webview状态回调接口
     */
    public void setMWebViewCallback(MWebViewCallback callback) {
        this.mCallback = callback;
    }

    /**
     * 设置web链接
     */
    public void setData(String url) {
        if (TextUtils.isEmpty(url)) {
            setVisibility(GONE);
            return;
        }
        // post queues the load on the view's message queue, so it runs after this call returns
        // rather than inside it.
        post(() -> mWebView.loadUrl(url));
    }

    /**
     * 设置web html
     */
    public void setHtmlData(String html) {
        if (TextUtils.isEmpty(html)) {
            setVisibility(GONE);
            return;
        }
        // Same string as last time: nothing reloads and the visibility is left as it is.
        if (html.equals(mHtml)) {
            return;
        }
        mHtml = html;
        // Base URL and history URL are null; getImgStyleHtmlData returns the HTML unchanged.
        post(() -> mWebView.loadDataWithBaseURL(null, getImgStyleHtmlData(html), "text/html", "utf-8", null));
    }

    /**
     * 返回原样的html数据
     */
    private static final String getImgStyleHtmlData(String bodyHTML) {
        return bodyHTML;
    }

    private void createWebView() {
        mWebView = new MSimpleWebView(getContext());
        // Gives the view a 20 dp minimum height, converted to pixels for the screen density.
        mWebView.setMinimumHeight(PixelUtil.dp2px(getContext(), 20));
        mWebView.getSettings().setSupportZoom(false);
        // The font size is in CSS pixels, which the web view already scales for screen density.
        mWebView.getSettings().setDefaultFontSize(14);
        //关闭强制双指缩放
        if (mWebView.getSettingsExtension() != null) {
            mWebView.getSettingsExtension().setForcePinchScaleEnabled(false);
        }
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // The layout receives the web view's events itself and relays them to mCallback.
        mWebView.setMWebViewCallback(this);
    }

    @Override
    public void onStartLoad(WebView view, String url) {
        if (mCallback != null) {
            mCallback.onStartLoad(view, url);
        }
        // Hidden for the whole load; isInLayout keeps requestLayout from being called from inside
        // a layout pass.
        setVisibility(GONE);
        if (!isInLayout()) {
            requestLayout();
        }
    }

    @Override
    public void onFinishLoad(WebView view, String url) {
        setVisibility(VISIBLE);
        // Only content taller than 1000 is resized. For example, a content height of 1652 gives
        // 1652 / 8.26 = 200 pixels. A height of 1000 or less keeps the current size.
        if (view.getContentHeight() > 1000) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // The cast holds because the constructor added the web view with
            // FrameLayout.LayoutParams.
            LayoutParams params = (LayoutParams) layoutParams;
            params.height = (int) (view.getContentHeight() / 8.26);
            view.setLayoutParams(params);
        }
        if (!isInLayout()) {
            requestLayout();
        }
        view.clearFocus();
        if (mCallback != null) {
            // The caller hears about the finish 500 ms after the layout has been shown and
            // resized.
            postDelayed(() -> {
                mCallback.onFinishLoad(view, url);
            }, 500);
        }
    }

    @Override
    public void onError(WebView view, String url, int errorCode, String description) {
        setVisibility(GONE);
        if (!isInLayout()) {
            requestLayout();
        }
        // Unlike onFinishLoad, the error is forwarded at once, after hiding.
        if (mCallback != null) {
            mCallback.onError(view, url, errorCode, description);
        }
    }
}
