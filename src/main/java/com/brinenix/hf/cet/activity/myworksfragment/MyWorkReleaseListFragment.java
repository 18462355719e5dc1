/*
 * Shows the user's released works as a paged list filtered by the approval status picked in a
 * header view, and lets each row be liked, shared, edited or deleted. request() loads page 1 and
 * replaces the rows, and loadMore() appends the next page. Both store their subscription in
 * mDisposable, so starting either one cancels whichever list load is still running. Likes and
 * deletes share mOtherDisposable and the loading dialog instead. A successful delete, a header
 * status change and a WorkReleaseEvent all reload the list from page 1.
 */
package com.brinenix.hf.cet.activity.myworksfragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.WorkDetailActivity;
import com.brinenix.hf.cet.activity.WorkReleaseActivity;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.dialog.MsgDialog;
import com.brinenix.hf.cet.event.work.WorkReleaseEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicCircleApi;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicCircleJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.StatusView;
import com.brinenix.hf.cet.view.my.MyWokReleaseHeadView;
import com.online.ysej.wxapi.social.ShareDialog;
import com.online.ysej.wxapi.social.WxSocialHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyWorkReleaseListFragment extends BaseFragment {
    /**
     * Subscription of the list load in flight, first page or next page. It is shared so a fresh
     * request() cancels a pending loadMore() and the reverse, and a late page is never appended to
     * a list that was just replaced.
     */
    Disposable mDisposable;
    /**
     * Last page loaded without error. request() resets it to 1, and loadMore() raises it only when
     * a page comes back non-empty. After page 1 and two good loadMore calls it is 3, so the next
     * call asks for current=4.
     */
    int mPageIndex;
    WorksAdapter mAdapter;
    StatusView mStatusView;
    MyWokReleaseHeadView mHeadView;

    /**
     * The type is kept in the arguments under "t_extra_data" and handed to the header's init() in
     * onViewCreated.
     */
    public static MyWorkReleaseListFragment newInstance(int type) {
        MyWorkReleaseListFragment fragment = new MyWorkReleaseListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("t_extra_data", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_work_release, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to 1 only when there are no arguments. A bundle without the key makes getInt
        // return 0.
        int type = 1;

        Bundle bundle = getArguments();

        if (bundle != null) {
            type = bundle.getInt("t_extra_data");
        }

        mHeadView = new MyWokReleaseHeadView(getActivity());
        mHeadView.init(type);
        // Any status change in the header starts over from page 1 with the new applyStatus.
        mHeadView.setOnStatusChangeCallback(status -> request());

        mAdapter = new WorksAdapter();
        mAdapter.addHeaderView(mHeadView);
        // The footer text appears when loadMoreEnd() is called. Auto-load triggers loadMore when
        // the last row is reached, even if page 1 does not fill the screen.
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("作品已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);
        // Zero durations and no change animations make notifyItemChanged after a like, and page
        // inserts, redraw rows in place without animating.
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        mStatusView = view.findViewById(R.id.status_view);
        // Must run after mHeadView and mStatusView are set, because request() reads the header
        // status and shows the loading state.
        request();
    }

    /**
     * Can be called with nothing pending. The field is nulled either way, so the next request
     * starts clean.
     */
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    @SuppressLint("CheckResult")
    private void request() {
        // Cancels a pending loadMore first, otherwise its page could land after the new page 1 and
        // be appended to it.
        stopRequest();
        mStatusView.showLoading();
        mPageIndex = 1;

        Map<String, String> map = new HashMap<>();
        map.put("current", String.valueOf(mPageIndex));
        // Both request() and loadMore() ask for pages of 20. applyStatus comes from the header, so
        // the list always matches the status currently shown.
        map.put("size", "20");
        map.put("status","2");
        map.put("applyStatus",String.valueOf(mHeadView.getStatus()));
        // The network call runs on a new thread, the raw data is parsed into WorkEntity objects
        // there, and only the list reaches the main thread.
        RetrofitManager.getApi(UserApi.class)
                .getMyWorks(map)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserSearchWorks)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<WorkEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Kept so stopRequest(), onDestroy() or a newer load can cancel this one.
                        mDisposable = disposable;
                    }

                    @Override
                    public void onNext(List<WorkEntity> data) {
                        // The response is a single list, so the reference is released as soon as
                        // it arrives.
                        stopRequest();
                        // All rows are replaced, including with an empty list, which is why the
                        // empty state is shown in the else branch.
                        mAdapter.setNewInstance(data);

                        if (Helper.SetUtil.isListValid(data)) {
                            mStatusView.dis();
                            // Load more is re-enabled and marked complete so that scrolling to the
                            // end fetches page 2.
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mStatusView.showEmpty("暂无发布作品");
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        stopRequest();
                        // The fail view's retry button calls request() again from page 1.
                        mStatusView.showFail(v -> request());
                    }
                });
    }

    private void loadMore() {
        stopRequest();

        Map<String, String> map = new HashMap<>();
        // Asks for the page after mPageIndex without changing it yet, so a failed or empty page is
        // asked for again under the same number.
        map.put("current", String.valueOf((mPageIndex + 1)));
        map.put("size", "20");
        map.put("status","2");
        map.put("applyStatus",String.valueOf(mHeadView.getStatus()));
        RetrofitManager.getApi(UserApi.class)
                .getMyWorks(map)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserSearchWorks)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<WorkEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        mDisposable = disposable;
                    }

                    @Override
                    public void onNext(List<WorkEntity> data) {
                        stopRequest();

                        if (Helper.SetUtil.isListValid(data)) {
                            mPageIndex++;
                            mAdapter.addData(data);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }

                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        stopRequest();
                        // A failed next page clears any status overlay and puts the footer into
                        // its fail state. Rows already loaded stay visible.
                        mStatusView.dis();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    /**
     * Subscription of the pending like or delete. It is kept apart from mDisposable so these
     * actions never cancel a list load.
     */
    Disposable mOtherDisposable;

    private void stopOtherRequest() {
        if (mOtherDisposable != null && !mOtherDisposable.isDisposed()) {
            mOtherDisposable.dispose();
        }
        mOtherDisposable = null;
    }

    @SuppressLint("CheckResult")
    public void dzWork(WorkEntity entity, int position) {
        stopOtherRequest();
        // Dismissing the loading dialog cancels the like request.
        LoadingDialog.build(getActivity())
                .show("点赞中", dialog -> stopOtherRequest());

        RetrofitManager
                .getApi(MusicCircleApi.class)
                .toggleDzWork(Helper.StrUtil.getSaleString(entity.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        mOtherDisposable = disposable;
                    }

                    @Override
                    public void onNext(String data) {
                        stopOtherRequest();
                        LoadingDialog.dis();

                        // The server reply body is not read. The new state is taken from the row's
                        // own flag.
                        if (entity.isThumbs()) {
                            entity.setThumbs(false);
                            entity.setThumbsNum(entity.getThumbsNum() - 1);
                        } else {
                            entity.setThumbs(true);
                            entity.setThumbsNum(entity.getThumbsNum() + 1);
                        }

                        mAdapter.notifyItemChanged(position);
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        stopOtherRequest();
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * The share target is chosen by the key the dialog passes back: "wx_circle" posts to moments,
     * and any other key shares to a chat. The work title is the only text sent.
     */
    public void shareWork(WorkEntity work) {
        ShareDialog dialog = new ShareDialog(getActivity());
        dialog.show(social -> {
            // 分享到朋友圈
            boolean isShareMoment = "wx_circle".equals(social);
            WxSocialHelper.getInstance().share(getActivity(),
                    "https://share.example/",
                    Helper.StrUtil.getSaleString(work.getTitle()),
                    "",
                    isShareMoment,
                    null);
        });
    }

    @SuppressLint("CheckResult")
    public void doEdit(WorkEntity entity) {
        startActivity(WorkReleaseActivity.getIntent(getActivity(), entity));
    }

    /**
     * The confirm dialog cannot be dismissed by touching outside or by going back. Only the ok
     * button goes on to requestDel().
     */
    @SuppressLint("CheckResult")
    public void doDel(WorkEntity entity, int position) {
        MsgDialog dialog = new MsgDialog(getActivity());
        dialog.setMsg("确定删除该作品吗?");
        dialog.getMsgView().setGravity(Gravity.CENTER);
        dialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setCancel("取消");
        dialog.setOk("删除");
        dialog.show(new MsgDialog.BtnClickCallBack() {
            @Override
            public void ok() {
                requestDel(entity, position);
            }
        });
    }

    /**
     * Uses the same dialog-dismiss cancellation as dzWork, and stores its subscription in
     * mOtherDisposable.
     */
    private void requestDel(WorkEntity entity, int position) {
        LoadingDialog.build(getActivity())
                .show("正在删除", dialog -> stopOtherRequest());
        RetrofitManager.getApi(UserApi.class)
                .delWork(Helper.StrUtil.getSaleString(entity.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mOtherDisposable = d;
                    }

                    @Override
                    public void onNext(String data) {
                        stopOtherRequest();
                        LoadingDialog.dis();

                        Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();

                        // The position includes the header rows, so the header count is subtracted
                        // to get the data index. For example, with one header, adapter position 3
                        // removes item 2.
                        mAdapter.removeAt(position - mAdapter.getHeaderLayoutCount());

                        // The list is reloaded from page 1 so later pages line up with the server
                        // again; the empty state shows when nothing is left.
                        request();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopOtherRequest();
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * Any WorkReleaseEvent delivered to this fragment reloads page 1 on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WorkReleaseEvent e) {
        request();
    }

    /**
     * Cancels both the list load and any like or delete so no callback touches views after
     * destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRequest();
        stopOtherRequest();
    }

    /**
     * Implementing LoadMoreModule is what makes getLoadMoreModule() available in onViewCreated.
     */
    private class WorksAdapter extends BaseQuickAdapter<WorkEntity, XBaseViewHolder> implements LoadMoreModule {
        public WorksAdapter() {
            super(R.layout.item_my_work_release);
        }

        @Override
        protected void convert(XBaseViewHolder helper, WorkEntity item) {
            // Glide is tied to the host activity for loading the cover.
            Glide.with(getActivity())
                    .load(item.getCover())
                    .into((ImageView) helper.getView(R.id.icon));
            helper.setText(R.id.course_name, Helper.StrUtil.getSaleString(item.getTitle()));
            helper.setText(R.id.time, Helper.StrUtil.getSaleString(item.getCreateTime()));
            helper.setText(R.id.play_num, Helper.StrUtil.formatCounts(item.getPlayNum()));
            helper.setText(R.id.dz_num, Helper.StrUtil.formatCounts(item.getThumbsNum()));
            // Liked rows tint both the count and its left icon blue, and others use grey. Both
            // branches set the color because rows are recycled.
            if (item.isThumbs()) {
                helper.setTextColor(R.id.dz_num, 0xff368bfa);
                Helper.PicUtil.setTexViewLeftTint((TextView) helper.getView(R.id.dz_num),0xff368bfa);
            } else {
                helper.setTextColor(R.id.dz_num, 0xff555555);
                Helper.PicUtil.setTexViewLeftTint((TextView) helper.getView(R.id.dz_num),0xff555555);
            }
            helper.setText(R.id.pl_num, Helper.StrUtil.formatCounts(item.getCommentNum()));

            // Listeners are set again on every bind, so they capture the item currently in this
            // row.
            helper.itemView().setOnClickListener(v -> {
                startActivity(WorkDetailActivity.getIntent(getActivity(), item));
            });

            helper.getView(R.id.dz_num).setOnClickListener(v -> {
                // The position is read at click time, not bind time, so it is still correct after
                // rows above it are removed.
                dzWork(item, helper.getAdapterPosition1());
            });

            helper.getView(R.id.pl_num).setOnClickListener(v -> {
                startActivity(WorkDetailActivity.getIntent(getActivity(), item, 1));
            });

            helper.getView(R.id.edit).setOnClickListener(v -> {
                doEdit(item);
            });

            helper.getView(R.id.del).setOnClickListener(v -> {
                doDel(item, helper.getAdapterPosition1());
            });

            // 状态为拒绝
            if (mHeadView.getStatus() == 2) {
                // 显示拒绝原因
                helper.setGone(R.id.result,false);
                // An empty reason falls back to the default text.
                helper.setText(R.id.result,String.format("拒绝原因:%s", Helper.StrUtil.getSaleString(item.getApprovalDesc(),"暂无")));
                ((TextView)helper.getView(R.id.course_name)).setMaxLines(1);
            } else {
                // Every other status hides the reason and allows two title lines. Both branches
                // set maxLines because recycled rows keep their old settings.
                helper.setGone(R.id.result,true);
                ((TextView)helper.getView(R.id.course_name)).setMaxLines(2);
            }
        }
    }
}
