/*
 * Shows one course's order summary, lets the user choose a payment channel, and pays. doPay asks
 * the server to create an order for the chosen channel. The reply is taken as already paid, as
 * data handed to the wx or Alipay SDK, or as a failure. Every success path opens
 * MasterCoursePaySuccessActivity, posts a CoursePaySuccessEvent with the course id on EventBus and
 * finishes this screen. The course comes in the launching intent and is kept across recreation
 * through the saved state.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.event.course.CoursePaySuccessEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musichall.CourseEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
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

/**
 * 在线课程-----支付页面
 */
public class MasterCoursePayActivity extends BaseActivity implements View.OnClickListener {
    TextView mCourseNameTv;
    TextView mMasterNameTv;
    TextView mPriceTv;

    ImageView mWxChoiceIv;
    ImageView mAliChoiceIv;
    /**
     * Selected channel, sent to the server as the order's pay type: 1 for the wx option (the
     * default), 2 for Alipay.
     */
    int mPayType = 1;

    /**
     * Read without null checks by setOrderInfo and doPay, so the launching intent has to carry a
     * course.
     */
    CourseEntity mCourse;
    Disposable mDisposable;


    /**
     * The course goes in as a Parcelable under "t_extra_data", the key that onCreate and
     * onSaveInstanceState also use.
     */
    public static Intent getIntent(Context context, CourseEntity entity) {
        Intent intent = new Intent(context, MasterCoursePayActivity.class);
        intent.putExtra("t_extra_data", entity);
        return intent;
    }


    @Override
    protected void setStatusBar() {
        //设置状态栏
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_pay);

        //bind id
        mCourseNameTv = findViewById(R.id.course_name);
        mMasterNameTv = findViewById(R.id.master_name);
        mWxChoiceIv = findViewById(R.id.wx_choice);
        mAliChoiceIv = findViewById(R.id.ali_choice);
        mPriceTv = findViewById(R.id.price);

        //bind listener
        findViewById(R.id.wx_layout).setOnClickListener(this);
        findViewById(R.id.alipay_layout).setOnClickListener(this);
        findViewById(R.id.pay_btn).setOnClickListener(this);

        //init data
        if (savedInstanceState == null) {
            // A fresh start reads the course from the intent; after recreation the copy written by
            // onSaveInstanceState is used instead.
            mCourse = (CourseEntity) getIntent().getParcelableExtra("t_extra_data");
        } else {
            mCourse = (CourseEntity) savedInstanceState.getParcelable("t_extra_data");
        }


        setOrderInfo();
        setPayType();
    }


    private void setOrderInfo() {
        mCourseNameTv.setText(Helper.StrUtil.getSaleString(mCourse.getName()));
        mMasterNameTv.setText(Helper.StrUtil.getSaleString(mCourse.getMaster().getName()));

        // Renders "共计: " followed by the ¥ amount, coloured #D92B21 through HTML markup.
        Helper.HtmlUtil.fromHtml(mPriceTv,
                String.format("共计: %s",
                        Helper.HtmlUtil.makeHtmlText("¥" + Helper.StrUtil.getAmount(mCourse.getSalePrice()), "#D92B21")));
    }

    /**
     * Works like a radio pair: the selected channel's icon gets the chosen circle and the other
     * gets the plain one; e.g. tapping alipay_layout sets mPayType to 2 and swaps them.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("t_extra_data", mCourse);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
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

    /**
     * The loading dialog's callback calls this, so dismissing the dialog drops the server's reply.
     */
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }


    private void doPay() {
        // The dialog opens before the request, and each result handler closes it with
        // LoadingDialog.dis.
        LoadingDialog.build(this).show("正在支付", dialog -> stopRequest());

        if (mPayType == 1) {
            RetrofitManager.getApi(MusicHallApi.class)
                    .createCoursePayOrder(String.valueOf(mPayType), Helper.StrUtil.getSaleString(mCourse.getId()))
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(PayJson::parserWx)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<WxPaySdkParams>(this) {
                        @Override
                        public void onSubscribe(Disposable d) {
                            mDisposable = d;
                        }

                        @Override
                        public void onNext(WxPaySdkParams result) {
                            stopRequest();
                            LoadingDialog.dis();

                            // An appId of "success" is taken as already paid. Any other non-empty
                            // appId opens the wx SDK, and an empty one shows the failure toast.
                            if ("success".equals(result.getAppId())) {
                                Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                                startActivity(MasterCoursePaySuccessActivity.getIntent(getActivity()));
                                //通知支持成功
                                EventBus.getDefault().post(new CoursePaySuccessEvent(mCourse != null ? mCourse.getId() : null));
                                // Finishing removes the pay screen, so going back from the success
                                // page skips it.
                                finish();
                            } else if (!TextUtils.isEmpty(result.getAppId())) {
                                doWxPay(result);
                            } else {
                                Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Only the request and the dialog are cleared; the chosen channel
                            // stays, so the user can tap pay again.
                            super.onError(e);
                            stopRequest();
                            LoadingDialog.dis();
                        }
                    });
        } else {
            RetrofitManager.getApi(MusicHallApi.class)
                    .createCoursePayOrder(String.valueOf(mPayType), Helper.StrUtil.getSaleString(mCourse.getId()))
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(PayJson::parserAli)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<String>(getActivity()) {
                        @Override
                        public void onSubscribe(Disposable d) {
                            mDisposable = d;
                        }

                        @Override
                        public void onNext(String result) {
                            stopRequest();
                            LoadingDialog.dis();

                            // The Alipay reply is a plain string: "success" is taken as already
                            // paid, empty or "none" as failure, and anything else is passed on as
                            // the order string for the Alipay SDK.
                            if ("success".equals(result)) {
                                Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                                startActivity(MasterCoursePaySuccessActivity.getIntent(getActivity()));
                                //通知支持成功
                                EventBus.getDefault().post(new CoursePaySuccessEvent(mCourse != null ? mCourse.getId() : null));
                                finish();
                            } else if (!TextUtils.isEmpty(result) && !result.equals("none")) {
                                doAlipay(result);
                            } else {
                                Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            stopRequest();
                            LoadingDialog.dis();
                        }
                    });
        }
    }


    /**
     * Success runs the same steps as the direct success path but without the 支付成功 toast. Errors
     * and cancels only show a toast and leave the screen open for another try.
     */
    private void doWxPay(WxPaySdkParams params) {
        WxPay.getInstance(getActivity()).doPay(params, new IPayResultCallBack() {
            @Override
            public void onSuccess() {
                startActivity(MasterCoursePaySuccessActivity.getIntent(getActivity()));
                //通知支持成功
                EventBus.getDefault().post(new CoursePaySuccessEvent(mCourse != null ? mCourse.getId() : null));
                finish();
            }

            @Override
            public void onError(int code, String msg) {
                Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getActivity(), "支付取消", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void doAlipay(String orderString) {
        // Same flow as doWxPay, using the server's order string; here the success callback also
        // shows the 支付成功 toast.
        Alipay.getInstance().doPay(getActivity(), orderString, new IPayResultCallBack() {
            @Override
            public void onSuccess() {
                Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                startActivity(MasterCoursePaySuccessActivity.getIntent(getActivity()));
                //通知支持成功
                EventBus.getDefault().post(new CoursePaySuccessEvent(mCourse != null ? mCourse.getId() : null));
                finish();
            }

            @Override
            public void onError(int code, String msg) {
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
        // Drops any order request still running when the screen is destroyed.
        stopRequest();
    }
}
