/*
 * Shows one course: its cover, a three-page pager (introduction, chapters, comments) kept in step
 * with a tab view, a purchase or enrolment bar, and a video player for the chosen chapter. The
 * introduction page hands the loaded course to setPayInfo, which decides whether the bar shows and
 * whether commenting is allowed. The chapter page hands over the selected chapter, and initVideo
 * builds a VideoHelp for it. Player progress drives the one-minute trial cut-off and throttled
 * progress uploads. The player is released in onStop and rebuilt in onStart for the same chapter.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.coursefragment.CourseChapterFragment;
import com.brinenix.hf.cet.activity.coursefragment.CourseCommentFragment;
import com.brinenix.hf.cet.activity.coursefragment.CourseIntroductionFragment;
import com.brinenix.hf.cet.activity.piano.BleConnectDialogActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.event.course.CoursePaySuccessEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.audio.MusicPlayer2;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musichall.CourseChapterEntity;
import com.brinenix.hf.cet.model.musichall.CourseEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.view.FloatViewHelper;
import com.brinenix.hf.cet.view.musichall.CourseDetailTabView;
import com.online.ysej.wxapi.pay.PayJson;
import com.online.ysej.wxapi.pay.wx.WxPaySdkParams;
import com.qiniu.android.utils.StringUtils;
import com.bravelix.pianoconnect.piano.MyPianoUtil;
import com.bravelix.pianoconnect.piano.PlayerView;
import com.bravelix.pianoconnect.piano.VideoHelp;
import com.bravelix.pianoconnect.piano.callback.RTCMidiSendCallBack;
import com.bravelix.pianoconnect.piano.connect.GlobalUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 课程详情
 */
public class MasterCourseDetailActivity extends BaseActivity {

    /**
     * Intent and saved-state keys; the course id uses the literal key "t_extra_data" in getIntent,
     * onCreate and onSaveInstanceState alike, so all three must change together.
     */
    private static final String EXTRA_COURSE_COVER = "extra_course_cover";
    private static final String EXTRA_TARGET_TAB_ID = "extra_target_tab_id";

    /**
     * Opens on pager position 0, which createFragment fills with the introduction page.
     */
    public static Intent getIntent(Context context, String id, String cover) {
        return getIntent(context, id, cover, 0);
    }

    /**
     * targetTabId is a pager position: 0 introduction, 1 chapters, 2 comments, as mapped in
     * PagesAdapter.createFragment.
     */
    public static Intent getIntent(Context context, String id, String cover,
                                   int targetTabId) {
        Intent intent = new Intent(context, MasterCourseDetailActivity.class);
        intent.putExtra("t_extra_data", id);
        intent.putExtra(EXTRA_COURSE_COVER, cover);
        intent.putExtra(EXTRA_TARGET_TAB_ID, targetTabId);
        return intent;
    }

    @Override
    protected void setStatusBar() {
        // Opaque white status bar; the remaining arguments are passed through to StatusBarHelper
        // unchanged.
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    String mCourseId;
    String mCourseCover;

    ImageView mCourseCoverIv;

    CourseDetailTabView mTabView;
    ImageView mMidiGqIv;

    ViewPager2 mViewPager2;
    PagesAdapter mPagerAdapter;
    ImageView mPayLayoutShadowIv;
    ConstraintLayout mPayLayout;
    TextView mPriceTv;

    /**
     * Stays null until the introduction fragment delivers course data; until then the buy button
     * does nothing for a logged-in user.
     */
    CourseEntity mCourse;
    /**
     * Handle of the free-enrolment request, cleared by stopZeroRequest when the request finishes,
     * fails, is cancelled from the loading dialog, or the activity is destroyed.
     */
    Disposable mZeroDisposable;
    /**
     * Handle of the progress upload; each new upload disposes the previous one first, so at most
     * one is in flight.
     */
    Disposable mAgentDisposable;

    /**
     * Null before any chapter with a video url is chosen and again after onStop.
     */
    VideoHelp mVideoPlayer;
    CourseChapterEntity mCurrentPlayChapter;
    boolean mAutoPlay;    // 是否自动播放
    /**
     * Kept in milliseconds, like the progress values passed to onProgress.
     */
    int mLastAgentPosition;   // 上次上报学习进度时的播放位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_course_detail);

        // 获取参数
        int targetTabId;
        // onSaveInstanceState stores only the id and cover, so after recreation the tab read here
        // falls back to 0.
        if (savedInstanceState == null) {
            mCourseId = getIntent().getStringExtra("t_extra_data");
            mCourseCover = getIntent().getStringExtra(EXTRA_COURSE_COVER);
            targetTabId = getIntent().getIntExtra(EXTRA_TARGET_TAB_ID, 0);
        } else {
            mCourseId = savedInstanceState.getString("t_extra_data");
            mCourseCover = savedInstanceState.getString(EXTRA_COURSE_COVER);
            targetTabId = savedInstanceState.getInt(EXTRA_TARGET_TAB_ID, 0);
        }

        // 初始化tab和viewpager2
        mTabView = findViewById(R.id.tab_layout);
        mMidiGqIv = findViewById(R.id.midi_gq);
        // The tab callback reads mViewPager2 when a tab is tapped, not now, so assigning the pager
        // a few lines later is enough.
        mTabView.initChoice(targetTabId);
        mTabView.setTabCallback(index -> mViewPager2.setCurrentItem(index, true));

        mViewPager2 = findViewById(R.id.view_pager2);
        // With three pages and a limit of 3, every page is kept alive next to the current one, so
        // the introduction and chapter callbacks stay attached whichever tab is showing.
        mViewPager2.setOffscreenPageLimit(3);
        mViewPager2.setAdapter(mPagerAdapter = new PagesAdapter());
        // Fragments restored by the system are not passed through createFragment, so their
        // callbacks are attached here.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // The comment fragment needs only its reference kept, so setPayInfo can toggle
            // commenting.
            if (fragment instanceof CourseCommentFragment) {
                mPagerAdapter.mCommentFragment = (CourseCommentFragment) fragment;
            } else if (fragment instanceof CourseChapterFragment) {
                mPagerAdapter.mCourseChapterFragment = (CourseChapterFragment) fragment;
                mPagerAdapter.mCourseChapterFragment.setOnChapterSelectedCallback((chapter, autoPlay) -> {
                    mCurrentPlayChapter = chapter;
                    mAutoPlay = autoPlay;
                    initVideo();
                });
            } else if (fragment instanceof CourseIntroductionFragment) {
                ((CourseIntroductionFragment) fragment).setOnCourseDataCallback(course -> {
                    mCourse = course;
                    setPayInfo();
                });
            }
        }
        // Jumps straight to the requested page with no animation; the tab was already set to the
        // same index above.
        mViewPager2.setCurrentItem(targetTabId, false);
        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Swipes update the tab, and tab taps move the pager, so both stay in step.
                mTabView.initChoice(position);
            }
        });

        // 支付信息
        mPayLayoutShadowIv = findViewById(R.id.pay_layout_shadow);
        mPayLayout = findViewById(R.id.pay_layout);
        mPriceTv = findViewById(R.id.price);

        findViewById(R.id.buy).setOnClickListener(v -> {
            // Logged-out users are sent to login; nothing is bought or enrolled in that branch.
            if (!CetApp.isUserValid()) {
                getCompositeDisposable().add(
                        LoginActivity.login(getActivity())
                                .subscribe());
            } else {
                if (mCourse != null) {
                    if (mCourse.isPay()) {
                        // Paid courses go to the payment screen with a copy of the course entity.
                        startActivity(MasterCoursePayActivity.getIntent(getActivity(), mCourse.copy()));
                    } else {
                        // 免费课程
                        LoadingDialog.build(this)
                                .show("正在报名",
                                        d -> stopZeroRequest());
                        // Free courses still go through the order endpoint. The response is parsed
                        // as WeChat pay parameters, and its appId then acts as a status: "success"
                        // means enrolled, any other non-empty value opens the payment screen, and
                        // empty means failure.
                        RetrofitManager.getApi(MusicHallApi.class)
                                .createCoursePayOrder("1", Helper.StrUtil.getSaleString(mCourse.getId()))
                                .subscribeOn(Schedulers.newThread())
                                .map(MResponse::getRawData)
                                .map(PayJson::parserWx)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new ObserverAdapter<WxPaySdkParams>(this) {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        mZeroDisposable = d;
                                    }

                                    @Override
                                    public void onNext(WxPaySdkParams sdkParams) {
                                        // The request handle and dialog are cleared before acting
                                        // on the result, so the dialog never outlives the
                                        // response.
                                        stopZeroRequest();
                                        LoadingDialog.dis();
                                        if ("success".equals(sdkParams.getAppId())) {
                                            // 报名成功
                                            Toast.makeText(getActivity(), "报名成功", Toast.LENGTH_SHORT).show();
                                            // 发送报名成功的消息
                                            EventBus.getDefault().post(new CoursePaySuccessEvent(mCourse != null ? mCourse.getId() : null));
                                        } else if (!TextUtils.isEmpty(sdkParams.getAppId())) {
                                            startActivity(MasterCoursePayActivity.getIntent(getActivity(), mCourse.copy()));
                                        } else {
                                            Toast.makeText(getActivity(), "报名失败", Toast.LENGTH_SHORT).show();
                                        }

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        // On failure the handle is cleared and the dialog
                                        // dismissed as well, after the base adapter's own error
                                        // handling.
                                        stopZeroRequest();
                                        LoadingDialog.dis();
                                    }
                                });
                    }
                }
            }
        });

        mCourseCoverIv = findViewById(R.id.course_cover);
        mCourseCoverIv.setVisibility(View.VISIBLE);
        // The cover from the intent stays visible until initVideo shows the player in its place.
        Glide.with(this).load(mCourseCover).into(mCourseCoverIv);

        // 课程播放数加1
        addPlayNum();

        // 打开钢琴连接弹窗
        mMidiGqIv.setOnClickListener(v -> {
            startActivity(new Intent(MasterCourseDetailActivity.this, BleConnectDialogActivity.class));
        });

        // Sets the icon from the connection state at open; the callback below keeps it current
        // afterwards.
        if (GlobalUtils.isConnetBle || GlobalUtils.isConnetWifi) {
            mMidiGqIv.setImageResource(R.drawable.icon_cgq);
        }

        // Registers on a shared MyPianoUtil instance; incoming MIDI messages are ignored here, and
        // only connect or disconnect changes the icon.
        MyPianoUtil.getInstance(this).setMidirecivercallback(new RTCMidiSendCallBack() {
            @Override
            public void SendAMidi(byte[] midimsg) {

            }

            @Override
            public void connectDevice(int recactSend) {
                mMidiGqIv.setImageResource(R.drawable.icon_cgq);
            }

            @Override
            public void disConnectDevice(int i) {
                mMidiGqIv.setImageResource(R.drawable.icon_gq);
            }
        });
    }

    /**
     * Called on each chapter selection and from onStart. It stops any current player and pauses
     * background music, then builds a new player only when the chapter has a video url. On the
     * early return, mVideoPlayer still holds the previous, already stopped instance.
     */
    private void initVideo() {
        if (mVideoPlayer != null) {
            mVideoPlayer.stopPlay();
        }
        if (MusicPlayer2.getInstance(this).isPlaying()) {
            // togglePlay runs only while music is playing, so it always pauses and never starts
            // playback.
            MusicPlayer2.getInstance(this).togglePlay();
            FloatViewHelper.getInstance(this).hideMusicFloat();
        }

        // The piano button is hidden when there is no chapter or no MIDI url, and shown
        // otherwise.
        if (mCurrentPlayChapter == null || mCurrentPlayChapter.getMidiUrl() == null) {
            // Only a null MIDI url hides this button, while the midi view below is also hidden for
            // an empty url.
            mMidiGqIv.setVisibility(View.GONE);
        } else {
            mMidiGqIv.setVisibility(View.VISIBLE);
        }

        if (mCurrentPlayChapter != null && mCurrentPlayChapter.getUrl() != null) {
            // The trailing 0 and true are passed to VideoHelp as they stand.
            mVideoPlayer = new VideoHelp(this, mCurrentPlayChapter.getUrl(), mCurrentPlayChapter.getMidiUrl(), 0, true);
            findViewById(R.id.midi).setVisibility(StringUtils.isNullOrEmpty(mCurrentPlayChapter.getMidiUrl()) ? View.GONE : View.VISIBLE);
            mVideoPlayer.setvs();
            mVideoPlayer.setOnlyFullScreen(false);
            // Swaps the static cover for the player view.
            mCourseCoverIv.setVisibility(View.GONE);
            findViewById(R.id.player).setVisibility(View.VISIBLE);
        } else {
            return;
        }

        mVideoPlayer.setOnPlayMsgListener(new PlayerView.OnPlayMsgListener() {
            @Override
            public void playStart() {

            }

            @Override
            public void playPause() {

            }

            @Override
            public void playStop() {

            }

            @Override
            public void prepared() {
                // Playback starts on its own only when the chapter fragment asked for autoplay;
                // otherwise it waits for the user.
                if (mAutoPlay) {
                    mVideoPlayer.startPlay();
                }
            }

            @Override
            public void playOver() {
                // Finishing resets the throttle baseline and reports the chapter as complete with
                // state "1" and 0 seconds.
                mLastAgentPosition = 0;
                uploadLearnProgress(0, true);
            }

            @Override
            public void onProgress(int progress) {
                // Refreshes the chapter list's play indicator on every progress tick; this relies
                // on mVideoPlayer being the live player, which holds while its own listener fires.
                mPagerAdapter.notifyPlayStatus();
                // Locked chapters flagged for preview stop at 60000 ms, one minute: the player
                // seeks to 0 and pauses.
                if (mCurrentPlayChapter != null && mCurrentPlayChapter.isLock()
                        && mCurrentPlayChapter.isSee() && progress >= 60000) {
                    // 暂停并提示试看结束
                    mVideoPlayer.seekTo(0);
                    mVideoPlayer.pausePlay();
                    Toast.makeText(getActivity(), "试看1分钟结束", Toast.LENGTH_SHORT).show();
                }
                // Uploads at most once per 5 s of progress. For example, with the baseline at 0,
                // progress 4800 sends nothing, 5000 uploads and moves the baseline to 5000, and
                // the next upload is at 10000. After the trial's seek to 0, the difference is
                // negative, so nothing is sent until progress passes the old baseline by 5000
                // again.
                if ((progress - mLastAgentPosition) >= 5000) {
                    mLastAgentPosition = progress;
                    uploadLearnProgress(progress, false);
                }
            }
        });
    }

    private void stopZeroRequest() {
        // Safe to call repeatedly; a null or already disposed handle is skipped, and the field
        // always ends up null.
        if (mZeroDisposable != null && !mZeroDisposable.isDisposed()) {
            mZeroDisposable.dispose();
        }
        mZeroDisposable = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The target tab is not saved, so recreation opens on page 0.
        outState.putString("t_extra_data", mCourseId);
        outState.putString(EXTRA_COURSE_COVER, mCourseCover);
    }

    /**
     * A course not yet bought, or still null, is handled here. A loaded, unbought course shows the
     * bar with its price ("¥0.00" when free) and disables commenting. A null or bought course
     * hides the bar and enables commenting. If the comment fragment does not exist yet, its state
     * is left untouched.
     */
    private void setPayInfo() {
        if (mCourse != null && !mCourse.isIfBuy()) {
            mPayLayoutShadowIv.setVisibility(View.VISIBLE);
            mPayLayout.setVisibility(View.VISIBLE);
            if (mCourse.isPay()) {
                mPriceTv.setText(String.format("¥%s", Helper.StrUtil.getAmount(mCourse.getSalePrice())));
            } else {
                mPriceTv.setText("¥0.00");
            }
            if (mPagerAdapter.mCommentFragment != null) {
                mPagerAdapter.mCommentFragment.setCommentEnable(false);
            }
        } else {
            mPayLayoutShadowIv.setVisibility(View.GONE);
            mPayLayout.setVisibility(View.GONE);
            if (mPagerAdapter.mCommentFragment != null) {
                mPagerAdapter.mCommentFragment.setCommentEnable(true);
            }
        }
    }

    private void stopAgentRequest() {
        if (mAgentDisposable != null && !mAgentDisposable.isDisposed()) {
            mAgentDisposable.dispose();
        }
        mAgentDisposable = null;
    }

    /**
     * Cancels any pending upload before sending the new one. Seconds use integer division, so
     * 12345 ms is sent as "12". With no current chapter the map stays empty and the request is
     * still sent.
     */
    private void uploadLearnProgress(int progress, boolean over) {
        stopAgentRequest();
        Map<String, String> map = new HashMap<>();
        if (mCurrentPlayChapter != null) {
            map.put("chapterId", Helper.StrUtil.getSaleString(mCurrentPlayChapter.getId()));
            map.put("courseId", Helper.StrUtil.getSaleString(mCurrentPlayChapter.getCourseId()));
            map.put("second", String.valueOf(progress / 1000));
            map.put("state", over ? "1" : "0");
        }

        RetrofitManager.getApi(MusicHallApi.class)
                .uploadChapterProgress(map)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mAgentDisposable = d;
                    }

                    @Override
                    public void onNext(String o) {
                        stopAgentRequest();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        stopAgentRequest();
                    }
                });
    }

    private void addPlayNum() {
        // Fire-and-forget: the result is ignored, and the subscription is tied to the base
        // activity's composite disposable.
        getCompositeDisposable().add(
                RetrofitManager.getApi(MusicHallApi.class)
                        .addPlayNum(Helper.StrUtil.getSaleString(mCourseId))
                        .subscribeOn(Schedulers.newThread())
                        .map(MResponse::getRawData)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe());
    }


    @Override
    public void onBackPressed() {
        // Closes the screen directly rather than using the default back handling.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player released in onStop is rebuilt for the current chapter.
        if (mVideoPlayer == null && mCurrentPlayChapter != null) {
            // Rebuilding reuses the last mAutoPlay, so a chapter that was autoplaying starts again
            // when it is prepared.
            initVideo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The catch also absorbs the NullPointerException thrown when no player exists.
        try {
            mVideoPlayer.stopPlay();
            mVideoPlayer.onDestroy();
        } catch (Exception e) {
        }
        mVideoPlayer = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player released in onStop is no longer referenced, so only a live one is destroyed.
        if (mVideoPlayer != null) {
            mVideoPlayer.onDestroy();
        }
        // Pending upload and enrolment requests are disposed so their callbacks cannot touch this
        // finished activity.
        stopAgentRequest();
        stopZeroRequest();
    }

    /**
     * Creates the three pages and keeps references to the comment and chapter fragments it
     * creates; onCreate fills the same references for fragments the system restores.
     */
    private class PagesAdapter extends FragmentStateAdapter {
        public CourseCommentFragment mCommentFragment;
        public CourseChapterFragment mCourseChapterFragment;

        public PagesAdapter() {
            super(
                    MasterCourseDetailActivity.this.getSupportFragmentManager(),
                    MasterCourseDetailActivity.this.getLifecycle());
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 2 is comments, 1 is chapters, and any other position is the introduction.
            if (position == 2) {
                mCommentFragment = CourseCommentFragment.newInstance(mCourseId);
                return mCommentFragment;
            } else if (position == 1) {
                mCourseChapterFragment = CourseChapterFragment.newInstance(mCourseId);
                // The selection callback stores the chapter and autoplay flag before initVideo
                // reads them.
                mCourseChapterFragment.setOnChapterSelectedCallback((chapter, autoPlay) -> {
                    mCurrentPlayChapter = chapter;
                    mAutoPlay = autoPlay;
                    initVideo();
                });
                return mCourseChapterFragment;
            } else {
                CourseIntroductionFragment f = CourseIntroductionFragment.newInstance(mCourseId);
                f.setOnCourseDataCallback(course -> {
                    mCourse = course;
                    setPayInfo();
                });
                return f;
            }
        }

        /**
         * Dereferences mVideoPlayer without a null check; its only caller is the live player's
         * progress listener.
         */
        public void notifyPlayStatus() {
            if (mCourseChapterFragment != null) {
                mCourseChapterFragment.notifyPlayStatus(mCurrentPlayChapter, mVideoPlayer.isPlaying());
            }
        }

        @Override
        public int getItemCount() {
            // Fixed at three pages, matching the positions mapped in createFragment and the tab
            // indices.
            return 3;
        }
    }

}
