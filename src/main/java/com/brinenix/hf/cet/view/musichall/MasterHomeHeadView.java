/*
 * Header for a master's page that shows the cover, name, star rating, introduction and a follow
 * button for one MasterEntity. setData fills the view or hides it. Tapping the button runs
 * toggleAttention, which first requires a logged-in user and then sends one toggle request at a
 * time through MusicHallApi. On success it flips the local follow flag, restyles the button and
 * posts a MasterAttentionChangeEvent so other screens can sync. The pending request is disposed on
 * success, on error or when the view is detached.
 */
package com.brinenix.hf.cet.view.musichall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.LoginActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.event.master.MasterAttentionChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musichall.MasterEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.view.RoundImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

public class MasterHomeHeadView extends LinearLayout {

    RoundImageView mCoverIv;
    TextView mNameTv;
    TextView mAuthTv;
    TextView mAttentionTv;
    TextView mMsgTv;

    /**
     * Handle of the in-flight toggle request; while it is non-null and not disposed, a request is
     * running.
     */
    Disposable mDisposable;
    BaseActivity mActivity;
    MasterEntity mMaster;

    public MasterHomeHeadView(Context context) {
        this(context, null);
    }

    public MasterHomeHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.view_master_home_head, this, true);
        mCoverIv = findViewById(R.id.cover);
        mNameTv = findViewById(R.id.name);
        mAuthTv = findViewById(R.id.auth);
        mAttentionTv = findViewById(R.id.attention);
        mAttentionTv.setOnClickListener(v -> toggleAttention());
        mMsgTv = findViewById(R.id.msg);
    }

    /**
     * Call this before the follow button can be tapped, since toggleAttention uses mActivity for
     * login, error handling and the event's scenes id.
     */
    public MasterHomeHeadView init(BaseActivity activity) {
        this.mActivity = activity;
        return this;
    }

    public void setData(MasterEntity entity) {
        this.mMaster = entity;
        // A null entity hides the whole header and leaves mMaster null.
        if (entity == null) {
            setVisibility(View.GONE);
            return;
        } else {
            setVisibility(View.VISIBLE);
        }
        Glide.with(getContext()).load(entity.getCover()).into(mCoverIv);
        mNameTv.setText(Helper.StrUtil.getSaleString(mMaster.getName()));
        // e.g. a getStars() of 5 is shown as "5星认证".
        mAuthTv.setText(String.format("%s星认证", mMaster.getStars()));
        Helper.Business.setAttentionStyle(mAttentionTv, mMaster.isIfGz());
        mMsgTv.setText(Helper.StrUtil.getSaleString(mMaster.getIntroduction(), "暂无简介"));
    }

    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    private void toggleAttention() {
        // 登录检查
        if (!CetApp.isUserValid()) {
            // Not logged in: starts the login flow, with its subscription owned by the activity's
            // composite, and sends no request.
            mActivity.getCompositeDisposable().add(LoginActivity.login(mActivity).subscribe());
            return;
        }
        // 请求进行中
        if (mDisposable != null && !mDisposable.isDisposed()) {
            // Taps are ignored while a request is pending, so rapid taps cannot toggle twice.
            return;
        }
        // 提交
        RetrofitManager.getApi(MusicHallApi.class)
                .toggleAttention(Helper.StrUtil.getSaleString(mMaster.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(mActivity) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        stopRequest();
                        // 变更关注内容
                        mMaster.setIfGz(!mMaster.isIfGz());
                        // The new state is inverted locally rather than read from the response
                        // body, then the button is restyled and an event carrying the master id
                        // and the activity's scenes id is posted.
                        Helper.Business.setAttentionStyle(mAttentionTv, mMaster.isIfGz());
                        // 同步 变更
                        EventBus.getDefault().post(new MasterAttentionChangeEvent(mMaster.getId(), mActivity.getScenesId()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The adapter's own error handling runs first, then the handle is cleared
                        // so the next tap can retry.
                        super.onError(e);
                        // 回收
                        stopRequest();
                        LoadingDialog.dis();
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing here keeps request callbacks from reaching a detached view.
        stopRequest();
    }
}
