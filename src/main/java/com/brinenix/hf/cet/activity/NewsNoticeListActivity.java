/*
 * Shows a paged list of NewsNotice entries from NewsApi.noticeList, 20 per page, with a StatusView
 * for the loading, empty and failure states. request loads page 1 and replaces the list, and the
 * load-more module calls loadMore near the end of the list to fetch page mPageIndex + 1 and append
 * it. Both methods keep their subscription in the shared mDisposable, so a new page request
 * cancels the previous one. A non-empty first page also triggers readAll, a separate readAllNotice
 * call whose subscription the base class's composite disposable holds.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.news.NewsNotice;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.NewsApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.NewsJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.StatusView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsNoticeListActivity extends BaseActivity {
    NoticesAdapter mAdapter;
    /**
     * Only one page request is tracked at a time: each new request or loadMore disposes the
     * previous one through stopRequest before subscribing.
     */
    Disposable mDisposable;
    StatusView mStatusView;
    /**
     * Number of the last page that returned notices; a load-more that is empty or fails leaves it
     * unchanged, so the next attempt asks for the same page.
     */
    int mPageIndex;

    public static Intent getIntent(Context context) {
        return new Intent(context, NewsNoticeListActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"),
                112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_notice_list);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter = new NoticesAdapter());
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("通知已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        // Without this, a first page shorter than the screen would never trigger loadMore, and the
        // end footer would not appear.
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        mStatusView = findViewById(R.id.status_view);

       // Called once the views are bound, since request shows the loading state on mStatusView
       // right away.
       request();
    }

    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    private void request() {
        // Dropping any running loadMore first keeps its result from landing on top of the reloaded
        // first page.
        stopRequest();
        mStatusView.showLoading();
        // Starting over at 1 means the next loadMore asks for page 2.
        mPageIndex = 1;
        Map<String, String> map = new HashMap<>();
        map.put("current", String.valueOf(mPageIndex));
        map.put("size", "20");
        // Network call and parsing both run on a new thread; the parsed list is handed to the main
        // thread before the adapter is touched.
        RetrofitManager.getApi(NewsApi.class).noticeList(map).subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(NewsJson::parserNoticeList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<NewsNotice>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<NewsNotice> notices) {
                        // The first emission is treated as the whole result, so the subscription
                        // is dropped right away.
                        stopRequest();
                        // Set even for an empty list so a reload clears earlier rows before the
                        // empty view is shown.
                        mAdapter.setNewInstance(notices);
                        if (Helper.SetUtil.isListValid(notices)) {
                            mStatusView.dis();
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                            // Marks notices as read only when the page had at least one entry.
                            readAll();
                        } else {
                            mStatusView.showEmpty("暂无通知");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // Retry from the failure view calls request again and restarts from page
                        // 1.
                        mStatusView.showFail((v)-> request());
                    }
                });
    }

    private void loadMore() {
        stopRequest();
        Map<String, String> map = new HashMap<>();
        // Example: with mPageIndex at 3 this asks for current=4; mPageIndex becomes 4 only if that
        // page holds notices.
        map.put("current", String.valueOf(mPageIndex + 1));
        map.put("size", "20");
        RetrofitManager.getApi(NewsApi.class).noticeList(map).subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(NewsJson::parserNoticeList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<NewsNotice>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<NewsNotice> notices) {
                        stopRequest();
                        if (Helper.SetUtil.isListValid(notices)) {
                            mPageIndex++;
                            mAdapter.addData(notices);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            // An empty reply ends paging: the footer switches to its end text and
                            // stops loading automatically.
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // Clears the overlay so the loaded rows stay visible, while the footer's
                        // fail state offers another try at the same page.
                        mStatusView.dis();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    /**
     * Static, so it holds no reference to the activity; it binds one notice row and provides
     * load-more through LoadMoreModule.
     */
    private static class NoticesAdapter extends BaseQuickAdapter<NewsNotice, XBaseViewHolder>
        implements LoadMoreModule{

        public NoticesAdapter() {
            super(R.layout.item_news_notice);
        }

        @Override
        protected void convert(XBaseViewHolder holder, NewsNotice entity) {
            holder.setText(R.id.time, Helper.StrUtil.getSaleString(entity.getCreateTime()));
            holder.setText(R.id.title, Helper.StrUtil.getSaleString(entity.getTitle()));
            // Each "#" in the notice body becomes a line break, so one body string can span
            // several lines in the desc view.
            holder.setText(R.id.desc, Helper.StrUtil.getSaleString(entity.getSub()).replace("#", "\n"));
        }
    }

    private void readAll() {
        // Its result is ignored, and the subscription goes into the base class's composite
        // disposable, so stopRequest does not cancel it.
        getCompositeDisposable().add(RetrofitManager.getApi(NewsApi.class).readAllNotice()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending page request so its callbacks don't reach views after destruction.
        stopRequest();
    }
}
