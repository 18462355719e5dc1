/*
 * Shows one member's home page: a header with background, avatar, badge and counts, above a paged
 * list that mixes works and courses from the server. onCreate takes the member id from the intent
 * or saved state and decides whether it is the logged-in user's own page. It then starts the
 * profile request and the first-page list request in parallel, and onResume restarts either one
 * when no request is live. Each network action keeps its Disposable in a field, and the matching
 * stop method disposes and nulls it. List rows call back into the activity to toggle thumbs, and
 * EventBus handlers raise comment counts in place.
 */
package com.brinenix.hf.cet.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.AlertMenuDialog;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.easeim.EaseImChartActivity;
import com.brinenix.hf.cet.easeim.EaseImHelper;
import com.brinenix.hf.cet.event.UserDetailChangeEvent;
import com.brinenix.hf.cet.event.course.CourseCommentCountChangeEvent;
import com.brinenix.hf.cet.event.member.MemberAttentionChangeEvent;
import com.brinenix.hf.cet.event.work.WorkCommentCountChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.Helper.Business;
import com.brinenix.hf.cet.helper.Helper.SetUtil;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.UploadFileHelper;
import com.brinenix.hf.cet.helper.picture.GlideEngine;
import com.brinenix.hf.cet.helper.picture.PictureStyle;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.rxrermission.RxPermissions;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.EaseImUser;
import com.brinenix.hf.cet.model.musiccircle.AttentionBase;
import com.brinenix.hf.cet.model.musiccircle.MemberEntity;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.model.musichall.CourseEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.EaseImApi;
import com.brinenix.hf.cet.net.api.MusicCircleApi;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.EaseImJson;
import com.brinenix.hf.cet.net.json.business.MusicCircleJson;
import com.brinenix.hf.cet.net.json.business.UserJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.StatusView;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.PictureFileUtils;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.online.ysej.wxapi.social.ShareDialog;
import com.online.ysej.wxapi.social.WxSocialHelper;
import com.orhanobut.hawk.Hawk;
import com.bravelix.pianoconnect.piano.connect.PermissionChecker;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

import static com.brinenix.hf.cet.helper.Helper.StrUtil.formatCounts;
import static com.brinenix.hf.cet.helper.Helper.StrUtil.getAmount;
import static com.brinenix.hf.cet.helper.Helper.StrUtil.getSaleString;

public class MemberHomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Puts the member id under the "t_extra_data" key, the same key that onCreate reads and
     * onSaveInstanceState writes, so all three must change together.
     */
    public static Intent getIntent(Context context, String memberId) {
        Intent intent = new Intent(context, MemberHomeActivity.class);
        intent.putExtra("t_extra_data", memberId);
        return intent;
    }

    /**
     * Id of the member whose page is shown; it is null if the extra was missing, and every request
     * passes it through getSaleString.
     */
    String mMemberId;
    /**
     * True only for a valid logged-in user whose id equals mMemberId; it decides the header
     * buttons, the camera entry, background changes and how an empty list is shown.
     */
    boolean isLoginMember;
    ImageView mHeadBgIv;
    CircleImageView mHeadImgIv;
    ImageView mDrIv;
    TextView mMyInfoEditTv;
    ImageView mChatTv;
    TextView mAttentionBtn;
    TextView mNickNameTV;
    TextView mAttentionCountTv;
    TextView mFansCountTv;
    TextView mWorksCountTv;
    WorksAdapter mAdapter;
    LinearLayout mEmptyView;
    StatusView mStatusView;
    /**
     * Each Disposable field is non-null only while its request is live, because onNext and onError
     * both call the matching stop method; onResume and the tap guards read that state.
     */
    Disposable mMemberDisposable;
    MemberEntity mMember;
    Disposable mRequestDisposable;
    /**
     * Shared by dzWork and dzCourse, so only one thumbs toggle can run at a time across works and
     * courses.
     */
    Disposable mDzDisposable;
    /**
     * Number of the last page added to the list; requestMemberWorks resets it to 1, and loadMore
     * raises it only when a later page returns items.
     */
    int mPageIndex;
    Disposable mAttentionDisposable;
    Disposable mChatDisposable;
    /**
     * Last picked background image; the pickers get it back as preselected data, and
     * requestChangeHeadBg reads its path.
     */
    LocalMedia mHeadBgMedia;
    Disposable mChangeHeadBgDisposable;
    /**
     * Written inside the upload flatMap on a worker thread and read in onNext on the main thread,
     * once the profile update has succeeded.
     */
    String mHeadBgUrl;

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_TRANSPARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_home);
        // Saved state wins on recreation, so the page keeps its member even if the restored intent
        // differs.
        mMemberId = savedInstanceState == null ? getIntent().getStringExtra("t_extra_data") : savedInstanceState.getString("t_extra_data");
        // The isEmpty check comes first so equals is never called on a null id; for example, a
        // logged-in id "42" and an extra of "42" mark the page as the user's own.
        isLoginMember = CetApp.isUserValid() && !TextUtils.isEmpty(mMemberId) && mMemberId.equals(CetApp.getUser_2().getId());
        if (!isLoginMember) {
            // The camera entry is hidden for other members, but its click listener is still set
            // below; jumpWorkFill only checks login.
            findViewById(R.id.jump_camera).setVisibility(View.GONE);
        }
        mHeadBgIv = findViewById(R.id.head_bg);
        mHeadImgIv = findViewById(R.id.head_img);
        mDrIv = findViewById(R.id.dr);
        mMyInfoEditTv = findViewById(R.id.edit_info);
        mChatTv = findViewById(R.id.chat);
        mAttentionBtn = findViewById(R.id.attention_btn);
        mNickNameTV = findViewById(R.id.nick_name);
        mAttentionCountTv = findViewById(R.id.attention_count);
        mFansCountTv = findViewById(R.id.fans_count);
        mWorksCountTv = findViewById(R.id.work_count);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is stored in mAdapter before the load-more setup, because getLoadMoreModule
        // and the event handlers all go through that field.
        recyclerView.setAdapter(mAdapter = new WorksAdapter());
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("作品已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        // With auto load-more, scrolling to the end calls loadMore. Because load-more is enabled
        // even when the first page does not fill the screen, a short first page can trigger
        // loadMore at once.
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        // Zero durations and no change animations let notifyItemChanged after a thumbs or comment
        // update redraw the row in place without a cross-fade.
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mEmptyView = findViewById(R.id.empty_view);
        mStatusView = findViewById(R.id.status_view);
        findViewById(R.id.head_bg_click).setOnClickListener(this);
        mMyInfoEditTv.setOnClickListener(this);
        mChatTv.setOnClickListener(this);
        mAttentionBtn.setOnClickListener(this);
        findViewById(R.id.jump_camera).setOnClickListener(this);
        // Both requests start together. The works callback reads mMember's zpNum, which is still
        // null if the profile has not arrived yet, so the empty view is then left as it was.
        requestMemberInfo();
        requestMemberWorks(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id under the same key onCreate reads on recreation.
        outState.putString("t_extra_data", mMemberId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, when both requests are usually still live, so
        // these checks avoid duplicate calls. After the requests finish, a return to the page
        // refetches. The list shows the full loading view only when it holds no data.
        if (mMemberDisposable == null || mMemberDisposable.isDisposed()) requestMemberInfo();
        if (mRequestDisposable == null || mRequestDisposable.isDisposed())
            requestMemberWorks(!SetUtil.isListValid(mAdapter.getData()));
    }

    /**
     * Disposes a live profile request and always nulls the field; the null field is what onResume
     * treats as "no request running".
     */
    private void stopRequestMemberInfo() {
        if (mMemberDisposable != null && !mMemberDisposable.isDisposed())
            mMemberDisposable.dispose();
        mMemberDisposable = null;
    }

    /**
     * Fetches on a new thread, unwraps the raw data, parses it into a MemberEntity and delivers
     * the result on the main thread. ObserverAdapter's onError is called through super, with this
     * activity passed to its constructor.
     */
    private void requestMemberInfo() {
        RetrofitManager.getApi(UserApi.class)
                .getMemberHomeInfo(getSaleString(mMemberId))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(UserJson::parserMemberInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<MemberEntity>(MemberHomeActivity.this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeping the Disposable as soon as the subscription starts lets onResume
                        // see that a request is in flight and lets onDestroy cancel it.
                        mMemberDisposable = d;
                    }

                    @Override
                    public void onNext(MemberEntity memberEntity) {
                        mMember = memberEntity;
                        // The field is cleared before drawing so the request counts as finished,
                        // and the next onResume fetches fresh data.
                        stopRequestMemberInfo();
                        setMemberInfo();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Clearing on failure too means the next onResume retries the profile.
                        stopRequestMemberInfo();
                    }
                });
    }

    /**
     * Does nothing while mMember is null, so the header keeps its layout defaults until the first
     * profile arrives.
     */
    private void setMemberInfo() {
        if (mMember != null) {
            Glide.with(getActivity())
                    .load(mMember.getBackgroundUrl())
                    .placeholder(R.drawable.icon_member_home_head_bg)
                    .error(R.drawable.icon_member_home_head_bg)
                    .into(mHeadBgIv);
            Glide.with(getActivity())
                    .load(mMember.getAvatar())
                    .placeholder(R.drawable.image_holder_gray)
                    .error(R.drawable.image_holder_gray)
                    .into(mHeadImgIv);
            // The badge shows for any identity above zero; list rows in convertWork use a
            // different rule (identity == 1).
            mDrIv.setVisibility(mMember.getIdentity() > 0 ? View.VISIBLE : View.GONE);
            // The owner sees only the edit button. Other members see the attention button, styled
            // from isIfGz. The chat view is only hidden for the owner, so for others it keeps its
            // layout visibility.
            if (isLoginMember) {
                mMyInfoEditTv.setVisibility(View.VISIBLE);
                mChatTv.setVisibility(View.GONE);
                mAttentionBtn.setVisibility(View.GONE);
            } else {
                mMyInfoEditTv.setVisibility(View.GONE);
                mAttentionBtn.setVisibility(View.VISIBLE);
                Business.setAttentionStyle(mAttentionBtn, mMember.isIfGz());
            }
            mNickNameTV.setText(getSaleString(mMember.getNickName()));
            // The three counts go through formatCounts; toggleAttention later changes only the
            // fans count locally.
            mAttentionCountTv.setText(formatCounts(mMember.getGzNum()));
            mFansCountTv.setText(formatCounts(mMember.getFsNum()));
            mWorksCountTv.setText(formatCounts(mMember.getZpNum()));
        }
    }

    private void stopWorksRequest() {
        if (mRequestDisposable != null && !mRequestDisposable.isDisposed())
            mRequestDisposable.dispose();
        mRequestDisposable = null;
    }

    /**
     * Reloads from page 1 with a page size of 100. With isLoading true the status view shows a
     * full loading state; with false the list is refreshed quietly and keeps its rows until the
     * reply arrives.
     */
    private void requestMemberWorks(boolean isLoading) {
        // Cancels any running list request, including a load-more, since both store their
        // Disposable in mRequestDisposable.
        stopWorksRequest();
        if (isLoading) mStatusView.showLoading();
        mPageIndex = 1;
        Map<String, String> map = new HashMap<>();
        map.put("current", String.valueOf(mPageIndex));
        map.put("memberId", getSaleString(mMemberId));
        map.put("size", "100");
        RetrofitManager.getApi(UserApi.class)
                .getMemberWorks(map)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserAttentionList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<AttentionBase>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        mRequestDisposable = d;
                    }

                    @Override
                    public void onNext(List<AttentionBase> attentionBases) {
                        stopWorksRequest();
                        // The whole data set is replaced, so rows added by earlier load-more pages
                        // are dropped and paging starts again at page 1.
                        mAdapter.setNewInstance(attentionBases);
                        // There are three outcomes. With items, the list shows and paging is
                        // re-armed. With no items on the owner's page, the in-page empty view
                        // shows. With no items on another member's page, the status view shows its
                        // empty message.
                        if (SetUtil.isListValid(attentionBases)) {
                            mStatusView.dis();
                            // The empty view is hidden only when the profile is known and its
                            // zpNum is non-zero; otherwise its visibility is left as it was.
                            if (mMember != null && mMember.getZpNum() != 0) mEmptyView.setVisibility(View.GONE);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            // loadMoreComplete resets the load-more state, so auto load-more can
                            // later ask for page 2.
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else if (isLoginMember) {
                            mStatusView.dis();
                            mEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            mStatusView.showEmpty("暂无发布动态");
                            if (mMember != null && mMember.getZpNum() != 0) mEmptyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Only a visible loading attempt turns into a fail screen, whose retry
                        // repeats the same mode; a quiet refresh that fails leaves the current
                        // rows on screen.
                        if (isLoading) {
                            mStatusView.showFail("加载失败", view -> requestMemberWorks(isLoading));
                        }
                    }
                });
    }

    /**
     * Asks for page mPageIndex + 1 and advances mPageIndex only when that page has items, so a
     * failed page is retried with the same number. For example, after the first load mPageIndex is
     * 1 and this asks for page 2; items make it 2, while an empty reply ends paging.
     */
    private void loadMore() {
        // Cancels a running refresh as well, because it shares mRequestDisposable with
        // requestMemberWorks.
        stopWorksRequest();
        Map<String, String> map = new HashMap<>();
        map.put("current", String.valueOf(mPageIndex + 1));
        map.put("memberId", getSaleString(mMemberId));
        map.put("size", "100");
        RetrofitManager.getApi(UserApi.class)
                .getMemberWorks(map)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserAttentionList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<AttentionBase>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        mRequestDisposable = d;
                    }

                    @Override
                    public void onNext(List<AttentionBase> attentionBases) {
                        stopWorksRequest();
                        if (SetUtil.isListValid(attentionBases)) {
                            mPageIndex++;
                            mAdapter.addData(attentionBases);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            // An empty page means no more data; loadMoreEnd shows the end-of-list
                            // view given at setup and stops further auto loads.
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        // loadMoreFail leaves the footer in its failed state so the load can be
                        // retried, with mPageIndex unchanged.
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    /**
     * A guest is sent into the login flow, which is added to the composite disposable, and nothing
     * is shared. Otherwise the share dialog's chosen type picks the last flag, which is true only
     * for "wx_circle", and the work's title is sent with an empty description.
     */
    public void shareWork(WorkEntity work) {
        if (!CetApp.isUserValid()) {
            getCompositeDisposable().add(LoginActivity.login(MemberHomeActivity.this).subscribe());
            return;
        }
        new ShareDialog(getActivity()).show(type -> {
            WxSocialHelper.getInstance().share(getActivity(), "https://share.example/"
                    , getSaleString(work.getTitle())
                    , "", "wx_circle".equals(type), null);
        });
    }

    /**
     * Disposes and nulls the shared thumbs request used by both works and courses.
     */
    private void stopDz() {
        if (mDzDisposable != null && !mDzDisposable.isDisposed())
            mDzDisposable.dispose();
        mDzDisposable = null;
    }

    /**
     * Returns without a network call while another thumbs toggle is live. On success the local
     * flag and count flip without a refetch; for example, thumbs false with 5 becomes true with 6.
     * The position comes from the row at tap time.
     */
    public void dzWork(WorkEntity work, int position) {
        if (!CetApp.isUserValid()) {
            getCompositeDisposable().add(LoginActivity.login(MemberHomeActivity.this).subscribe());
            return;
        }
        if (mDzDisposable != null && !mDzDisposable.isDisposed()) return;
        RetrofitManager.getApi(MusicCircleApi.class).toggleDzWork(getSaleString(work.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDzDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        stopDz();
                        if (work.isThumbs()) {
                            work.setThumbs(false);
                            work.setThumbsNum(work.getThumbsNum() - 1);
                        } else {
                            work.setThumbs(true);
                            work.setThumbsNum(work.getThumbsNum() + 1);
                        }
                        // Redraws only that row; convert reads the updated entity for the label
                        // and colour.
                        mAdapter.notifyItemChanged(position);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopDz();
                    }
                });
    }

    /**
     * Same flow as shareWork, but the course name is used as the title.
     */
    public void shareCourse(CourseEntity course) {
        if (!CetApp.isUserValid()) {
            getCompositeDisposable().add(LoginActivity.login(MemberHomeActivity.this).subscribe());
            return;
        }
        new ShareDialog(getActivity()).show(type -> {
            WxSocialHelper.getInstance().share(getActivity(), "https://share.example/"
                    , getSaleString(course.getName())
                    , "", "wx_circle".equals(type), null);
        });
    }

    /**
     * Same guard and local flip as dzWork, using the course endpoint and the shared mDzDisposable.
     */
    public void dzCourse(CourseEntity course, int position) {
        if (!CetApp.isUserValid()) {
            getCompositeDisposable().add(LoginActivity.login(MemberHomeActivity.this).subscribe());
            return;
        }
        if (mDzDisposable != null && !mDzDisposable.isDisposed()) return;
        RetrofitManager.getApi(MusicCircleApi.class).toggleDzCourse(getSaleString(course.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDzDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        stopDz();
                        if (course.isThumbs()) {
                            course.setThumbs(false);
                            course.setThumbsNum(course.getThumbsNum() - 1);
                        } else {
                            course.setThumbs(true);
                            course.setThumbsNum(course.getThumbsNum() + 1);
                        }
                        mAdapter.notifyItemChanged(position);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopDz();
                    }
                });
    }

    /**
     * Routes the five header and button ids; each target does its own login check where one is
     * needed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_bg_click:
                doChangeUserHeadBg();
                break;
            case R.id.edit_info:
                startActivity(UserInfoActivity.getIntent(getActivity()));
                break;
            case R.id.chat:
                doJumpChat();
                break;
            case R.id.attention_btn:
                toggleAttention();
                break;
            case R.id.jump_camera:
                jumpWorkFill();
                break;
        }
    }

    /**
     * Guests go to login. A logged-in user viewing someone else's page gets no reaction. In the
     * menu, index 1 opens the camera and any other index opens the gallery.
     */
    private void doChangeUserHeadBg() {
        if (!CetApp.isUserValid()) {
            getCompositeDisposable().add(LoginActivity.login(MemberHomeActivity.this).subscribe());
            return;
        }
        if (!isLoginMember) return;
        AlertMenuDialog dialog = new AlertMenuDialog(getActivity());
        dialog.addMenuItem(1, "拍照", Color.BLACK);
        dialog.addMenuItem(2, "从手机相册选择", Color.BLACK);
        dialog.setTitleVisible(false);
        dialog.setMessageVisible(false);
        dialog.show();
        dialog.setMenuItemClickListener((index, bean) -> {
            switch (index) {
                case 1:
                    doCamera();
                    break;
                default:
                    doPhoto();
                    break;
            }
        });
    }

    /**
     * Opens the camera for one image and compresses it with Luban. Files under the ignoreBy
     * threshold of 1024 are passed through. The picked image is copied into the app sandbox before
     * the result comes back.
     */
    private void doCamera() {
        List<LocalMedia> selectImages = new ArrayList<>();
        if (mHeadBgMedia != null) {
            selectImages.add(mHeadBgMedia);
        }
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setCompressEngine((CompressFileEngine) (context, source, call) -> {
                    Luban.with(MemberHomeActivity.this)
                            .load(source)
                            .ignoreBy(1024)
                            .setCompressListener(new OnNewCompressListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(String source, File compressFile) {
                                    if (null != call) {
                                        // Reports the compressed file's absolute path to the
                                        // selector; on error, null is passed as the compressed
                                        // path for the source.
                                        call.onCallback(source, compressFile.getAbsolutePath());
                                    }
                                }

                                @Override
                                public void onError(String source, Throwable e) {
                                    if (null != call) {
                                        call.onCallback(source, null);
                                    }
                                }
                            }).launch();
                })
                .setSandboxFileEngine((context, srcPath, mineType, call) -> {
                    if (null != call) {
                        // The sandbox engine hands back a copy of the source made by
                        // SandboxTransformUtils for the given mime type.
                        call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                    }
                })
                .setSelectedData(selectImages)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // The first returned image becomes the new background and is uploaded at
                        // once; a cancel or empty result changes nothing.
                        if (SetUtil.isListValid(result)) {
                            mHeadBgMedia = result.get(0);
                            requestChangeHeadBg();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Opens the gallery in single-selection mode with at most one image and no camera tile, using
     * the same Luban compression and sandbox copy as doCamera.
     */
    private void doPhoto() {
        List<LocalMedia> selectImages = new ArrayList<>();
        if (mHeadBgMedia != null) {
            selectImages.add(mHeadBgMedia);
        }
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setSelectorUIStyle(PictureStyle.getPicturePickerStyle(this))
                .setSelectionMode(1)
                .setMaxSelectNum(1)
                .isDisplayTimeAxis(false)
                .isMaxSelectEnabledMask(false)
                .isDisplayCamera(false)
                .setImageEngine(GlideEngine.createGlideEngine())
                .setCompressEngine((CompressFileEngine) (context, source, call) -> {
                    Luban.with(MemberHomeActivity.this)
                            .load(source)
                            .ignoreBy(1024)
                            .setCompressListener(new OnNewCompressListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(String source, File compressFile) {
                                    if (null != call) {
                                        call.onCallback(source, compressFile.getAbsolutePath());
                                    }
                                }

                                @Override
                                public void onError(String source, Throwable e) {
                                    if (null != call) {
                                        call.onCallback(source, null);
                                    }
                                }
                            }).launch();
                })
                .setSandboxFileEngine((context, srcPath, mineType, call) -> {
                    if (null != call) {
                        call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                    }
                })
                .setSelectedData(selectImages)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        if (SetUtil.isListValid(result)) {
                            // Like the camera path, only the first result is kept and the upload
                            // starts immediately.
                            mHeadBgMedia = result.get(0);
                            requestChangeHeadBg();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Disposes and nulls the background upload chain; it is called when the loading dialog is
     * cancelled, before a new upload and in onDestroy.
     */
    private void stopChangeHeadBg() {
        if (mChangeHeadBgDisposable != null && !mChangeHeadBgDisposable.isDisposed())
            mChangeHeadBgDisposable.dispose();
        mChangeHeadBgDisposable = null;
    }

    /**
     * Cancels any earlier upload and shows a cancellable loading dialog. It uploads the file, then
     * sends the returned URL as backgroundUrl in a profile update. On success it updates the
     * cached user, reloads the header and posts UserDetailChangeEvent.
     */
    private void requestChangeHeadBg() {
        stopChangeHeadBg();
        LoadingDialog.build(MemberHomeActivity.this).show("修改中", dialog -> stopChangeHeadBg());
        String path = mHeadBgMedia.getAvailablePath();
        // A content URI is turned into a file-system path first, because the upload takes a
        // java.io.File built from a path.
        if (PictureMimeType.isContent(path)) {
            Uri uri = Uri.parse(path);
            path = PictureFileUtils.getPath(getActivity(), uri);
        }
        UploadFileHelper.uploadFile(new File(path))
                .subscribeOn(Schedulers.newThread())
                .flatMap(s -> {
                    // The uploaded URL is kept here because the later profile-update reply carries
                    // only a raw string, and onNext needs the URL to show the image.
                    mHeadBgUrl = s;
                    Map<String, String> map = new HashMap<>();
                    map.put("backgroundUrl", s);
                    return RetrofitManager.getApi(UserApi.class).updateUserInfo(map);
                })
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(MemberHomeActivity.this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mChangeHeadBgDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        stopChangeHeadBg();
                        LoadingDialog.dis();
                        // The cached user object is updated so other screens reading
                        // CetApp.getUser_2 see the new background without a refetch.
                        CetApp.getUser_2().setBackgroundUrl(mHeadBgUrl);
                        Glide.with(MemberHomeActivity.this.getActivity())
                                .load(mHeadBgUrl)
                                .error(R.drawable.icon_member_home_head_bg)
                                .into(mHeadBgIv);
                        EventBus.getDefault().post(new UserDetailChangeEvent());
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopChangeHeadBg();
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * Checks storage, camera and microphone. If all are granted it emits true. If one is missing
     * and the Hawk flag shows a request was already made, it toasts, opens the app's settings
     * screen and emits false. Otherwise it shows an explanation dialog that closes after 3000 ms,
     * sets the flag and asks via RxPermissions.
     */
    private Observable<Boolean> checkChatPermission() {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO};
        final boolean[] isCanRequest = {false};
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(MemberHomeActivity.this, permission);
            // One missing permission is enough to need a request, so the loop stops at the first
            // one.
            if (result != PackageManager.PERMISSION_GRANTED) {
                isCanRequest[0] = true;
                break;
            }
        }
        if (Hawk.get("PERMISSION_CHATPERMISSION", false) || !isCanRequest[0]) {
            if (isCanRequest[0]) {
                toast("该功能需要用到存储空间，摄像头，麦克风权限");
                new PermissionChecker(this).getAppDetailSettingIntent(this);
                return Observable.just(false);
            }
            return Observable.just(true);
        } else {
            final AlertDialog dialog = PermissionChecker.showPermissionDialog4(this);
            new Handler().postDelayed(() -> dialog.dismiss(), 3 * 1000);
            // The flag is set before the request completes, so any later call with a missing
            // permission goes to the settings path instead of asking again.
            Hawk.put("PERMISSION_CHATPERMISSION", true);
            return new RxPermissions(this).request(permissions);
        }
    }

    /**
     * Disposes and nulls the chat lookup; it is called in both callbacks, so a later tap can start
     * a new lookup.
     */
    private void stopJumChat() {
        if (mChatDisposable != null && !mChatDisposable.isDisposed())
            mChatDisposable.dispose();
        mChatDisposable = null;
    }

    /**
     * Guests go to login, and a tap is ignored while a lookup is live. A false permission result
     * is filtered out, so the chain ends without navigating. Otherwise it fetches the IM account
     * mapped to this member.
     */
    private void doJumpChat() {
        if (!CetApp.isUserValid()) {
            getCompositeDisposable().add(LoginActivity.login(MemberHomeActivity.this).subscribe());
            return;
        }
        if (mChatDisposable != null && !mChatDisposable.isDisposed()) return;
        checkChatPermission()
                .subscribeOn(AndroidSchedulers.mainThread())
                .filter(aBoolean -> aBoolean)
                .observeOn(Schedulers.newThread())
                .flatMap(aBoolean -> {
                    return RetrofitManager.getApi(EaseImApi.class)
                            .getMemberToEaseUser(getSaleString(mMemberId));
                })
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(EaseImJson::parserEaseImUser2)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<EaseImUser>(MemberHomeActivity.this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mChatDisposable = d;
                    }

                    @Override
                    public void onNext(EaseImUser easeImUser) {
                        stopJumChat();
                        // The chat opens only when the mapped username is non-empty; the user is
                        // first registered with EaseImHelper using its nickname and avatar.
                        if (!TextUtils.isEmpty(easeImUser.getUsername())) {
                            EaseImHelper.getInstance().addEaseUser(easeImUser.getUsername(), easeImUser.getNickName(), easeImUser.getAvatar());
                            startActivity(EaseImChartActivity.getIntent(MemberHomeActivity.this.getActivity(), easeImUser.getUsername(), easeImUser.getNickName()));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopJumChat();
                    }
                });
    }

    /**
     * Disposes and nulls the attention toggle request; onDestroy also calls it.
     */
    private void stopAttentionRequest() {
        if (mAttentionDisposable != null && !mAttentionDisposable.isDisposed())
            mAttentionDisposable.dispose();
        mAttentionDisposable = null;
    }

    /**
     * Ignores taps while a toggle is live and reads mMember directly. The flag is captured before
     * the call so the fans count moves by one in the right direction; for example, false with 10
     * fans becomes true with 11.
     */
    private void toggleAttention() {
        if (!CetApp.isUserValid()) {
            getCompositeDisposable().add(LoginActivity.login(MemberHomeActivity.this).subscribe());
            return;
        }
        if (mAttentionDisposable != null && !mAttentionDisposable.isDisposed()) return;
        boolean originIfGz = mMember.isIfGz();
        RetrofitManager.getApi(UserApi.class)
                .toggleAttention(getSaleString(mMember.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mAttentionDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        stopAttentionRequest();
                        mMember.setIfGz(!mMember.isIfGz());
                        Business.setAttentionStyle(mAttentionBtn, mMember.isIfGz());
                        mMember.setFsNum(originIfGz ? mMember.getFsNum() - 1 : mMember.getFsNum() + 1);
                        mFansCountTv.setText(formatCounts(mMember.getFsNum()));
                        // Posts the member id so other screens can update their own attention
                        // state for this member.
                        EventBus.getDefault().post(new MemberAttentionChangeEvent(mMemberId));

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopAttentionRequest();
                    }
                });
    }

    /**
     * Needs a logged-in user before opening the work form; it does not check isLoginMember.
     */
    private void jumpWorkFill() {
        if (!CetApp.isUserValid()) {
            getCompositeDisposable().add(LoginActivity.login(MemberHomeActivity.this).subscribe());
            return;
        }
        startActivity(WorkFillActivity.getIntent(getActivity()));
    }

    /**
     * Returns early for a missing event, an empty id or an empty list. Otherwise it scans for the
     * first work with that id on a worker thread, returning -1 if none matches, then adds one
     * comment and redraws the row on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WorkCommentCountChangeEvent event) {
        String workId = event == null ? null : event.workId;
        if (TextUtils.isEmpty(workId) || !SetUtil.isListValid(mAdapter.getData()))
            return;
        getCompositeDisposable().add(Observable.just(1)
                .subscribeOn(Schedulers.newThread())
                .map(integer -> {
                    int size = mAdapter.getData().size();
                    for (int i = 0; i < size; i++) {
                        AttentionBase base = mAdapter.getData().get(i);
                        if (base instanceof WorkEntity) {
                            if (workId.equals(((WorkEntity) base).getId())) {
                                return i;
                            }
                        }
                    }
                    return -1;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    if (integer >= 0) {
                        // The index is used again on the main thread, so the cast assumes the row
                        // at that index is still the same work.
                        WorkEntity workEntity = (WorkEntity) mAdapter.getData().get(integer);
                        workEntity.setCommentNum(workEntity.getCommentNum() + 1);
                        mAdapter.notifyItemChanged(integer);
                    }
                }));
    }

    /**
     * Same as the work handler, but it matches only CourseEntity rows by course id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CourseCommentCountChangeEvent event) {
        String courseId = event == null ? null : event.courseId;
        if (TextUtils.isEmpty(courseId) || !SetUtil.isListValid(mAdapter.getData()))
            return;
        getCompositeDisposable().add(Observable.just(1)
                .subscribeOn(Schedulers.newThread())
                .map(integer -> {
                    int size = mAdapter.getData().size();
                    for (int i = 0; i < size; i++) {
                        AttentionBase base = mAdapter.getData().get(i);
                        if (base instanceof CourseEntity) {
                            if (courseId.equals(((CourseEntity) base).getId())) {
                                return i;
                            }
                        }
                    }
                    return -1;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    if (integer >= 0) {
                        CourseEntity courseEntity = (CourseEntity) mAdapter.getData().get(integer);
                        courseEntity.setCommentNum(courseEntity.getCommentNum() + 1);
                        mAdapter.notifyItemChanged(integer);
                    }
                }));
    }

    /**
     * Cancels the profile, list, background and attention requests when the page is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRequestMemberInfo();
        stopWorksRequest();
        stopChangeHeadBg();
        stopAttentionRequest();
    }

    /**
     * Maps item type 0 to the work layout and type 1 to the course layout. convert casts each row
     * by that type, so an item's type must match its class or the cast fails.
     */
    private class WorksAdapter extends BaseMultiItemQuickAdapter<AttentionBase, XBaseViewHolder>
            implements LoadMoreModule {

        public WorksAdapter() {
            addItemType(0, R.layout.item_music_circle_attention_work);
            addItemType(1, R.layout.item_music_circle_attention_course);
        }

        @Override
        protected void convert(@NonNull XBaseViewHolder viewHolder, AttentionBase attentionBase) {
            switch (viewHolder.getItemViewType1()) {
                case 0:
                    convertWork(viewHolder, (WorkEntity) attentionBase);
                    break;
                case 1:
                    convertCourse(viewHolder, (CourseEntity) attentionBase);
                    break;
            }
        }

        /**
         * The avatar, name and badge come from the work's member, and the badge here needs
         * identity exactly 1. The thumbs label shows its placeholder text at zero or the count
         * otherwise, blue when thumbed and grey when not. Tapping the row opens the work detail,
         * and tapping comment opens it with mode 1.
         */
        private void convertWork(XBaseViewHolder viewHolder, WorkEntity work) {
            Glide.with(getActivity())
                    .load(work.getMember().getAvatar())
                    .placeholder(R.drawable.image_holder_gray)
                    .error(R.drawable.image_holder_gray)
                    .into((ImageView) viewHolder.getView(R.id.head_img));
            viewHolder.setGone(R.id.dr, work.getMember().getIdentity() != 1);
            viewHolder.setText(R.id.nick_name, getSaleString(work.getMember().getNickName()));
            viewHolder.setText(R.id.time, getSaleString(work.getCreateTime()));
            viewHolder.setText(R.id.name, getSaleString(work.getTitle()));
            Glide.with(getActivity())
                    .load(work.getCover())
                    .into((ImageView) viewHolder.getView(R.id.cover));
            viewHolder.setGone(R.id.midi, !work.isMidi());
            viewHolder.setText(R.id.count, String.format("%s次播放", formatCounts(work.getPlayNum())));
            viewHolder.setText(R.id.dz, work.getThumbsNum() == 0 ? "点赞" : String.valueOf(work.getThumbsNum()));
            if (work.isThumbs()) {
                viewHolder.setTextColor(R.id.dz, 0xFF368BFA);
                Helper.PicUtil.setTexViewLeftTint((TextView) viewHolder.getView(R.id.dz), 0xFF368BFA);
            } else {
                viewHolder.setTextColor(R.id.dz, 0xFF555555);
                Helper.PicUtil.setTexViewLeftTint((TextView) viewHolder.getView(R.id.dz), 0xFF555555);
            }
            viewHolder.setText(R.id.comment, work.getCommentNum() == 0 ? "评论" : String.valueOf(work.getCommentNum()));
            viewHolder.itemView().setOnClickListener(v -> startActivity(WorkDetailActivity.getIntent(getActivity(), work)));
            viewHolder.getView(R.id.comment).setOnClickListener(view -> startActivity(WorkDetailActivity.getIntent(getActivity(), work, 1)));
            // The adapter position is read at tap time, so a row that moved after binding still
            // updates the right index.
            viewHolder.getView(R.id.dz).setOnClickListener(view -> dzWork(work, viewHolder.getAdapterPosition1()));
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView().getLayoutParams();
            // Only the first row gets no top margin; every other row gets 6 dp, converted to
            // pixels for this screen.
            layoutParams.topMargin = viewHolder.getAdapterPosition1() != 0 ? PixelUtil.dp2px(getActivity(), 6) : 0;
            viewHolder.itemView().setLayoutParams(layoutParams);
        }

        /**
         * Binds a course row: the master's cover and name, the course cover, learner count and
         * chapter count in a blue HTML span. Its thumbs and comment views work like convertWork,
         * but tapping opens the course detail, with mode 2 for comments.
         */
        private void convertCourse(XBaseViewHolder viewHolder, CourseEntity course) {
            Glide.with(getActivity())
                    .load(course.getMaster().getCover())
                    .placeholder(R.drawable.image_holder_gray)
                    .error(R.drawable.image_holder_gray)
                    .into((ImageView) viewHolder.getView(R.id.head_img));
            viewHolder.setText(R.id.nick_name, getSaleString(course.getMaster().getName()));
            viewHolder.setText(R.id.time, getSaleString(course.getCreateTime()));
            Glide.with(getActivity())
                    .load(course.getCover())
                    .into((ImageView) viewHolder.getView(R.id.icon));
            viewHolder.setText(R.id.count, String.format("%s人学习", formatCounts(course.getLearnNum())));
            viewHolder.setText(R.id.course_name, getSaleString(course.getName()));
            Helper.HtmlUtil.fromHtml((TextView) viewHolder.getView(R.id.learn_times),
                    "共" + Helper.HtmlUtil.makeHtmlText(course.getChapterNum() + "", "#368BFA") + "课时");
            // A price with its unit and 17 dp text shows only when the course is paid and
            // salePrice is above zero; a paid course priced at zero still shows the free label at
            // 15 dp.
            if (course.isPay() && course.getSalePrice() > 0) {
                viewHolder.setGone(R.id.price_unit, false);
                viewHolder.setText(R.id.price, getAmount(course.getSalePrice()));
                ((TextView) viewHolder.getView(R.id.price)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            } else {
                viewHolder.setGone(R.id.price_unit, true);
                viewHolder.setText(R.id.price, "免费");
                ((TextView) viewHolder.getView(R.id.price)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            }
            viewHolder.setText(R.id.dz, course.getThumbsNum() == 0 ? "点赞" : String.valueOf(course.getThumbsNum()));
            if (course.isThumbs()) {
                viewHolder.setTextColor(R.id.dz, 0xFF368BFA);
                Helper.PicUtil.setTexViewLeftTint((TextView) viewHolder.getView(R.id.dz), 0xFF368BFA);
            } else {
                viewHolder.setTextColor(R.id.dz, 0xFF555555);
                Helper.PicUtil.setTexViewLeftTint((TextView) viewHolder.getView(R.id.dz), 0xFF555555);
            }
            viewHolder.setText(R.id.comment, course.getCommentNum() == 0 ? "评论" : String.valueOf(course.getCommentNum()));
            viewHolder.itemView().setOnClickListener(v ->
                    startActivity(MasterCourseDetailActivity.getIntent(getActivity(), course.getId(), course.getCover())));
            viewHolder.getView(R.id.comment)
                    .setOnClickListener(view ->
                            startActivity(MasterCourseDetailActivity.getIntent(getActivity(), course.getId(), course.getCover(), 2)));
            // As with works, the position is taken at tap time and passed to dzCourse for the
            // redraw.
            viewHolder.getView(R.id.dz).setOnClickListener(view -> {
                dzCourse(course, viewHolder.getAdapterPosition1());
            });
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView().getLayoutParams();
            layoutParams.topMargin = viewHolder.getAdapterPosition1() != 0 ? PixelUtil.dp2px(getActivity(), 6) : 0;
            viewHolder.itemView().setLayoutParams(layoutParams);
        }
    }
}
