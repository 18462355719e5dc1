/*
 * Runs WeChat login and web-page sharing from one shared instance. login keeps the caller's
 * callback and sends an auth request. authResultInternal then turns the returned code into a
 * profile on a background thread, and callbackLoginFail reports failures. Both paths take the
 * callback and clear it, so it fires at most once, and a new login replaces one still pending.
 * share keeps the application context so that later callbackShareSuccess or callbackShareFail
 * calls can show a toast.
 */
package com.online.ysej.wxapi.social;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.WxApi;
import com.google.gson.Gson;
import com.online.ysej.wxapi.social.model.WxUserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

/**
 * WeChat login and share through the WeChat SDK. Login: SendAuth to the WeChat app, whose answer
 * comes back through WXEntryActivity (authResultInternal / callbackLoginFail); the auth code is then
 * exchanged for the user's profile (WxApi). Error codes: -100 WeChat not installed, -200 cancelled.
 */
public class WxSocialHelper {
    private static final String TAG = "WxSocialHelper";
    public static final int ERR_NOT_INSTALLED = -100;
    public static final int ERR_CANCEL = -200;

    private static final WxSocialHelper INSTANCE = new WxSocialHelper();

    /**
     * Callback of the login in progress. It is null before any login and after a result has been
     * delivered.
     */
    private WxLoginCallback mLoginCallback;
    /**
     * Application context of the last share, used only for its result toasts; null until share is
     * first called.
     */
    private Context mShareContext;

    public static WxSocialHelper getInstance() {
        return INSTANCE;
    }

    private IWXAPI createApi(Context context) {
        // Builds a new API object on each call, on the application context so no activity is held,
        // and registers it with the app id before use.
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), WxConst.APP_ID, false);
        api.registerApp(WxConst.APP_ID);
        return api;
    }

    public void login(Activity activity, WxLoginCallback callback) {
        mLoginCallback = callback;
        IWXAPI api = createApi(activity);
        // Reported at once through callbackLoginFail, which also clears the callback just stored.
        if (!api.isWXAppInstalled()) {
            callbackLoginFail(ERR_NOT_INSTALLED);
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "cet_wx_login";
        // A false return is reported as the generic code 0. On true, the result arrives later
        // through authResultInternal or callbackLoginFail.
        if (!api.sendReq(req)) {
            callbackLoginFail(0);
        }
    }

    /**
     * The auth code from WeChat: code -> access token + openid -> user profile.
     */
    public void authResultInternal(String code) {
        Map<String, String> tokenParams = new HashMap<>();
        tokenParams.put("appid", WxConst.APP_ID);
        tokenParams.put("secret", WxConst.APP_SECRET);
        tokenParams.put("code", code);
        tokenParams.put("grant_type", "authorization_code");
        WxApi wxApi = RetrofitManager.getApi(WxApi.class);
        // Both requests, the JSON parsing and the Gson mapping run on a new thread; only the
        // observer runs on the main thread.
        wxApi.getWxAccessToken(tokenParams)
                .subscribeOn(Schedulers.newThread())
                .flatMap(tokenJson -> {
                    // A reply without access_token is treated as an error. Throwing sends its
                    // errmsg down the chain to onError, which reports code 0.
                    JSONObject json = new JSONObject(tokenJson);
                    if (!json.has("access_token")) {
                        throw new IllegalStateException(json.optString("errmsg", "no access_token"));
                    }
                    Map<String, String> infoParams = new HashMap<>();
                    infoParams.put("access_token", json.optString("access_token"));
                    infoParams.put("openid", json.optString("openid"));
                    return wxApi.getWxUserInfo(infoParams);
                })
                .map(infoJson -> new Gson().fromJson(infoJson, WxUserInfo.class))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<WxUserInfo>() {
                    @Override
                    public void onNext(WxUserInfo info) {
                        // Take and clear, as in callbackLoginFail, so no second report reaches the
                        // same callback.
                        WxLoginCallback callback = mLoginCallback;
                        mLoginCallback = null;
                        if (callback != null) {
                            callback.success(info);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Any failure in either request, the JSON parse or the Gson mapping ends
                        // here as code 0.
                        callbackLoginFail(0);
                    }
                });
    }

    /**
     * Public so outside code can report a cancel or another error. With no login waiting, it only
     * logs.
     */
    public void callbackLoginFail(int errCode) {
        Log.e(TAG, "login fail: " + errCode);
        WxLoginCallback callback = mLoginCallback;
        mLoginCallback = null;
        if (callback != null) {
            callback.fail(errCode);
        }
    }

    /**
     * Shares a web page to a WeChat chat or, with toMoments, to Moments.
     */
    public void share(Activity activity, String url, String title, String desc, boolean toMoments, Bitmap thumb) {
        mShareContext = activity.getApplicationContext();
        IWXAPI api = createApi(activity);
        if (!api.isWXAppInstalled()) {
            callbackShareFail(ERR_NOT_INSTALLED);
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        if (thumb != null) {
            msg.setThumbImage(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = toMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        if (!api.sendReq(req)) {
            callbackShareFail(0);
        }
    }

    public void callbackShareSuccess() {
        // Shows a toast only if share has run in this process; otherwise nothing is shown.
        if (mShareContext != null) {
            Toast.makeText(mShareContext, "分享成功", Toast.LENGTH_SHORT).show();
        }
    }

    public void callbackShareFail(int errCode) {
        if (mShareContext != null) {
            // ERR_NOT_INSTALLED and ERR_CANCEL each get their own text. Every other code,
            // including 0 from a failed sendReq, gets the general failure text.
            String msg = errCode == ERR_NOT_INSTALLED ? "请检查是否安装微信客户端"
                    : errCode == ERR_CANCEL ? "已取消分享" : "分享失败";
            Toast.makeText(mShareContext, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
