/*
 * Receives results that the WeChat app sends back to this app. In both onCreate and onNewIntent,
 * the incoming intent goes to the SDK's handleIntent, which calls back onReq or onResp on this
 * activity. onResp sorts login and share results to the matching WxSocialHelper singleton
 * callbacks, then closes the activity.
 */
package com.online.ysej.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brinenix.hf.cet.mvp.BaseActivity;
import com.online.ysej.wxapi.social.WxConst;
import com.online.ysej.wxapi.social.WxSocialHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private static String TAG = "WXEntryActivity";
    private IWXAPI mWxApi = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing false as the last argument skips the SDK's signature check for this API
        // instance.
        mWxApi = WXAPIFactory.createWXAPI(this, WxConst.APP_ID, false);
        mWxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest result rather than the intent
        // that first launched the activity.
        setIntent(intent);
        mWxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        doWxAuthResult(baseResp);

        // Finishes after every response, including types that doPay... doWxAuthResult ignores, so
        // the activity lives for one result only.
        finish();
    }

    private void doWxAuthResult(BaseResp baseResp) {
        boolean cancel = true;
        // A user cancel is reported as -200 and any other failure as 0. For example, errCode
        // ERR_USER_CANCEL on a login gives callbackLoginFail(-200).
        final int WX_AUTH_CANCEL = -200;
        // Auth answers go to the login callback, share answers to the share callbacks.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                String authCode = ((SendAuth.Resp) baseResp).code;
                Log.e(TAG, "Wx auth success");
                WxSocialHelper.getInstance().authResultInternal(authCode);
            } else {
                Log.e(TAG, "Wx auth fail");
                cancel = baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL;
                WxSocialHelper.getInstance().callbackLoginFail(cancel ? WX_AUTH_CANCEL : 0);
            }
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                Log.e(TAG, "Wx share success");
                WxSocialHelper.getInstance().callbackShareSuccess();
            } else {
                Log.e(TAG, "Wx share fail");
                cancel = baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL;
                WxSocialHelper.getInstance().callbackShareFail(cancel ? WX_AUTH_CANCEL : 0);
            }
        }
    }
}
