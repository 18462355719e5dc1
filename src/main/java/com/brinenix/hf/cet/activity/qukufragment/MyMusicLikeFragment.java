/*
 * Shows the user's liked music in a list below a header view. The header holds up to three liked
 * music libraries and the play counts. request first loads the libraries into the header on the
 * main thread, then chains to page 1 of liked tracks. loadMore appends later pages of 20, counted
 * by mPageIndex, and both calls share mDisposable so a new one cancels a pending one. The fragment
 * is a MusicPlayer2 play callback, and playback changes redraw the rows so the playing indicator
 * stays current. Because the header sits at adapter position 0, track rows start at position 1,
 * and the adapter offsets positions to match.
 */
package com.brinenix.hf.cet.activity.qukufragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.MusicDetailNewActivity;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.audio.MusicConstant;
import com.brinenix.hf.cet.helper.audio.MusicPlayer2;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiclib.MusicDetailIntentData;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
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
 * 我的音乐
 * <p>
 * 功能描述：展示最喜欢的音乐列表
 */
public class MyMusicLikeFragment extends BaseFragment implements MusicPlayer2.OnPlayCallback {

    StatusView mStatusView;
    /**
     * Header added to the adapter at position 0. It holds the liked library list that request
     * checks when no liked tracks are returned.
     */
    MyMusicLikeHeadView mHeadView;
    MusicsAdapter mAdapter;
    RecyclerView recyclerView;
    /**
     * Holds only the chained first-page request or the current loadMore request. The count request
     * goes to the composite disposable.
     */
    Disposable mDisposable;//网络请求

    /**
     * Last page of liked tracks that returned rows. It is reset to 1 by request and advanced only
     * by a non-empty loadMore result.
     */
    int mPageIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_my_music_likes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mStatusView = view.findViewById(R.id.status_view);
        recyclerView = view.findViewById(R.id.recycler_view);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter and its header are built here rather than in onViewCreated, so mAdapter
        // stays null until this runs. That is why the play callbacks check it for null.
        mAdapter = new MusicsAdapter();
        mAdapter.addHeaderView(mHeadView = new MyMusicLikeHeadView(getContext()));
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("乐曲已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        // Allows load-more when page 1 does not fill the screen, so a short first page still leads
        // to a request for page 2.
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
        request();
        requestCount();
        // Registered after the requests start, and removed only in onDestroy.
        MusicPlayer2.getInstance(getContext()).addCallback(this);
    }


    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    /**
     * Two requests run in sequence under one subscription: first the liked libraries, 3 of them
     * from page 1, then liked tracks page 1 with size 20. An error in either one reaches onError
     * and shows the failure view for the whole screen.
     */
    private void request() {
        stopRequest();
        mStatusView.showLoading();
        Map<String, String> musicLibMap = new HashMap<>();
        musicLibMap.put("current", "1");
        musicLibMap.put("size", "3");

        mPageIndex = 1;
        Map<String, String> map = new HashMap<>();
        map.put("current", String.valueOf(mPageIndex));
        map.put("size", "20");


        // The middle map runs on the main thread, so setMusicLibsData updates the header there.
        // The second observeOn moves back off the main thread before flatMap issues the track
        // request.
        RetrofitManager.getApi(UserApi.class).getMyLikeMusicLib(musicLibMap).subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData).map(MusicLibJson::parserMoreMusicLibList)
                .observeOn(AndroidSchedulers.mainThread())
                .map(musicLibEntities -> {
                    mHeadView.setMusicLibsData(musicLibEntities);
                    return musicLibEntities;
                })
                .observeOn(Schedulers.newThread())
                .flatMap(musicLibEntities -> RetrofitManager.getApi(UserApi.class).getMyLikeMusic(map))
                .map(MResponse::getRawData).map(MusicLibJson::parserMoreMusicList)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<List<MusicEntity>>(getActivity()) {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable = d;
            }

            @Override
            public void onNext(List<MusicEntity> lists) {
                // The chained request is finished, so the field is cleared and no longer points at
                // a completed subscription.
                stopRequest();

                mAdapter.setNewInstance(lists);
                if (Helper.SetUtil.isListValid(lists)) {
                    mStatusView.dis();
                    // The track count in the header is shown only when there are liked tracks.
                    mHeadView.setMusicCountVisible(View.VISIBLE);
                    mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                    mAdapter.getLoadMoreModule().loadMoreComplete();
                } else {
                    // With no tracks, the screen still counts as filled if the header holds
                    // libraries. The empty state appears only when both are empty.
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
                // Any failure in the chain swaps the screen for a failure view whose tap reruns
                // both requests.
                mStatusView.showFail(v -> request());
            }
        });
    }

    /**
     * Asks for the liked-tracks page after mPageIndex and appends it. It cancels any list request
     * still running, including the chained first-page request.
     */
    private void loadMore() {
        stopRequest();
        Map<String, String> map = new HashMap<>();
        // After page 1, mPageIndex is 1, so this asks for current=2. Only a non-empty result moves
        // mPageIndex to 2.
        map.put("current", String.valueOf(mPageIndex + 1));
        map.put("size", "20");
        RetrofitManager.getApi(UserApi.class).getMyLikeMusic(map).subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData).map(MusicLibJson::parserMoreMusicList)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<List<MusicEntity>>(getActivity()) {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable = d;
            }

            @Override
            public void onNext(List<MusicEntity> lists) {
                stopRequest();
                if (Helper.SetUtil.isListValid(lists)) {
                    mPageIndex++;
                    mAdapter.addData(lists);
                    mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                    mAdapter.getLoadMoreModule().loadMoreComplete();
                } else {
                    mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                    // An empty page marks the end of the liked tracks, and the footer switches to
                    // its all-loaded state.
                    mAdapter.getLoadMoreModule().loadMoreEnd();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                stopRequest();
                // A load-more failure keeps the rows already shown. The status view is hidden and
                // only the footer shows failure.
                mStatusView.dis();

                mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                mAdapter.getLoadMoreModule().loadMoreFail();
            }
        });
    }


    /**
     * Unlike the recently played screen, this passes the whole parsed count array to the header,
     * and the header picks what it shows.
     */
    private void requestCount() {
        getCompositeDisposable().add(RetrofitManager.getApi(UserApi.class).getMyMusicPlayCounts().subscribeOn(Schedulers.newThread()).map(MResponse::getRawData)
                .map(UserJson::parserMusicPlayCounts).observeOn(AndroidSchedulers.mainThread()).subscribe(integers -> mHeadView.setCounts(integers)));
    }

    /**
     * Every playback callback except onPlayProgress redraws all rows so convert checks isPlaying
     * again. The null check covers events that arrive before onActivityCreated creates the
     * adapter.
     */
    @Override
    public void onPlayStart(boolean isSwitch) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Progress ticks are ignored, so rows are not redrawn on every progress update.
     */
    @Override
    public void onPlayProgress(long progress, long total) {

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
    public void onDestroy() {
        // The callback is removed in onDestroy, not onDestroyView, so it stays registered from
        // onActivityCreated until the fragment itself is destroyed.
        super.onDestroy();
        //移除监听
        MusicPlayer2.getInstance(getContext()).removeCallback(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows in case playback changed while paused, and hands the current activity
        // to the player. mAdapter already exists here because onActivityCreated runs before
        // onResume.
        mAdapter.notifyDataSetChanged();
        MusicPlayer2.getInstance(getContext()).setmContext(getActivity());
    }

    /**
     * Same row binding as the recently played list, but every adapter position is shifted by the
     * header. For example, tapping the third track, at adapter position 3, passes index 2.
     */
    private class MusicsAdapter extends BaseQuickAdapter<MusicEntity, XBaseViewHolder> implements LoadMoreModule {
        MusicsAdapter() {
            super(R.layout.item_my_music_lib_detail_list);
        }

        @Override
        protected void convert(XBaseViewHolder helper, MusicEntity item) {
            helper.setText(R.id.name, Helper.StrUtil.getSaleString(item.getTitle()));
            helper.setText(R.id.desc, Helper.StrUtil.getSaleString(item.getAuthorName()));

            VoicePlayingIcon playerStart = helper.getView(R.id.player_start);
            ImageView playerBtn = helper.getView(R.id.player_btn);
            // Only the item the singleton player reports as playing shows the animated icon and
            // the alternate button image. Every other row has the animation stopped and hidden.
            if (MusicPlayer2.getInstance(getContext()).isPlaying(item)) {
                playerStart.setVisibility(View.VISIBLE);
                playerStart.start();
                playerBtn.setImageResource(R.drawable.icon_player_resume_new);
            } else {
                playerStart.stop();
                playerStart.setVisibility(View.GONE);
                playerBtn.setImageResource(R.drawable.icon_music_flag);
            }

            // position is offset by one because of the header view
            ViewKt.setOnDelayClickListener(helper.itemView(), 500L, v -> {
                // The whole loaded track list, without the header, and the data index are placed
                // in the static MusicConstant.intentData before the detail activity starts.
                MusicConstant.intentData = new MusicDetailIntentData(getData()
                        , helper.getAdapterPosition1() - 1);
                startActivity(MusicDetailNewActivity.getIntent(getActivity()));
            });
            // The first track row, at adapter position 1 because of the header, gets a 20 dp top
            // padding. Every row gets a 16 dp bottom padding.
            int margin = helper.getAdapterPosition1() == 1 ? PixelUtil.dp2px(getActivity(), 20) : 0;
            helper.itemView().setPadding(0, margin, 0, PixelUtil.dp2px(getActivity(), 16));
        }

    }
}
