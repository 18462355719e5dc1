/*
 * Displays a paged list of course orders fetched through UserApi.getCourseOrderList, twenty per
 * page. request loads page 1 and moves the StatusView between its loading, empty and failure
 * views. loadMore is fired by the adapter's load-more module at the list end; it asks for the page
 * after mPageIndex and appends it. Both calls keep their subscription in the one mDisposable
 * field, so starting either cancels whatever request is still pending, and onDestroy cancels the
 * last one.
 */
package com.brinenix.hf.cet.activity.ordersfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musichall.CourseEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicHallJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.StatusView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseOrderListFragment extends BaseFragment {
    /**
     * Last page whose rows are in the adapter. request resets it to 1, and it rises only after
     * loadMore appends a non-empty page, so a failed or empty load-more asks for the same page
     * again.
     */
    int mPageIndex;
    CourseOrdersAdapter mAdapter;
    /**
     * Subscription of the single request in flight, shared by request and loadMore; null when
     * nothing is pending.
     */
    Disposable mDisposable;
    StatusView mStatusView;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_order_list ,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter = new CourseOrdersAdapter());
        // Auto load-more fires when the list end comes into view, and the not-full-page flag lets
        // it fire even when page 1 does not fill the screen.
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("课程订单已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        mStatusView = view.findViewById(R.id.status_view);
        // mStatusView has to be assigned before this call, because request shows the loading view
        // at once.
        request();
    }


    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed())
            mDisposable.dispose();
        mDisposable = null;
    }

    /**
     * Reloads from page 1 and replaces all rows; the failure view also uses it as its retry
     * action.
     */
    private void request() {
        stopRequest();
        mStatusView.showLoading();
        mPageIndex = 1;
        Map<String, String> params = new HashMap<>();
        params.put("current", String.valueOf(mPageIndex));
        params.put("size", "20");
        // The request runs on a new thread, and the raw data is parsed into CourseEntity objects
        // there. Results arrive on the main thread, so the adapter and status view are only
        // touched from the UI thread.
        RetrofitManager.getApi(UserApi.class)
                .getCourseOrderList(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserCourseOrderList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<CourseEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<CourseEntity> entities) {
                        stopRequest();
                        // Rows are replaced before the check, so an empty result also clears rows
                        // left from an earlier load.
                        mAdapter.setNewInstance(entities);
                        if (Helper.SetUtil.isListValid(entities)) {
                            mStatusView.dis();
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else
                            mStatusView.showEmpty("暂无数据订单");

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        mStatusView.showFail(view-> {
                            request();
                        });
                    }
                });
    }

    /**
     * Fetches the next page for the footer; stopRequest first cancels any refresh still in flight,
     * so the two never both deliver.
     */
    private void loadMore() {
        stopRequest();
        Map<String, String> params = new HashMap<>();
        // With mPageIndex at 1 after the first load, this asks for page 2; the index itself is
        // left alone until the page arrives.
        params.put("current", String.valueOf(mPageIndex+1));
        params.put("size", "20");
        RetrofitManager.getApi(UserApi.class)
                .getCourseOrderList(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserCourseOrderList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<CourseEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<CourseEntity> entities) {
                        stopRequest();
                        // A result that isListValid rejects ends paging: the footer shows its end
                        // text and mPageIndex keeps its value.
                        if (!Helper.SetUtil.isListValid(entities)) {
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                            return;
                        }
                        // Example: mPageIndex is 1 and page 2 arrives with rows, so the index
                        // becomes 2 and the next loadMore asks for page 3.
                        mPageIndex++;
                        mAdapter.addData(entities);
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // loadMoreFail reports the failure in the footer and keeps the rows
                        // already shown, while the status view is dismissed rather than switched
                        // to failure.
                        mStatusView.dis();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();

                    }
                });
    }

    /**
     * Cancels any pending request so that no callback reaches the adapter or status view after
     * destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRequest();
    }

    private class CourseOrdersAdapter extends BaseQuickAdapter<CourseEntity, XBaseViewHolder> implements LoadMoreModule {
        public CourseOrdersAdapter() {
            super(R.layout.item_order);
        }

        @Override
        protected void convert(XBaseViewHolder holder, CourseEntity item) {
            // Each row loads the master's cover into head and the course cover into icon; the
            // master_name view receives the creation time.
            Glide.with(CourseOrderListFragment.this.getActivity())
                    .load(item.getMaster().getCover())
                    .into((ImageView) holder.getView(R.id.head));
            holder.setText(R.id.nick, Helper.StrUtil.getSaleString(item.getMaster().getName()));

            Glide.with(CourseOrderListFragment.this.getActivity())
                    .load(item.getCover())
                    .into((ImageView) holder.getView(R.id.icon));
            holder.setText(R.id.course_name, Helper.StrUtil.getSaleString(item.getName()));
            holder.setText(R.id.master_name, Helper.StrUtil.getSaleString(item.getCreateTime()));
            holder.setText(R.id.price, Helper.StrUtil.getAmount(item.getSalePrice()));
        }
    }
}
