/*
 * Shows a paged list of musics for one plate id and keeps each row's playing indicator in step
 * with the shared MusicPlayer2. onCreate builds the adapter and its load-more footer, reads the
 * plate id, calls request() for page 1 and registers as a player callback. After that, loadMore()
 * fetches the following pages on demand. request() and loadMore() share mDisposable, so starting
 * either one cancels whichever call is still running. Player events redraw all rows, and convert()
 * asks the player which entity is playing. Tapping a row hands the full list and that row's
 * position to the detail screen.
 */
package com.brinenix.hf.cet.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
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
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicLibJson;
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

public class MusicListActivity extends BaseActivity implements MusicPlayer2.OnPlayCallback {

    MusicsAdapter mAdapter;
    StatusView mStatusView;
    /**
     * Handle of the one network call in flight, whether request() or loadMore() started it; it is
     * null when no call is running.
     */
    Disposable mDisposable;
    /**
     * The last page that came back non-empty. request() resets it to 1, and loadMore() asks for
     * the page after it.
     */
    int mPageIndex;
    String mPlateId;

    /**
     * The plate id travels under the "t_extra_data" key, the same key that onCreate and
     * onSaveInstanceState read and write.
     */
    public static Intent getIntent(Context ctx, String plateId) {
        Intent intent = new Intent(ctx, MusicListActivity.class);
        intent.putExtra("t_extra_data", plateId);
        return intent;
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_list);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter = new MusicsAdapter());
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("乐曲已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        // With auto load on and not-full-page loading enabled, load more can also start when page
        // 1 fills less than the screen.
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        mStatusView = findViewById(R.id.status_view);
        // After a restart the id comes back from the saved bundle, so onSaveInstanceState must
        // keep writing it under the same key.
        mPlateId = savedInstanceState == null ? getIntent().getStringExtra("t_extra_data") : savedInstanceState.getString("t_extra_data");
        request();

        // Paired with removeCallback in onDestroy, so this screen receives player events only
        // while it exists.
        MusicPlayer2.getInstance(this).addCallback(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("t_extra_data", mPlateId);
    }

    /**
     * Disposes the running call if there is one, and always clears the handle; with nothing
     * running it only sets the field to null.
     */
    @SuppressLint("CheckResult")
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    @SuppressLint("CheckResult")
    private void request() {
        // Cancels any load-more call still running, so a late page cannot be appended to the fresh
        // list.
        stopRequest();
        mStatusView.showLoading();
        mPageIndex = 1;
        Map<String, String> map = new HashMap<>();
        map.put("current", String.valueOf(mPageIndex));
        map.put("plateId", Helper.StrUtil.getSaleString(mPlateId));
        // Pages hold 20 entries, and loadMore() sends the same size so the page numbers line up.
        map.put("size", "20");

        RetrofitManager.getApi(MusicLibApi.class).getMoreMusicList(map)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserMoreMusicList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicEntity>>(this) {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<MusicEntity> musicEntities) {
                        // The single result has arrived, so the handle is cleared.
                        stopRequest();
                        // setNewInstance replaces the whole list, so a retry after a failure
                        // starts again from page 1 alone.
                        mAdapter.setNewInstance(musicEntities);
                        if (Helper.SetUtil.isListValid(musicEntities)) {
                            mStatusView.dis();
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            // For an empty or invalid list, load-more is not re-enabled here, and
                            // the status view keeps showing its empty message.
                            mStatusView.showEmpty("暂无乐曲");
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        stopRequest();
                        // The retry button runs request() again from page 1.
                        mStatusView.showFail(v -> request());
                    }
                });
    }

    @SuppressLint("CheckResult")
    private void loadMore() {
        // Cancels any earlier call, including a full request(), before asking for the next page.
        stopRequest();

        Map<String, String> map = new HashMap<>();
        // Asks for mPageIndex + 1 without changing mPageIndex, which moves only on a non-empty
        // result. For example, after page 1 this asks for 2; if page 2 fails or is empty, the next
        // attempt asks for 2 again.
        map.put("current", String.valueOf(mPageIndex + 1));
        map.put("plateId", Helper.StrUtil.getSaleString(mPlateId));
        map.put("size", "20");

        RetrofitManager.getApi(MusicLibApi.class).getMoreMusicList(map)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserMoreMusicList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicEntity>>(this) {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<MusicEntity> musicEntities) {
                        stopRequest();
                        if (Helper.SetUtil.isListValid(musicEntities)) {
                            mPageIndex += 1;
                            mAdapter.addData(musicEntities);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            // An empty page ends paging, and the footer switches to its end state.
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        stopRequest();
                        // Hides the status view so a failed next page shows only the footer's fail
                        // state, while the rows already loaded stay in the list.
                        mStatusView.dis();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    @Override
    public void onPlayStart(boolean from) {
        // Redraws every row so that convert() moves the playing indicator to whatever the player
        // now reports.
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

    /**
     * Empty, so progress ticks cause no redraw.
     */
    @Override
    public void onPlayProgress(long currentTime, long totalTime) {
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
        // Cancels any page request still in flight before the screen goes away.
        stopRequest();
        MusicPlayer2.getInstance(this).removeCallback(this);
    }

    private class MusicsAdapter extends BaseQuickAdapter<MusicEntity, XBaseViewHolder> implements LoadMoreModule {

        /**
         * Colours for the row number: index 0 for rows 4 and up, and indices 1 to 3 for the first
         * three rows.
         */
        private String[] colors = {"#818181", "#FFAD00", "#A0A5B6", "#FA7F53"};

        public MusicsAdapter() {
            super(R.layout.item_music_item);
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void convert(XBaseViewHolder helper, MusicEntity item) {
            Glide.with(getActivity()).load(item.getCover()).into((ImageView) helper.getView(R.id.icon));

            // One-based row number, with a leading zero below 10. Position 0 gives "01." in
            // colors[1], and position 11 gives "12." in colors[0].
            int adapterPosition = helper.getAdapterPosition1() + 1;
            String num = (adapterPosition > 9 ? "" : "0") + adapterPosition +".";

            String defColor = colors[0];
            if (adapterPosition <= 3) {
                defColor = colors[adapterPosition];
            }

            helper.setText(R.id.num, num);
            helper.setTextColor(R.id.num, Color.parseColor(defColor));
            helper.setText(R.id.name, Helper.StrUtil.getSaleString(item.getTitle()));
            helper.setText(R.id.desc, Helper.StrUtil.getSaleString(item.getAuthorName()));

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) helper.getView(R.id.icon).getLayoutParams();
            layoutParams.width = 17;
            helper.getView(R.id.icon).setLayoutParams(layoutParams);
            helper.getView(R.id.icon).setVisibility(View.INVISIBLE);

            VoicePlayingIcon startView = helper.getView(R.id.player_start);
            ImageView playBtn = helper.getView(R.id.player_btn);

            // Rows are rebound on every player event, so the indicator is started or stopped here
            // on each bind rather than kept per row.
            if (MusicPlayer2.getInstance(getContext()).isPlaying(item)) {
                startView.setVisibility(View.VISIBLE);
                startView.start();
                playBtn.setImageResource(R.drawable.icon_player_resume_new);
            } else {
                startView.stop();
                startView.setVisibility(View.GONE);
                playBtn.setImageResource(R.drawable.icon_music_flag);
            }

            ViewKt.setOnDelayClickListener(helper.itemView(), 500, v -> {
                // The detail screen receives the list and position through the static
                // MusicConstant.intentData, since the intent built on the next line carries no
                // data. The position is read at click time, not bind time.
                MusicConstant.intentData = new MusicDetailIntentData(getData(), helper.getAdapterPosition1());
                startActivity(MusicDetailNewActivity.getIntent(getActivity()));
            });

            // Only the first row gets top padding and a top margin. Other rows set both back to 0
            // because recycled views may still carry the first row's values.
            int topMargin = helper.getAdapterPosition1() == 0 ? PixelUtil.dp2px(getActivity(), 20) : 0;

            helper.itemView().setPadding(0, topMargin, PixelUtil.dp2px(getActivity(), 10), PixelUtil.dp2px(getActivity(), 14));
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) helper.itemView().getLayoutParams();
            params.topMargin = helper.getAdapterPosition1() == 0 ? PixelUtil.dp2px(getContext(), 8): 0;
            helper.itemView().setLayoutParams(params);
        }
    }
}
