/*
 * Shows a music library tab as a three-column grid of piece collections, fetched 20 per page, with
 * load-more at the end of the list. request loads page 1 and replaces the list. loadMore asks for
 * the page after mPageIndex and appends the results, advancing the index only when a page comes
 * back non-empty. Both store their subscription in mDisposable, so starting either cancels the
 * other, and tapping a cell opens that collection's detail.
 */
package com.brinenix.hf.cet.activity.homefragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.MusicLibDetailActivity;
import com.brinenix.hf.cet.helper.Helper.SetUtil;
import com.brinenix.hf.cet.helper.Helper.StrUtil;
import com.brinenix.hf.cet.helper.audio.MusicPlayer2;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiclib.MusicLibEntity;
import com.brinenix.hf.cet.model.musiclib.MusicLibTabItemEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicLibApi;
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
 * <p>
 * 乐库 - 乐库频道界面 - 模式2
 */
public class MusicLibChannelFragment2 extends BaseFragment {
    StatusView mStatusView;
    MusicLibsAdapter mAdapter;
    Disposable mDisposable;
    /**
     * Last page loaded successfully; request sets it to 1 and loadMore raises it only after a
     * non-empty page.
     */
    int mPageIndex;
    /**
     * Tab being shown, read from the arguments in onActivityCreated; its id is the plateId of
     * every page request.
     */
    MusicLibTabItemEntity mTabItemData;
    
    public static MusicLibChannelFragment2 newInstance(MusicLibTabItemEntity itemData) {
        MusicLibChannelFragment2 fragment = new MusicLibChannelFragment2();
        Bundle args = new Bundle();
        args.putParcelable("t_extra_data", itemData);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_lib_channel2, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.addItemDecoration(new RvGridDivider(0, 10));
        recyclerView.setAdapter(mAdapter = new MusicLibsAdapter());
        // The load-more footer carries the text shown once paging ends. Auto-load fires as the
        // list end comes into view, even when the first page does not fill the screen.
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("乐曲集已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        mStatusView = view.findViewById(R.id.status_view);
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTabItemData = args.getParcelable("t_extra_data");
        }
        request();
    }
    
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("t_extra_data", mTabItemData);
    }
    
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }
    
    /**
     * Full reload: cancels any page request, shows the loading view and asks for page 1 again.
     */
    private void request() {
        stopRequest();
        mStatusView.showLoading();
        mPageIndex = 1;
        Map<String, String> params = new HashMap<>();
        // current is the 1-based page number and size the page length; loadMore sends the same
        // size so the pages line up.
        params.put("current", String.valueOf(mPageIndex));
        params.put("plateId", StrUtil.getSaleString(mTabItemData.getId()));
        params.put("size", "20");//默认每页数据量
        RetrofitManager.getApi(MusicLibApi.class)
                .getMoreMusicLibList(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)//乐库集数据
                .map(MusicLibJson::parserMoreMusicLibList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicLibEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }
    
                    @Override
                    public void onNext(List<MusicLibEntity> list) {
                        stopRequest();
                        // The list is replaced even when empty; load-more is switched on here only
                        // for a non-empty first page, and the empty case shows the empty view
                        // instead.
                        mAdapter.setNewInstance(list);
                        if (SetUtil.isListValid(list)) {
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
                        // A failed first page shows a retry that reruns the full request.
                        mStatusView.showFail(v -> request());
                    }
                });
    }
    
    /**
     * Asks for mPageIndex + 1 without changing the index first, so a failed page is asked for
     * again on retry. After page 1 it asks for 2; on success the index becomes 2 and the next call
     * asks for 3.
     */
    private void loadMore() {
        stopRequest();
        Map<String, String> params = new HashMap<>();
        params.put("current", String.valueOf(mPageIndex + 1));
        params.put("plateId", StrUtil.getSaleString(mTabItemData.getId()));
        params.put("size", "20");
        RetrofitManager.getApi(MusicLibApi.class)
                .getMoreMusicLibList(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)//乐库集数据
                .map(MusicLibJson::parserMoreMusicLibList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicLibEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }
    
                    @Override
                    public void onNext(List<MusicLibEntity> list) {
                        stopRequest();
                        if (SetUtil.isListValid(list)) {
                            mPageIndex += 1;
                            mAdapter.addData(list);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            // An empty page ends paging: loadMoreEnd shows the all-loaded footer
                            // and the index stays where it was.
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }
    
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // A failed extra page keeps the loaded cells, calls mStatusView.dis() and
                        // marks load-more as failed so the footer can retry.
                        mStatusView.dis();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels whichever page request is running.
        stopRequest();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // On every resume the grid rebinds all cells, and MusicPlayer2 gets this activity through
        // setmContext.
        mAdapter.notifyDataSetChanged();
        MusicPlayer2.getInstance(getContext()).setmContext(getActivity());
    }
    
    /**
     * Implementing LoadMoreModule is what gives this adapter the getLoadMoreModule() used in
     * onViewCreated and the callbacks.
     */
    private class MusicLibsAdapter extends BaseQuickAdapter<MusicLibEntity, XBaseViewHolder> implements LoadMoreModule {
        public MusicLibsAdapter() {
            super(R.layout.item_music_lib_item2);
        }
        
        @Override
        protected void convert(XBaseViewHolder helper, MusicLibEntity item) {
            Glide.with(MusicLibChannelFragment2.this.getActivity())
                    .load(item.getCover())
                    .into((ImageView) helper.getView(R.id.icon));
            helper.setText(R.id.name, StrUtil.getSaleString(item.getName()));
            helper.itemView().setOnClickListener(v -> startActivity(MusicLibDetailActivity.getIntent(getActivity(), item)));
        }
    }
}
