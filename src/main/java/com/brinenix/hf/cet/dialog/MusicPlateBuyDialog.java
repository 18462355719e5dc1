/*
 * Shows a full-width purchase sheet for a paid music section, anchored to the bottom of the
 * screen, with an agreement toggle that must be ticked before buying. show(entity) stores the
 * entity and only displays the dialog for a non-null entity marked as paid. The buy button either
 * opens MusicPlatePayActivity or, when the sale price is 0, calls the create-order API directly.
 * That free path parses the raw response as WeChat pay parameters and picks the outcome from the
 * appId field. The in-flight request's Disposable is kept in a field, so cancelling the loading
 * dialog or detaching the window can dispose it.
 */
package com.brinenix.hf.cet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.MusicPlatePayActivity;
import com.brinenix.hf.cet.event.musiclib.MusicPlatePaySuccessEvent;
import com.brinenix.hf.cet.h5.H5Activity;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiclib.MusicPlatePayEntity;
import com.brinenix.hf.cet.net.NetConst;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.online.ysej.wxapi.pay.PayJson;
import com.online.ysej.wxapi.pay.wx.WxPaySdkParams;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

public class MusicPlateBuyDialog extends Dialog implements View.OnClickListener {

    /**
     * Assigned before the checks in show, so it holds the entity from the last call even when that
     * call did not display the dialog.
     */
    MusicPlatePayEntity mPayEntity;

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing here keeps pending Rx callbacks from running after the dialog has left the
        // window.
        stopRequestH5();
        stopZeroRequest();
    }

    /**
     * Starts false for each new instance and show never resets it, so a tick survives dismissing
     * and reshowing the same instance.
     */
    boolean mIsAgree = false;

    TextView mTitleTv;
    TextView mPriceTv;
    TextView mMsgTv;
    ImageView mAgreeChoiceIv;

    public MusicPlateBuyDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setContentView(R.layout.dialog_music_plate_buy);

        getWindow().setGravity(Gravity.BOTTOM);
        // The width change only takes effect once the attributes are written back with
        // setAttributes.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = PixelUtil.getScreenWidth(getContext());
        getWindow().setAttributes(lp);

        mTitleTv = (TextView) findViewById(R.id.title);
        mPriceTv = (TextView) findViewById(R.id.price);
        mMsgTv = (TextView) findViewById(R.id.msg);
        mAgreeChoiceIv = (ImageView) findViewById(R.id.agree_choice);
        mAgreeChoiceIv.setImageResource(mIsAgree ? R.drawable.icon_fk_choice : R.drawable.icon_fk_normal);

        findViewById(R.id.dialog_close).setOnClickListener(this);
        findViewById(R.id.agree_layout).setOnClickListener(this);
        findViewById(R.id.agree_text).setOnClickListener(this);
        findViewById(R.id.buy_btn).setOnClickListener(this);

    }

    public void show(MusicPlatePayEntity entity) {

        mPayEntity = entity;

        // A null or unpaid entity leaves the dialog hidden, with no message to the user.
        if (entity == null || !entity.isIfPay()) {
            return;
        }

        mTitleTv.setText(Helper.StrUtil.getSaleString(entity.getName()));
        mPriceTv.setText(Helper.StrUtil.getAmount(entity.getSalePrice()));
        String msg = String.format("%s板块是付费服务，购买后我们将为您提供更专业，更优质的服务哦", entity.getName());
        mMsgTv.setText(msg);

        super.show();

    }

    Disposable mH5Disposable;

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.dialog_close) {

            dismiss();

        } else if (id == R.id.agree_layout) {

            // Flips the flag and redraws the icon, so the icon always matches mIsAgree.
            mIsAgree = !mIsAgree;
            mAgreeChoiceIv.setImageResource(mIsAgree ? R.drawable.icon_fk_choice : R.drawable.icon_fk_normal);

        } else if (id == R.id.agree_text) {

            jumpH5();

        } else if (id == R.id.buy_btn) {

            // Guards against a buy tap on a dialog whose last show call received a null entity.
            if (mPayEntity == null) {
                return;
            }

            if (mIsAgree) {

                // 如果此时购买，费用为0元
                if (mPayEntity.isIfPay() && mPayEntity.getSalePrice() == 0) {

                    // Cancelling the loading dialog disposes the order request, so neither onNext
                    // nor onError runs afterwards.
                    LoadingDialog.build(getContext()).show("正在报名", new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            stopZeroRequest();
                        }
                    });

                    // The request runs on a new thread, the raw response is parsed into
                    // WxPaySdkParams off the main thread, and the result is delivered on the main
                    // thread.
                    RetrofitManager.getApi(MusicLibApi.class).createMusicPlateCreateOrder(
                            "1",
                            Helper.StrUtil.getSaleString(mPayEntity.getId()))
                            .subscribeOn(Schedulers.newThread())
                            .map(MResponse::getRawData)
                            .map(PayJson::parserWx)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ObserverAdapter<WxPaySdkParams>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                    mZeroDisposable = d;
                                }

                                @Override
                                public void onNext(WxPaySdkParams sdkParams) {

                                    stopZeroRequest();
                                    LoadingDialog.dis();

                                    // Three outcomes come from appId: "success" means the free
                                    // sign-up went through, so a toast appears and
                                    // MusicPlatePaySuccessEvent is posted with the entity id. Any
                                    // other non-empty value sends the user to the payment
                                    // activity, and an empty appId shows the failure toast.
                                    if ("success".equals(sdkParams.getAppId())) {
                                        Toast.makeText(getContext(), "报名成功", Toast.LENGTH_SHORT).show();
                                        EventBus.getDefault().post(new MusicPlatePaySuccessEvent(mPayEntity.getId()));
                                    } else if (!TextUtils.isEmpty(sdkParams.getAppId())) {
                                        getContext().startActivity(MusicPlatePayActivity.getIntent(getContext(), mPayEntity));
                                    } else {
                                        Toast.makeText(getContext(), "报名失败", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);

                                    stopRequestH5();
                                    // Network and parsing errors both end here: the loading dialog
                                    // is hidden and the failure toast is shown.
                                    LoadingDialog.dis();

                                    Toast.makeText(getContext(), "报名失败", Toast.LENGTH_SHORT).show();
                                }
                            });

                    // Without this return, the free path would also fall through and open the
                    // payment activity.
                    return;
                }

                // Reached for any price other than 0, or for an entity not marked as paid.
                getContext().startActivity(MusicPlatePayActivity.getIntent(getContext(), mPayEntity));

            } else {

                // With the agreement unticked, neither the free order nor the payment activity is
                // started.
                Toast.makeText(getContext(), "请先阅读并同意服务协议", Toast.LENGTH_SHORT).show();

            }
        }
    }

    Disposable mZeroDisposable;

    /**
     * Disposes only a live subscription, then clears the field, so calling this repeatedly, or
     * with no request running, does nothing.
     */
    private void stopZeroRequest() {
        if (mZeroDisposable != null && !mZeroDisposable.isDisposed()) {
            mZeroDisposable.dispose();
        }
        mZeroDisposable = null;
    }

    private void stopRequestH5() {
        if (mH5Disposable != null && !mH5Disposable.isDisposed()) {
            mH5Disposable.dispose();
        }
        mH5Disposable = null;
    }

    private void jumpH5() {

        // The agreement page is the H5 base URL plus a fixed path, opened in H5Activity with a
        // fixed title.
        String url = NetConst.BASE_H5_URL + "/univ/course/index.html#/pages/teachersDetails/richText?type=fwxy";

        H5Activity.loadUrl(getContext(),
                url,
                "服务协议");

    }

}
