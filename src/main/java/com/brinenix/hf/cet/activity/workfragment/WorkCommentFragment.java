/*
 * Shows the comments and replies for one work as a single flat, paged list, and lets the user post
 * a new comment or reply to any row. The work travels in the fragment arguments, and
 * onActivityCreated reads it before request loads page 1; after that, the adapter's load-more
 * callback runs loadMore for each further page. List fetches share mDisposable and posting shares
 * mCommentDisposable, so each new call of either kind cancels the pending one of that kind only.
 * New top-level comments are put at the top of the list, and new replies go at the end of their
 * parent comment's block of rows.
 */
package com.brinenix.hf.cet.activity.workfragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.brinenix.hf.cet.event.work.WorkCommentCountChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiccircle.CommentBase;
import com.brinenix.hf.cet.model.musiccircle.CommentEntity;
import com.brinenix.hf.cet.model.musiccircle.ReplyEntity;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicCircleApi;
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

public class WorkCommentFragment extends BaseFragment{

    StatusView mStatusView;

    RecyclerView mRecyclerView;
    CommentsAdapter mAdapter;

    ConstraintLayout mInputLayout;
    TextView mInputEt;

    /**
     * Count of pages already shown; every fetch asks for page mPageIndex + 1 (the server pages
     * start at 1), and it only grows when a fetch returns rows.
     */
    int mPageIndex;
    /**
     * Read from the arguments in onActivityCreated; its id is sent with every list, comment and
     * count-change call.
     */
    WorkEntity mWork;

    /**
     * Subscription of the list fetch in flight, from request or loadMore, kept so a newer fetch or
     * onDestroy can cancel it.
     */
    Disposable mDisposable;

    /**
     * Stores the work under "t_extra_data", the same key that onActivityCreated reads and
     * onSaveInstanceState writes.
     */
    public static WorkCommentFragment newInstance(WorkEntity work){
        WorkCommentFragment fragment = new WorkCommentFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("t_extra_data", work);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_work_comment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new CommentsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Auto-loads the next page when the user scrolls to the end, even if the first page
        // doesn't fill the screen; the end view shows the "all comments loaded" text.
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("评论已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        mInputLayout = view.findViewById(R.id.input_layout);
        mInputEt = view.findViewById(R.id.input_et);
        // The input field only opens the comment dialog; the text is typed in that dialog, not
        // here.
        mInputEt.setOnClickListener((v) -> {
            showInputCommentDialog();
        });
        mStatusView = view.findViewById(R.id.status_view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Done here and not in onViewCreated because request touches mStatusView and mAdapter,
        // which exist only after onViewCreated, which runs first.
        Bundle bundle = getArguments();
        if(bundle != null){
            mWork = bundle.getParcelable("t_extra_data");
        }

        request();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the work back under the argument key.
        outState.putParcelable("t_extra_data", mWork);
    }

    /**
     * Cancels the list subscription if it is still live and clears the field, so it can be called
     * whether or not a fetch is pending.
     */
    private void stopRequest(){
        if(null != mDisposable){
            if(!mDisposable.isDisposed()){
                mDisposable.dispose();
            }
        }
        mDisposable = null;
    }

    /**
     * Full reload: clears any pending fetch, shows the loading state and asks for page 1 with 20
     * rows. Both map steps come before observeOn, so decoding and parsing run on the new thread
     * and only the result reaches the main thread.
     */
    private void request(){
        stopRequest();
        mStatusView.showLoading();
        mPageIndex = 0;

        Map<String, String> param = new HashMap<>();
        param.put("id", Helper.StrUtil.getSaleString(mWork.getId()));
        param.put("current", String.valueOf(mPageIndex + 1));
        param.put("size", "20");

        RetrofitManager.getApi(MusicCircleApi.class)
                .getComments(param)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserComments)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<CommentBase>>(){
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<CommentBase> list) {
                        // The single result has arrived, so the subscription is dropped; the list
                        // is replaced, not appended to, and the page count becomes 1 so the first
                        // loadMore asks for page 2.
                        stopRequest();
                        mPageIndex = 1;
                        mAdapter.setNewInstance(list);

                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreComplete();

                        // The input bar is shown even for an empty result, so the user can still
                        // post the first comment.
                        mInputLayout.setVisibility(View.VISIBLE);
                        // An empty page shows the "no comments yet" status; otherwise the status
                        // overlay is hidden.
                        if(!Helper.SetUtil.isListValid(list)){
                            mStatusView.showEmpty("暂无评论");
                        }else{
                            mStatusView.dis();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // On failure the input bar is hidden and the retry button runs request
                        // again, starting over from page 1.
                        mInputLayout.setVisibility(View.GONE);
                        mStatusView.showFail((v) -> request());
                    }
                });
    }

    /**
     * Fetches the next page; for example, after the first page mPageIndex is 1, so "current" is 2,
     * and after two full pages it is 3.
     */
    private void loadMore(){
        stopRequest();

        Map<String, String> param = new HashMap<>();
        param.put("id", Helper.StrUtil.getSaleString(mWork.getId()));
        param.put("current", String.valueOf(mPageIndex + 1));
        param.put("size", "20");

        RetrofitManager.getApi(MusicCircleApi.class)
                .getComments(param)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserComments)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<CommentBase>>(){
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<CommentBase> list) {
                        stopRequest();
                        // A non-empty page is appended and counted; an empty one calls
                        // loadMoreEnd, which shows the end view and stops automatic loading.
                        if(Helper.SetUtil.isListValid(list)){
                            mPageIndex++;
                            mAdapter.addData(list);

                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();

                        }else{
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // mPageIndex is left as is on failure, so the retry offered by
                        // loadMoreFail asks for the same page again.
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    /**
     * Posts a top-level comment: "id" is the work and "sub" is the typed text. The loading
     * dialog's cancel callback disposes the post, and any older post is cancelled before this one
     * starts.
     */
    private void showInputCommentDialog(){
        InputCommentDialog inputCommentDialog = new InputCommentDialog(getActivity());
        inputCommentDialog.show("评论", (content) -> {
            stopCommentRequest();
            LoadingDialog.build(getContext()).show("提交中", (dialog) -> {
                stopCommentRequest();
            });

            Map<String, String> param = new HashMap<>();
            param.put("id", Helper.StrUtil.getSaleString(mWork.getId()));
            param.put("sub", Helper.StrUtil.getSaleString(content));

            RetrofitManager.getApi(MusicCircleApi.class)
                    .sendComment(param)
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(MusicCircleJson::parserAddCommentResult)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<CommentEntity>(getActivity()){
                        @Override
                        public void onSubscribe(Disposable d) {
                            mCommentDisposable = d;
                        }

                        @Override
                        public void onNext(CommentEntity commentEntity) {
                            stopCommentRequest();
                            // The new comment goes to index 0 and the list scrolls to it; dis()
                            // clears an empty-state overlay left from a work that had no comments.
                            mAdapter.addData(0, commentEntity);
                            mRecyclerView.scrollToPosition(0);
                            mAdapter.notifyDataSetChanged();
                            mStatusView.dis();

                            // Tells other screens the comment count of this work changed, keyed by
                            // the work id.
                            EventBus.getDefault().post(new WorkCommentCountChangeEvent(mWork.getId()));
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

    private void showReplyCommentDialog(CommentEntity commentEntity){
        String theCommentHint = String.format("@%s", commentEntity.getNickName());
        InputCommentDialog inputCommentDialog = new InputCommentDialog(getActivity());
        inputCommentDialog.show(theCommentHint, (content) -> {
            stopCommentRequest();
            LoadingDialog.build(getContext()).show("提交中", (dialog) -> {
                stopCommentRequest();
            });

            Map<String, String> param = new HashMap<>();
            param.put("commentId", Helper.StrUtil.getSaleString(commentEntity.getId()));
            param.put("content", Helper.StrUtil.getSaleString(content));
            param.put("targetId", Helper.StrUtil.getSaleString(commentEntity.getMemberId()));

            RetrofitManager.getApi(MusicCircleApi.class)
                    .replyComment(param)
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(MusicCircleJson::parserAddReplyResult)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map((replyEntity) -> {
                        // Each row belongs to a thread: a comment's own id, or a reply's
                        // commentId. The scan puts the new reply after the last row of the
                        // matching thread. Example [C1, R1(C1), C2]: index 0 matches, so addPos is
                        // 1; index 1 matches, so addPos is 2; index 2 is C2 after a match, so the
                        // loop stops and the reply goes at index 2, before C2. If the thread is
                        // last, addPos ends as the list size and the reply is appended.
                        int addPos = -1;
                        boolean isFound = false;
                        for(int i = 0, length = mAdapter.getData().size(); i < length; i++){
                            CommentBase commentBase = mAdapter.getData().get(i);

                            String cid = null;
                            if(commentBase instanceof CommentEntity){
                                CommentEntity entity = (CommentEntity) commentBase;
                                cid = entity.getId();
                            }else if(commentBase instanceof ReplyEntity){
                                ReplyEntity entity = (ReplyEntity) commentBase;
                                cid = entity.getCommentId();
                            }
                            // Rows with no thread id are skipped and don't end a run of matching
                            // rows.
                            if(TextUtils.isEmpty(cid)){
                                continue;
                            }
                            if(cid.equals(commentEntity.getId())){
                                addPos = i + 1;
                                isFound = true;
                            }else if(isFound){
                                addPos = i;
                                break;
                            }
                        }
                        // addPos stays -1 when no row belongs to the thread; then nothing is
                        // inserted, but the observer still closes the loading dialog.
                        if(addPos >= 0){
                            mAdapter.addData(addPos, replyEntity);
                            mAdapter.notifyDataSetChanged();
                        }
                        return replyEntity;
                    })
                    .subscribe(new ObserverAdapter<ReplyEntity>(getActivity()){
                        @Override
                        public void onSubscribe(Disposable d) {
                            mCommentDisposable = d;
                        }

                        @Override
                        public void onNext(ReplyEntity replyEntity) {
                            // The list was already updated in the map step, so only cleanup is
                            // left here.
                            stopCommentRequest();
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
     * Replies to a reply: the thread is the reply's commentId and the target is the reply's
     * author, so the new row joins the same thread under the same top-level comment.
     */
    private void showReplyCommentDialog(ReplyEntity replyEntity){
        String theReplyHint = String.format("@%s", replyEntity.getNickName());
        InputCommentDialog inputCommentDialog = new InputCommentDialog(getActivity());
        inputCommentDialog.show(theReplyHint, (content) -> {
            stopCommentRequest();
            LoadingDialog.build(getContext()).show("提交中", (dialog) -> {
                stopCommentRequest();
            });

            Map<String, String> param = new HashMap<>();
            param.put("commentId", Helper.StrUtil.getSaleString(replyEntity.getCommentId()));
            param.put("content", Helper.StrUtil.getSaleString(content));
            param.put("targetId", Helper.StrUtil.getSaleString(replyEntity.getMemberId()));

            RetrofitManager.getApi(MusicCircleApi.class)
                    .replyComment(param)
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(MusicCircleJson::parserAddReplyResult)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map((_replyEntity) -> {
                        // Same thread scan as for a comment, keyed on the tapped reply's
                        // commentId; _replyEntity is the new reply returned by the server, and
                        // replyEntity is the row the user tapped.
                        int addPos = -1;
                        boolean isFound = false;
                        for(int i = 0, length = mAdapter.getData().size(); i < length; i++){
                            CommentBase commentBase = mAdapter.getData().get(i);

                            String cid = null;
                            if(commentBase instanceof CommentEntity){
                                CommentEntity entity = (CommentEntity) commentBase;
                                cid = entity.getId();
                            }else if(commentBase instanceof ReplyEntity){
                                ReplyEntity entity = (ReplyEntity) commentBase;
                                cid = entity.getCommentId();
                            }
                            if(TextUtils.isEmpty(cid)){
                                continue;
                            }
                            if(cid.equals(replyEntity.getCommentId())){
                                addPos = i + 1;
                                isFound = true;
                            }else if(isFound){
                                addPos = i;
                                break;
                            }
                        }
                        if(addPos >= 0){
                            mAdapter.addData(addPos, _replyEntity);
                            mAdapter.notifyDataSetChanged();
                        }
                        return _replyEntity;
                    })
                    .subscribe(new ObserverAdapter<ReplyEntity>(getActivity()){
                        @Override
                        public void onSubscribe(Disposable d) {
                            mCommentDisposable = d;
                        }

                        @Override
                        public void onNext(ReplyEntity replyEntity) {
                            stopCommentRequest();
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
     * Kept apart from mDisposable, so posting a comment never cancels a page fetch and a page
     * fetch never cancels a post.
     */
    Disposable mCommentDisposable;
    private void stopCommentRequest(){
        if(null !=  mCommentDisposable){
            if(!mCommentDisposable.isDisposed()){
                mCommentDisposable.dispose();
            }
        }
        mCommentDisposable = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here stops a pending list fetch from calling back into the views after the
        // fragment is destroyed.
        stopRequest();
    }

    /**
     * Item type 0 is a top-level comment and uses the level-0 layout; item type 1 is a reply and
     * uses the level-1 layout. Both sit in one flat list in thread order.
     */
    private class CommentsAdapter extends BaseMultiItemQuickAdapter<CommentBase, XBaseViewHolder> implements LoadMoreModule{
        public CommentsAdapter() {
            super();
            addItemType(0, R.layout.item_comment_leve0);
            addItemType(1, R.layout.item_comment_leve1);
        }

        @Override
        protected void convert(XBaseViewHolder viewHolder, CommentBase commBase) {
            // The cast follows the view type, so a type-0 row must hold a CommentEntity and a
            // type-1 row a ReplyEntity.
            int viewType = viewHolder.getItemViewType1();
            switch (viewType){
                case 0:
                    CommentEntity commentEntity = (CommentEntity) commBase;
                    convertComment(viewHolder, commentEntity);
                    break;
                case 1:
                    ReplyEntity infoEntity = (ReplyEntity) commBase;
                    convertReply(viewHolder, infoEntity);
                    break;
                default: break;
            }
        }

        private void convertComment(XBaseViewHolder viewHolder, CommentEntity commentEntity){
            // The gray placeholder shows while the avatar loads and stays if loading fails.
            Glide.with(getActivity()).load(commentEntity.getAvatar()).placeholder(R.drawable.image_holder_gray).error(R.drawable.image_holder_gray).into((ImageView) viewHolder.getView(R.id.icon));
            viewHolder.setText(R.id.name, Helper.StrUtil.getSaleString(commentEntity.getNickName()));
            viewHolder.setText(R.id.msg, Helper.StrUtil.getSaleString(commentEntity.getSub()));

            // The time is followed by the "reply" label.
            viewHolder.setText(R.id.date, String.format("%s 回复", Helper.StrUtil.getSaleString(commentEntity.getCreateTime())));
            // Tapping a comment row opens a reply addressed to that comment's author.
            viewHolder.itemView().setOnClickListener(v -> {
                showReplyCommentDialog(commentEntity);
            });

            // extra top padding for the first item and for a comment that follows a reply
            int pos = viewHolder.getAdapterPosition1();
            int paddingTop;
            // Also catches a negative position, which would otherwise read getData() at index -1.
            if (pos <= 0) {
                paddingTop = PixelUtil.dp2px(getActivity(), 30);
            } else {
                // A comment right after a reply row gets 12dp of top padding and one right after
                // another comment gets none; in [C1, R1, C2], C2 at position 2 gets 12dp.
                boolean shouldAddPad = getData().get(pos - 1).getUiType() == 1;
                paddingTop = shouldAddPad ? PixelUtil.dp2px(getActivity(), 12) : 0;
            }
            // All four sides are set on each bind because recycled holders keep the padding of
            // their last row.
            viewHolder.itemView().setPadding(PixelUtil.dp2px(getActivity(), 16), paddingTop, PixelUtil.dp2px(getActivity(), 33), PixelUtil.dp2px(getActivity(), 12));

        }

        private void convertReply(XBaseViewHolder viewHolder, ReplyEntity replyEntity){
            Glide.with(getActivity()).load(replyEntity.getAvatar()).placeholder(R.drawable.image_holder_gray).error(R.drawable.image_holder_gray).into((ImageView) viewHolder.getView(R.id.icon));
            // With a target name the text reads "name [icon] target:text", built as HTML with an
            // inline image from a drawable resource; each user string is HTML-encoded first so its
            // characters show as plain text.
            if(!TextUtils.isEmpty(replyEntity.getTargetNickName())){
                String msg = String.format("%s %s %s:%s",
                        TextUtils.htmlEncode(Helper.StrUtil.getSaleString(replyEntity.getNickName())),
                        Helper.HtmlUtil.makeHtmlSrc(Helper.PicUtil.getResourcesUrl(getActivity(), R.drawable.icon_comment_reply_contact)),
                        TextUtils.htmlEncode(Helper.StrUtil.getSaleString(replyEntity.getTargetNickName())),
                        TextUtils.htmlEncode(Helper.StrUtil.getSaleString(replyEntity.getSub()))
                );
                // The inline reply icon is drawn at 8dp by 8dp.
                Helper.HtmlUtil.fromHtmlNetIconText((TextView) viewHolder.getView(R.id.msg), msg, PixelUtil.dp2px(getActivity(), 8), PixelUtil.dp2px(getActivity(), 8));
            }else{
                // Without a target name, only "name:text" is rendered, encoded the same way.
                String msg = String.format("%s:%s", TextUtils.htmlEncode(Helper.StrUtil.getSaleString(replyEntity.getNickName())), TextUtils.htmlEncode(Helper.StrUtil.getSaleString(replyEntity.getSub())));
                Helper.HtmlUtil.fromHtml((TextView) viewHolder.getView(R.id.msg), msg);
            }

            viewHolder.setText(R.id.date, String.format("%s 回复", Helper.StrUtil.getSaleString(replyEntity.getCreateTime())));
            viewHolder.itemView().setOnClickListener(v -> {
                // Tapping a reply starts a reply to its author within the same thread.
                showReplyCommentDialog(replyEntity);
            });

            ConstraintLayout contentLayout = viewHolder.getView(R.id.item_layout);
            // This cast needs item_layout's parent in the level-1 layout to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
            // Only the last row in the list gets a 12dp bottom margin; every other row gets 0, and
            // the margin is set on each bind so a recycled view doesn't keep an old value.
            params.bottomMargin = viewHolder.getAdapterPosition1() == getData().size()-1 ? PixelUtil.dp2px(getActivity(), 12) : 0;
            contentLayout.setLayoutParams(params);
        }

    }
}
