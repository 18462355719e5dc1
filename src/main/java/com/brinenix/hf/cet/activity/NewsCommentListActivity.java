/*
 * Shows the user's comment notifications as a paged list of 20 per page, with automatic load-more.
 * request() loads page 1 and replaces the list, while loadMore() appends the next page; both share
 * mDisposable, so starting one disposes the other if it is still running. Tapping a row calls
 * readComment for that comment, then fetches the target's detail according to its lb category and
 * opens the matching screen. These jump chains share mJumpDisposable and a loading dialog whose
 * dismissal disposes them. onDestroy disposes both chains.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.model.musichall.CourseEntity;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.model.musiclib.MusicLibEntity;
import com.brinenix.hf.cet.model.news.NewsComment;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicCircleApi;
import com.brinenix.hf.cet.net.api.MusicHallApi;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.api.NewsApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicCircleJson;
import com.brinenix.hf.cet.net.json.business.MusicHallJson;
import com.brinenix.hf.cet.net.json.business.MusicLibJson;
import com.brinenix.hf.cet.net.json.business.NewsJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.StatusView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsCommentListActivity extends BaseActivity {

    /**
     * Builds a launch intent that carries no extras, because the screen loads everything it needs
     * itself.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, NewsCommentListActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * Holds the loading, empty and failure states that cover the list until the first page
     * succeeds.
     */
    StatusView mStatusView;
    CommentsAdapter mAdapter;
    /**
     * Last page that loaded with content: request() resets it to 1, and loadMore() raises it only
     * after a non-empty next page arrives.
     */
    int mPageIndex;
    /**
     * Subscription for whichever list request is running, whether a first-page load or a
     * load-more; there is only one slot for both.
     */
    Disposable mDisposable;
    /**
     * Subscription for the running read-then-detail chain started by a row tap.
     */
    Disposable mJumpDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_comment_list);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter = new CommentsAdapter());
        // Footer shown once the load-more module reaches the end; its text says all comments have
        // been loaded.
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("评论已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        // Lets load-more fire even when the first page doesn't fill the screen, so a short first
        // page still leads to a request for page 2.
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        mStatusView = findViewById(R.id.status_view);
        // Starts the first-page load as soon as the views are bound.
        request();
    }

    /**
     * Disposes the list request if one is running and clears the field; with nothing running it
     * only sets the field to null.
     */
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    private void request() {
        // Drops any load-more in progress so that its late result can't be appended to the list
        // being reset.
        stopRequest();
        mStatusView.showLoading();
        mPageIndex = 1;
        Map<String, String> params = new HashMap<>();
        params.put("current", String.valueOf(mPageIndex));
        params.put("size", "20");
        // The network call runs on a new thread, and the raw data is parsed into comments there;
        // results return on the main thread so the adapter and status view can be touched.
        RetrofitManager.getApi(NewsApi.class).commentList(params).subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData).map(NewsJson::parserComments)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<NewsComment>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so that stopRequest(), a later request or onDestroy can dispose
                        // this call.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<NewsComment> newsComments) {
                        stopRequest();
                        // Replaces all rows even when the result is empty, so old rows are gone
                        // before the empty state shows.
                        mAdapter.setNewInstance(newsComments);
                        if (Helper.SetUtil.isListValid(newsComments)) {
                            mStatusView.dis();
                            // Re-arms load-more and marks it complete so scrolling to the bottom
                            // asks for page 2.
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            // An invalid or empty first page shows the no-comments state, and
                            // load-more is not re-armed here.
                            mStatusView.showEmpty("暂无评论");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // The failure view's retry restarts from page 1 through request().
                        mStatusView.showFail(view -> request());
                    }
                });
    }

    private void loadMore() {
        stopRequest();
        Map<String, String> params = new HashMap<>();
        // Asks for the page after the last loaded one without raising the index yet. For example,
        // with mPageIndex 3 it requests page 4; if that fails, the next attempt asks for page 4
        // again.
        params.put("current", String.valueOf(mPageIndex + 1));
        params.put("size", "20");
        RetrofitManager.getApi(NewsApi.class).commentList(params).subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData).map(NewsJson::parserComments)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<NewsComment>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<NewsComment> newsComments) {
                        stopRequest();
                        if (Helper.SetUtil.isListValid(newsComments)) {
                            // The index moves only after a page with content, so it always names
                            // the last page that was added.
                            mPageIndex++;
                            mAdapter.addData(newsComments);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            // A next page with no content ends paging, and the footer shows the
                            // all-loaded text.
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // Later-page errors leave the rows in place and are reported through the
                        // footer's failure state rather than the full-screen failure view.
                        mStatusView.dis();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    /**
     * Disposes any running jump chain and clears the field; a second tap therefore abandons the
     * first tap's chain.
     */
    private void stopJump() {
        if (mJumpDisposable != null && !mJumpDisposable.isDisposed()) {
            mJumpDisposable.dispose();
        }
        mJumpDisposable = null;
    }

    /**
     * Marks the comment read on the server with its id, then ignores that reply and fetches the
     * work detail by the comment's targetId. flatMap runs the detail fetch only after readComment
     * succeeds. An error at either step ends in onError, so no navigation happens and the row
     * stays unread.
     */
    private void jumpWorkInfo(NewsComment comment, int position) {
        stopJump();
        // Dismissing the loading dialog disposes the chain, so closing it cancels the jump before
        // anything opens.
        LoadingDialog.build(this).show("加载中", di -> stopJump());
        RetrofitManager.getApi(NewsApi.class).readComment(Helper.StrUtil.getSaleString(comment.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .flatMap(s ->
                        RetrofitManager.getApi(MusicCircleApi.class).getWorkDetail(Helper.StrUtil.getSaleString(comment.getTargetId())))
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserWorkDetail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<WorkEntity>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mJumpDisposable = d;
                    }

                    @Override
                    public void onNext(WorkEntity workEntity) {
                        stopJump();
                        LoadingDialog.dis();
                        // The read flag is set locally only after both calls succeed; rebinding
                        // the row hides its unread marker in convert().
                        comment.setRead(true);
                        mAdapter.notifyItemChanged(position);
                        startActivity(WorkDetailActivity.getIntent(getActivity(), workEntity, 1));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopJump();
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * Same read-then-detail sequence as jumpWorkInfo, but for a course; opens the course screen
     * with the fetched id and cover.
     */
    private void jumpCourseInfo(NewsComment comment, int position) {
        stopJump();
        LoadingDialog.build(this).show("加载中", di -> stopJump());
        RetrofitManager.getApi(NewsApi.class).readComment(Helper.StrUtil.getSaleString(comment.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .flatMap(s ->
                        RetrofitManager.getApi(MusicHallApi.class).getCourseDetail(Helper.StrUtil.getSaleString(comment.getTargetId())))
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserCourseDetail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<CourseEntity>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mJumpDisposable = d;
                    }

                    @Override
                    public void onNext(CourseEntity courseEntity) {
                        stopJump();
                        LoadingDialog.dis();
                        comment.setRead(true);
                        mAdapter.notifyItemChanged(position);
                        startActivity(MasterCourseDetailActivity.getIntent(getActivity(), courseEntity.getId(), courseEntity.getCover(), 2));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopJump();
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * Same read-then-detail sequence, fetching a single music entry by targetId and opening its
     * comment list.
     */
    private void jumpMusicCommentList(NewsComment comment, int adapterPosition) {
        stopJump();
        LoadingDialog.build(this).show("加载中", di -> stopJump());
        RetrofitManager.getApi(NewsApi.class).readComment(Helper.StrUtil.getSaleString(comment.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .flatMap(s ->
                        RetrofitManager.getApi(MusicLibApi.class).musicDetail(Helper.StrUtil.getSaleString(comment.getTargetId())))
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserMusicDetail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<MusicEntity>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mJumpDisposable = d;
                    }

                    @Override
                    public void onNext(MusicEntity musicEntity) {
                        stopJump();
                        LoadingDialog.dis();
                        comment.setRead(true);
                        mAdapter.notifyItemChanged(adapterPosition);
                        startActivity(MusicCommentListActivity.getIntent(getActivity(), musicEntity));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopJump();
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * Same read-then-detail sequence, fetching a music library by targetId and opening that
     * library's comment list.
     */
    private void jumpMusicCommentLibList(NewsComment comment, int adapterPosition) {
        stopJump();
        LoadingDialog.build(this).show("加载中", di -> stopJump());
        RetrofitManager.getApi(NewsApi.class).readComment(Helper.StrUtil.getSaleString(comment.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .flatMap(s ->
                        RetrofitManager.getApi(MusicLibApi.class).musicLibDetail(Helper.StrUtil.getSaleString(comment.getTargetId())))
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserMusicLib)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<MusicLibEntity>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mJumpDisposable = d;
                    }

                    @Override
                    public void onNext(MusicLibEntity musicLibEntity) {
                        stopJump();
                        LoadingDialog.dis();
                        comment.setRead(true);
                        mAdapter.notifyItemChanged(adapterPosition);
                        startActivity(MusicLibCommentListActivity.getIntent(getActivity(), musicLibEntity));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopJump();
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * Binds one notification per row and routes taps to the jump method for the comment's
     * category; implementing LoadMoreModule is what makes getLoadMoreModule() available in
     * onCreate.
     */
    private class CommentsAdapter extends BaseQuickAdapter<NewsComment, XBaseViewHolder> implements LoadMoreModule {

        public CommentsAdapter() {
            super(R.layout.item_news_comment);
        }

        @Override
        protected void convert(XBaseViewHolder holder, NewsComment newsComment) {
            // When lx is 2, the line reads as the nickname plus grey "replied to you"; any other
            // lx gives the nickname plus grey "commented on your" followed by the grey lbText, all
            // rendered as HTML.
            String text = newsComment.getLx() == 2 ? String.format("%s%s", newsComment.getNickName(), Helper.HtmlUtil.makeHtmlText("回复了你", "#BFBFBF")) :
                    String.format("%s%s%s", newsComment.getNickName(), Helper.HtmlUtil.makeHtmlText("评论了你的", "#BFBFBF"), Helper.HtmlUtil.makeHtmlText(newsComment.getLbText(), "#BFBFBF"));
            Helper.HtmlUtil.fromHtml((TextView) holder.getView(R.id.name), text);
            Glide.with(getActivity()).load(newsComment.getAvatar()).into((ImageView) holder.getView(R.id.icon));
            holder.setText(R.id.time, Helper.StrUtil.getSaleString(newsComment.getCreateTime()));
            holder.setText(R.id.sub, Helper.StrUtil.getSaleString(newsComment.getSub()));
            Glide.with(getActivity()).load(newsComment.getCover()).into((ImageView) holder.getView(R.id.cover));
            // The unread marker is hidden once the comment is read, which is why the jump methods
            // call notifyItemChanged after setRead(true).
            holder.setGone(R.id.news_no_read, newsComment.isRead());
            // lb: 1 work, 2 course, 3 music, 4 music library
            holder.itemView().setOnClickListener(v -> {
                // The position is read when the tap happens, not at bind time, so it matches the
                // row's current place in the adapter. An lb value outside 1 to 4 makes the tap do
                // nothing.
                if (newsComment.getLb() == 1) {
                    jumpWorkInfo(newsComment, holder.getAdapterPosition1());
                } else if (newsComment.getLb() == 2) {
                    jumpCourseInfo(newsComment, holder.getAdapterPosition1());
                } else if (newsComment.getLb() == 3) {
                    jumpMusicCommentList(newsComment, holder.getAdapterPosition1());
                } else if (newsComment.getLb() == 4) {
                    jumpMusicCommentLibList(newsComment, holder.getAdapterPosition1());
                }
            });
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView().getLayoutParams();
            // Only the row at position 0 gets a 6dp top margin; every other row is set back to 0,
            // because recycled holders would otherwise keep a margin from an earlier first-row
            // binding.
            params.topMargin = holder.getAdapterPosition1() == 0 ? PixelUtil.dp2px(getContext(), 6) : 0;
            holder.itemView().setLayoutParams(params);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes both the list and jump chains so that no callback updates the adapter or starts
        // a screen after the activity is gone.
        super.onDestroy();
        stopRequest();
        stopJump();
    }
}
