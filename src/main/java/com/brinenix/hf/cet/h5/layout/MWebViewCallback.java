/*
 * Receives load events from MSimpleWebView: page start, page finish, and load errors with a code
 * and description.
 */
package com.brinenix.hf.cet.h5.layout;

import com.tencent.smtt.sdk.WebView;

/**
 * <pre>
 *     desc   : api：自定义webview回调接口
 * </pre>
 */
public interface MWebViewCallback {
    void onStartLoad(WebView webView, String url);
    void onFinishLoad(WebView webView, String url);
    void onError(WebView webView, String url, int errorCode, String description);
}
