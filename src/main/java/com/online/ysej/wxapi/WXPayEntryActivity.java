/*
 * Receives WeChat's answer to a payment request: a fresh launch and a relaunch both pass the
 * intent to WxPay.handleIntent, with this activity as the handler that then gets onResp.
 */
package com.online.ysej.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.brinenix.hf.cet.mvp.BaseActivity;
import com.online.ysej.wxapi.pay.wx.WxPay;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Receives the result WeChat sends back for a payment, hands it to WxPay, then closes itself.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxPay.getInstance(this).handleIntent(this, getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see this answer rather than the one that
        // first started the activity.
        setIntent(intent);
        WxPay.getInstance(this).handleIntent(this, intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only payment answers go on to WxPay, but any response type still closes the screen.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WxPay.getInstance(this).onResp(baseResp.errCode, baseResp.errStr);
        }
        finish();
    }
}
