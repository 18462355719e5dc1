/*
 * Shows the user's liked songs in a vertical list under a header view that holds up to three liked
 * collections and play counts. request() chains two calls: it fetches the first three liked
 * collections and gives them to the header on the main thread, then fetches the first 20 liked
 * songs and fills the list. A failure in either call fails the whole chain. loadMore() appends
 * later pages of songs, and requestCount() fills the header's counts on its own. The activity also
 * listens to the shared MusicPlayer2 instance and redraws every row when playback state changes,
 * so the playing-song indicator stays current.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.audio.MusicConstant;
import com.brinenix.hf.cet.helper.audio.MusicPlayer2;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musiclib.MusicDetailIntentData;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicLibJson;
import com.brinenix.hf.cet.net.json.business.UserJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.StatusView;
import com.brinenix.hf.cet.view.VoicePlayingIcon;
import com.brinenix.hf.cet.view.my.MyMusicLikeHeadView;
import com.bravelix.pianoconnect.view.ViewKt;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: 喜欢
 */
public class MyMusicLikeActivity extends BaseActivity implements MusicPlayer2.OnPlayCallback {

    /**
     * Last song page loaded with items; reset to 1 by request() and advanced only when loadMore()
     * gets items.
     */
    int mPageIndex;
    /**
     * Holds whichever of request() or loadMore() is running; requestCount() is tracked elsewhere,
     * so stopping a list fetch never cancels the counts.
     */
    Disposable mDisposable;
    MusicsAdapter mAdapter;
    StatusView mStatusView;
    /**
     * Kept as a field so the request() chain and requestCount() can push data into the header
     * after the adapter owns it.
     */
    MyMusicLikeHeadView mHeadView;

    public static Intent getIntent(Context context) {
        return new Intent(context, MyMusicLikeActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_music_likes);
        mAdapter = new MusicsAdapter();
        // Adding the header makes it the adapter's first row, which is why the row code subtracts
        // 1 from positions.
        mAdapter.addHeaderView(mHeadView = new MyMusicLikeHeadView(this));
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("乐曲已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        // A page that does not fill the screen may still trigger loading, so a short first page is
        // followed by the next one.
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        mStatusView = findViewById(R.id.status_view);
        request();
        requestCount();
        // Registers for playback callbacks; onDestroy removes the registration.
        MusicPlayer2.getInstance(this).addCallback(this);
    }

    /**
     * Cancels the running list fetch if there is one and clears the field; with nothing pending
     * the call does nothing.
     */
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    private void request() {
        stopRequest();
        mStatusView.showLoading();
        // Collections request: only the first 3 are fetched, for the header.
        Map<String, String> params3 = new HashMap<>();
        params3.put("current", "1");
        params3.put("size", "3");

        // Songs request, starting at page 1 with 20 per page.
        mPageIndex = 1;
        Map<String, String> params4 = new HashMap<>();
        params4.put("current", String.valueOf(mPageIndex));
        params4.put("size", "20");
        RetrofitManager.getApi(UserApi.class)
                .getMyLikeMusicLib(params3)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserMoreMusicLibList)
                .observeOn(AndroidSchedulers.mainThread())
                .map(list -> {
                    mHeadView.setMusicLibsData(list);
                    return list;
                })
                .observeOn(Schedulers.newThread())
                .flatMap(list -> RetrofitManager.getApi(UserApi.class).getMyLikeMusic(params4))
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserMoreMusicList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<MusicEntity> list) {
                        // Releases the finished subscription before the UI changes.
                        stopRequest();
                        mAdapter.setNewInstance(list);
                        if (Helper.SetUtil.isListValid(list)) {
                            mStatusView.dis();
                            // Songs present: the header's song count is shown and paging is
                            // re-armed.
                            mHeadView.setMusicCountVisible(View.VISIBLE);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            // No songs: if the header still holds collections the screen stays on
                            // content with only the song count hidden; only when both are empty is
                            // the empty-state message shown. Load-more stays off in both branches.
                            if (Helper.SetUtil.isListValid(mHeadView.getData())) {
                                mStatusView.dis();
                                mHeadView.setMusicCountVisible(View.GONE);
                            } else {
                                mStatusView.showEmpty("暂无喜欢的曲库");
                                mHeadView.setMusicCountVisible(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // Retry from the failure view reruns both chained requests from the start.
                        mStatusView.showFail(v -> {
                            request();
                        });
                    }
                });
    }

    private void loadMore() {
        stopRequest();
        Map<String, String> params4 = new HashMap<>();
        // Requests the page after the last one loaded; e.g. with mPageIndex 1 this asks for page
        // 2, and on success mPageIndex becomes 2.
        params4.put("current", String.valueOf(mPageIndex + 1));
        params4.put("size", "20");
        RetrofitManager.getApi(UserApi.class)
                .getMyLikeMusic(params4)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserMoreMusicList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<MusicEntity> list) {
                        stopRequest();
                        if (Helper.SetUtil.isListValid(list)) {
                            // Advanced only on a page with items, so a failed or empty fetch asks
                            // for the same page next time.
                            mPageIndex++;
                            mAdapter.addData(list);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            // An empty page ends paging and the footer shows its all-loaded text.
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // A failure here keeps the loaded songs on screen and marks only the
                        // footer as failed.
                        mStatusView.dis();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    private void requestCount() {
        // Added to the activity's composite disposable rather than mDisposable, so stopRequest()
        // never cancels it; onCreate starts it alongside request().
        getCompositeDisposable().add(RetrofitManager.getApi(UserApi.class)
                .getMyMusicPlayCounts()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(UserJson::parserMusicPlayCounts)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(counts -> {
                    mHeadView.setCounts(counts);
                }));
    }

    /**
     * Progress ticks are ignored; rows are redrawn only on the state changes below.
     */
    @Override
    public void onPlayProgress(long currentTime, long totalTime) {

    }

    @Override
    public void onPlayStart(boolean isNext) {
        // Each state change rebinds all rows, because the playing song can be at any position; the
        // null check guards against mAdapter not yet being set.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlaying() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlayResume() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlayPause() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlayComplete() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlayError() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the shared player so it no longer calls into this activity once it is
        // destroyed.
        MusicPlayer2.getInstance(this).removeCallback(this);
    }

    private class MusicsAdapter extends BaseQuickAdapter<MusicEntity, XBaseViewHolder>
            implements LoadMoreModule {

        /**
         * Rows use the liked-song list layout; LoadMoreModule enables the paging module set up in
         * onCreate.
         */
        MusicsAdapter() {
            super(R.layout.item_my_music_lib_detail_list);
        }

        @Override
        protected void convert(XBaseViewHolder holder, MusicEntity entity) {

            holder.setText(R.id.name, Helper.StrUtil.getSaleString(entity.getTitle()));
            holder.setText(R.id.desc, Helper.StrUtil.getSaleString(entity.getAuthorName()));

            VoicePlayingIcon playerStart = (VoicePlayingIcon) holder.getView(R.id.player_start);
            ImageView playerBtn = (ImageView) holder.getView(R.id.player_btn);

            // Asks the player whether this exact entity is playing: if so the animated icon is
            // shown and started and the button takes the resume drawable, otherwise the animation
            // is stopped and hidden. Both branches set every view because recycled rows may carry
            // the other state.
            if (MusicPlayer2.getInstance(getContext()).isPlaying(entity)) {
                playerStart.setVisibility(View.VISIBLE);
                playerStart.start();
                playerBtn.setImageResource(R.drawable.icon_player_resume_new);
            } else {
                playerStart.stop();
                playerStart.setVisibility(View.GONE);
                playerBtn.setImageResource(R.drawable.icon_music_flag);
            }

            // The song list and tapped index go through the static MusicConstant.intentData, which
            // must be set before the detail screen starts since its intent carries no data. The
            // header holds the first adapter slot, so 1 is subtracted; e.g. the third song at
            // position 3 becomes index 2 in getData().
            ViewKt.setOnDelayClickListener(holder.itemView(), 500L, v -> {
                MusicConstant.intentData = new MusicDetailIntentData(getData(), holder.getAdapterPosition1() - 1);
                startActivity(MusicDetailNewActivity.getIntent(getActivity()));
            });

            // The first song (position 1, just below the header) gets a 20dp top gap and every row
            // gets 16dp at the bottom; padding is set on each bind because row views are reused
            // across positions.
            int top = holder.getAdapterPosition1() == 1 ? PixelUtil.dp2px(getActivity(), 20) : 0;
            holder.itemView().setPadding(0,
                    top, 0, PixelUtil.dp2px(getActivity(), 16));
        }

    }
}
