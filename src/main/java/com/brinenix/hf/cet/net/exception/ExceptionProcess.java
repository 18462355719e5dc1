/*
 * Turns failed requests into short user-facing messages and shows them as toasts. getErrorMsg
 * sorts the throwable into connectivity, timeout, HTTP status, business-code and parse cases. A
 * 403 business code also starts the login flow. The static mDisposable is shared by all callers:
 * it is set when a login subscription starts and cleared when that login emits a result or fails.
 * While it is live, further 403s do not open a second login.
 */
package com.brinenix.hf.cet.net.exception;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.brinenix.hf.cet.activity.LoginActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;

import io.reactivex.disposables.Disposable;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

public class ExceptionProcess {

    /**
     * Shared by all calls. A non-null, undisposed value means a login flow started by jumpLogin is
     * still running.
     */
    private static Disposable mDisposable;

    public static void processError(Context context, Throwable e) {

        String errorMsg = getErrorMsg(context, e);

        // An empty message means no toast. This happens for an UnknownHostException while
        // connected, an HTTP status below 300, and any throwable type not listed.
        if (!TextUtils.isEmpty(errorMsg)) {
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    public static String getErrorMsg(Context context, Throwable e) {
        if (e instanceof UnknownHostException) {
            // A host-lookup failure is reported only when there is no active connection; otherwise
            // it falls through to the empty result.
            if (!isConnected(context)) {
                return "网络不可用，请检查网络状态";
            }
        } else if (e instanceof SocketTimeoutException) {
            return "网络请求超时，请稍后再试";
        } else if (e instanceof HttpStatusException) {
            int statusCode = ((HttpStatusException) e).getStatusCode();
            // For example, 503 gives the server-error text, 404 gives the formatted retry text
            // ending in "(404)", and 200 gives "".
            if (statusCode >= 500) {
                return "服务器发生异常，请稍后重试";
            } else if (statusCode >= 300) {
                return String.format("请求失败，请稍后重试(%s)", statusCode);
            }
        } else if (e instanceof ResponseJsonCodeException) {
            ResponseJsonCodeException codeException = (ResponseJsonCodeException) e;
            // For a 403, the cached user is cleared and login is started before the message is
            // returned, so the toast and the login screen appear together.
            if (codeException.getCode() == 403) {
                jumpLogin(context);
                String saleString = Helper.StrUtil.getSaleString(codeException.getMessage(), "请登录");
                return saleString;
            }
            return codeException.getMessage();
        } else if (e instanceof JSONException || e instanceof ResponseJsonParseException) {
            return "请求失败,请稍后重试";
        }

        return "";
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that case counts as
        // disconnected.
        return info != null && info.isConnected();
    }

    public static void jumpLogin(Context context) {
        try {
            // Stops a burst of 403 responses from stacking several login screens.
            if (mDisposable != null && !mDisposable.isDisposed()) {
                return;  // 登录流程已在进行中
            }

            // Login needs an Activity. Because this check runs before setUser, a non-Activity
            // context leaves the cached user in place.
            if (!(context instanceof Activity)) {
                return;
            }

            CetApp.setUser(null);

            LoginActivity.login((Activity) context).subscribe(new ObserverAdapter<Boolean>() {
                @Override
                public void onSubscribe(Disposable d) {
                    // Storing the subscription here arms the guard at the top of jumpLogin for the
                    // rest of the flow.
                    mDisposable = d;
                }

                @Override
                public void onNext(Boolean value) {
                    // Disposing and nulling after the first result reopens the guard, so a later
                    // 403 can start login again.
                    if (mDisposable != null && !mDisposable.isDisposed()) {
                        mDisposable.dispose();
                    }
                    mDisposable = null;
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();

                    if (mDisposable != null && !mDisposable.isDisposed()) {
                        mDisposable.dispose();
                    }
                    mDisposable = null;
                }
            });
        } catch (Exception e) {
            // Any failure while starting login is only logged, so error reporting itself never
            // throws.
            e.printStackTrace();
        }
    }
}
