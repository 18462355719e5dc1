/*
 * Takes payment for one music plate. It shows the plate's name, a message and the sale price, lets
 * the user pick WeChat Pay (mPayType 1) or Alipay (mPayType 2), and starts the purchase. doPay()
 * asks the server to create an order for the chosen type and plate id. It then either treats the
 * plate as already paid, hands the returned data to the matching payment SDK, or reports failure.
 * Every success path shows a toast, opens the success screen, posts MusicPlatePaySuccessEvent with
 * the plate id and finishes. mDisposable holds the order call so that cancelling the loading
 * dialog, or onDestroy, can dispose it.
 */
package com.brinenix.hf.cet.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.event.musiclib.MusicPlatePaySuccessEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musiclib.MusicPlatePayEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.online.ysej.wxapi.pay.IPayResultCallBack;
import com.online.ysej.wxapi.pay.PayJson;
import com.online.ysej.wxapi.pay.ali.Alipay;
import com.online.ysej.wxapi.pay.wx.WxPay;
import com.online.ysej.wxapi.pay.wx.WxPaySdkParams;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicPlatePayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The entity goes in as a Parcelable under "t_extra_data", the key that onCreate and
     * onSaveInstanceState read and write.
     */
    @SuppressLint("WrongConstant")
    public static Intent getIntent(Context ctx, MusicPlatePayEntity intentData) {
        Intent intent = new Intent(ctx, MusicPlatePayActivity.class);
        intent.putExtra("t_extra_data", intentData);
        return intent;

    }

    TextView mMusicPlateNameTv;
    TextView mMusicPlateMsgTv;
    MusicPlatePayEntity mMusicPlatePayEntity;
    ImageView mWxChoiceIv;
    ImageView mAliChoiceIv;
    TextView mPriceTv;
    /**
     * The selected payment method: 1 for WeChat Pay, 2 for Alipay. It starts at 1 and is sent to
     * the server as its decimal string.
     */
    int mPayType = 1;
    Disposable mDisposable;

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_plate_pay);
        mMusicPlateNameTv = findViewById(R.id.title);
        mMusicPlateMsgTv = findViewById(R.id.msg);
        mWxChoiceIv = findViewById(R.id.wx_choice);
        mAliChoiceIv = findViewById(R.id.ali_choice);
        mPriceTv = findViewById(R.id.price);
        findViewById(R.id.wx_layout).setOnClickListener(this);
        findViewById(R.id.alipay_layout).setOnClickListener(this);
        findViewById(R.id.pay_btn).setOnClickListener(this);

        // Read from the launch intent first, or from the saved bundle on restore. setOrderInfo()
        // runs right after and needs it to be non-null.
        mMusicPlatePayEntity = savedInstanceState == null ? getIntent().getParcelableExtra("t_extra_data") : savedInstanceState.getParcelable("t_extra_data");

        setOrderInfo();
        setPayType();
    }

    private void setOrderInfo() {
        mMusicPlateNameTv.setText(Helper.StrUtil.getSaleString(mMusicPlatePayEntity.getName()));
        mMusicPlateMsgTv.setText(String.format("%s板块是付费服务，购买后我们将为您提供更专业，更优质的服务哦", mMusicPlatePayEntity.getName()));
        // getAmount formats salePrice and the result is prefixed with ¥, then wrapped in red HTML
        // text for the price view.
        Helper.HtmlUtil.fromHtml(mPriceTv, String.format("共计: %s", Helper.HtmlUtil.makeHtmlText("¥" + Helper.StrUtil.getAmount(mMusicPlatePayEntity.getSalePrice()), "#D92B21")));
    }

    /**
     * Marks exactly one of the two choice icons; any type other than 1 shows Alipay as chosen.
     */
    private void setPayType() {
        if (mPayType == 1) {
            mWxChoiceIv.setImageResource(R.drawable.icon_circle_choice);
            mAliChoiceIv.setImageResource(R.drawable.icon_circle_normal);
        } else {
            mWxChoiceIv.setImageResource(R.drawable.icon_circle_normal);
            mAliChoiceIv.setImageResource(R.drawable.icon_circle_choice);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("t_extra_data", mMusicPlatePayEntity);
    }

    /**
     * Choosing a method only updates mPayType and the icons. Nothing is sent until pay_btn calls
     * doPay().
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.wx_layout) {
            mPayType = 1;
            setPayType();
        } else if (id == R.id.alipay_layout) {
            mPayType = 2;
            setPayType();
        } else if (id == R.id.pay_btn) {
            doPay();
        }
    }

    @SuppressLint("CheckResult")
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    @SuppressLint("CheckResult")
    private void doPay() {
        // The dialog is shown first. If the user cancels it, its listener disposes the order call
        // so that no result handler runs afterwards.
        LoadingDialog.build(this).show("正在支付", dialog -> stopRequest());

        // Both branches call the same order endpoint. They differ only in how the raw response is
        // parsed and which SDK is used.
        if (mPayType == 1) {
            RetrofitManager.getApi(MusicLibApi.class)
                    .createMusicPlateCreateOrder(String.valueOf(mPayType), Helper.StrUtil.getSaleString(mMusicPlatePayEntity.getId()))
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(PayJson::parserWx)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<WxPaySdkParams>(this) {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            mDisposable = d;
                        }

                        @Override
                        public void onNext(@NonNull WxPaySdkParams wxPaySdkParams) {
                            // The call is done, so the handle is cleared and the dialog closed
                            // before the result is acted on.
                            stopRequest();
                            LoadingDialog.dis();
                            // An app id of "success" means no SDK step is needed, so the order is
                            // handled as paid at once. Any other non-empty id launches WeChat Pay,
                            // and an empty one is a failure.
                            if ("success".equals(wxPaySdkParams.getAppId())) {
                                Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                                startActivity(MusicPlatePaySuccessActivity.getIntent(getActivity()));
                                EventBus.getDefault().post(new MusicPlatePaySuccessEvent(mMusicPlatePayEntity.getId()));
                                finish();
                            } else if (!TextUtils.isEmpty(wxPaySdkParams.getAppId())) {
                                doWxPay(wxPaySdkParams);
                            } else {
                                Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            super.onError(throwable);
                            // Clears the handle and closes the dialog; mPayType and the on-screen
                            // selection stay as they were.
                            stopRequest();
                            LoadingDialog.dis();
                        }
                    });
        } else {
            RetrofitManager.getApi(MusicLibApi.class)
                    .createMusicPlateCreateOrder(String.valueOf(mPayType), Helper.StrUtil.getSaleString(mMusicPlatePayEntity.getId()))
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(PayJson::parserAli)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<String>(getActivity()) {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            mDisposable = d;
                        }

                        @Override
                        public void onNext(@NonNull String aliString) {
                            stopRequest();
                            LoadingDialog.dis();
                            // For Alipay, "success" means already paid, while "none" or an empty
                            // string means failure. Any other string is passed to the Alipay SDK
                            // as the order string.
                            if ("success".equals(aliString)) {
                                Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                                startActivity(MusicPlatePaySuccessActivity.getIntent(getActivity()));
                                EventBus.getDefault().post(new MusicPlatePaySuccessEvent(mMusicPlatePayEntity.getId()));
                                finish();
                            } else if (!TextUtils.isEmpty(aliString) && !aliString.equals("none")) {
                                doAlipay(aliString);
                            } else {
                                Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            super.onError(throwable);
                            stopRequest();
                            LoadingDialog.dis();
                        }
                    });
        }
    }

    /**
     * Runs the WeChat Pay SDK. Only onSuccess leaves the screen; an error or a cancel just shows a
     * toast and keeps the user here.
     */
    private void doWxPay(WxPaySdkParams wxPaySdkParams) {
        WxPay.getInstance(getActivity()).doPay(wxPaySdkParams, new IPayResultCallBack() {
            @Override
            public void onSuccess() {
                Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                startActivity(MusicPlatePaySuccessActivity.getIntent(getActivity()));
                EventBus.getDefault().post(new MusicPlatePaySuccessEvent(mMusicPlatePayEntity.getId()));
                finish();
            }

            @Override
            public void onError(int code, String err) {
                Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getActivity(), "支付取消", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs the Alipay SDK with the string returned by PayJson.parserAli. As with WeChat, only
     * onSuccess posts the event and finishes.
     */
    private void doAlipay(String ali2String) {
        Alipay.getInstance().doPay(getActivity(), ali2String, new IPayResultCallBack() {
            @Override
            public void onSuccess() {
                Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                startActivity(MusicPlatePaySuccessActivity.getIntent(getActivity()));
                EventBus.getDefault().post(new MusicPlatePaySuccessEvent(mMusicPlatePayEntity.getId()));
                finish();
            }

            @Override
            public void onError(int code, String err) {
                Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getActivity(), "支付取消", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes an order call still in flight, so its handlers do not run for a finished
        // screen.
        stopRequest();
    }

    /**
     * Finishes on any MusicPlatePaySuccessEvent delivered on the main thread. The event's plate id
     * is not compared with mMusicPlatePayEntity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MusicPlatePaySuccessEvent event) {
        finish();
    }

}
