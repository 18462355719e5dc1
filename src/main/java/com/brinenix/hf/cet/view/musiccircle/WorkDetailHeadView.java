/*
 * Renders the header of a work's detail page and handles following or unfollowing its author.
 * setData fills the title, the date and play count, and the author's avatar, name and follower
 * count. It also stores the activity and the work that the later setters and the follow action
 * read, so it must be called before any of them. Tapping the follow button sends a request through
 * UserApi. mDisposable makes sure only one request is in flight at a time. On success, the shared
 * member object is flipped, the follower count moves by one and a MemberAttentionChangeEvent is
 * posted.
 */
package com.brinenix.hf.cet.view.musiccircle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.LoginActivity;
import com.brinenix.hf.cet.activity.MemberHomeActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.event.member.MemberAttentionChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

public class WorkDetailHeadView extends LinearLayout {

    public WorkDetailHeadView(Context context) {
        this(context, null);
    }

    public WorkDetailHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.viewwork_detail_introduction_head, this, true);
        mTitleTv = findViewById(R.id.title);
        mDateCountTv = findViewById(R.id.date_count);
        mMemberHeadIv = findViewById(R.id.user_head);
        mMemberNameTv = findViewById(R.id.user_name);
        mMemberFsNumTv = findViewById(R.id.user_fs);

        mAttentionTv = findViewById(R.id.attention);
        mAttentionTv.setOnClickListener(v -> toggleAttention());
        // The follow button starts hidden. Only setAttention makes it visible, and setData leaves
        // its visibility alone.
        mAttentionTv.setVisibility(GONE);
        mOtherHeadTv = findViewById(R.id.other_head);
        // This view stays hidden until setOtherHeadVisible(true) is called.
        mOtherHeadTv.setVisibility(GONE);
        findViewById(R.id.user_layout).setOnClickListener(v -> {
            // Before setData has run, a null id is passed to the member home intent.
            String id = mWork == null ? null : Helper.StrUtil.getSaleString(mWork.getMember().getId());
            getContext().startActivity(MemberHomeActivity.getIntent(getContext(), id));
        });
    }

    TextView mTitleTv;
    TextView mDateCountTv;
    CircleImageView mMemberHeadIv;
    TextView mMemberNameTv;
    TextView mMemberFsNumTv;
    TextView mAttentionTv;
    TextView mOtherHeadTv;
    WorkEntity mWork;
    BaseActivity mActivity;
    Disposable mDisposable;

    /**
     * The activity is kept for the login redirect, for the error handling done by ObserverAdapter
     * and for its composite disposable.
     */
    public void setData(BaseActivity activity, WorkEntity mWork) {
        this.mActivity = activity;
        this.mWork = mWork;
        mTitleTv.setText(Helper.StrUtil.getSaleString(mWork.getTitle()));
        // The text is the creation time and the formatted play count joined by " · ", followed by
        // a fixed suffix.
        mDateCountTv.setText(String.format("%s · %s次播放", Helper.StrUtil.getSaleString(mWork.getCreateTime()), Helper.StrUtil.formatCounts(mWork.getPlayNum())));
        Glide.with(getContext())
                .load(mWork.getMember().getAvatar())
                .placeholder(R.drawable.image_holder_gray)
                .error(R.drawable.image_holder_gray)
                .into(mMemberHeadIv);
        mMemberNameTv.setText(Helper.StrUtil.getSaleString(mWork.getMember().getNickName()));
        mMemberFsNumTv.setText(String.format("%s个粉丝", Helper.StrUtil.formatCounts(mWork.getMember().getFsNum())));
        Helper.Business.setAttentionStyle(mAttentionTv, mWork.getMember().isIfGz());
    }

    public void setOtherHeadVisible(boolean visible){
        mOtherHeadTv.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The value is written into the shared member object, so the next toggle starts from it. The
     * button is also shown.
     */
    public void setAttention(boolean attention) {
        mWork.getMember().setIfGz(attention);
        Helper.Business.setAttentionStyle(mAttentionTv, mWork.getMember().isIfGz());
        mAttentionTv.setVisibility(VISIBLE);
    }

    public void setFsNum(int num) {
        mWork.getMember().setFsNum(num);
        mMemberFsNumTv.setText(String.format("%s个粉丝", Helper.StrUtil.formatCounts(mWork.getMember().getFsNum())));
    }

    /**
     * This only re-reads mWork, so the caller must first update the play count on the entity.
     */
    public void setPlayNum() {
        mDateCountTv.setText(String.format("%s · %s次播放", Helper.StrUtil.getSaleString(mWork.getCreateTime()), Helper.StrUtil.formatCounts(mWork.getPlayNum())));
    }

    /**
     * Nulling the field after disposing is what lets the guard in toggleAttention accept the next
     * tap.
     */
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    private void toggleAttention() {
        // When no user is signed in, the login flow starts and no toggle happens. Its subscription
        // goes into the activity's composite disposable.
        if (!CetApp.isUserValid()) {
            mActivity.getCompositeDisposable().add(LoginActivity.login(mActivity).subscribe());
            return;
        }
        // While a request is still in flight, further taps are ignored.
        if (null != mDisposable && !mDisposable.isDisposed()) return;
        // The state before the request decides the follower-count step. If it was true, 10 fans
        // become 9. If it was false, 10 become 11.
        final boolean originIfGz = mWork.getMember().isIfGz();
        RetrofitManager.getApi(UserApi.class)
                .toggleAttention(Helper.StrUtil.getSaleString(mWork.getMember().getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(mActivity) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Storing d is what makes the in-flight guard above work.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        // The request is cleared first, so the button accepts a new tap right
                        // away.
                        stopRequest();
                        mWork.getMember().setIfGz(!mWork.getMember().isIfGz());
                        Helper.Business.setAttentionStyle(mAttentionTv, mWork.getMember().isIfGz());
                        mWork.getMember().setFsNum(originIfGz ? mWork.getMember().getFsNum() - 1 : mWork.getMember().getFsNum() + 1);
                        mMemberFsNumTv.setText(String.format("%s个粉丝", Helper.StrUtil.formatCounts(mWork.getMember().getFsNum())));
                        // The event is posted on the default EventBus with the member id, for any
                        // subscriber to pick up.
                        EventBus.getDefault().post(new MemberAttentionChangeEvent(mWork.getMember().getId()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // After the base handling, only the request is cleared. The follow state
                        // and the count stay as they were, and a retry is possible.
                        stopRequest();
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing on detach stops any pending result from reaching this view after it is
        // removed.
        stopRequest();
    }
}
