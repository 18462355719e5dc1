/*
 * Shows the comments of one course as a paged list, lets a logged-in user post top-level comments
 * and replies, and keeps the list current. The course id arrives in the fragment arguments and is
 * read before the first request(). request() loads page one and replaces the list, and loadMore()
 * appends later pages through the adapter's load-more module. Both list loads share mDisposable,
 * so starting either one cancels the other. All posting flows share mCommentDisposable and the
 * LoadingDialog. A new comment goes to the top of the list, and a reply is put right after the
 * rows of its thread.
 */
package com.brinenix.hf.cet.activity.coursefragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.LoginActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.InputCommentDialog;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.event.LoginStatusChangeEvent;
import com.brinenix.hf.cet.event.course.CourseCommentCountChangeEvent;
import com.brinenix.hf.cet.helper.Helper.HtmlUtil;
import com.brinenix.hf.cet.helper.Helper.PicUtil;
import com.brinenix.hf.cet.helper.Helper.SetUtil;
import com.brinenix.hf.cet.helper.Helper.StrUtil;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiccircle.CommentBase;
import com.brinenix.hf.cet.model.musiccircle.CommentEntity;
import com.brinenix.hf.cet.model.musiccircle.ReplyEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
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
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The list rows mix CommentEntity (view type 0) and ReplyEntity (view type 1). A reply row belongs
 * to the comment whose id equals its getCommentId().
 */
public class CourseCommentFragment extends BaseFragment {
    RecyclerView mRecyclerView;
    CommentsAdapter mAdapter;
    StatusView mStatusView;
    ConstraintLayout mInputLayout;
    Disposable mDisposable;
    Disposable mCommentDisposable;
    TextView mInputEt;

    /**
     * The number of pages loaded so far. It is 0 while a refresh is pending and 1 after the first
     * page succeeds. It goes up only when loadMore() receives a non-empty page, and the next page
     * requested is always mPageIndex + 1.
     */
    int mPageIndex;

    String mCourseId;

    /**
     * This flag gates both the input bar's visibility and every dialog that posts a comment or
     * reply.
     */
    boolean mCommentEnable = false;

    /**
     * The bar is shown here only when exactly the first page has been loaded. After later pages
     * have loaded, or when enable is false, the bar is not changed here. Its visibility follows
     * mCommentEnable at the next successful request().
     */
    public void setCommentEnable(boolean enable){
        mCommentEnable = enable;
        if(enable && mPageIndex == 1){
            mInputLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The id is stored under "t_extra_data", which is the key onActivityCreated() reads back into
     * mCourseId.
     */
    public static CourseCommentFragment newInstance(String musicHallId) {
        CourseCommentFragment fragment = new CourseCommentFragment();
        Bundle args = new Bundle();
        args.putString("t_extra_data", musicHallId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_comment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter = new CommentsAdapter());
        // The load-more module calls loadMore() on its own when the user scrolls to the end.
        // Because setEnableLoadMoreIfNotFullPage is true, it can fire even when the first page
        // does not fill the screen.
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("评论已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener((this::loadMore));
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        mInputLayout = rootView.findViewById(R.id.input_layout);
        mInputEt = rootView.findViewById(R.id.input_et);
        // Taps on the input field open the real input dialog, which goes through the login and
        // mCommentEnable checks.
        mInputEt.setOnClickListener(v -> {
            showInputCommentDialog();
        });
        mStatusView = rootView.findViewById(R.id.status_view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCourseId = bundle.getString("t_extra_data");
        }
        // request() must come after mCourseId is set, because it sends the id as a request
        // parameter.
        request();
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState(outState);
        // The course id is written under the same key that newInstance() uses for the arguments.
        outState.putString("t_extra_data", mCourseId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mDisposable is set to null once each list request ends, so every resume after a finished
        // load refreshes page one. During the first start, request() from onActivityCreated has
        // already set mDisposable in onSubscribe, so no duplicate request is sent while it is
        // still running.
        if(mDisposable == null || mDisposable.isDisposed()){
            request();
        }
    }

    /**
     * Disposing also cancels a load-more that is running. Setting the field to null is what lets
     * onResume() tell that nothing is in flight.
     */
    private void stopRequest(){
        if(mDisposable !=null && !mDisposable.isDisposed()){
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    /**
     * Reloads from page one and replaces the whole adapter list. Any running list request is
     * cancelled first. The loading view is shown only when SetUtil.isListValid rejects the current
     * data, so a refresh over an existing list keeps the list on screen.
     */
    private void request(){
        stopRequest();
        if(!SetUtil.isListValid(mAdapter.getData())){
            mStatusView.showLoading();
        }
        // Setting the index to 0 makes the request ask for current = 1. It also stops
        // setCommentEnable() from showing the bar until this page arrives.
        mPageIndex = 0;
        Map<String, String> param = new HashMap<>();
        param.put("id", StrUtil.getSaleString(mCourseId));
        param.put("current", String.valueOf(mPageIndex + 1));
        param.put("size", "100");
        RetrofitManager.getApi(MusicHallApi.class).getComments(param)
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
                    public void onNext(List<CommentBase> m) {
                        stopRequest();
                        // After the replace, exactly one page is loaded, so the next loadMore()
                        // asks for page 2.
                        mPageIndex = 1;
                        mAdapter.setNewInstance(m);
                        // Load-more is re-enabled and reset, in case an earlier loadMoreEnd or
                        // loadMoreFail left it stopped.
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreComplete();
                        mInputLayout.setVisibility(mCommentEnable?View.VISIBLE:View.GONE);
                        if(SetUtil.isListValid(m)){
                            mStatusView.dis();
                        }else{
                            mStatusView.showEmpty("暂无评论");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // On failure the input bar is hidden, and the fail view's retry action
                        // runs the whole refresh again. The adapter data is left as it was.
                        mInputLayout.setVisibility(View.GONE);
                        mStatusView.showFail(v -> {
                            request();
                        });
                    }
                });
    }

    /**
     * Fetches page mPageIndex + 1 with the same page size and appends it. For example, with one
     * page loaded it asks for current = 2, and on a non-empty result mPageIndex becomes 2, so the
     * next call asks for 3. An empty page ends load-more without changing the index. An error
     * marks load-more as failed and also keeps the index, so a retry asks for the same page.
     */
    private void loadMore(){
        // This cancels any list request in flight, including a refresh. That keeps the two from
        // both changing the adapter.
        stopRequest();
        Map<String, String> param = new HashMap<>();
        param.put("id", StrUtil.getSaleString(mCourseId));
        param.put("current", String.valueOf(mPageIndex + 1));
        param.put("size", "100");
        RetrofitManager.getApi(MusicHallApi.class).getComments(param)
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
                    public void onNext(List<CommentBase> m) {
                        stopRequest();
                        if(SetUtil.isListValid(m)){
                            mPageIndex++;
                            mAdapter.addData(m);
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
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    /**
     * A user who is not logged in is sent to the login flow, whose subscription is held in the
     * fragment's composite disposable, and no dialog opens. When comments are disabled, the call
     * does nothing.
     */
    private void showInputCommentDialog(){
        if(!CetApp.isUserValid()){
            getCompositeDisposable().add(LoginActivity.login(getActivity()).subscribe());
            return;
        }
        if(!mCommentEnable)return;
        InputCommentDialog dialog = new InputCommentDialog(getActivity());
        dialog.show("评论", (comment)->{
            // A new submission cancels any earlier post still running. Cancelling the loading
            // dialog runs its callback, which disposes this post too.
            stopCommentRequest();
            LoadingDialog.build(getContext()).show("提交中", (d)->{
                stopCommentRequest();
            });
            Map<String, String> param = new HashMap<>();
            param.put("id", StrUtil.getSaleString(mCourseId));
            param.put("sub", StrUtil.getSaleString(comment));
            RetrofitManager.getApi(MusicHallApi.class).sendComment(param)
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
                        public void onNext(CommentEntity m) {
                            stopCommentRequest();
                            // The new comment goes in at index 0 and the list scrolls to it. The
                            // status view's dis() is called so that an earlier "no comments" state
                            // from request() does not stay on screen once a comment exists.
                            mAdapter.addData(0, m);
                            mRecyclerView.scrollToPosition(0);
                            mAdapter.notifyDataSetChanged();
                            mStatusView.dis();
                            // Only a new top-level comment posts the count-change event. The reply
                            // flows below do not post it.
                            EventBus.getDefault().post(new CourseCommentCountChangeEvent(mCourseId));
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
     * Posts a reply under a top-level comment. The reply's commentId is that comment's id, and its
     * targetId is the comment author's member id.
     */
    private void showReplyCommentDialog(CommentEntity comment){
        if(!CetApp.isUserValid()){
            getCompositeDisposable().add(LoginActivity.login(getActivity()).subscribe());
            return;
        }
        if(!mCommentEnable)return;
        String hint = String.format("@%s", comment.getNickName());
        InputCommentDialog dialog = new InputCommentDialog(getActivity());
        dialog.show(hint, content ->{
            stopCommentRequest();
            LoadingDialog.build(getContext()).show("提交中", (d)->{
                stopCommentRequest();
            });
            Map<String, String> param = new HashMap<>();
            param.put("commentId", StrUtil.getSaleString(comment.getId()));
            param.put("content", StrUtil.getSaleString(content));
            param.put("targetId", StrUtil.getSaleString(comment.getMemberId()));
            RetrofitManager.getApi(MusicHallApi.class).replyComment(param)
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(MusicCircleJson::parserAddReplyResult)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(m ->{
                        // Finds the row just after the last row of the target thread. A comment
                        // row's thread id is its own id, and a reply row's thread id is its
                        // commentId. Rows with an empty id are skipped. With data [C1, R1(C1), C2]
                        // and a reply to C1, the position goes 1, then 2, and at C2 the loop
                        // breaks with position 2, so the reply lands after R1. If the thread is
                        // the last one, position ends at size and the reply is appended. If no row
                        // matches, position stays -1 and nothing is inserted.
                        int position = -1;
                        boolean findTarget = false;
                        for(int i = 0, size = mAdapter.getData().size(); i < size; i++){
                            CommentBase item = mAdapter.getData().get(i);
                            String currentCommentId = null;
                            if(item instanceof CommentEntity){
                                currentCommentId = ((CommentEntity) item).getId();
                            }else if(item instanceof ReplyEntity){
                                currentCommentId = ((ReplyEntity)item).getCommentId();
                            }
                            if(!TextUtils.isEmpty(currentCommentId)){
                                if(currentCommentId.equals(comment.getId())){
                                    findTarget = true;
                                    position = i + 1;
                                }else if(findTarget) {
                                    //这个位置是下一个评论
                                    position = i;
                                    break;
                                }
                            }
                        }

                        if(position >= 0){
                            mAdapter.addData(position, m);
                            mAdapter.notifyDataSetChanged();
                        }
                        return m;
                    })
                    .subscribe(new ObserverAdapter<ReplyEntity>(getActivity()){

                        @Override
                        public void onSubscribe(Disposable d) {
                            mCommentDisposable = d;
                        }

                        // Insertion already happened in the map step, so success only has to end
                        // the request and close the loading dialog.
                        @Override
                        public void onNext(ReplyEntity m) {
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
     * Replying to a reply keeps it in the same thread: commentId is the reply's own commentId. The
     * target member and the "@" hint, however, come from that reply's author.
     */
    private void showReplyCommentDialog(ReplyEntity reply){
        if(!CetApp.isUserValid()){
            getCompositeDisposable().add(LoginActivity.login(getActivity()).subscribe());
            return;
        }
        if(!mCommentEnable)return;
        String hint = String.format("@%s", reply.getNickName());
        InputCommentDialog dialog = new InputCommentDialog(getActivity());
        dialog.show(hint, content ->{
            stopCommentRequest();
            LoadingDialog.build(getContext()).show("提交中", (d)->{
                stopCommentRequest();
            });
            Map<String, String> param = new HashMap<>();
            param.put("commentId", StrUtil.getSaleString(reply.getCommentId()));
            param.put("content", StrUtil.getSaleString(content));
            param.put("targetId", StrUtil.getSaleString(reply.getMemberId()));
            RetrofitManager.getApi(MusicHallApi.class).replyComment(param)
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(MusicCircleJson::parserAddReplyResult)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(m ->{
                        int position = -1;
                        boolean findTarget = false;
                        for(int i = 0, size = mAdapter.getData().size(); i < size; i++){
                            CommentBase item = mAdapter.getData().get(i);
                            String currentCommentId = null;
                            if(item instanceof CommentEntity){
                                currentCommentId = ((CommentEntity) item).getId();
                            }else if(item instanceof ReplyEntity){
                                currentCommentId = ((ReplyEntity)item).getCommentId();
                            }
                            if(!TextUtils.isEmpty(currentCommentId)){
                                if(currentCommentId.equals(reply.getCommentId())){
                                    findTarget = true;
                                    position = i + 1;
                                }else if(findTarget) {
                                    //这个位置是下一个评论
                                    position = i;
                                    break;
                                }
                            }
                        }

                        if(position >= 0){
                            mAdapter.addData(position, m);
                            mAdapter.notifyDataSetChanged();
                        }
                        return m;
                    })
                    .subscribe(new ObserverAdapter<ReplyEntity>(getActivity()){

                        @Override
                        public void onSubscribe(Disposable d) {
                            mCommentDisposable = d;
                        }

                        @Override
                        public void onNext(ReplyEntity m) {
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
     * All three posting flows share this one disposable, so at most one post is tracked at a time.
     */
    private void stopCommentRequest(){
        if(mCommentDisposable != null && !mCommentDisposable.isDisposed()){
            mCommentDisposable.dispose();
        }
        mCommentDisposable = null;
    }

    /**
     * View type 0 uses the top-level comment layout and type 1 the reply layout. convert() casts
     * each item by the holder's view type, so a type 0 row must hold a CommentEntity and a type 1
     * row a ReplyEntity, or the cast fails.
     */
    private class CommentsAdapter extends BaseMultiItemQuickAdapter<CommentBase, XBaseViewHolder> implements LoadMoreModule {
        public CommentsAdapter(){
            addItemType(0, R.layout.item_comment_leve0);
            addItemType(1, R.layout.item_comment_leve1);
        }
        @Override
        protected void convert(@NonNull XBaseViewHolder holder, CommentBase item) {
            switch (holder.getItemViewType1()){
                case 0:
                    convertComment(holder, (CommentEntity) item);
                    break;
                case 1:
                    convertReply(holder, (ReplyEntity)item);
                    break;
            }
        }

        private void convertComment(XBaseViewHolder holder, CommentEntity comment){
            Glide.with(getActivity()).load(comment.getAvatar())
                    .placeholder(R.drawable.image_holder_gray)
                    .error(R.drawable.image_holder_gray)
                    .into((ImageView)holder.getView(R.id.icon));
            holder.setText(R.id.name, StrUtil.getSaleString(comment.getNickName()));
            holder.setText(R.id.msg, StrUtil.getSaleString(comment.getSub()));
            holder.setText(R.id.date, String.format("%s 回复", StrUtil.getSaleString(comment.getCreateTime())));
            // Tapping a comment row opens a reply aimed at that comment.
            holder.itemView().setOnClickListener((v)->{
                showReplyCommentDialog(comment);
            });

            // The top padding is set on every bind because holders are recycled. The first row
            // gets 30dp. A comment that follows a reply row gets 12dp, which sets each new thread
            // apart from the previous thread's replies. A comment that follows another comment
            // gets 0. The side and bottom padding stay fixed.
            int padding = 0;
            if(holder.getAdapterPosition1() <= 0){
                padding = PixelUtil.dp2px(getActivity(), 30);
            }else if(getData().get(holder.getAdapterPosition1() - 1).getUiType() == 1){
                padding = PixelUtil.dp2px(getActivity(), 12);
            }
            holder.itemView().setPadding(PixelUtil.dp2px(getActivity(), 16),
                    padding, PixelUtil.dp2px(getActivity(), 33), PixelUtil.dp2px(getActivity(), 12));
        }

        private void convertReply(XBaseViewHolder holder, ReplyEntity reply){
            Glide.with(getActivity()).load(reply.getAvatar())
                    .placeholder(R.drawable.image_holder_gray)
                    .error(R.drawable.image_holder_gray)
                    .into((ImageView)holder.getView(R.id.icon));

            // Each user-supplied part is HTML-encoded before it goes into the markup, so names or
            // content with < or & show as text. When there is a target nickname, the line has the
            // author, an inline reply icon loaded from a resource URL, the target and a colon,
            // then the content on a new line. Without one, the line is just author:content.
            if(!TextUtils.isEmpty(reply.getTargetNickName())){
                String msg = String.format("%s %s %s:<br/>%s",
                        TextUtils.htmlEncode(StrUtil.getSaleString(reply.getNickName())),
                        HtmlUtil.makeHtmlSrc(PicUtil.getResourcesUrl(getActivity(), R.drawable.icon_comment_reply_contact)),
                        TextUtils.htmlEncode(StrUtil.getSaleString(reply.getTargetNickName())),
                        TextUtils.htmlEncode(StrUtil.getSaleString(reply.getSub())));
                HtmlUtil.fromHtmlNetIconText((TextView)holder.getView(R.id.msg), msg,
                        PixelUtil.dp2px(getActivity(), 8),
                        PixelUtil.dp2px(getActivity(), 8));
            }else{
                String msg = String.format("%s:%s",
                        TextUtils.htmlEncode(StrUtil.getSaleString(reply.getNickName())),
                        TextUtils.htmlEncode(StrUtil.getSaleString(reply.getSub())));
                HtmlUtil.fromHtml((TextView)holder.getView(R.id.msg), msg);
            }


            holder.setText(R.id.date, String.format("%s 回复", StrUtil.getSaleString(reply.getCreateTime())));
            // Tapping a reply row opens a reply to that reply, which stays in the same thread.
            holder.itemView().setOnClickListener((v)->{
                showReplyCommentDialog(reply);
            });
            ConstraintLayout layout = holder.getView(R.id.item_layout);
            // The cast requires the item_layout's parent to be a LinearLayout. The bottom margin
            // is reset on every bind because of recycling: only the last row of the whole list
            // gets 12dp, and every other row gets 0.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();
            params.bottomMargin = holder.getAdapterPosition1() == getData().size() - 1 ? PixelUtil.dp2px(getActivity(), 12) : 0;
            layout.setLayoutParams(params);
        }
    }

    /**
     * A login or logout reloads the list from page one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginStatusChangeEvent event){
        request();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the list request is cancelled here.
        stopRequest();
    }
}
