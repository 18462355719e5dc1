/*
 * Decides how an x5 web view reacts to a TLS certificate error. When isGooglePlay reports true, it
 * shows a dialog whose buttons call proceed or cancel on the handler. Otherwise it cancels the
 * load at once. The handler needs one of these calls before the load can go on or stop.
 */
package com.brinenix.hf.cet.h5;

import android.app.AlertDialog;
import android.content.Context;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;

public class WebViewSSLErrorHandler {

    public static void handleWebViewSSLError(Context context, final SslErrorHandler handler, SslError error) {
        if (isGooglePlay()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("SSL Certificate Error");
            builder.setMessage("SSL Certificate error. Do you want to continue anyway?");
            builder.setPositiveButton("continue", (dialog, which) -> {
                handler.proceed();
            });
            builder.setNegativeButton("cancel", (dialog, which) -> {
                handler.cancel();
            });
            builder.create().show();
        } else {
            // 证书校验失败时不继续加载
            handler.cancel();
        }
    }

    private static boolean isGooglePlay() {
        return false;
    }
}
