/*
 * Displays a paged list of music orders from UserApi.getMusicOrderList, twenty per page, parsed
 * into MusicPlatePayEntity rows. request loads page 1 and drives the StatusView through its
 * loading, empty and failure views. loadMore, triggered by the adapter's footer at the list end,
 * fetches the page after mPageIndex and appends it. One mDisposable field holds the pending
 * subscription, so each new call cancels the previous one, and onDestroy cancels the last.
 */
package com.brinenix.hf.cet.activity.ordersfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiclib.MusicPlatePayEntity;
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

public class MusicOrderListFragment extends BaseFragment {
    /**
     * Highest page appended so far. request sets it to 1, and only a non-empty load-more page
     * raises it.
     */
    int mPageIndex;
    MusicOrdersAdapter mAdapter;
    Disposable mDisposable;
    StatusView mStatusView;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the same layout as the course order list; it provides the recycler_view and
        // status_view ids looked up below.
        return inflater.inflate(R.layout.fragment_course_order_list ,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter = new MusicOrdersAdapter());
        // The footer text appears once loadMoreEnd is called. The not-full-page flag still lets
        // load-more fire when page 1 does not fill the screen.
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("音乐订单已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        mStatusView = view.findViewById(R.id.status_view);
        request();
    }


    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed())
            mDisposable.dispose();
        mDisposable = null;
    }

    private void request() {
        stopRequest();
        mStatusView.showLoading();
        // Paging restarts here, so a retry after failure or a fresh load discards whatever
        // loadMore had reached.
        mPageIndex = 1;
        Map<String, String> params = new HashMap<>();
        params.put("current", String.valueOf(mPageIndex));
        params.put("size", "20");
        // Parsing runs off the main thread, and results are handed back on the main thread before
        // the adapter is touched.
        RetrofitManager.getApi(UserApi.class)
                .getMusicOrderList(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserMusicOrderList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicPlatePayEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<MusicPlatePayEntity> entities) {
                        stopRequest();
                        // Rows are replaced before the check, so an empty first page leaves the
                        // list cleared under the empty view.
                        mAdapter.setNewInstance(entities);
                        if (Helper.SetUtil.isListValid(entities)) {
                            mStatusView.dis();
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else
                            mStatusView.showEmpty("暂无音乐订单");

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // Retrying from the failure view reruns the whole first-page load.
                        mStatusView.showFail(view-> {
                            request();
                        });
                    }
                });
    }

    private void loadMore() {
        stopRequest();
        Map<String, String> params = new HashMap<>();
        // Example: after the first load mPageIndex is 1, so this requests page 2 without changing
        // the index yet.
        params.put("current", String.valueOf(mPageIndex+1));
        params.put("size", "20");
        RetrofitManager.getApi(UserApi.class)
                .getMusicOrderList(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserMusicOrderList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicPlatePayEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<MusicPlatePayEntity> entities) {
                        stopRequest();
                        // An empty page ends paging: loadMoreEnd switches the footer to its end
                        // text, and the index is left unchanged.
                        if (!Helper.SetUtil.isListValid(entities)) {
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                            return;
                        }
                        // The index advances only here, after rows actually arrived, so the next
                        // call asks for the following page.
                        mPageIndex++;
                        mAdapter.addData(entities);
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // A load-more failure is reported in the footer through loadMoreFail, and
                        // the rows already loaded stay visible.
                        mStatusView.dis();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();

                    }
                });
    }

    /**
     * Disposing here stops a late response from updating views after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRequest();
    }

    private class MusicOrdersAdapter extends BaseQuickAdapter<MusicPlatePayEntity, XBaseViewHolder> implements LoadMoreModule {
        public MusicOrdersAdapter() {
            super(R.layout.item_music_order);
        }

        @Override
        protected void convert(XBaseViewHolder holder, MusicPlatePayEntity item) {
            holder.setText(R.id.course_name, Helper.StrUtil.getSaleString(item.getName()));
            holder.setText(R.id.price, Helper.StrUtil.getAmount(item.getSalePrice()));
            holder.setText(R.id.master_name, Helper.StrUtil.getSaleString(item.getCreateTime()));
        }
    }
}
