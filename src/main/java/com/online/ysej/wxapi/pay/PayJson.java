/*
 * Reads a server JSON reply and pulls out the payment input for either the WeChat or the Alipay
 * flow, choosing by the "code" string inside the top-level "data" object.
 */
package com.online.ysej.wxapi.pay;

import com.online.ysej.wxapi.pay.wx.WxPaySdkParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PayJson {

    public static WxPaySdkParams parserWx(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // getJSONObject throws JSONException if "data" is missing or not an object. optString
        // gives "" for a missing code, so that case falls through to the last branch.
        JSONObject dataJson = jsonObject.getJSONObject("data");
        String code = dataJson.optString("code");
        WxPaySdkParams wxPaySdkParams = new WxPaySdkParams();
        // Fields missing from "body" become empty strings. Any code other than "wxPay" or
        // "success" returns an object with no fields set.
        if ("wxPay".equals(code)) {
            JSONObject body = dataJson.getJSONObject("body");
            wxPaySdkParams.setSign(body.optString("sign"));
            wxPaySdkParams.setPrepayId(body.optString("prepayId"));
            wxPaySdkParams.setPartnerId(body.optString("partnerId"));
            wxPaySdkParams.setAppId(body.optString("appId"));
            wxPaySdkParams.setPackageValue(body.optString("packageValue"));
            wxPaySdkParams.setTimeStamp(body.optString("timeStamp"));
            wxPaySdkParams.setNonceStr(body.optString("nonceStr"));
        } else if ("success".equals(code)) {
            // For "success", only appId is set, to the literal "success".
            wxPaySdkParams.setAppId("success");
        }

        return wxPaySdkParams;
    }

    public static String parserAli(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONObject dataJson = jsonObject.getJSONObject("data");
        String code = dataJson.optString("code");
        // For example, code "aliPay" returns the body string, "success" returns "success", and
        // anything else returns "none".
        if ("aliPay".equals(code)) {
            return dataJson.optString("body");
        } else if ("success".equals(code)) {
            return "success";
        } else {
            return "none";
        }
    }
}
