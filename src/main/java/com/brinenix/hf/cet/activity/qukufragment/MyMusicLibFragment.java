/*
 * Shows the user's recently played tracks as a paged list, with a count label above it. Pages of
 * 20 come from getNearPlayMusicList. request loads page 1 and replaces the list, and the adapter's
 * load-more listener calls loadMore for the next page. Both share mDisposable, so starting one
 * cancels any list request still in flight, and mPageIndex records the last page that returned
 * data. The fragment registers with the MusicPlayer2 singleton as a play callback and redraws the
 * list on playback changes, so each row's playing indicator follows isPlaying.
 */
package com.brinenix.hf.cet.activity.qukufragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.HomeActivity;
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
 * 功能描述：展示最近在播放的音乐列表
 */
public class MyMusicLibFragment extends BaseFragment implements MusicPlayer2.OnPlayCallback {


    StatusView mStatusView;
    TextView mCountTv;
    MusicsAdapter mAdapter;
    /**
     * Holds only the current list request, page 1 or a later page. The count request is kept in
     * the composite disposable instead, so stopRequest never cancels it.
     */
    Disposable mDisposable;//网络请求

    /**
     * Last page that returned rows. It is reset to 1 by request and advanced only by a non-empty
     * loadMore result.
     */
    int mPageIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_music_lib, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCountTv = view.findViewById(R.id.count);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter = new MusicsAdapter());
        // The footer view gets the text shown once all tracks have loaded. Auto load-more fires
        // loadMore when the list scrolls to its end.
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("乐曲已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        // Lets load-more run even when page 1 does not fill the screen. A short first page still
        // triggers a request for page 2.
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        mStatusView = view.findViewById(R.id.status_view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //添加监听
        MusicPlayer2.getInstance(getActivity()).addCallback(this);
        // The player callback is registered before the requests start, so play events that arrive
        // while loading still redraw the list.
        request();
        requestCount();
    }

    /**
     * Takes element 1 of the parsed play-count array as the recently played count. The label is
     * made visible at once and filled in on the main thread when the result arrives.
     */
    private void requestCount() {
        mCountTv.setVisibility(View.VISIBLE);
        getCompositeDisposable().add(RetrofitManager.getApi(UserApi.class).getMyMusicPlayCounts().subscribeOn(Schedulers.newThread()).map(MResponse::getRawData)
                .map(UserJson::parserMusicPlayCounts).map(integers -> integers[1]).observeOn(AndroidSchedulers.mainThread()).subscribe(integer -> {
                    // For example, 7 gives "最近播放(7)", while 0 or a negative value leaves the plain
                    // label without a number.
                    if (integer > 0) {
                        mCountTv.setText(String.format("最近播放(%s)", integer + ""));
                    } else {
                        mCountTv.setText("最近播放");
                    }
                }));
    }


    /**
     * Nulls the field even after disposing, so a later call finds nothing left to cancel.
     */
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    /**
     * Loads page 1 from scratch. Any pending page request is cancelled first, and the status view
     * shows loading until the result or an error arrives.
     */
    private void request() {
        stopRequest();
        mStatusView.showLoading();
        mPageIndex = 1;
        Map<String, String> map = new HashMap<>();
        map.put("current", String.valueOf(mPageIndex));
        map.put("size", "20");
        RetrofitManager.getApi(UserApi.class).getNearPlayMusicList(map).subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData).map(MusicLibJson::parserMoreMusicList)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<List<MusicEntity>>(getActivity()) {
            @Override
            public void onSubscribe(Disposable d) {
                // Stores the subscription so that a later request, loadMore or stopRequest can
                // cancel it.
                mDisposable = d;
            }

            @Override
            public void onNext(List<MusicEntity> lists) {
                // The request is finished at this point, so the field is cleared and no longer
                // points at a completed subscription.
                stopRequest();

                // Replaces every row, including rows added by earlier loadMore calls, because page
                // 1 is the new start.
                mAdapter.setNewInstance(lists);
                if (Helper.SetUtil.isListValid(lists)) {
                    mStatusView.dis();
                    mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                    mAdapter.getLoadMoreModule().loadMoreComplete();
                } else {
                    // With no rows, the empty state offers a tap that returns to tab 2 of the home
                    // screen.
                    mStatusView.showEmpty("还没有喜欢的乐曲,去逛逛吧>", v -> HomeActivity.backHomeToTab(getActivity(), 2));
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                stopRequest();
                // A failed first page swaps the list for a failure view whose tap runs request
                // again.
                mStatusView.showFail(v -> request());
            }
        });
    }

    /**
     * Asks for the page after mPageIndex and appends it. It cancels any list request still
     * running, including a first-page request.
     */
    private void loadMore() {
        stopRequest();
        Map<String, String> map = new HashMap<>();
        // After page 1, mPageIndex is 1, so this asks for current=2. A non-empty result moves
        // mPageIndex to 2, and the next call asks for 3.
        map.put("current", String.valueOf(mPageIndex + 1));
        map.put("size", "20");
        RetrofitManager.getApi(UserApi.class).getNearPlayMusicList(map).subscribeOn(Schedulers.newThread())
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
                    // The page index is advanced only when rows arrive, so an empty or failed page
                    // is asked for again by the same number.
                    mPageIndex++;
                    mAdapter.addData(lists);
                    mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                    mAdapter.getLoadMoreModule().loadMoreComplete();
                } else {
                    mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                    // An empty page marks the end, and the footer then shows its all-loaded text.
                    mAdapter.getLoadMoreModule().loadMoreEnd();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                stopRequest();
                // A load-more failure keeps the rows already shown and hides the status view. Only
                // the footer switches to its failed state.
                mStatusView.dis();

                mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                mAdapter.getLoadMoreModule().loadMoreFail();
            }
        });
    }


    /**
     * Every playback callback except onPlayProgress redraws the whole list, so each row's convert
     * checks isPlaying again. The null check covers events that arrive before onViewCreated
     * creates the adapter.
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
    public void onDestroyView() {
        // The callback is removed with the view, to match the registration made once the view and
        // activity exist.
        super.onDestroyView();
        //移除监听
        MusicPlayer2.getInstance(getActivity()).removeCallback(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows because playback may have changed while the fragment was not resumed,
        // and hands the current activity to the player.
        mAdapter.notifyDataSetChanged();
        MusicPlayer2.getInstance(getContext()).setmContext(getActivity());
    }

    /**
     * Binds a track's title, author and playing state into each row. A tap opens the detail screen
     * with the whole loaded list.
     */
    private class MusicsAdapter extends BaseQuickAdapter<MusicEntity, XBaseViewHolder> implements LoadMoreModule {
        public MusicsAdapter() {
            super(R.layout.item_my_music_lib_detail_list);
        }

        @Override
        protected void convert(XBaseViewHolder helper, MusicEntity item) {
            helper.setText(R.id.name, Helper.StrUtil.getSaleString(item.getTitle()));
            helper.setText(R.id.desc, Helper.StrUtil.getSaleString(item.getAuthorName()));
            VoicePlayingIcon playerStart = helper.getView(R.id.player_start);
            ImageView playerBtn = helper.getView(R.id.player_btn);
            // A row counts as playing only when the singleton player reports this item as playing.
            // That row gets the animated icon and the alternate button image, and every other row
            // has the animation stopped and hidden.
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
                // The whole loaded list and the tapped position are placed in the static
                // MusicConstant.intentData before the detail activity starts.
                MusicConstant.intentData = new MusicDetailIntentData(getData()
                        , helper.getAdapterPosition1());
                startActivity(MusicDetailNewActivity.getIntent(getActivity()));
            });
            // Only the first row, at adapter position 0, gets a 20 dp top padding. Every row gets
            // a 16 dp bottom padding.
            int margin = helper.getAdapterPosition1() == 0 ? PixelUtil.dp2px(getActivity(), 20) : 0;
            helper.itemView().setPadding(0, margin, 0, PixelUtil.dp2px(getActivity(), 16));
        }
    }
}
