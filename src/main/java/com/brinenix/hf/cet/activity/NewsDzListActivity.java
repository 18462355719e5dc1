/*
 * Shows a paged list of NewsDz entries from NewsApi.dzList, 20 per page, with a StatusView
 * covering the loading, empty and failure states. onCreate sets up the adapter's load-more module
 * and calls request, which resets to page 1 and replaces the whole list. Reaching the end of the
 * list calls loadMore, which asks for page mPageIndex + 1 and appends the result. request and
 * loadMore share the single mDisposable slot, so starting either one cancels any page request
 * still in flight. When the first page comes back non-empty, readAllDz sends a separate call held
 * by the base class's composite disposable.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.news.NewsDz;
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

public class NewsDzListActivity extends BaseActivity {

    /**
     * Adapter that also provides the load-more module configured in onCreate.
     */
    DzsAdapter mAdapter;
    /**
     * Subscription of the page request now running, set in onSubscribe and cleared by stopRequest;
     * request and loadMore both write it, so only one page request is alive at a time.
     */
    Disposable mDisposable;
    StatusView mStatusView;
    /**
     * Last page that came back with data; set to 1 by request and raised only by a non-empty
     * loadMore, so an empty or failed load asks for the same page again.
     */
    int mPageIndex;

    public static Intent getIntent(Context context) {
        return new Intent(context, NewsDzListActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"),
                112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_dz_list);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter = new DzsAdapter());
        // Auto load-more, together with loading when the list doesn't fill the screen, means a
        // short first page still triggers loadMore, which then ends the list on the empty reply.
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("点赞已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        mStatusView = findViewById(R.id.status_view);

        // The first load can only start here, after mStatusView is bound, because request shows
        // the loading state on it straight away.
        request();
    }

    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        // Nulling the field afterwards lets the null check tell "no request" apart from a finished
        // one.
        mDisposable = null;
    }

    private void request() {
        // Cancels any loadMore still running so its late result can't be appended to the fresh
        // first page.
        stopRequest();
        mStatusView.showLoading();
        // Resetting here makes the next loadMore ask for page 2.
        mPageIndex = 1;
        Map<String, String> map = new HashMap<>();
        map.put("current", String.valueOf(mPageIndex));
        map.put("size", "20");
        // The call runs on a new thread, and the payload is unwrapped and parsed there; only the
        // parsed list comes back on the main thread, where the adapter and views are touched.
        RetrofitManager.getApi(NewsApi.class).dzList(map).subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(NewsJson::parserDz)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<NewsDz>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<NewsDz> dzs) {
                        // The list is taken as the call's single result, so the subscription is
                        // dropped as soon as it arrives.
                        stopRequest();
                        // Replaces the rows even when the list is empty, so a retry never leaves
                        // old rows behind the empty view.
                        mAdapter.setNewInstance(dzs);
                        if (Helper.SetUtil.isListValid(dzs)) {
                            mStatusView.dis();
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                            // Read-marking is sent only when there is at least one entry; an empty
                            // first page sends nothing.
                            readAllDz();
                        } else {
                            mStatusView.showEmpty("暂无点赞");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // The failure view's retry runs request again, starting over at page 1.
                        mStatusView.showFail((v)-> request());
                    }
                });
    }

    private void loadMore() {
        stopRequest();
        Map<String, String> map = new HashMap<>();
        // Example: after the first page mPageIndex is 1, so this asks for current=2; mPageIndex
        // becomes 2 only if that page returns entries.
        map.put("current", String.valueOf(mPageIndex + 1));
        map.put("size", "20");
        RetrofitManager.getApi(NewsApi.class).dzList(map).subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(NewsJson::parserDz)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<NewsDz>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<NewsDz> dzs) {
                        stopRequest();
                        if (Helper.SetUtil.isListValid(dzs)) {
                            mPageIndex++;
                            mAdapter.addData(dzs);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            // An empty page is treated as the end of the data: the footer shows
                            // its end text and no more automatic loads are started.
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // Hides the status overlay so rows already loaded stay visible; the
                        // footer's failure state lets the user retry the same page.
                        mStatusView.dis();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    private class DzsAdapter extends BaseQuickAdapter<NewsDz, XBaseViewHolder>
            implements LoadMoreModule {

        public DzsAdapter() {
            super(R.layout.item_news_dz);
        }

        @Override
        protected void convert(XBaseViewHolder holder, NewsDz entity) {
            // Joins the nickname as plain text with two spans colored #BFBFBF, a fixed phrase and
            // the entry's getLbText, and renders the result as HTML in the name view.
            String msg = String.format("%s%s%s",
                    entity.getNickName(),
                    Helper.HtmlUtil.makeHtmlText("点赞了你的", "#BFBFBF"),
                    Helper.HtmlUtil.makeHtmlText(entity.getLbText(),  "#BFBFBF"));
            Helper.HtmlUtil.fromHtml(holder.getView(R.id.name), msg);
            Glide.with(getActivity()).load(entity.getAvatar())
                    .into((ImageView) holder.getView(R.id.icon));
            Glide.with(getActivity()).load(entity.getCover())
                    .into((ImageView) holder.getView(R.id.cover));
            holder.setText(R.id.time, Helper.StrUtil.getSaleString(entity.getCreateTime()));
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView()
                    .getLayoutParams();
            // Only the first row gets a 6 dp top margin; the explicit 0 for every other position
            // matters because a recycled view keeps the margin of the row it showed before.
            layoutParams.topMargin = holder.getAdapterPosition1() == 0 ? PixelUtil.dp2px(getContext(), 6) : 0;
            holder.itemView().setLayoutParams(layoutParams);
        }
    }

    private void readAllDz() {
        // Its result is ignored; the subscription goes into the base class's composite disposable,
        // not mDisposable, so stopRequest and later page loads don't cancel it.
        getCompositeDisposable().add(RetrofitManager.getApi(NewsApi.class).readAlDz()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any page request still running so its callbacks don't touch views after the
        // activity is destroyed.
        stopRequest();
    }
}
