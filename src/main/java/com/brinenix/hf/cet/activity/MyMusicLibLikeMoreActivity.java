/*
 * Shows the user's liked music collections in a three-column grid, fetched 20 at a time from
 * UserApi.getMyLikeMusicLib. onCreate sets up the adapter's load-more module and calls request(),
 * which resets to page 1 and replaces the list. Scrolling near the end calls loadMore(), which
 * asks for the next page and appends it. Both share mDisposable and each begins with
 * stopRequest(), so starting one cancels a fetch still running. Responses are parsed off the main
 * thread and applied on it, and onDestroy cancels any pending fetch.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musiclib.MusicLibEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicLibJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.StatusView;
import com.brinenix.hf.cet.view.recyler.RvGridDivider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: 喜欢
 */
public class MyMusicLibLikeMoreActivity extends BaseActivity {

    /**
     * Last page loaded with items; request() sets it to 1 and loadMore() advances it only when a
     * page comes back with items.
     */
    int mPageIndex;
    /**
     * The one fetch in flight, either the first page or a following page, kept so stopRequest()
     * can cancel it.
     */
    Disposable mDisposable;
    MusicLibsAdapter mAdapter;
    StatusView mStatusView;

    /**
     * Builds the launch intent; the screen reads no extras.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, MyMusicLibLikeMoreActivity.class);
    }

    @Override
    protected void setStatusBar() {
        // White status bar in colour mode; the other arguments are passed to StatusBarHelper as
        // they are.
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_music_lib_like_more);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new RvGridDivider(0, 10));
        recyclerView.setAdapter(mAdapter = new MusicLibsAdapter());
        // The footer text appears once loadMoreEnd() marks the last page. Auto load-more fetches
        // as the list nears its end, and allowing it on a page that is not full lets a short first
        // page still trigger the next fetch.
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("乐曲集已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        mStatusView = findViewById(R.id.status_view);
        request();
    }

    /**
     * Cancels the running fetch if there is one, then clears the field so no finished stream is
     * kept; with nothing pending the call does nothing.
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
        // A reload always starts from page 1 and drops any paging progress.
        mPageIndex = 1;
        Map<String, String> params4 = new HashMap<>();
        params4.put("current", String.valueOf(mPageIndex));
        params4.put("size", "20");
        RetrofitManager.getApi(UserApi.class)
                .getMyLikeMusicLib(params4)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserMoreMusicLibList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicLibEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so a later stopRequest() or onDestroy can cancel this fetch.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<MusicLibEntity> list) {
                        // The result has arrived, so the subscription is released before the UI
                        // changes.
                        stopRequest();
                        // Replaces the whole list rather than appending, so a retry after a
                        // failure does not duplicate items.
                        mAdapter.setNewInstance(list);
                        // With items, dis() is called on the status view and paging is re-armed;
                        // otherwise the empty-state message is shown and load-more is not
                        // re-enabled.
                        if (Helper.SetUtil.isListValid(list)) {
                            mStatusView.dis();
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mStatusView.showEmpty("暂无乐曲集");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // The failure view's retry reruns the full first-page load.
                        mStatusView.showFail(v -> {
                            request();
                        });
                    }
                });
    }

    private void loadMore() {
        stopRequest();
        Map<String, String> params4 = new HashMap<>();
        // Asks for the page after the last one loaded; e.g. after the first page mPageIndex is 1,
        // so this requests page 2, and on success mPageIndex becomes 2.
        params4.put("current", String.valueOf(mPageIndex + 1));
        params4.put("size", "20");
        RetrofitManager.getApi(UserApi.class)
                .getMyLikeMusicLib(params4)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserMoreMusicLibList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicLibEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<MusicLibEntity> list) {
                        stopRequest();
                        if (Helper.SetUtil.isListValid(list)) {
                            // The index moves only on a page with items, so a failed or empty
                            // fetch leaves it alone and the next attempt asks for the same page.
                            mPageIndex++;
                            mAdapter.addData(list);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            // An empty page is taken as the end of the list: the footer switches
                            // to its all-loaded text and no more fetches are triggered.
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // Unlike a first-page failure, the loaded items stay on screen and only
                        // the footer is put into its failed state.
                        mStatusView.dis();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending fetch so its callbacks do not touch views after the activity is gone.
        stopRequest();
    }

    /**
     * Binds each collection to a grid cell; implementing LoadMoreModule is what enables the
     * getLoadMoreModule() calls in onCreate.
     */
    private class MusicLibsAdapter extends BaseQuickAdapter<MusicLibEntity, XBaseViewHolder>
            implements LoadMoreModule {

        public MusicLibsAdapter() {
            super(R.layout.item_music_lib_item);
        }

        @Override
        protected void convert(XBaseViewHolder holder, MusicLibEntity entity) {
            // The cover loads asynchronously through Glide into the icon view, the name passes
            // through Helper.StrUtil.getSaleString, and tapping the cell opens
            // MusicLibDetailActivity for that collection.
            Glide.with(getActivity()).load(entity.getCover()).into((ImageView) holder.getView(R.id.icon));
            holder.setText(R.id.name, Helper.StrUtil.getSaleString(entity.getName()));
            holder.itemView().setOnClickListener(v -> {
                startActivity(MusicLibDetailActivity.getIntent(getActivity(), entity));
            });
        }
    }
}
