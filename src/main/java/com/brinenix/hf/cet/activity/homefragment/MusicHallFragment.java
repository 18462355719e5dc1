/*
 * Shows the music hall screen: a banner header above a grid of hot masters, three columns wide on
 * large screens and two otherwise. request runs one chain that loads banners for location "1" into
 * the header and then fetches the hot master list into the grid. It keeps the live subscription in
 * mDisposable, so stopRequest can cancel it and isRequesting can report it. The first load,
 * pull-to-refresh and every resume without a live request go through request. request shows the
 * full-screen loading and failure views only when the grid has no valid data.
 */
package com.brinenix.hf.cet.activity.homefragment;

import android.content.Intent;
import android.content.res.Configuration;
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
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.LoginActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.h5.MasterHomeActivity;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musichall.MasterEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicHallJson;
import com.brinenix.hf.cet.view.StatusView;
import com.brinenix.hf.cet.view.musichall.MusicHallHeadView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicHallFragment extends BaseFragment implements IHomeBaseFragment {
    SmartRefreshLayout mRefreshLayout;
    CoursesAdapter mAdapter;
    MusicHallHeadView mHeadView;
    Disposable mDisposable;
    StatusView mStatusView;

    /**
     * Cached screen-size result for isPad: -1 means not computed yet, 1 means large or bigger, 0
     * means smaller.
     */
    private int isPad = -1;

    @Override
    public void onFragmentSelected(String currentTag) {
        // Switches to the light status bar every time the host reports this fragment as selected.
        StatusBarHelper.setLightStatusBar(getActivity(), true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_hall, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(getActivity()));
        // A refresh shows the loading view only when the grid is empty; otherwise just the header
        // spinner runs.
        mRefreshLayout.setOnRefreshListener(refreshLayout -> request(!isAdapterDataValid()));
        mRefreshLayout.setEnableLoadMore(false);
        mStatusView = view.findViewById(R.id.status_view);

        mHeadView = new MusicHallHeadView(getActivity());
        // The header is given the fragment's lifecycle before it is added as the adapter's header.
        mHeadView.init(getLifecycle());
        mAdapter = new CoursesAdapter();
        mAdapter.addHeaderView(mHeadView);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // The column count is fixed when the view is created; isPad caches its answer, so it is
        // measured only once per fragment instance.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), isPad() ? 3 : 2));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load, with the full-screen loading view.
        request(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume unless the chain from the first load or from a refresh is still
        // live.
        if (!isRequesting()) {
            request(!isAdapterDataValid());
        }
    }

    private boolean isRequesting() {
        return mDisposable != null && !mDisposable.isDisposed();
    }

    private void stopRequest() {
        // Disposes only a live subscription, then always clears the field so isRequesting turns
        // false.
        if (isRequesting()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    private void request(boolean isLoading) {
        stopRequest();
        if (isLoading) {
            mStatusView.showLoading();
        }
        // The banner request carries a single parameter, location set to "1", in a map built fresh
        // for each call.
        Map<String, String> params = new HashMap<>();
        params.put("location", "1");
        RetrofitManager.getApi(MusicHallApi.class)
                .getBannerList(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserBannerList)
                .observeOn(AndroidSchedulers.mainThread())
                .map(list -> {
                    // Banners reach the header on the main thread before the master request
                    // starts, so they stay shown even if that second request fails.
                    mHeadView.refreshData(list);
                    return list;
                }).observeOn(Schedulers.newThread())
                .flatMap(list -> RetrofitManager.getApi(MusicHallApi.class).getMemberHotList())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserMasterHotList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MasterEntity>>(getActivity()) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<MasterEntity> list) {
                        // The chain emits one list; disposing here clears mDisposable so later
                        // resumes and refreshes can request again.
                        stopRequest();
                        mRefreshLayout.setEnableRefresh(true);
                        mRefreshLayout.finishRefresh();
                        mAdapter.setNewInstance(list);
                        // Emptiness depends only on the master list, so banners already in the
                        // header do not keep the empty view away.
                        if (Helper.SetUtil.isListValid(list)) {
                            mStatusView.dis();
                        } else {
                            mStatusView.showEmpty();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // With no data to keep, refresh is disabled and the failure view retries
                        // with a full loading pass. Otherwise the existing cards stay and only the
                        // spinner stops.
                        if (isLoading) {
                            mRefreshLayout.setEnableRefresh(false);
                            mRefreshLayout.finishRefresh();
                            mStatusView.showFail(v -> request(true));
                        } else {
                            mRefreshLayout.setEnableRefresh(true);
                            mRefreshLayout.finishRefresh();
                        }
                    }
                });
    }

    public boolean isAdapterDataValid() {
        return mAdapter != null && Helper.SetUtil.isListValid(mAdapter.getData());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any live chain so that no callback reaches destroyed views.
        stopRequest();
    }

    /**
     * Binds each master to a card with its cover, name and a follow count. A tap opens the
     * master's home page, or starts the login flow when CetApp reports no valid user.
     */
    private class CoursesAdapter extends BaseQuickAdapter<MasterEntity, XBaseViewHolder> {

        public CoursesAdapter() {
            super(R.layout.item_music_hall_course_new);
        }

        @Override
        protected void convert(XBaseViewHolder holder, MasterEntity courseEntity) {
            Glide.with(getActivity()).load(courseEntity.getCover())
                    .into((ImageView) holder.getView(R.id.icon));
            holder.setText(R.id.nick_name, Helper.StrUtil.getSaleString(courseEntity.getName()));
            // The follow count is shown raw after a follow label, with no count formatting.
            holder.setText(R.id.tv_follow, "关注:" + courseEntity.getFsNum());

            holder.itemView().setOnClickListener(v -> {
                if (!CetApp.isUserValid()) {
                    getCompositeDisposable().add(LoginActivity.login(getActivity()).subscribe());
                    return;
                }
                Intent intent = new Intent(getActivity(), MasterHomeActivity.class);
                // The master's id travels to MasterHomeActivity as the "masterId" extra.
                intent.putExtra("masterId", courseEntity.getId());
                startActivity(intent);
            });
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView().getLayoutParams();
            holder.itemView().setLayoutParams(layoutParams);
        }
    }

    /**
     * Computed once: the screen-layout size bits are compared with SCREENLAYOUT_SIZE_LARGE. Large
     * and xlarge screens (values 3 and 4) count as pads, while small and normal screens (1 and 2)
     * do not.
     */
    public boolean isPad() {
        if (isPad == -1) {
            if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)) {
                isPad = 1;
            } else {
                isPad = 0;
            }
        }
        return isPad == 1;
    }
}
