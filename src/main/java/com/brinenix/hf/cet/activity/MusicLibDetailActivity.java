/*
 * Shows a piece collection taken from the intent or from saved state. A header view is built from
 * it, then the piece list is loaded with MusicLibApi on a new thread and delivered to
 * MusicsAdapter on the main thread. The loaded list is written back into the shared entity, and
 * the header size is updated. The screen is registered as a MusicPlayer2 callback, removed in
 * onDestroy, so each playback change redraws the rows and the playing indicator moves. EventBus
 * handlers refresh the header's comment count and like state for the same collection id. Tapping a
 * row stores the list and index in MusicConstant.intentData and opens MusicDetailNewActivity.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.event.musiclib.MusicLibDzChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.audio.MusicConstant;
import com.brinenix.hf.cet.helper.audio.MusicPlayer2;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musiclib.MusicDetailIntentData;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.model.musiclib.MusicLibEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicLibJson;
import com.brinenix.hf.cet.view.StatusView;
import com.brinenix.hf.cet.view.VoicePlayingIcon;
import com.brinenix.hf.cet.view.musiclib.MusicLibCommentCountChangeEvent;
import com.brinenix.hf.cet.view.musiclib.MusicLibDetailHeadView;
import com.bravelix.pianoconnect.view.ViewKt;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 乐曲集详情: the collection's header (play all, like, comments) and its pieces; a piece opens the
 * player on this list.
 */
public class MusicLibDetailActivity extends BaseActivity implements MusicPlayer2.OnPlayCallback {

    /**
     * Shared with the header view; its piece list is replaced with the adapter's data on load and
     * on each resume.
     */
    MusicLibEntity mMusicLib;
    MusicLibDetailHeadView mHeadView;
    MusicsAdapter mAdapter;
    StatusView mStatusView;
    /**
     * The in-flight list request; stopRequest disposes it and clears the field.
     */
    Disposable mDisposable;

    public static Intent getIntent(Context context, MusicLibEntity musicLib) {
        Intent intent = new Intent(context, MusicLibDetailActivity.class);
        intent.putExtra("t_extra_data", musicLib);
        return intent;
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_lib_detail);
        // The key matches getIntent and onSaveInstanceState. The entity must be present, since the
        // next line reads its name.
        mMusicLib = savedInstanceState == null ? getIntent().getParcelableExtra("t_extra_data") : savedInstanceState.getParcelable("t_extra_data");
        ((TextView) findViewById(R.id.title)).setText(Helper.StrUtil.getSaleString(mMusicLib.getName()));
        mStatusView = findViewById(R.id.status_view);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter = new MusicsAdapter());
        mHeadView = new MusicLibDetailHeadView(this);
        mHeadView.setData(this, mMusicLib);
        // The header shows zero pieces until onNext passes the loaded count.
        mHeadView.setSize(0);
        mAdapter.addHeaderView(mHeadView);
        request();
        // Paired with removeCallback in onDestroy, so the player never calls back into a destroyed
        // screen.
        MusicPlayer2.getInstance(this).addCallback(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("t_extra_data", mMusicLib);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header's comment entry clears the collection's piece list before it opens the
        // comments, so "play all" gets it back here.
        mMusicLib.setMusicList(mAdapter.getData());
        // Redraws every row, so the playing indicator matches the player after returning from
        // another screen.
        mAdapter.notifyDataSetChanged();
        MusicPlayer2.getInstance(this).setmContext(this);
    }

    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        // Clearing the field makes a second stopRequest a no-op.
        mDisposable = null;
    }

    private void request() {
        // Cancels any earlier request, so a retry from the fail view never has two loads writing
        // to the adapter.
        stopRequest();
        mStatusView.showLoading();
        // The raw response is parsed into pieces off the main thread, and only the final list is
        // observed on the main thread.
        RetrofitManager.getApi(MusicLibApi.class)
                .getLibMusicList(Helper.StrUtil.getSaleString(mMusicLib.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserMusicHotList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<MusicEntity> list) {
                        // The request has delivered its list, so its handle is dropped.
                        stopRequest();
                        mAdapter.setNewInstance(list);
                        mMusicLib.setMusicList(mAdapter.getData());
                        // For example, 12 loaded pieces make the header show 12; an empty list
                        // shows 0 and the "暂无乐曲" state.
                        mHeadView.setSize(mAdapter.getData().size());
                        if (Helper.SetUtil.isListValid(list)) {
                            mStatusView.dis();
                        } else {
                            mStatusView.showEmpty("暂无乐曲");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // The retry action calls request() again, which shows loading and restarts
                        // the chain.
                        mStatusView.showFail(v -> request());
                    }
                });
    }

    /**
     * A comment was added in MusicLibCommentListActivity, which counts it on this same entity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MusicLibCommentCountChangeEvent event) {
        // Ids are compared as strings; events for other collections are ignored. The count is read
        // from this entity, which the comment screen has already updated.
        if (event != null && Helper.StrUtil.getSaleString(mMusicLib.getId()).equals(event.musicLibId)) {
            mHeadView.setComment(mMusicLib.getCommentNum());
        }
    }

    /**
     * A like toggled elsewhere (the comment list) on this same entity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MusicLibDzChangeEvent event) {
        if (event != null && Helper.StrUtil.getSaleString(mMusicLib.getId()).equals(event.musicLibId)) {
            mHeadView.setLike();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing here stops a late response from touching views of a destroyed screen.
        stopRequest();
        MusicPlayer2.getInstance(this).removeCallback(this);
    }

    @Override
    public void onPlayStart(boolean isSwitchMusic) {
        // Any row may gain or lose the playing indicator, so each player event redraws the whole
        // list.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlaying() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayResume() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayPause() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayProgress(long pos, long max) {
    }

    @Override
    public void onPlayComplete() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayError() {
        mAdapter.notifyDataSetChanged();
    }

    private class MusicsAdapter extends BaseQuickAdapter<MusicEntity, XBaseViewHolder> {
        MusicsAdapter() {
            super(R.layout.item_music_lib_detail_list);
        }

        @Override
        protected void convert(XBaseViewHolder helper, MusicEntity item) {
            // The header sits at adapter position 0, so the first piece is number 1.
            int position = helper.getAdapterPosition1();
            // The header takes adapter position 0, so the first piece is numbered 1. One-digit
            // positions get a leading zero: 3 becomes "03", while 10 stays "10".
            helper.setText(R.id.num, (position > 9 ? "" : "0") + position);
            helper.setText(R.id.name, Helper.StrUtil.getSaleString(item.getTitle()));
            helper.setText(R.id.desc, Helper.StrUtil.getSaleString(item.getAuthorName()));
            VoicePlayingIcon playerStart = helper.getView(R.id.player_start);
            ImageView playerBtn = helper.getView(R.id.player_btn);
            // The playing row shows the animated icon and the resume image; every other row stops
            // the animation and hides it.
            if (MusicPlayer2.getInstance(getContext()).isPlaying(item)) {
                playerStart.setVisibility(View.VISIBLE);
                playerStart.start();
                playerBtn.setImageResource(R.drawable.icon_player_resume_new);
            } else {
                playerStart.stop();
                playerStart.setVisibility(View.GONE);
                playerBtn.setImageResource(R.drawable.icon_music_flag);
            }
            ViewKt.setOnDelayClickListener(helper.itemView(), 500L, v -> {
                // The position is read at click time and reduced by one for the header, giving an
                // index into getData(). For example, adapter position 1 gives index 0. The whole
                // list is passed so the player can move through the collection.
                MusicConstant.intentData = new MusicDetailIntentData(getData(), helper.getAdapterPosition1() - 1);
                startActivity(MusicDetailNewActivity.getIntent(getActivity()));
            });
        }
    }
}
