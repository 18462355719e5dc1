/*
 * Shows a two-column grid of hot works with a header of hot artists, filled by one request chain
 * that fetches the works, shows them, and then fetches the artists for the header. Each chain
 * stores its subscription in mRequestDisposable from onSubscribe. stopRequest disposes and clears
 * that field, so isRequesting tells whether a chain is live, and request always cancels the
 * previous chain before starting. The first load, pull-to-refresh and onResume all go through
 * request. They pass true only when the adapter holds no valid data, and that flag decides whether
 * the full-screen loading and failure views are used.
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
import com.brinenix.hf.cet.activity.LoginActivity;
import com.brinenix.hf.cet.activity.WorkDetailActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiccircle.MemberEntity;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicCircleApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicCircleJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.StatusView;
import com.brinenix.hf.cet.view.musiccircle.MusicCircleHotHeadView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MusicCircleHotFragment extends BaseFragment implements IMusicCircleSubBase {
    SmartRefreshLayout mRefreshLayout;
    MusicCircleHotHeadView mHeadView;
    HotWorksAdapter mAdapter;
    StatusView mStatusView;
    /**
     * Subscription of the active request chain; non-null and not disposed means a load is in
     * flight. stopRequest clears it after success, after failure and on destroy.
     */
    Disposable mRequestDisposable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_circle_hot, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(getActivity()));
        // A refresh shows the full-screen loading view only when the grid has no valid data;
        // otherwise the current items stay visible while the header spinner runs.
        mRefreshLayout.setOnRefreshListener(refreshLayout -> request(!isAdapterDataValid()));
        mRefreshLayout.setEnableLoadMore(false);
        mAdapter = new HotWorksAdapter();
        // The artist header is added to the adapter so it scrolls with the grid, and mHeadView
        // keeps a reference for setData in onNext.
        mAdapter.addHeaderView(mHeadView = new MusicCircleHotHeadView(getActivity()));
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("作品已全部加载"));
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        // This listener makes no request. With valid data it marks the end, which shows the
        // all-loaded footer set above; otherwise it only completes the load-more state.
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(() -> {
            if (Helper.SetUtil.isListValid(mAdapter.getData())) {
                mAdapter.getLoadMoreModule().loadMoreEnd();
            } else {
                mAdapter.getLoadMoreModule().loadMoreComplete();
            }
        });
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Two columns; the parity-based margins in convert assume this count.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(mAdapter);
        mStatusView = view.findViewById(R.id.status_view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load, with the loading view. While this chain is live, onResume sees isRequesting
        // and does not start another one.
        request(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume unless a chain is still running, so coming back to this screen
        // refreshes both the works and the artists.
        if (!isRequesting()) {
            request(!isAdapterDataValid());
        }
    }

    private boolean isRequesting() {
        return mRequestDisposable != null && !mRequestDisposable.isDisposed();
    }

    /**
     * Can be called with nothing pending: it disposes only a live subscription and always leaves
     * the field null, so isRequesting then returns false.
     */
    private void stopRequest() {
        if (mRequestDisposable != null && !mRequestDisposable.isDisposed()) {
            mRequestDisposable.dispose();
        }
        mRequestDisposable = null;
    }

    private void request(boolean isLoading) {
        // Cancels any earlier chain so that two responses never race to fill the adapter and the
        // header.
        stopRequest();
        if (isLoading) {
            mStatusView.showLoading("加载中");
        }
        // The two requests run in sequence. Works are fetched and parsed on a new thread and
        // handed to the adapter on the main thread. The artist request then runs on another new
        // thread, and its parsed list reaches onNext on the main thread.
        RetrofitManager.getApi(MusicCircleApi.class)
                .getHotWorks()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserHotWorks)
                .observeOn(AndroidSchedulers.mainThread())
                .map(workEntityList -> {
                    // Works are shown as soon as they arrive, so if the artist request fails, the
                    // grid still holds the new works.
                    mAdapter.setNewInstance(workEntityList);
                    return workEntityList;
                })
                .observeOn(Schedulers.newThread())
                .flatMap(workEntityList -> RetrofitManager.getApi(MusicCircleApi.class)
                        .getHotArtists())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserHotArtists)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MemberEntity>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        mRequestDisposable = d;
                    }

                    @Override
                    public void onNext(List<MemberEntity> memberEntityList) {
                        // The chain yields a single list, so the subscription is disposed here to
                        // clear mRequestDisposable and let a resume or refresh start a new
                        // request.
                        stopRequest();
                        // Re-enables pull-to-refresh, which onError turns off when a load with no
                        // data fails.
                        mRefreshLayout.setEnableRefresh(true);
                        mRefreshLayout.finishRefresh();
                        mHeadView.setData(memberEntityList);
                        // The empty view appears only when neither list passes isListValid. For
                        // example, no works but three artists still dismisses the status view, so
                        // the header stays visible.
                        if (!Helper.SetUtil.isListValid(mAdapter.getData())
                                && !Helper.SetUtil.isListValid(memberEntityList)) {
                            mStatusView.showEmpty();
                        } else {
                            mStatusView.dis();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // isLoading true means there was no content to fall back on. In that case
                        // refresh is disabled and the failure view offers a retry that reloads
                        // with the loading view. Otherwise the previous content stays and only the
                        // spinner is finished.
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
        // Disposing here keeps callbacks from touching the views after the fragment is destroyed.
        stopRequest();
    }

    /**
     * Binds each work to a grid cell and opens its detail screen on tap, or starts the login flow
     * when CetApp reports no valid user. Implementing LoadMoreModule is what lets
     * getLoadMoreModule be used in onViewCreated.
     */
    private class HotWorksAdapter extends BaseQuickAdapter<WorkEntity, XBaseViewHolder> implements LoadMoreModule {

        HotWorksAdapter() {
            super(R.layout.item_music_circle_hot_work);
        }

        @Override
        protected void convert(XBaseViewHolder holder, WorkEntity workEntity) {
            Glide.with(getActivity()).load(workEntity.getCover())
                    .into((ImageView) holder.getView(R.id.icon));
            holder.setText(R.id.desc, Helper.StrUtil.getSaleString(workEntity.getTitle(), "  "));
            Glide.with(getActivity())
                    .load(workEntity.getMember().getAvatar())
                    .placeholder(R.drawable.image_holder_gray)
                    .error(R.drawable.image_holder_gray)
                    .into((ImageView) holder.getView(R.id.head_img));
            holder.setVisible(R.id.midi, workEntity.isMidi());
            holder.setText(R.id.nick_name, Helper.StrUtil.getSaleString(workEntity.getMember().getNickName()));
            // The play count goes through formatCounts and is followed by a plays label.
            holder.setText(R.id.count, String.format("%s次播放", Helper.StrUtil.formatCounts(workEntity.getPlayNum())));
            holder.itemView().setOnClickListener(v -> {
                // Without a valid user the tap starts login instead of opening the work, and the
                // login subscription is added to the fragment's composite disposable.
                if (!CetApp.isUserValid()) {
                    getCompositeDisposable().add(LoginActivity.login(getActivity()).subscribe());
                    return;
                }
                startActivity(WorkDetailActivity.getIntent(getActivity(), workEntity));
            });
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView().getLayoutParams();
            // Cells get mirrored margins by the parity of getAdapterPosition1: an odd value gets
            // 16dp left and 5dp right, an even value 5dp left and 16dp right. When the left cell
            // of a row has the odd value, the pair leaves a 10dp gap between them and 16dp at both
            // outer edges.
            if (holder.getAdapterPosition1() % 2 == 1) {
                layoutParams.leftMargin = PixelUtil.dp2px(getActivity(), 16);
                layoutParams.rightMargin = PixelUtil.dp2px(getActivity(), 5);
            } else {
                layoutParams.leftMargin = PixelUtil.dp2px(getActivity(), 5);
                layoutParams.rightMargin = PixelUtil.dp2px(getActivity(), 16);
            }
            // Setting the params back is what applies the changed margins.
            holder.itemView().setLayoutParams(layoutParams);
        }
    }
}
