/*
 * Shows one work's introduction: a header view filled from the work passed in the arguments,
 * followed by a list of the same member's other works. onViewCreated builds the adapter and header
 * first. onActivityCreated then reads the work, fills the header and starts two requests: one
 * refreshes follow state, follower count and play count, and the other loads the member's works in
 * pages of 100. Each request keeps its Disposable in a field, and a non-null, undisposed field
 * means that request is in flight. requestRefresh in onResume checks these fields so it does not
 * restart a running request, and onDestroy disposes both.
 */
package com.brinenix.hf.cet.activity.workfragment;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.brinenix.hf.cet.activity.WorkDetailActivity;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicCircleApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicCircleJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.musiccircle.WorkDetailHeadView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkIntroductionFragment extends BaseFragment {

    /**
     * Subscription of the current member-works request; the first-page and load-more requests
     * share it, so starting one cancels the other.
     */
    Disposable mDisposable;
    /**
     * Subscription of the work-detail request, null when none is running.
     */
    Disposable mDetailDisposable;
    RecyclerView mRecyclerView;
    WorksAdapter mAdapter;
    /**
     * Last page of member works applied to the list; reset to 1 by requestMemberWorks and advanced
     * only when a load-more page brings items.
     */
    int mPageIndex;

    WorkDetailHeadView mHeadView;

    /**
     * Work being shown; its member id selects the list to load, and its own id is removed from
     * each page.
     */
    WorkEntity mWork;


    public WorkIntroductionFragment() {
    }

    /**
     * Stores the work under the same key that onActivityCreated reads and onSaveInstanceState
     * writes.
     */
    public static WorkIntroductionFragment newInstance(WorkEntity work) {
        WorkIntroductionFragment fragment = new WorkIntroductionFragment();
        Bundle args = new Bundle();
        args.putParcelable("t_extra_data", work);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_work_introduction, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header is added before the adapter is attached so it sits above the rows; load-more
        // is set to trigger automatically, even when the first page does not fill the screen.
        mAdapter = new WorksAdapter();
        mHeadView = new WorkDetailHeadView(getActivity());
        mAdapter.addHeaderView(mHeadView);
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("作品已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mHeadView already exists here because onViewCreated runs before onActivityCreated.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mWork = bundle.getParcelable("t_extra_data");
        }

        // This cast needs the hosting activity to be a BaseActivity.
        mHeadView.setData((BaseActivity) getActivity(), mWork);

        requestDetail();

        requestMemberWorks();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only the requests that are not in flight, so coming back to the fragment
        // refreshes the counts and the first page without cancelling a running request.
        requestRefresh();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves mWork, including any counts copied in by the detail request, under the argument
        // key.
        outState.putParcelable("t_extra_data", mWork);
    }

    /**
     * Clears the field after disposing so requestRefresh sees no detail request in flight.
     */
    private void stopRequestDetail() {
        if (null != mDetailDisposable && !mDetailDisposable.isDisposed()) {
            mDetailDisposable.dispose();
        }
        mDetailDisposable = null;
    }

    /**
     * Fetches the work's detail off the main thread and copies only follow state, follower count
     * and play count into mWork and the header; other fields of the fetched work are not used.
     */
    private void requestDetail() {
        stopRequestDetail();

        RetrofitManager.getApi(MusicCircleApi.class)
                .getWorkDetail(Helper.StrUtil.getSaleString(mWork.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserWorkDetail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<WorkEntity>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so stopRequestDetail and requestRefresh can see the running
                        // request.
                        mDetailDisposable = d;
                    }

                    @Override
                    public void onNext(WorkEntity workEntity) {
                        // Clearing the field marks the request done, so a later requestRefresh can
                        // start a new one.
                        stopRequestDetail();
                        mWork.getMember().setIfGz(workEntity.getMember().isIfGz());
                        mWork.getMember().setFsNum(workEntity.getMember().getFsNum());
                        mWork.setPlayNum(workEntity.getPlayNum());

                        mHeadView.setAttention(workEntity.getMember().isIfGz());
                        mHeadView.setFsNum(workEntity.getMember().getFsNum());
                        // mWork's play count was updated just above, before the header is
                        // refreshed.
                        mHeadView.setPlayNum();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // With the field cleared, the next onResume retries the detail request.
                        stopRequestDetail();
                    }
                });
    }

    /**
     * True while a member-works request, first page or load-more, is subscribed and not disposed.
     */
    private boolean isRequesting() {
        return null != mDisposable && !mDisposable.isDisposed();
    }

    private void stopRequest() {
        if (isRequesting()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    private void requestRefresh() {
        if (null == mDetailDisposable || mDetailDisposable.isDisposed()) {
            requestDetail();
        }
        if (!isRequesting()) {
            requestMemberWorks();
        }
    }

    /**
     * Loads page 1 with 100 items per page and replaces the whole list; any running member-works
     * request, including a load-more, is cancelled first and the page index is reset.
     */
    private void requestMemberWorks() {
        stopRequest();
        mPageIndex = 1;

        Map<String, String> param = new HashMap<>();
        param.put("current", String.valueOf(mPageIndex));
        param.put("memberId", Helper.StrUtil.getSaleString(mWork.getMember().getId()));
        param.put("size", "100");

        RetrofitManager.getApi(MusicCircleApi.class)
                .getMemberWorks(param)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserMemberWorks)
                // Drop the work currently shown from the member's list
                .map(workEntityList -> {
                    // Removes only the first entry whose id equals the shown work's id, and does
                    // nothing if the list is empty or mWork has no id; for example, ids [a, b, c]
                    // with shown work b gives [a, c].
                    if (Helper.SetUtil.isListValid(workEntityList)
                            && null != mWork && !TextUtils.isEmpty(mWork.getId())) {
                        int pos = -1;
                        for (int i = 0, size = workEntityList.size(); i < size; i++) {
                            WorkEntity entity = workEntityList.get(i);
                            if (mWork.getId().equals(entity.getId())) {
                                pos = i;
                                break;
                            }
                        }
                        if (pos >= 0) {
                            workEntityList.remove(pos);
                        }
                    }
                    return workEntityList;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<WorkEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<WorkEntity> workEntityList) {
                        stopRequest();
                        // The header's section for other works is shown only when the filtered
                        // page has entries.
                        mHeadView.setOtherHeadVisible(Helper.SetUtil.isListValid(workEntityList));
                        mAdapter.setNewInstance(workEntityList);
                        // Load-more is re-enabled and marked complete, so reaching the end of the
                        // list asks for page mPageIndex + 1.
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                    }
                });
    }

    /**
     * Called by the adapter's load-more listener and requests the page after mPageIndex; a running
     * first-page request is cancelled because both use mDisposable.
     */
    private void loadMore() {
        stopRequest();

        Map<String, String> param = new HashMap<>();
        param.put("current", String.valueOf(mPageIndex + 1));
        param.put("memberId", Helper.StrUtil.getSaleString(mWork.getMember().getId()));
        param.put("size", "100");

        RetrofitManager.getApi(MusicCircleApi.class)
                .getMemberWorks(param)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserMemberWorks)
                // Drop the work currently shown from the member's list
                .map(workEntityList -> {
                    if (Helper.SetUtil.isListValid(workEntityList)
                            && null != mWork && !TextUtils.isEmpty(mWork.getId())) {
                        int pos = -1;
                        for (int i = 0, size = workEntityList.size(); i < size; i++) {
                            WorkEntity entity = workEntityList.get(i);
                            if (mWork.getId().equals(entity.getId())) {
                                pos = i;
                                break;
                            }
                        }
                        if (pos >= 0) {
                            workEntityList.remove(pos);
                        }
                    }
                    return workEntityList;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<WorkEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<WorkEntity> workEntityList) {
                        stopRequest();
                        // A non-empty page advances the index and appends its items; for example,
                        // page 2 arriving after page 1 sets mPageIndex to 2. An empty page leaves
                        // the index unchanged and ends load-more, which shows the end-of-list
                        // view. A page that held only the shown work is empty after filtering and
                        // also ends load-more.
                        if (Helper.SetUtil.isListValid(workEntityList)) {
                            mPageIndex++;
                            mAdapter.addData(workEntityList);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // mPageIndex is not advanced on failure, so a retry asks for the same
                        // page.
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both requests are disposed so their callbacks cannot reach the header or adapter after
        // the fragment is destroyed.
        stopRequestDetail();
        stopRequest();
    }

    /**
     * Row adapter for the member's works; implementing LoadMoreModule provides the
     * getLoadMoreModule calls used above.
     */
    private class WorksAdapter extends BaseQuickAdapter<WorkEntity, XBaseViewHolder> implements LoadMoreModule {
        public WorksAdapter() {
            super(R.layout.item_work_introduction_item);
        }

        @Override
        protected void convert(XBaseViewHolder holder, WorkEntity item) {
            // Each row shows the cover, title, formatted play count and creation time; tapping a
            // row opens that work's detail screen.
            Glide.with(getActivity()).load(item.getCover()).into((ImageView) holder.getView(R.id.icon));
            holder.setText(R.id.course_name, Helper.StrUtil.getSaleString(item.getTitle()));
            holder.setText(R.id.count, String.format("%s次播放", Helper.StrUtil.formatCounts(item.getPlayNum())));
            holder.setText(R.id.master_name, Helper.StrUtil.getSaleString(item.getCreateTime()));

            holder.itemView().setOnClickListener(v -> {
                startActivity(WorkDetailActivity.getIntent(getActivity(), item));
            });
        }
    }
}
