/*
 * Sends a WeChat Pay request built from WxPaySdkParams and forwards the final result to a
 * callback. doPay stores the callback in the singleton and returns without waiting. The stored
 * callback fires only when onResp is later called with WeChat's error code, and it is cleared
 * after one use. A second doPay before onResp replaces the earlier callback. handleIntent passes
 * an intent returned by WeChat to the SDK so it can call an event handler.
 */
package com.online.ysej.wxapi.pay.wx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.online.ysej.wxapi.pay.IPayResultCallBack;
import com.online.ysej.wxapi.social.WxConst;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxPay {
    private static final String LOG_TAG = "WxPay";

    private IWXAPI mWXApi;
    private static WxPay mWXPay;
    private IPayResultCallBack mCallback;

    /**
     * Uses the application context, so the singleton does not hold on to an activity.
     */
    private WxPay(Context appContext) {
        mWXApi = WXAPIFactory.createWXAPI(appContext, null);
        mWXApi.registerApp(WxConst.APP_ID);
    }

    public static WxPay getInstance(Activity activity) {
        if (mWXPay == null) {
            synchronized (WxPay.class) {
                if (mWXPay == null) {
                    mWXPay = new WxPay(activity.getApplicationContext());
                }
            }
        }
        return mWXPay;
    }

    public void doPay(WxPaySdkParams paySdkParams, IPayResultCallBack callBack) {
        // Stored first, then cleared on each early return. Only a request that is actually sent
        // leaves a pending callback.
        mCallback = callBack;
        if (paySdkParams == null) {
            if (callBack != null) {
                callBack.onError(-1, "微信支付失败，支付参数有误");
            }
            mCallback = null;
            return;
        }

        // Fails if the WeChat app is missing or reports an API level below 0x22000001.
        boolean supportWxAppPay = checkWXAppPaySupport();
        if (!supportWxAppPay) {
            if (mCallback != null) {
                callBack.onError(-2, "请检查微信客户端是否安装或者是否是最新版本");
            }
            mCallback = null;
            return;
        }

        PayReq request = new PayReq();
        request.appId = paySdkParams.getAppId();
        request.partnerId = paySdkParams.getPartnerId();
        request.prepayId = paySdkParams.getPrepayId();
        request.packageValue = paySdkParams.getPackageValue();
        request.nonceStr = paySdkParams.getNonceStr();
        request.timeStamp = paySdkParams.getTimeStamp();
        request.sign = paySdkParams.getSign();
        // Registers again with the appId from the server parameters, which may differ from
        // WxConst.APP_ID.
        mWXApi.registerApp(paySdkParams.getAppId());
        mWXApi.sendReq(request);
    }

    private boolean checkWXAppPaySupport() {
        return mWXApi != null && mWXApi.isWXAppInstalled() && mWXApi.getWXAppSupportAPI() >= 0x22000001;
    }

    public void onResp(int errorCode, String errorMsg) {
        Log.d(
                LOG_TAG,
                "onResp->微信支付结果errorCode:"
                        + errorCode
                        + ",errorMsg:"
                        + errorMsg
                        + ",回掉通道:"
                        + (mCallback == null ? "不通" : "通"));
        if (mCallback == null) {
            return;
        }

        // WeChat code 0 means success and -2 means cancel. Any other code becomes error -3. For
        // example, onResp(-1, "x") gives onError(-3, "支付失败(x)").
        if (errorCode == 0) {
            mCallback.onSuccess();
        } else if (errorCode == -2) {
            mCallback.onCancel();
        } else {
            mCallback.onError(-3, String.format("支付失败(%s)", errorMsg));
        }
        // Cleared so a repeated onResp does not call the same callback twice.
        mCallback = null;
    }

    public void handleIntent(Activity activity, Intent intent, IWXAPIEventHandler handler) {
        try {
            if (mWXApi == null) {
                mWXApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), null);
                mWXApi.registerApp(WxConst.APP_ID);
            }
            mWXApi.handleIntent(intent, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
