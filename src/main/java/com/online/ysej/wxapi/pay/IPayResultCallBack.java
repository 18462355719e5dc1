package com.online.ysej.wxapi.pay;

/** 支付结果回调 */
public interface IPayResultCallBack {
    /** 支付成功 */
    void onSuccess();
    /**
     * 支付失败
     *
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     */
    void onError(int errorCode, String errorMsg);
    /** 用户取消支付 */
    void onCancel();
}
