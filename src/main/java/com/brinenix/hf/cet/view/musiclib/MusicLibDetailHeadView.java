/*
 * Shows the header of a music library detail screen: cover, introduction, like count, comment
 * count, play count and a play-all label. setData must run first, because the click paths and
 * setLike read the library it stores; passing null hides the header. Tapping the play icon or the
 * play-all label hands the library's track list to the player screen through a static field.
 * Tapping the comment count opens the comment list. Tapping the like count sends a toggle request
 * whose result updates the shared library object, redraws the count and posts a change event, and
 * that pending request is cancelled when the view leaves the window.
 */
package com.brinenix.hf.cet.view.musiclib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.MusicDetailNewActivity;
import com.brinenix.hf.cet.activity.MusicLibCommentListActivity;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.event.musiclib.MusicLibDzChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.audio.MusicConstant;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiclib.MusicDetailIntentData;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.model.musiclib.MusicLibEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.view.RoundImageView;
import com.bravelix.pianoconnect.view.ViewKt;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class MusicLibDetailHeadView extends LinearLayout implements View.OnClickListener {
    BaseActivity mActivity;
    /**
     * Subscription of the like request in flight; while it is set and not disposed, toggleLike
     * ignores further taps.
     */
    Disposable mDisposable;
    RoundImageView mIconIv;
    TextView mDescTv;
    TextView mLikeTv;
    TextView mCommentCountTv;
    TextView mPlayCountTv;
    TextView mSizeTv;
    /**
     * The caller's library object, kept as given, so like changes made here show up wherever else
     * that object is held.
     */
    MusicLibEntity mMusicLib;

    public MusicLibDetailHeadView(Context context) {
        this(context, null);
    }

    public MusicLibDetailHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.view_music_lib_detail_head, this, true);
        mIconIv = findViewById(R.id.icon);
        mDescTv = findViewById(R.id.desc);
        mLikeTv = findViewById(R.id.like_count);
        mCommentCountTv = findViewById(R.id.comment_count);
        mPlayCountTv = findViewById(R.id.count);
        mSizeTv = findViewById(R.id.size_tv);
        mLikeTv.setOnClickListener(this);
        mCommentCountTv.setOnClickListener(this);
        // The play icon and the play-all label both start playback through gotoMusic.
        ViewKt.setOnDelayClickListener(findViewById(R.id.play_iv), 500L, view -> { gotoMusic(); });
        ViewKt.setOnDelayClickListener(mSizeTv, 500L, view -> { gotoMusic(); });
    }

    /**
     * 播放音乐
     */
    private void gotoMusic() {
        // Nothing happens when no library is set, or when Helper.SetUtil.isListValid rejects its
        // track list.
        if (mMusicLib == null) return;
        if (Helper.SetUtil.isListValid(mMusicLib.getMusicList())) {
            MusicDetailIntentData data = new MusicDetailIntentData();
            data.setChoiceIndex(0);
            data.setMusicList(mMusicLib.getMusicList());
            // The player screen is given its tracks through this static field rather than the
            // intent, so the field must be set before the activity starts; choice index 0 starts
            // at the first track.
            MusicConstant.intentData = data;
            getContext().startActivity(MusicDetailNewActivity.getIntent(getContext()));
        }
    }

    public void setData(BaseActivity activity, MusicLibEntity musicLib) {
        mActivity = activity;
        mMusicLib = musicLib;
        // A null library hides the whole header; the old texts stay in the child views but are not
        // shown.
        if (mMusicLib == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            Glide.with(getContext()).load(mMusicLib.getCover()).into(mIconIv);
            mDescTv.setText(Helper.StrUtil.getSaleString(mMusicLib.getIntroduce()));
            Helper.Business.setLoveLeftStyle(mLikeTv, mMusicLib.isThumbs(), mMusicLib.getThumbsNum());
            // Counts of zero or below show as "0"; positive counts go through formatCounts.
            mCommentCountTv.setText(mMusicLib.getCommentNum() > 0 ? Helper.StrUtil.formatCounts(mMusicLib.getCommentNum()) : "0");
            mPlayCountTv.setText(String.format("%s次播放", Helper.StrUtil.formatCounts(mMusicLib.getPlayNum())));
        }
    }

    /**
     * Play-all label with the track count, e.g. 12 gives "播放全部(12)".
     */
    public void setSize(int size) {
        mSizeTv.setText(String.format("播放全部(%s)", size));
    }

    /**
     * Updates the comment count after setData, using the same zero-or-below rule as setData.
     */
    public void setComment(int size) {
        mCommentCountTv.setText(size > 0 ? Helper.StrUtil.formatCounts(size) : "0");
    }

    /**
     * Redraws the like count from the stored library, e.g. after its like state was changed
     * elsewhere; needs a non-null library from setData first.
     */
    public void setLike() {
        Helper.Business.setLoveLeftStyle(mLikeTv, mMusicLib.isThumbs(), mMusicLib.getThumbsNum());
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.like_count) toggleLike();
        else if (vid == R.id.comment_count) {
            // This is the same object, not a copy, so the list is put back once the intent has
            // been sent, keeping it for gotoMusic on this header afterwards.
            MusicLibEntity music = mMusicLib;
            List<MusicEntity> musicList = music.getMusicList();
            // The comment screen therefore receives the library without its tracks.
            music.setMusicList(null);
            getContext().startActivity(MusicLibCommentListActivity.getIntent(getContext(), music));
            music.setMusicList(musicList);
        }
    }

    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed())
            mDisposable.dispose();
        mDisposable = null;
    }

    private void toggleLike() {
        // Only one toggle runs at a time; taps while a request is pending are dropped.
        if (mDisposable != null && !mDisposable.isDisposed()) return;
        // Like state before the request, captured here so onNext knows whether to lower or raise
        // the count.
        final boolean originIfLick = mMusicLib.isThumbs();
        // The request runs on a new thread and keeps only the response's raw data. Results are
        // delivered on the main thread, so onNext can touch the views.
        RetrofitManager.getApi(MusicLibApi.class).toggleMusicLibLike(Helper.StrUtil.getSaleString(mMusicLib.getId()))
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
                        // Flips the state and moves the count by one against the captured state:
                        // liked with 12 becomes not liked with 11, and not liked with 12 becomes
                        // liked with 13.
                        mMusicLib.setThumbs(!mMusicLib.isThumbs());
                        mMusicLib.setThumbsNum(originIfLick ? mMusicLib.getThumbsNum() - 1 : mMusicLib.getThumbsNum() + 1);
                        Helper.Business.setLoveLeftStyle(mLikeTv, mMusicLib.isThumbs(), mMusicLib.getThumbsNum());
                        // Other screens learn the new state through EventBus, together with the
                        // activity's scenes id.
                        EventBus.getDefault().post(new MusicLibDzChangeEvent(mMusicLib.getId(), mMusicLib.isThumbs(), mActivity.getScenesId()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The superclass handles the error first; clearing the disposable then
                        // lets the next tap send a new request.
                        stopRequest();
                        LoadingDialog.dis();
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the pending toggle so its callbacks no longer update views of a detached header.
        stopRequest();
    }
}
