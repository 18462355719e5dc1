/*
 * Runs an Alipay payment through the SDK's PayTask and reports the outcome to an
 * IPayResultCallBack. doPay moves the blocking payV2 call to a new thread with RxJava and delivers
 * the result on the main thread. There it turns the numeric result status into onSuccess, onCancel
 * or onError. The singleton keeps one subscription handle, so starting a new payment or calling
 * release drops the result of any earlier one.
 */
package com.online.ysej.wxapi.pay.ali;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.online.ysej.wxapi.pay.IPayResultCallBack;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class Alipay {

    private static final String LOG_TAG = "Alipay";

    /**
     * Only 9000 and 6001 get their own callbacks. Every other status, 8000 included, goes to
     * onError.
     */
    private static final int ALIPAY_SUCCESS = 9000;
    private static final int ALIPAY_PAYING = 8000;
    private static final int ALIPAY_FIAL = 4000;
    private static final int ALIPAY_CANCEL = 6001;
    private static final int ALIPAY_NET_ERR = 6002;
    private static final int ALIPAY_RE_GET = 5000;
    private static final int ALIPAY_UNKONE = 6004;
    private static Alipay mAlipay;
    private Disposable mPayTaskDisposable;

    private Alipay(){}


    public static Alipay getInstance() {
        if (mAlipay == null) {
            synchronized (Alipay.class) {
                if(mAlipay == null){
                    mAlipay = new Alipay();
                }
            }
        }
        return mAlipay;
    }

    public void doPay(final Activity activity, final String paySdkParam,
                      final IPayResultCallBack callBack) {
        // Disposes of any payment still running, so its result never reaches its callback.
        release();
        // A null or empty order string is reported as error -1, and no payment starts.
        if (TextUtils.isEmpty(paySdkParam)) {
            if (callBack != null) {
                callBack.onError(-1, "支付宝支付失败，支付参数有误");
            }
            return;
        }
        // just(1) only triggers the chain. payV2 blocks until the payment ends, so it runs off the
        // main thread. Its true argument asks the SDK to show its loading indicator.
        Observable.just(1)
                .subscribeOn(Schedulers.newThread())
                .map(integer -> {
                    // 构造 PayTask 对象
                    PayTask aliPay = new PayTask(activity);
                    // 调用支付接口，获取支付结果
                    Map<String, String> result = aliPay.payV2(paySdkParam, true);
                    return new AlipayResult(result);
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<AlipayResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeps the handle so release and a later doPay can cancel this payment.
                        mPayTaskDisposable = d;
                    }

                    @Override
                    public void onNext(AlipayResult alipayResult) {
                        release();
                        // 6004 stays the code if the status cannot be parsed. For example, a null
                        // or non-numeric status throws, and the callback gets onError(-3,
                        // "支付失败(null)").
                        int resultCode = ALIPAY_UNKONE;
                        String resultMsg = null;
                        try {
                            resultCode = Integer.parseInt(alipayResult.getResultStatus());
                            resultMsg = alipayResult.getResult();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            Log.d(LOG_TAG, "onResp->resultCode:" + resultCode
                                    + ",resultMsg:" + resultMsg);
                            if (callBack != null) {
                                // The callback runs in finally, so a parse failure still reports a
                                // result.
                                if (resultCode == ALIPAY_SUCCESS) {
                                    callBack.onSuccess();
                                } else if (resultCode == ALIPAY_CANCEL) {
                                    callBack.onCancel();
                                } else {
                                    callBack.onError(-3, String.format("支付失败(%s)", resultMsg));
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        release();
                        if (callBack != null) {
                            callBack.onError(-3, "支付宝支付失败");
                        }
                    }
                });
    }

    /**
     * Safe to call more than once. It always clears the handle, even if it was already disposed.
     */
    public void release() {
        if (mPayTaskDisposable != null && !mPayTaskDisposable.isDisposed()) {
            mPayTaskDisposable.dispose();
        }
        mPayTaskDisposable = null;
    }
}
