/*
 * Shows one work: a video player at the top when the work has a play url, then introduction and
 * comment pages in a ViewPager2 under a tab view kept in step with the pager. The work and the
 * starting tab come from the intent on a fresh start and from saved state afterwards. Each
 * onCreate of a non-draft reports a play to the server. The comment tab's count rises by one for
 * each matching WorkCommentCountChangeEvent.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.workfragment.WorkCommentFragment;
import com.brinenix.hf.cet.activity.workfragment.WorkIntroductionFragment;
import com.brinenix.hf.cet.event.work.WorkCommentCountChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicCircleApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.view.musiccircle.WorkDetailTabView;
import com.bravelix.pianoconnect.piano.VideoHelp;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 作品详情: the work's video (with its MIDI to the piano), then the introduction and comment tabs.
 */
public class WorkDetailActivity extends BaseActivity {

    /**
     * Shared by the intent and the saved state, like the work's key t_extra_data.
     */
    private static final String EXTRA_TARGET_TAB_ID = "extra_target_tab_id";

    /**
     * Opens on the introduction tab.
     */
    public static Intent getIntent(Context context, WorkEntity work) {
        return getIntent(context, work, 0);
    }

    /**
     * tab 0 opens the introduction, tab 1 the comments.
     */
    public static Intent getIntent(Context context, WorkEntity work, int targetTabId) {
        Intent intent = new Intent(context, WorkDetailActivity.class);
        intent.putExtra("t_extra_data", work);
        intent.putExtra(EXTRA_TARGET_TAB_ID, targetTabId);
        return intent;
    }

    WorkEntity mWork;
    WorkDetailTabView mTabView;
    ViewPager2 mViewPager2;
    VideoHelp mVideoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_detail);

        int targetTabId;
        if (savedInstanceState == null) {
            mWork = getIntent().getParcelableExtra("t_extra_data");
            targetTabId = getIntent().getIntExtra(EXTRA_TARGET_TAB_ID, 0);
        } else {
            // The saved copy carries any comment-count changes made since the screen opened.
            mWork = savedInstanceState.getParcelable("t_extra_data");
            targetTabId = savedInstanceState.getInt(EXTRA_TARGET_TAB_ID, 0);
        }

        mTabView = findViewById(R.id.tab_layout);
        mTabView.initChoice(targetTabId);
        setCommentTabText();
        // The lambda reads mViewPager2 only on a tap, which comes after it is assigned below.
        mTabView.setTabCallback(index -> mViewPager2.setCurrentItem(index, true));

        mViewPager2 = findViewById(R.id.view_pager2);
        // A limit of 2 covers both pages, so neither is dropped while the other shows.
        mViewPager2.setOffscreenPageLimit(2);
        mViewPager2.setAdapter(new PagesAdapter());
        // Reads back the tab view's choice so the pager opens on the page the tabs show.
        mViewPager2.setCurrentItem(mTabView.getCurrentTabIndex(), false);
        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                mTabView.initChoice(position);
            }
        });

        // May leave mVideoPlayer null, which is why the later lifecycle methods check it.
        initVideo();
        // A draft comes with a play count of -1: it has no plays to count.
        if (mWork.getPlayNum() >= 0) {
            addPlayCount();
        }
    }

    private void initVideo() {
        // Without a play url no player is built, so onBackPressed, onPause and onDestroy skip it.
        if (TextUtils.isEmpty(mWork.getPlayUrl())) {
            return;
        }
        mVideoPlayer = new VideoHelp(this, mWork.getPlayUrl(), mWork.getMidiUrl(), mWork.getCover(), 0);
        mVideoPlayer.setvs();
        mVideoPlayer.setOnlyFullScreen(false);
    }

    private void addPlayCount() {
        // Fire and forget: the reply is ignored and errors are only printed.
        getCompositeDisposable().add(
                RetrofitManager.getApi(MusicCircleApi.class)
                        .addPlayCount(Helper.StrUtil.getSaleString(mWork.getId()))
                        .subscribeOn(Schedulers.newThread())
                        .map(MResponse::getRawData)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(s -> {
                        }, Throwable::printStackTrace));
    }

    private void setCommentTabText() {
        // A count of 0 shows just 评论; a count of 12 shows 评论 followed by the count as formatCounts
        // renders it.
        mTabView.setText(null, mWork.getCommentNum() > 0
                ? String.format("评论 %s", Helper.StrUtil.formatCounts(mWork.getCommentNum())) : "评论");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WorkCommentCountChangeEvent event) {
        // Only events naming this work's id count, and each adds exactly one, so 3 comments become
        // 4.
        if (event != null && !TextUtils.isEmpty(event.workId) && event.workId.equals(mWork.getId())) {
            // Only the local copy changes, and the tab text is rebuilt from it.
            mWork.setCommentNum(mWork.getCommentNum() + 1);
            setCommentTabText();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the work with its updated comment count, plus the tab on screen.
        outState.putParcelable("t_extra_data", mWork);
        outState.putInt(EXTRA_TARGET_TAB_ID, mTabView.getCurrentTabIndex());
    }

    @Override
    public void onBackPressed() {
        // A full-screen player first drops back to its normal size.
        if (mVideoPlayer != null && mVideoPlayer.onBackPressed()) {
            return;
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoPlayer != null) {
            mVideoPlayer.pausePlay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVideoPlayer != null) {
            mVideoPlayer.stopPlay();
            mVideoPlayer.onDestroy();
        }
    }

    /**
     * Page 0 is the introduction (the author, follow, the author's other works), page 1 the
     * comments and replies.
     */
    private class PagesAdapter extends FragmentStateAdapter {
        PagesAdapter() {
            super(WorkDetailActivity.this.getSupportFragmentManager(), WorkDetailActivity.this.getLifecycle());
        }

        @Override
        public Fragment createFragment(int position) {
            // Each fragment gets the work as it is when the page is built; later comment-count
            // changes here are not passed on.
            return position == 1 ? WorkCommentFragment.newInstance(mWork) : WorkIntroductionFragment.newInstance(mWork);
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
