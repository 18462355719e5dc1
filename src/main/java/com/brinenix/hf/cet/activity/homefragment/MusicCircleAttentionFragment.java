/*
 * Shows a paged list of followed content that mixes works and courses, fetched 20 items per page
 * from the attention list endpoint and drawn by the inner multi-type adapter. Lists load along
 * three paths: request reloads page 1 with an optional loading overlay, requestRefresh reloads
 * page 1 in place when rows are already shown, and loadMore appends the next page. All three share
 * mRequestDisposable, so starting one cancels any other still running. Like toggles use a separate
 * mDzDisposable that allows one toggle at a time and edit the bound entity in place. EventBus
 * handlers either reload the list or bump a single row's comment count.
 */
package com.brinenix.hf.cet.activity.homefragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.LoginActivity;
import com.brinenix.hf.cet.activity.MasterCourseDetailActivity;
import com.brinenix.hf.cet.activity.WorkDetailActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.event.LoginStatusChangeEvent;
import com.brinenix.hf.cet.event.course.CourseCommentCountChangeEvent;
import com.brinenix.hf.cet.event.master.MasterAttentionChangeEvent;
import com.brinenix.hf.cet.event.member.MemberAttentionChangeEvent;
import com.brinenix.hf.cet.event.work.WorkCommentCountChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiccircle.AttentionBase;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.model.musichall.CourseEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicCircleApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicCircleJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.StatusView;
import com.online.ysej.wxapi.social.ShareDialog;
import com.online.ysej.wxapi.social.WxSocialHelper;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * HomeMusiccircle，关注页面
 */

public class MusicCircleAttentionFragment extends BaseFragment implements IMusicCircleSubBase {

    /**
     * Pull-to-refresh container. Its refresh gesture is switched on or off by login state and by
     * request results. Paging is left to the adapter's load-more module.
     */
    SmartRefreshLayout mRefreshLayout;
    /**
     * Overlay for the loading, empty and failure states. dis() hides it once rows are available.
     */
    StatusView mStatusView;
    WorksAdapter mAdapter;

    /**
     * Holds the subscription of whichever list request is running. It is set in onSubscribe and
     * cleared by stopRequest; non-null and not disposed means a request is in flight.
     */
    Disposable mRequestDisposable;
    /**
     * Subscription of the pending like toggle. While it is live, further dzWork or dzCourse calls
     * return without doing anything.
     */
    Disposable mDzDisposable;
    /**
     * Number of the last page merged into the adapter. Full reloads reset it to 1, and it rises by
     * one only when a load-more page returns rows.
     */
    int mPageIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_circle_attention, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(getActivity()));
        // Pull-to-refresh reloads page 1. It shows the loading overlay only when the adapter data
        // fails isAdapterDataValid, so a populated list stays visible during the refresh.
        mRefreshLayout.setOnRefreshListener(refreshLayout -> request(!isAdapterDataValid()));
        // Turns off the layout's own footer loading; paging runs through the adapter's load-more
        // module set up below.
        mRefreshLayout.setEnableLoadMore(false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter = new WorksAdapter());
        // All item animations are zeroed and change animations are turned off. After a like or
        // comment-count change, notifyItemChanged then rebinds the row in place instead of
        // cross-fading it.
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The footer shows this text after loadMoreEnd. Auto load-more calls loadMore when the
        // footer comes into view, even if the first page does not fill the screen.
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("关注已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        mStatusView = view.findViewById(R.id.status_view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Refresh is allowed only for a logged-in user, and only then is the first visible load
        // started.
        mRefreshLayout.setEnableRefresh(CetApp.isUserValid());
        if (CetApp.isUserValid()) {
            request(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume checks the list against the server through requestRefresh. That method
        // returns early for a logged-out user or while a request is in flight.
        requestRefresh();
    }

    @Override
    public void onFragmentSelected(String fragmentTag) {
        // Handles only a logged-out user: refresh is switched off and the login screen opens. A
        // true result re-enables refresh and loads with the overlay. Otherwise the failure view
        // offers a retry that calls this method again and repeats the login flow. The login
        // subscription is added to the base fragment's composite disposable.
        if (!CetApp.isUserValid()) {
            mRefreshLayout.setEnableRefresh(false);
            getCompositeDisposable().add(LoginActivity.login(getActivity())
                    .subscribe(result -> {
                        if (result) {
                            mRefreshLayout.setEnableRefresh(true);
                            request(true);
                        } else {
                            mStatusView.showFail("登录可以查看",v -> onFragmentSelected(null));
                        }
                    }));
        }
    }

    /**
     * True while a list request's subscription is held and not yet disposed.
     */
    private boolean isRequesting() {
        return mRequestDisposable != null && !mRequestDisposable.isDisposed();
    }

    /**
     * Cancels the running list request, if any, and clears the field so isRequesting reports
     * false. It is called before every new list request and again at the start of each request's
     * result handling.
     */
    private void stopRequest() {
        if (isRequesting()) {
            mRequestDisposable.dispose();
        }

        mRequestDisposable = null;
    }

    /**
     * Reloads page 1 without the loading overlay when the adapter data passes isListValid, so the
     * old rows stay in place until the new list replaces them. Otherwise it falls back to
     * request(true). It does nothing for a logged-out user or while any list request, including a
     * load-more, is still running.
     */
    private void requestRefresh() {
        if (!CetApp.isUserValid() || isRequesting()) {
            return;
        }

        stopRequest();

        // current is fixed at 1 and size at 20, the same first page that request asks for.
        if (Helper.SetUtil.isListValid(mAdapter.getData())) {
            Map<String, String> map = new HashMap<>();
            map.put("current", "1");
            map.put("size", "20");

            RetrofitManager.getApi(MusicCircleApi.class)
                    .getAttentionList(map)
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(MusicCircleJson::parserAttentionList2)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<List<AttentionBase>>(){

                        @Override
                        public void onSubscribe(Disposable d) {
                            mRequestDisposable = d;
                        }

                        @Override
                        public void onNext(List<AttentionBase> attentions) {
                            // Clearing the disposable first lets a later requestRefresh or
                            // loadMore start again.
                            stopRequest();

                            mRefreshLayout.setEnableRefresh(true);
                            mRefreshLayout.finishRefresh();

                            // Replacing the data resets paging to page 1, so mPageIndex is set
                            // back to 1 as well.
                            mPageIndex = 1;
                            // Replaces the list rather than merging into it, so rows removed on
                            // the server disappear. A result that fails isListValid shows the
                            // empty state and leaves load-more as it was.
                            mAdapter.setNewInstance(attentions);
                            if (Helper.SetUtil.isListValid(attentions)) {
                                mStatusView.dis();
                                mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                                mAdapter.getLoadMoreModule().loadMoreComplete();
                            } else {
                                mStatusView.showEmpty("暂无关注");
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);

                            // On failure a silent refresh keeps the old rows. Only the overlay is
                            // hidden and the header closed; no retry view appears.
                            stopRequest();

                            mStatusView.dis();
                            mRefreshLayout.setEnableRefresh(true);
                            mRefreshLayout.finishRefresh();
                        }

                    });
        } else {
            request(true);
        }
    }

    /**
     * Loads page 1 and replaces the adapter's data. isVisible decides whether the loading overlay
     * shows first and how a failure is reported. A visible load that fails shows the failure view
     * with a retry and disables pull-to-refresh; a silent one just closes the header. Event
     * handlers pass false; the first load and login changes pass true.
     */
    private void request(boolean isVisible) {
        stopRequest();

        if (isVisible) {
            mStatusView.showLoading();
        }

        // Paging restarts before the call, so a later loadMore asks for page 2 even if this
        // request fails.
        mPageIndex = 1;
        Map<String, String> map = new HashMap<>();
        map.put("current", String.valueOf(mPageIndex));
        map.put("size", "20");

        RetrofitManager.getApi(MusicCircleApi.class)
                .getAttentionList(map)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserAttentionList2)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<AttentionBase>>(){

                    @Override
                    public void onSubscribe(Disposable d) {
                        mRequestDisposable = d;
                    }

                    @Override
                    public void onNext(List<AttentionBase> attentions) {
                        stopRequest();

                        mRefreshLayout.setEnableRefresh(true);
                        mRefreshLayout.finishRefresh();

                        // setNewInstance swaps the whole list. When the result passes isListValid,
                        // load-more is re-armed so the footer can fetch page 2.
                        mAdapter.setNewInstance(attentions);
                        if (Helper.SetUtil.isListValid(attentions)) {
                            mStatusView.dis();
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mStatusView.showEmpty("暂无关注");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        stopRequest();

                        if (isVisible) {
                            mRefreshLayout.setEnableRefresh(false);
                            mRefreshLayout.finishRefresh();

                            // The retry reloads visibly, which shows the loading overlay again.
                            mStatusView.showFail(v -> request(true));
                        } else {
                            mRefreshLayout.setEnableRefresh(true);
                            mRefreshLayout.finishRefresh();
                        }
                    }

                });
    }

    /**
     * Fetches page mPageIndex + 1 and appends it. Example: with mPageIndex at 3 the request asks
     * for current=4. If rows come back, mPageIndex becomes 4 and they are appended; if none come
     * back, the footer shows the end text and mPageIndex stays 3. Starting it cancels any running
     * page-1 request.
     */
    private void loadMore() {
        stopRequest();

        Map<String, String> map = new HashMap<>();
        map.put("current", String.valueOf(mPageIndex + 1));
        map.put("size", "20");

        RetrofitManager.getApi(MusicCircleApi.class)
                .getAttentionList(map)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserAttentionList2)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<AttentionBase>>(){

                    @Override
                    public void onSubscribe(Disposable d) {
                        mRequestDisposable = d;
                    }

                    @Override
                    public void onNext(List<AttentionBase> data) {
                        stopRequest();

                        // A page that fails isListValid is treated as past the last page, so
                        // loadMoreEnd shows the end footer.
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
                    public void onError(Throwable e) {
                        super.onError(e);

                        // A failed page leaves mPageIndex unchanged, so the footer's retry asks
                        // for the same page again.
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }

                });
    }

    /**
     * Opens the share dialog and passes the work title to the WeChat helper, with a fixed link and
     * an empty description. The boolean argument is true only when the chosen type is "wx_circle".
     */
    public void shareWork(final WorkEntity work) {
        new ShareDialog(getActivity()).show(shareType -> {
            boolean isWeChat = "wx_circle".equals(shareType);
            WxSocialHelper.getInstance().share(getActivity(), "https://share.example/",
                    Helper.StrUtil.getSaleString(work.getTitle()),
                    "", isWeChat, null);
        });
    }

    /**
     * Cancels any pending like toggle and clears the field, which allows the next toggle.
     */
    private void stopDz() {
        if (mDzDisposable != null && !mDzDisposable.isDisposed()) {
            mDzDisposable.dispose();
        }

        mDzDisposable = null;
    }

    /**
     * Sends a like toggle for the work. On success it flips the local liked flag and moves the
     * count by one; a liked work with 5 likes becomes unliked with 4. The row is redrawn at
     * position, the adapter position read when the button was clicked. A failure leaves the entity
     * unchanged.
     */
    public void dzWork(final WorkEntity work, final int position) {
        if (mDzDisposable != null && !mDzDisposable.isDisposed()) {
            return;
        }

        RetrofitManager.getApi(MusicCircleApi.class)
                .toggleDzWork(Helper.StrUtil.getSaleString(work.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        mDzDisposable = d;
                    }

                    @Override
                    public void onNext(String text) {
                        stopDz();

                        // The reply text is not read; the new state comes from the local flag
                        // alone.
                        if (work.isThumbs()) {
                            work.setThumbs(false);
                            work.setThumbsNum(work.getThumbsNum() - 1);
                        } else {
                            work.setThumbs(true);
                            work.setThumbsNum(work.getThumbsNum() + 1);
                        }

                        mAdapter.notifyItemChanged(position);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopDz();
                    }

                });
    }

    /**
     * Same share flow as shareWork, using the course name as the title.
     */
    public void shareCourse(final CourseEntity course) {
        new ShareDialog(getActivity()).show(shareType -> {
            boolean isWeChat = "wx_circle".equals(shareType);
            WxSocialHelper.getInstance().share(getActivity(), "https://share.example/",
                    Helper.StrUtil.getSaleString(course.getName()),
                    "", isWeChat, null);
        });
    }

    /**
     * Course counterpart of dzWork, using the course toggle endpoint. It shares mDzDisposable, so
     * a pending work toggle also blocks course toggles and the reverse.
     */
    public void dzCourse(final CourseEntity course, final int position) {
        if (mDzDisposable != null && !mDzDisposable.isDisposed()) {
            return;
        }

        RetrofitManager.getApi(MusicCircleApi.class)
                .toggleDzCourse(Helper.StrUtil.getSaleString(course.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        mDzDisposable = d;
                    }

                    @Override
                    public void onNext(String text) {
                        stopDz();

                        if (course.isThumbs()) {
                            course.setThumbs(false);
                            course.setThumbsNum(course.getThumbsNum() - 1);
                        } else {
                            course.setThumbs(true);
                            course.setThumbsNum(course.getThumbsNum() + 1);
                        }

                        mAdapter.notifyItemChanged(position);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopDz();
                    }

                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MemberAttentionChangeEvent event) {
        // A change in member follows reloads page 1 silently, without the loading overlay.
        request(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final WorkCommentCountChangeEvent event) {
        // Finds the first WorkEntity whose id matches the event and adds one to its comment count.
        // The scan runs off the main thread and returns -1 when no row matches; the update and
        // redraw run back on the main thread. Events without an id, or arriving when the adapter
        // data fails isListValid, are ignored.
        String workId = event == null ? null : event.workId;
        if (TextUtils.isEmpty(workId) || !Helper.SetUtil.isListValid(mAdapter.getData())) {
            return;
        }

        getCompositeDisposable().add(Observable.just(1)
                .subscribeOn(Schedulers.newThread())
                .map(integer -> {
                    int index = -1;
                    for (int i = 0, size = mAdapter.getData().size(); i < size; i++) {
                        AttentionBase data = mAdapter.getData().get(i);
                        if (data instanceof WorkEntity) {
                            if (workId.equals(((WorkEntity) data).getId())) {
                                index = i;
                                break;
                            }
                        }
                    }

                    return index;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(index -> {
                    // -1 means the work is not among the loaded pages, so nothing changes.
                    if (index >= 0) {
                        WorkEntity work = (WorkEntity) mAdapter.getData().get(index);
                        work.setCommentNum(work.getCommentNum() + 1);
                        mAdapter.notifyItemChanged(index);
                    }
                }));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MasterAttentionChangeEvent event) {
        // Same silent reload as for member follow changes.
        request(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CourseCommentCountChangeEvent event) {
        // Same lookup as the work handler, but only CourseEntity rows are compared, by course id.
        String courseId = event == null ? null : event.courseId;
        if (TextUtils.isEmpty(courseId) || !Helper.SetUtil.isListValid(mAdapter.getData())) {
            return;
        }

        getCompositeDisposable().add(Observable.just(1)
                .subscribeOn(Schedulers.newThread())
                .map(integer -> {
                    int index = -1;
                    for (int i = 0, size = mAdapter.getData().size(); i < size; i++) {
                        AttentionBase data = mAdapter.getData().get(i);
                        if (data instanceof CourseEntity) {
                            if (courseId.equals(((CourseEntity) data).getId())) {
                                index = i;
                                break;
                            }
                        }
                    }

                    return index;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(index -> {
                    if (index >= 0) {
                        CourseEntity work = (CourseEntity) mAdapter.getData().get(index);
                        work.setCommentNum(work.getCommentNum() + 1);
                        mAdapter.notifyItemChanged(index);
                    }
                }));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginStatusChangeEvent event) {
        // Any login state change reloads page 1 with the loading overlay.
        request(true);
    }

    /**
     * True when the adapter exists and its data passes isListValid. Pull-to-refresh uses it to
     * decide whether to show the loading overlay.
     */
    public boolean isAdapterDataValid() {
        return mAdapter != null && Helper.SetUtil.isListValid(mAdapter.getData());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both subscriptions are disposed, so pending list and like requests deliver no results
        // after destruction.
        stopDz();
        stopRequest();
    }

    /**
     * Multi-type adapter with load-more support. Item type 0 uses the work row layout and type 1
     * the course row layout.
     */
    private class WorksAdapter extends BaseMultiItemQuickAdapter<AttentionBase, XBaseViewHolder> implements LoadMoreModule {

        public WorksAdapter() {
            addItemType(0, R.layout.item_music_circle_attention_work);
            addItemType(1, R.layout.item_music_circle_attention_course);
        }

        @Override
        protected void convert(XBaseViewHolder holder, AttentionBase base) {
            // The holder's view type picks the binder. The casts assume type 0 rows are WorkEntity
            // and type 1 rows are CourseEntity; any other type leaves the row unbound.
            switch (holder.getItemViewType1()) {
                case 0:
                    convertWork(holder, (WorkEntity) base);
                    break;
                case 1:
                    convertCourse(holder, (CourseEntity) base);
                    break;
            }
        }

        private void convertWork(final XBaseViewHolder holder, final WorkEntity work) {
            Glide.with(MusicCircleAttentionFragment.this.getActivity())
                    .load(work.getMember().getAvatar())
                    .placeholder(R.drawable.image_holder_gray)
                    .error(R.drawable.image_holder_gray)
                    .into((ImageView) holder.getView(R.id.head_img));
            // The dr badge is shown only for members whose identity equals 1.
            holder.setGone(R.id.dr, work.getMember().getIdentity() != 1);
            holder.setText(R.id.nick_name, Helper.StrUtil.getSaleString(work.getMember().getNickName()));
            holder.setText(R.id.time, Helper.StrUtil.getSaleString(work.getCreateTime()));

            holder.setText(R.id.name, Helper.StrUtil.getSaleString(work.getTitle()));

            Glide.with(MusicCircleAttentionFragment.this.getActivity())
                    .load(work.getCover())
                    .into((ImageView) holder.getView(R.id.cover));
            holder.setGone(R.id.midi, !work.isMidi());

            holder.setText(R.id.count, String.format("%s次播放", Helper.StrUtil.formatCounts(work.getPlayNum())));

            // A zero count shows the fixed label instead of the number. Liked rows use 0xff368bfa
            // for both text and icon tint, others 0xff555555. Both branches set the colors, so a
            // recycled row never keeps the previous item's state.
            holder.setText(R.id.dz, work.getThumbsNum() == 0 ? "点赞" : Helper.StrUtil.formatCounts(work.getThumbsNum()));
            if (work.isThumbs()) {
                holder.setTextColor(R.id.dz, 0xff368bfa);
                Helper.PicUtil.setTexViewLeftTint((TextView) holder.getView(R.id.dz), 0xff368bfa);
            } else {
                holder.setTextColor(R.id.dz, 0xff555555);
                Helper.PicUtil.setTexViewLeftTint((TextView) holder.getView(R.id.dz), 0xff555555);
            }
            holder.setText(R.id.comment, work.getCommentNum() == 0 ? "评论" : Helper.StrUtil.formatCounts(work.getCommentNum()));

            // Tapping the row opens the work detail; tapping the comment count opens it with the
            // extra argument 1. The like button reads the holder's adapter position at click time.
            holder.itemView().setOnClickListener(v -> startActivity(WorkDetailActivity.getIntent(MusicCircleAttentionFragment.this.getActivity(), work)));
            holder.getView(R.id.comment).setOnClickListener(v -> startActivity(WorkDetailActivity.getIntent(MusicCircleAttentionFragment.this.getActivity(), work, 1)));
            holder.getView(R.id.dz).setOnClickListener(v -> dzWork(work, holder.getAdapterPosition1()));
        }

        private void convertCourse(final XBaseViewHolder holder, final CourseEntity course) {
            Glide.with(MusicCircleAttentionFragment.this.getActivity())
                    .load(course.getMaster().getCover())
                    .placeholder(R.drawable.image_holder_gray)
                    .error(R.drawable.image_holder_gray)
                    .into((ImageView) holder.getView(R.id.head_img));
            holder.setText(R.id.nick_name, Helper.StrUtil.getSaleString(course.getMaster().getName()));
            holder.setText(R.id.time, Helper.StrUtil.getSaleString(course.getCreateTime()));

            Glide.with(MusicCircleAttentionFragment.this.getActivity())
                    .load(course.getCover())
                    .into((ImageView) holder.getView(R.id.icon));

            holder.setText(R.id.count, String.format("%s人学习", Helper.StrUtil.formatCounts(course.getLearnNum())));

            holder.setText(R.id.course_name, Helper.StrUtil.getSaleString(course.getName()));
            // The chapter count is wrapped in #368BFA HTML between the two fixed words.
            Helper.HtmlUtil.fromHtml((TextView) holder.getView(R.id.learn_times), "共" + Helper.HtmlUtil.makeHtmlText(course.getChapterNum() + "", "#368BFA") + "课时");

            // A price is shown only for a paid course with a positive sale price, with the unit
            // visible and 17dp text. Otherwise the unit is hidden and the fixed label shows at
            // 15dp. Both branches set the size because holders are reused.
            if (course.isPay() && !(course.getSalePrice() <= 0)) {
                holder.setGone(R.id.price_unit, false);
                holder.setText(R.id.price, Helper.StrUtil.getAmount(course.getSalePrice()));
                ((TextView)holder.getView(R.id.price)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
            } else {
                holder.setGone(R.id.price_unit, true);
                holder.setText(R.id.price, "免费");
                ((TextView)holder.getView(R.id.price)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
            }

            holder.setText(R.id.dz, course.getThumbsNum() == 0 ? "点赞" : Helper.StrUtil.formatCounts(course.getThumbsNum()));
            if (course.isThumbs()) {
                holder.setTextColor(R.id.dz, 0xff368bfa);
                Helper.PicUtil.setTexViewLeftTint((TextView) holder.getView(R.id.dz), 0xff368bfa);
            } else {
                holder.setTextColor(R.id.dz, 0xff555555);
                Helper.PicUtil.setTexViewLeftTint((TextView) holder.getView(R.id.dz), 0xff555555);
            }
            holder.setText(R.id.comment, course.getCommentNum() == 0 ? "评论" : Helper.StrUtil.formatCounts(course.getCommentNum()));

            // A row tap opens the course detail with the course id and cover; the comment tap
            // passes 2 as the extra argument.
            holder.itemView().setOnClickListener(v -> startActivity(MasterCourseDetailActivity.getIntent(MusicCircleAttentionFragment.this.getActivity(), course.getId(), course.getCover())));
            holder.getView(R.id.comment).setOnClickListener(v -> startActivity(MasterCourseDetailActivity.getIntent(MusicCircleAttentionFragment.this.getActivity(), course.getId(), course.getCover(), 2)));
            holder.getView(R.id.dz).setOnClickListener(v -> dzCourse(course, holder.getAdapterPosition1()));
        }

    }
}
