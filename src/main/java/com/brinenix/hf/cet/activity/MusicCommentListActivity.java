/*
 * Shows a paged list of comments on one music item, each followed by its replies, and lets the
 * user post new comments and replies. request loads page 1 and replaces the list, and loadMore
 * appends the next page through the adapter's load-more module. Both share mDisposable, so only
 * one list request runs at a time. Posting a comment or a reply shares mCommentDisposable and a
 * loading dialog whose cancel disposes it, and each result is inserted straight into the adapter
 * instead of reloading. The music item comes from MusicConstant.musicData or, after recreation,
 * from the saved state, and it must be set before onCreate reads it.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.dialog.InputCommentDialog;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.event.musiclib.MusicCommentCountChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.audio.MusicConstant;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musiccircle.CommentBase;
import com.brinenix.hf.cet.model.musiccircle.CommentEntity;
import com.brinenix.hf.cet.model.musiccircle.ReplyEntity;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicCircleJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.StatusView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Comments and replies on one piece (乐曲), paged. A new comment is announced with
 * MusicCommentCountChangeEvent, which the player counts.
 */
public class MusicCommentListActivity extends BaseActivity {
    /**
     * Last page that loaded, counted from 1. request sets it to 1, and loadMore raises it only
     * when a page comes back with items, so after a failed or empty page the same page number is
     * asked for again.
     */
    int mPageIndex;
    /**
     * Subscription of whichever list request is in flight, first page or next page. request and
     * loadMore each dispose it first, so a refresh cancels a pending page load and a page load
     * cancels a pending refresh.
     */
    Disposable mDisposable;
    /**
     * Subscription of the pending comment or reply post. Both dialogs share it, so starting a post
     * cancels any earlier one still waiting.
     */
    Disposable mCommentDisposable;
    MusicEntity mMusic;

    RecyclerView mRecyclerView;
    CommentsAdapter mAdapter;
    View mInputLayout;
    StatusView mStatusView;

    public static Intent getIntent(Context context, MusicEntity music) {
        // The piece is handed over through the static holder, as the collection comments do.
        MusicConstant.musicData = music;
        return new Intent(context, MusicCommentListActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFAFAFA"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_comment_list);
        // The holder is empty after the process was killed in the background; the saved copy stands in.
        mMusic = savedInstanceState == null ? MusicConstant.musicData : savedInstanceState.getParcelable("t_extra_data");
        ((TextView) findViewById(R.id.title)).setText(Helper.StrUtil.getSaleString(mMusic.getTitle()));
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter = new CommentsAdapter());
        // This footer text is what the module shows once loadMoreEnd has been called after an
        // empty page.
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("评论已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        // Load-more fires on its own when the end of the list is reached, and also when page 1
        // does not fill the screen.
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        mInputLayout = findViewById(R.id.input_layout);
        findViewById(R.id.input_et).setOnClickListener(v -> showInputCommentDialog());
        mStatusView = findViewById(R.id.status_view);
        // Called last, because it uses mStatusView at once and its callbacks use mInputLayout and
        // mAdapter, which must already be assigned.
        request();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("t_extra_data", mMusic);
    }

    /**
     * A null or already disposed subscription is only cleared, so callers can run this whether or
     * not a request is pending.
     */
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    private void stopCommentRequest() {
        if (mCommentDisposable != null && !mCommentDisposable.isDisposed()) {
            mCommentDisposable.dispose();
        }
        mCommentDisposable = null;
    }

    /**
     * Builds the query for one page from the item's id, the page number and a fixed page size of
     * 20. For example, page 3 gives current=3 and size=20.
     */
    private Map<String, String> pageParams(int page) {
        Map<String, String> params = new HashMap<>();
        params.put("musicChapterId", Helper.StrUtil.getSaleString(mMusic.getId()));
        params.put("current", String.valueOf(page));
        params.put("size", "20");
        return params;
    }

    private void request() {
        stopRequest();
        mStatusView.showLoading();
        // Reset before the query is built, so a refresh always asks for current=1, even after
        // several loadMore calls.
        mPageIndex = 1;
        RetrofitManager.getApi(MusicLibApi.class)
                .getMusicComments(pageParams(mPageIndex))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserComments)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<CommentBase>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<CommentBase> list) {
                        // Releases the finished subscription and clears the field before the list
                        // is applied.
                        stopRequest();
                        // setNewInstance replaces the whole list, which drops every appended page
                        // and every locally inserted post.
                        mAdapter.setNewInstance(list);
                        // After a refresh, load-more is re-enabled and reset. This lets paging
                        // resume from page 2 even if an earlier page had ended or failed.
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreComplete();
                        // The input bar appears only after a page has loaded. An empty list still
                        // shows it, so the first comment can be written.
                        mInputLayout.setVisibility(View.VISIBLE);
                        if (Helper.SetUtil.isListValid(list)) {
                            mStatusView.dis();
                        } else {
                            mStatusView.showEmpty("暂无评论");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // On failure the input bar is hidden, and the status view offers a retry
                        // that runs request again from page 1.
                        mInputLayout.setVisibility(View.GONE);
                        mStatusView.showFail(v -> request());
                    }
                });
    }

    private void loadMore() {
        stopRequest();
        // Asks for the page after the last one loaded. For example, mPageIndex 2 requests
        // current=3, and the index itself moves only in onNext.
        RetrofitManager.getApi(MusicLibApi.class)
                .getMusicComments(pageParams(mPageIndex + 1))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserComments)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<CommentBase>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<CommentBase> list) {
                        stopRequest();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        if (Helper.SetUtil.isListValid(list)) {
                            // Only a list that isListValid accepts advances the index and is
                            // appended. Anything else marks the end, and the footer stops asking
                            // for more.
                            mPageIndex++;
                            mAdapter.addData(list);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        // Marks the footer as failed. mPageIndex is unchanged, so the next attempt
                        // asks for the same page.
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    private void showInputCommentDialog() {
        new InputCommentDialog(getActivity()).show("评论", content -> {
            // Any earlier post that is still pending is cancelled before this one starts.
            stopCommentRequest();
            // Dismissing the loading dialog disposes the post, so its onNext never runs and the
            // comment is not inserted locally.
            LoadingDialog.build(getActivity()).show("提交中", dialog -> stopCommentRequest());
            Map<String, String> params = new HashMap<>();
            params.put("musicChapterId", Helper.StrUtil.getSaleString(mMusic.getId()));
            params.put("sub", Helper.StrUtil.getSaleString(content));
            RetrofitManager.getApi(MusicLibApi.class)
                    .sendMusicComment(params)
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(MusicCircleJson::parserAddCommentResult)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<CommentEntity>(getActivity()) {
                        @Override
                        public void onSubscribe(Disposable d) {
                            mCommentDisposable = d;
                        }

                        @Override
                        public void onNext(CommentEntity commentEntity) {
                            stopCommentRequest();
                            // The new comment goes in at position 0 and the list scrolls there,
                            // with no reload. mStatusView.dis() hides the empty-state view left
                            // over from a list that had no comments.
                            mAdapter.addData(0, commentEntity);
                            mRecyclerView.scrollToPosition(0);
                            mStatusView.dis();
                            // The player adds the comment to the piece's count.
                            EventBus.getDefault().post(new MusicCommentCountChangeEvent(mMusic.getId()));
                            LoadingDialog.dis();
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            stopCommentRequest();
                            LoadingDialog.dis();
                        }
                    });
        });
    }

    /**
     * Replies to a comment, or to a reply within it (then its author is the target). The new
     * reply goes after the last item of the same comment.
     */
    private void showReplyCommentDialog(String commentId, String targetId, String nickName) {
        // The dialog title is the target's nickname prefixed with @.
        new InputCommentDialog(getActivity()).show(String.format("@%s", nickName), content -> {
            stopCommentRequest();
            LoadingDialog.build(getActivity()).show("提交中", dialog -> stopCommentRequest());
            Map<String, String> params = new HashMap<>();
            params.put("commentId", Helper.StrUtil.getSaleString(commentId));
            params.put("content", Helper.StrUtil.getSaleString(content));
            params.put("targetId", Helper.StrUtil.getSaleString(targetId));
            RetrofitManager.getApi(MusicLibApi.class)
                    .replyMusicComment(params)
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(MusicCircleJson::parserAddReplyResult)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<ReplyEntity>(getActivity()) {
                        @Override
                        public void onSubscribe(Disposable d) {
                            mCommentDisposable = d;
                        }

                        @Override
                        public void onNext(ReplyEntity reply) {
                            stopCommentRequest();
                            LoadingDialog.dis();
                            // Finds where the thread of commentId ends. Each item in that thread,
                            // meaning the comment itself and every reply whose commentId matches,
                            // moves the target to just past itself, and the first later item of
                            // another thread stops the scan. For example, with [C1, R(C1), C2] and
                            // a reply to C1, i=0 gives 1, i=1 gives 2, and i=2 breaks with 2, so
                            // the reply lands before C2. If the thread is last in the list, the
                            // target stays one past its last item.
                            int targetPosition = -1;
                            boolean isFind = false;
                            List<CommentBase> data = mAdapter.getData();
                            for (int i = 0; i < data.size(); i++) {
                                CommentBase base = data.get(i);
                                String id = base instanceof CommentEntity ? ((CommentEntity) base).getId()
                                        : base instanceof ReplyEntity ? ((ReplyEntity) base).getCommentId() : null;
                                // Items without an id are skipped, so they neither extend a thread
                                // nor end it.
                                if (TextUtils.isEmpty(id)) continue;
                                if (id.equals(commentId)) {
                                    isFind = true;
                                    targetPosition = i + 1;
                                } else if (isFind) {
                                    targetPosition = i;
                                    break;
                                }
                            }
                            // If the comment is not in the loaded list, the target stays -1 and
                            // the reply is not shown locally.
                            if (targetPosition >= 0) {
                                mAdapter.addData(targetPosition, reply);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            stopCommentRequest();
                            LoadingDialog.dis();
                        }
                    });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both subscriptions are disposed, so no pending answer updates the views or dialogs of a
        // destroyed screen.
        stopRequest();
        stopCommentRequest();
    }

    /**
     * There are two row types, 0 for a top-level comment and 1 for a reply. Each item's reported
     * type must match its class, because convert casts by type.
     */
    private class CommentsAdapter extends BaseMultiItemQuickAdapter<CommentBase, XBaseViewHolder> implements LoadMoreModule {
        CommentsAdapter() {
            addItemType(0, R.layout.item_comment_leve0);
            addItemType(1, R.layout.item_comment_leve1);
        }

        @Override
        protected void convert(XBaseViewHolder holder, CommentBase data) {
            // The avatar source is chosen by class, so any item that is not a CommentEntity is
            // cast to ReplyEntity.
            Glide.with(getActivity())
                    .load(data instanceof CommentEntity ? ((CommentEntity) data).getAvatar() : ((ReplyEntity) data).getAvatar())
                    .placeholder(R.drawable.image_holder_gray)
                    .error(R.drawable.image_holder_gray)
                    .into(holder.<ImageView>getView(R.id.icon));
            if (holder.getItemViewType1() == 0) {
                CommentEntity comment = (CommentEntity) data;
                holder.setText(R.id.name, Helper.StrUtil.getSaleString(comment.getNickName()));
                holder.setText(R.id.msg, Helper.StrUtil.getSaleString(comment.getSub()));
                holder.setText(R.id.date, String.format("%s 回复", Helper.StrUtil.getSaleString(comment.getCreateTime())));
                // Tapping a comment replies to that comment and targets its author's member id.
                holder.itemView().setOnClickListener(v -> showReplyCommentDialog(comment.getId(), comment.getMemberId(), comment.getNickName()));
            } else {
                ReplyEntity reply = (ReplyEntity) data;
                // When there is a target nickname, the row reads name, reply icon, target, then
                // text. Every user string is HTML-escaped so its characters show literally, while
                // the icon tag from makeHtmlSrc stays as markup.
                if (!TextUtils.isEmpty(reply.getTargetNickName())) {
                    String html = String.format("%s %s %s:%s"
                            , TextUtils.htmlEncode(Helper.StrUtil.getSaleString(reply.getNickName()))
                            , Helper.HtmlUtil.makeHtmlSrc(Helper.PicUtil.getResourcesUrl(getActivity(), R.drawable.icon_comment_reply_contact))
                            , TextUtils.htmlEncode(Helper.StrUtil.getSaleString(reply.getTargetNickName()))
                            , TextUtils.htmlEncode(Helper.StrUtil.getSaleString(reply.getSub())));
                    Helper.HtmlUtil.fromHtmlNetIconText(holder.<TextView>getView(R.id.msg), html
                            , PixelUtil.dp2px(getActivity(), 8), PixelUtil.dp2px(getActivity(), 8));
                } else {
                    Helper.HtmlUtil.fromHtml(holder.<TextView>getView(R.id.msg), String.format("%s:%s"
                            , TextUtils.htmlEncode(Helper.StrUtil.getSaleString(reply.getNickName()))
                            , TextUtils.htmlEncode(Helper.StrUtil.getSaleString(reply.getSub()))));
                }
                holder.setText(R.id.date, String.format("%s 回复", Helper.StrUtil.getSaleString(reply.getCreateTime())));
                // Tapping a reply answers in the same thread: the parent comment id is kept, and
                // the reply's author becomes the target.
                holder.itemView().setOnClickListener(v -> showReplyCommentDialog(reply.getCommentId(), reply.getMemberId(), reply.getNickName()));
            }
        }
    }
}
