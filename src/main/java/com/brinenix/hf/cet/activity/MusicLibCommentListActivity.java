/*
 * Shows one music library entry's header (cover, introduction, like, comment and play counts)
 * above a paged list of comments, each followed by its replies. The user can post comments, reply
 * to comments or replies, and toggle the like. The entity comes from a static holder or from saved
 * state, and onCreate needs it before it fills the header and calls request. request loads page 1
 * and loadMore appends later pages. New comments and replies are inserted into the adapter
 * locally, and count changes are posted on EventBus. Three Disposable fields let each kind of
 * request cancel the earlier one of its kind.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.dialog.InputCommentDialog;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.event.musiclib.MusicLibDzChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.audio.MusicConstant;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musiccircle.CommentBase;
import com.brinenix.hf.cet.model.musiccircle.CommentEntity;
import com.brinenix.hf.cet.model.musiccircle.ReplyEntity;
import com.brinenix.hf.cet.model.musiclib.MusicLibEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicCircleJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.RoundImageView;
import com.brinenix.hf.cet.view.StatusView;
import com.brinenix.hf.cet.view.musiclib.MusicLibCommentCountChangeEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Screen for one MusicLibEntity. The list requests share mDisposable, the comment and reply
 * submissions share mCommentDisposable, and the like toggle uses mLikeDisposable.
 */
public class MusicLibCommentListActivity extends BaseActivity
{
    /**
     * Number of the last page that came back non-empty. request resets it to 1, and loadMore asks
     * for the page after it.
     */
    int mPageIndex;
    /**
     * Shared by request and loadMore, so starting either one cancels whichever list load is still
     * in flight.
     */
    Disposable mDisposable;
    /**
     * Shared by the new-comment flow and both reply flows, so a new submission cancels a pending
     * one.
     */
    Disposable mCommentDisposable;
    /**
     * Besides allowing cancellation, toggleLike treats a live value here as "request pending" and
     * ignores taps while it is set.
     */
    Disposable mLikeDisposable;
    /**
     * Read from MusicConstant or saved state in onCreate, then updated in place as likes and
     * comment counts change.
     */
    MusicLibEntity mMusicLib;

    TextView mTitleTv;
    RoundImageView mIconIv;
    TextView mDescTv;
    TextView mLikeTv;
    TextView mCommentCountTv;
    TextView mPlayCountTv;
    RecyclerView mRecyclerView;
    CommentsAdapter mAdapter;
    TextView mInputEt;
    ConstraintLayout mInputLayout;
    StatusView mStatusView;

    /**
     * The entity goes into the static holder when the intent is built, so onCreate shows whatever
     * the holder contains when it runs.
     */
    public static Intent getIntent(Context context, MusicLibEntity musicLib)
    {
        Intent intent= new Intent(context, MusicLibCommentListActivity.class);
        // The entity is handed over through a static holder instead of the intent extras
        MusicConstant.musicLibData = musicLib;
        return intent;
    }

    @Override
    protected void setStatusBar()
    {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFAFAFA"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout and initView must come before anything that touches the views, because
        // setMusicLibInfo and request write to fields that initView assigns.
        setContentView(R.layout.activity_music_lib_comment_list);
        initView();

        // The holder is empty after the process was killed in the background; the saved copy stands in.
        mMusicLib = savedInstanceState == null ? MusicConstant.musicLibData : savedInstanceState.getParcelable("t_extra_data");
        // The title is set only here. setMusicLibInfo, which refreshes the other header fields,
        // does not touch it.
        mTitleTv.setText(Helper.StrUtil.getSaleString(mMusicLib.getName()));
        setMusicLibInfo();

        // Starts the first-page load. The input bar stays in its layout-defined state until that
        // load succeeds or fails.
        request();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the key onCreate reads back, which is why MusicLibEntity has to be
        // Parcelable.
        outState.putParcelable("t_extra_data", mMusicLib);
    }

    private void initView()
    {
        mTitleTv = findViewById(R.id.title);
        mIconIv = findViewById(R.id.icon);
        mDescTv = findViewById(R.id.desc);
        mLikeTv = findViewById(R.id.like_count);
        // Tapping the like count toggles the like; toggleLike ignores the tap until the previous
        // toggle has finished.
        mLikeTv.setOnClickListener(v -> toggleLike());
        mCommentCountTv = findViewById(R.id.comment_count);
        mPlayCountTv = findViewById(R.id.count);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is created and assigned to mAdapter in one step so the load-more setup below
        // can use it.
        mRecyclerView.setAdapter(mAdapter = new CommentsAdapter());
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("评论已全部加载"));
        // With auto load-more on and the not-full-page check enabled, loadMore fires when the list
        // end comes into view, even if page 1 does not fill the screen.
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        mInputLayout = findViewById(R.id.input_layout);
        mInputEt = findViewById(R.id.input_et);
        // The input field works as a button: tapping it opens the comment dialog and does not take
        // typing here.
        mInputEt.setOnClickListener(v -> showInputCommentDialog());
        mStatusView = findViewById(R.id.status_view);
    }

    private void setMusicLibInfo()
    {
        // Fills every header field except the title from mMusicLib. The like text is styled from
        // both the liked flag and the count.
        Glide.with(this).load(mMusicLib.getCover()).into(mIconIv);
        mDescTv.setText(Helper.StrUtil.getSaleString(mMusicLib.getIntroduce()));
        Helper.Business.setLoveLeftStyle(mLikeTv, mMusicLib.isThumbs(), mMusicLib.getThumbsNum());
        // A zero count shows the fixed label instead of a number; for example, 0 gives the label
        // and 5 gives the formatted "5".
        mCommentCountTv.setText(mMusicLib.getCommentNum() > 0 ? Helper.StrUtil.formatCounts(mMusicLib.getCommentNum()) : "评论");
        mPlayCountTv.setText(String.format("%s次播放", Helper.StrUtil.formatCounts(mMusicLib.getPlayNum())));
    }

    /**
     * Cancels the list load, if any, and clears the field. It does nothing when no load is
     * running, so callers use it both before starting a load and after one ends.
     */
    private void stopRequest()
    {
        if(mDisposable != null && !mDisposable.isDisposed())
        {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    /**
     * Reloads from page 1 and replaces the whole list. It is used on create and as the retry
     * action of the failure view.
     */
    private void request()
    {
        stopRequest();
        mStatusView.showLoading();
        // Reset before sending, so a loadMore that starts after this asks for page 2.
        mPageIndex = 1;

        Map<String, String> params = new HashMap<>();
        params.put("musicId", Helper.StrUtil.getSaleString(mMusicLib.getId()));
        params.put("current", String.valueOf(mPageIndex));
        // The page size is fixed at 20 here and in loadMore.
        params.put("size", "20");

        RetrofitManager.getApi(MusicLibApi.class)
            .getMusicLibComments(params)
            .subscribeOn(Schedulers.newThread())
            .map(MResponse::getRawData)
            .map(MusicCircleJson::parserComments)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ObserverAdapter<List<CommentBase>>()
            {
                @Override
                public void onSubscribe(Disposable d)
                {
                    // Stored so that stopRequest, onDestroy or a following loadMore can cancel
                    // this load.
                    mDisposable = d;
                }

                @Override
                public void onNext(List<CommentBase> list)
                {
                    // Called first in onNext so the finished load no longer counts as running.
                    stopRequest();
                    // setNewInstance replaces the data, so entries from earlier pages or locally
                    // added comments are dropped.
                    mAdapter.setNewInstance(list);
                    // Load-more is re-enabled and reset after each first-page load so that paging
                    // starts over.
                    mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                    mAdapter.getLoadMoreModule().loadMoreComplete();
                    // The input bar is shown only after a successful first page and hidden again
                    // on failure.
                    mInputLayout.setVisibility(View.VISIBLE);

                    // An empty or invalid list shows the empty state. The input bar stays visible,
                    // so the first comment can still be posted.
                    if(Helper.SetUtil.isListValid(list))
                    {
                        mStatusView.dis();
                    }
                    else
                    {
                        mStatusView.showEmpty("暂无评论");
                    }
                }

                @Override
                public void onError(Throwable e)
                {
                    super.onError(e);
                    stopRequest();
                    mInputLayout.setVisibility(View.GONE);
                    // The failure view's click runs request again, which shows the loading state
                    // and starts from page 1.
                    mStatusView.showFail(v -> request());
                }
            });
    }

    /**
     * Loads the page after mPageIndex and appends it. It is triggered by the load-more module and
     * cancels any list load still running.
     */
    private void loadMore()
    {
        stopRequest();

        Map<String, String> params = new HashMap<>();
        params.put("musicId", Helper.StrUtil.getSaleString(mMusicLib.getId()));
        // For example, after pages 1 and 2 have loaded, mPageIndex is 2 and this asks for page 3.
        params.put("current", String.valueOf(mPageIndex + 1));
        params.put("size", "20");

        RetrofitManager.getApi(MusicLibApi.class)
            .getMusicLibComments(params)
            .subscribeOn(Schedulers.newThread())
            .map(MResponse::getRawData)
            .map(MusicCircleJson::parserComments)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ObserverAdapter<List<CommentBase>>()
            {
                @Override
                public void onSubscribe(Disposable d)
                {
                    mDisposable = d;
                }

                @Override
                public void onNext(List<CommentBase> list)
                {
                    stopRequest();
                    if(Helper.SetUtil.isListValid(list))
                    {
                        // The index advances only when the page has items, so a failed or empty
                        // page is requested again with the same number.
                        mPageIndex++;
                        mAdapter.addData(list);
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreComplete();
                    }
                    else
                    {
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        // An empty page puts the footer into its end state, which shows the "all
                        // loaded" view set in initView.
                        mAdapter.getLoadMoreModule().loadMoreEnd();
                    }
                }

                @Override
                public void onError(Throwable e)
                {
                    super.onError(e);
                    stopRequest();
                    mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                    // On a failure the footer goes into its failed state and mPageIndex is
                    // unchanged, so the next attempt repeats this page.
                    mAdapter.getLoadMoreModule().loadMoreFail();
                }
            });
    }

    /**
     * Opens the input dialog. On submit it posts a top-level comment, puts the returned comment at
     * the top of the list and updates the header count.
     */
    private void showInputCommentDialog()
    {
        new InputCommentDialog(getActivity())
            .show("评论", content ->
            {
                // Any pending comment or reply submission is cancelled before a new one starts.
                stopCommentRequest();
                // Dismissing the loading dialog cancels the submission through its callback.
                LoadingDialog.build(getActivity()).show("提交中", dialog -> stopCommentRequest());

                Map<String, String> params = new HashMap<>();
                params.put("musicId", Helper.StrUtil.getSaleString(mMusicLib.getId()));
                params.put("sub", Helper.StrUtil.getSaleString(content));

                RetrofitManager.getApi(MusicLibApi.class)
                    .sendMusicLibComment(params)
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(MusicCircleJson::parserAddCommentResult)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<CommentEntity>(getActivity())
                    {
                        @Override
                        public void onSubscribe(Disposable d)
                        {
                            mCommentDisposable = d;
                        }

                        @Override
                        public void onNext(CommentEntity commentEntity)
                        {
                            stopCommentRequest();
                            // The new comment goes in at index 0 and the list scrolls there so it
                            // is visible, whatever page the user was reading.
                            mAdapter.addData(0, commentEntity);
                            mRecyclerView.scrollToPosition(0);
                            mAdapter.notifyDataSetChanged();
                            // Clears the empty state that request shows when there were no
                            // comments before.
                            mStatusView.dis();
                            // The count is updated locally instead of reloaded. The event carries
                            // only the entry id, so listeners get no count from it.
                            mMusicLib.setCommentNum(mMusicLib.getCommentNum() + 1);
                            mCommentCountTv.setText(Helper.StrUtil.formatCounts(mMusicLib.getCommentNum()));
                            EventBus.getDefault().post(new MusicLibCommentCountChangeEvent(mMusicLib.getId()));
                            LoadingDialog.dis();
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            super.onError(e);
                            stopCommentRequest();
                            LoadingDialog.dis();
                        }
                    });
            });
    }

    /**
     * Replies to a top-level comment. The reply is sent with that comment's id as the thread and
     * its author's member id as the target.
     */
    private void showReplyCommentDialog(CommentEntity data)
    {
        // The dialog title is "@" followed by the nickname; for example, "Ann" gives "@Ann".
        final String title = String.format("@%s", data.getNickName());
        new InputCommentDialog(getActivity())
            .show(title, content ->
            {
                stopCommentRequest();
                LoadingDialog.build(getActivity()).show("提交中", dialog -> stopCommentRequest());

                Map<String, String> params = new HashMap<>();
                params.put("commentId", Helper.StrUtil.getSaleString(data.getId()));
                params.put("content", Helper.StrUtil.getSaleString(content));
                params.put("targetId", Helper.StrUtil.getSaleString(data.getMemberId()));

                RetrofitManager.getApi(MusicLibApi.class)
                    .replyMusicLibComment(params)
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(MusicCircleJson::parserAddReplyResult)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(reply ->
                    {
                        // Insert the reply after the last item belonging to the same comment
                        int targetPosition = -1;
                        // Each matching entry moves the target to just after itself, and the first
                        // non-matching entry after a match becomes the target and ends the scan.
                        // For [C(a), R(a), C(b)] and comment a: i=0 gives 1, i=1 gives 2, and i=2
                        // (b) gives 2 and breaks, so the reply lands at index 2.
                        int offset = 1;
                        boolean isFind = false;
                        String commentId;

                        int sz = mAdapter.getData().size();
                        for(int i = 0; i < sz; i++)
                        {
                            CommentBase base = mAdapter.getData().get(i);
                            if(base instanceof CommentEntity)
                            {
                                commentId = ((CommentEntity)base).getId();
                            }
                            else if(base instanceof ReplyEntity)
                            {
                                commentId = ((ReplyEntity)base).getCommentId();
                            }
                            else
                            {
                                commentId = null;
                            }

                            // Entries with no comment id cannot belong to a thread and are
                            // skipped. They neither match nor end a matched run.
                            if(TextUtils.isEmpty(commentId)) continue;

                            if(commentId.equals(data.getId()))
                            {
                                isFind = true;
                                // If the thread is last in the list, for example [C(b), C(a),
                                // R(a)], the scan ends with target 3, which equals the size, so
                                // the reply is appended.
                                targetPosition = i + offset;
                            }
                            else if(isFind)
                            {
                                targetPosition = i;
                                break;
                            }
                        }

                        // A target of -1 means the comment is no longer in the loaded data, for
                        // example after a reload. The reply is then not shown locally, although it
                        // is still passed on to onNext.
                        if(targetPosition >= 0)
                        {
                            mAdapter.addData(targetPosition, reply);
                            mAdapter.notifyDataSetChanged();
                        }

                        return reply;
                    })
                    .subscribe(new ObserverAdapter<ReplyEntity>(getActivity())
                    {
                        @Override
                        public void onSubscribe(Disposable d)
                        {
                            mCommentDisposable = d;
                        }

                        @Override
                        public void onNext(ReplyEntity replyEntity)
                        {
                            // The reply is already in the list at this point, so onNext only
                            // finishes the request and closes the loading dialog.
                            stopCommentRequest();
                            LoadingDialog.dis();
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            super.onError(e);
                            stopCommentRequest();
                            LoadingDialog.dis();
                        }
                    });
            });
    }

    /**
     * Replies to a reply. The thread id is taken from the reply's commentId, so the new reply
     * joins the same thread, and the target is the member who wrote the reply.
     */
    private void showReplyCommentDialog(ReplyEntity data)
    {
        final String title = String.format("@%s", data.getNickName());
        new InputCommentDialog(getActivity())
            .show(title, content ->
            {
                stopCommentRequest();
                LoadingDialog.build(getActivity()).show("提交中", dialog -> stopCommentRequest());

                Map<String, String> params = new HashMap<>();
                params.put("commentId", Helper.StrUtil.getSaleString(data.getCommentId()));
                params.put("content", Helper.StrUtil.getSaleString(content));
                params.put("targetId", Helper.StrUtil.getSaleString(data.getMemberId()));

                RetrofitManager.getApi(MusicLibApi.class)
                    .replyMusicLibComment(params)
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(MusicCircleJson::parserAddReplyResult)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(reply ->
                    {
                        // Insert the reply after the last item belonging to the same comment
                        int targetPosition = -1;
                        int offset = 1;
                        boolean isFind = false;
                        String commentId;

                        int sz = mAdapter.getData().size();
                        for(int i = 0; i < sz; i++)
                        {
                            CommentBase base = mAdapter.getData().get(i);
                            if(base instanceof CommentEntity)
                            {
                                commentId = ((CommentEntity)base).getId();
                            }
                            else if(base instanceof ReplyEntity)
                            {
                                commentId = ((ReplyEntity)base).getCommentId();
                            }
                            else
                            {
                                commentId = null;
                            }

                            if(TextUtils.isEmpty(commentId)) continue;

                            // The scan compares against the parent comment id of the tapped reply,
                            // so the new reply goes after the last entry of that whole thread, not
                            // just after the tapped reply.
                            if(commentId.equals(data.getCommentId()))
                            {
                                isFind = true;
                                targetPosition = i + offset;
                            }
                            else if(isFind)
                            {
                                targetPosition = i;
                                break;
                            }
                        }

                        // As in the comment overload, a thread that cannot be found leaves the
                        // list unchanged.
                        if(targetPosition >= 0)
                        {
                            mAdapter.addData(targetPosition, reply);
                            mAdapter.notifyDataSetChanged();
                        }

                        return reply;
                    })
                    .subscribe(new ObserverAdapter<ReplyEntity>(getActivity())
                    {
                        @Override
                        public void onSubscribe(Disposable d)
                        {
                            mCommentDisposable = d;
                        }

                        @Override
                        public void onNext(ReplyEntity replyEntity)
                        {
                            stopCommentRequest();
                            LoadingDialog.dis();
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            super.onError(e);
                            stopCommentRequest();
                            LoadingDialog.dis();
                        }
                    });
            });
    }

    /**
     * Cancels any pending comment or reply submission and clears the field. It is called before
     * each submission, when the loading dialog is dismissed, and when a submission ends.
     */
    private void stopCommentRequest()
    {
        if(mCommentDisposable != null && !mCommentDisposable.isDisposed())
        {
            mCommentDisposable.dispose();
        }
        mCommentDisposable = null;
    }

    /**
     * Clears the like request so toggleLike's in-flight check lets the next tap through.
     */
    private void stopLikeRequest()
    {
        if(mLikeDisposable != null && !mLikeDisposable.isDisposed())
        {
            mLikeDisposable.dispose();
        }
        mLikeDisposable = null;
    }

    /**
     * Sends one toggle request. Only when it succeeds does the code flip the local liked flag and
     * adjust the count by one, with no rollback needed on failure.
     */
    private void toggleLike()
    {
        if(mMusicLib == null) return;
        // Taps are ignored while a toggle is pending, so quick double taps cannot send two toggles
        // at once.
        if(mLikeDisposable != null && !mLikeDisposable.isDisposed()) return;
        // The liked state is captured before the request, and the count change is based on that
        // captured value.
        final boolean originIfLick = mMusicLib.isThumbs();

        RetrofitManager.getApi(MusicLibApi.class)
            .toggleMusicLibLike(Helper.StrUtil.getSaleString(mMusicLib.getId()))
            .subscribeOn(Schedulers.newThread())
            .map(MResponse::getRawData)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ObserverAdapter<String>(this)
            {
                @Override
                public void onSubscribe(Disposable d)
                {
                    mLikeDisposable = d;
                }

                @Override
                public void onNext(String result)
                {
                    stopLikeRequest();
                    mMusicLib.setThumbs(!mMusicLib.isThumbs());
                    // For example, if it was liked with 10 likes, the count becomes 9; if it was
                    // not liked with 10, it becomes 11.
                    int count = originIfLick ? mMusicLib.getThumbsNum() - 1 : mMusicLib.getThumbsNum() + 1;
                    mMusicLib.setThumbsNum(count);
                    Helper.Business.setLoveLeftStyle(mLikeTv, mMusicLib.isThumbs(), mMusicLib.getThumbsNum());
                    // The event carries the entry id, the new liked state and this screen's scene
                    // id. The response string is not read.
                    EventBus.getDefault().post(new MusicLibDzChangeEvent(mMusicLib.getId(), mMusicLib.isThumbs(), getScenesId()));
                }

                @Override
                public void onError(Throwable e)
                {
                    super.onError(e);
                    stopLikeRequest();
                    LoadingDialog.dis();
                }
            });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Only the list load is cancelled here; comment and like requests are not touched.
        stopRequest();
    }

    /**
     * Multi-type list adapter in which type 0 uses the comment layout and type 1 uses the reply
     * layout. Implementing LoadMoreModule gives it the load-more footer set up in initView.
     */
    private class CommentsAdapter extends BaseMultiItemQuickAdapter<CommentBase, XBaseViewHolder> implements LoadMoreModule
    {
        public CommentsAdapter()
        {
            addItemType(0, R.layout.item_comment_leve0);
            addItemType(1, R.layout.item_comment_leve1);
        }

        @Override
        protected void convert(XBaseViewHolder holder, CommentBase data)
        {
            // The casts assume that type 0 items are CommentEntity and type 1 items are
            // ReplyEntity. Any other type binds nothing.
            switch(holder.getItemViewType1())
            {
                case 0:
                    convertComment(holder, (CommentEntity)data);
                    break;
                case 1:
                    convertReply(holder, (ReplyEntity)data);
                    break;
            }
        }

        private void convertComment(XBaseViewHolder holder, CommentEntity data)
        {
            Glide.with(getActivity())
                .load(data.getAvatar())
                .placeholder(R.drawable.image_holder_gray)
                .error(R.drawable.image_holder_gray)
                .into(holder.<ImageView>getView(R.id.icon));

            holder.setText(R.id.name, Helper.StrUtil.getSaleString(data.getNickName()));
            holder.setText(R.id.msg, Helper.StrUtil.getSaleString(data.getSub()));
            holder.setText(R.id.date, String.format("%s 回复", Helper.StrUtil.getSaleString(data.getCreateTime())));

            // Tapping a comment opens the reply dialog for that comment.
            holder.itemView().setOnClickListener(v -> showReplyCommentDialog(data));

            // The top padding depends on position: 30dp for the first row, 12dp when the previous
            // row is a reply (type 1), and 0 otherwise. For example, [C, R, C] gives 30, then 12
            // for the second comment.
            int position = holder.getAdapterPosition1();
            int paddingTop;
            if(position <= 0)
            {
                paddingTop = PixelUtil.dp2px(getActivity(), 30);
            }
            else if(getData().get(position - 1).getUiType() == 1)
            {
                paddingTop = PixelUtil.dp2px(getActivity(), 12);
            }
            else
            {
                paddingTop = 0;
            }

            // Left 16dp, right 33dp and bottom 12dp are fixed; only the top padding varies.
            holder.itemView().setPadding(
                    PixelUtil.dp2px(getActivity(), 16),
                    paddingTop,
                    PixelUtil.dp2px(getActivity(), 33),
                    PixelUtil.dp2px(getActivity(), 12)
            );
        }

        private void convertReply(XBaseViewHolder holder, ReplyEntity data)
        {
            Glide.with(getActivity())
                .load(data.getAvatar())
                .placeholder(R.drawable.image_holder_gray)
                .error(R.drawable.image_holder_gray)
                .into(holder.<ImageView>getView(R.id.icon));

            // With a target nickname, the text reads: author, an inline reply icon, the target's
            // name, then the message. Without one, it is just the author and the message.
            if(!TextUtils.isEmpty(data.getTargetNickName()))
            {
                // Each user-supplied part is HTML-escaped before it is put into the markup, so
                // nicknames or text containing tags show as plain characters.
                String html = String.format("%s %s %s:%s"
                        , TextUtils.htmlEncode(Helper.StrUtil.getSaleString(data.getNickName()))
                        , Helper.HtmlUtil.makeHtmlSrc(Helper.PicUtil.getResourcesUrl(getActivity(), R.drawable.icon_comment_reply_contact))
                        , TextUtils.htmlEncode(Helper.StrUtil.getSaleString(data.getTargetNickName()))
                        , TextUtils.htmlEncode(Helper.StrUtil.getSaleString(data.getSub()))
                );

                // This variant is used because the markup contains an image source that needs
                // loading; it passes two 8dp dimension values.
                Helper.HtmlUtil.fromHtmlNetIconText(
                        holder.<TextView>getView(R.id.msg)
                        , html
                        , PixelUtil.dp2px(getActivity(), 8)
                        , PixelUtil.dp2px(getActivity(), 8));
            }
            else
            {
                String html = String.format("%s:%s", TextUtils.htmlEncode(Helper.StrUtil.getSaleString(data.getNickName())), TextUtils.htmlEncode(Helper.StrUtil.getSaleString(data.getSub())));
                Helper.HtmlUtil.fromHtml(holder.<TextView>getView(R.id.msg), html);
            }

            holder.setText(R.id.date, String.format("%s 回复", Helper.StrUtil.getSaleString(data.getCreateTime())));
            holder.itemView().setOnClickListener(v -> showReplyCommentDialog(data));

            ConstraintLayout item = holder.getView(R.id.item_layout);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)item.getLayoutParams();
            // Only the last row in the data gets a 12dp bottom margin; for example, with 10 items
            // only position 9 gets it. The cast needs item_layout's parent to be a LinearLayout.
            lp.bottomMargin = holder.getAdapterPosition1() == (getData().size() - 1) ? PixelUtil.dp2px(getActivity(), 12) : 0;
            item.setLayoutParams(lp);
        }
    }
}
