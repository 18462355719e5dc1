/*
 * Shows the signed-in user's fans in a list and lets the user follow a fan back, or stop following
 * them, from each row. When the view is created, one request loads the whole list into the adapter
 * and moves the status view between loading, content, empty and retry states. The size of that
 * list is reported to an optional host callback. The follow button calls one toggle endpoint for
 * both directions; on success the row's flag is flipped locally, the row is redrawn and a change
 * event tagged with this fragment's scene id is posted. Change events from other scenes make the
 * list reload from the server.
 */
package com.brinenix.hf.cet.activity.mysocial;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.brinenix.hf.cet.activity.MemberHomeActivity;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.dialog.MsgDialog;
import com.brinenix.hf.cet.event.member.MemberAttentionChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiccircle.MemberEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.UserJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.StatusView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 粉丝列表
 */
public class MyFansFragment extends BaseFragment {
    /**
     * Covers the list area with loading, empty and failure states, and is hidden once a valid list
     * arrives.
     */
    StatusView mStatusView;
    FansAdapter mAdapter;
    /**
     * Handle of the list request, set in onSubscribe and cleared by stopRequest after the first
     * result or error, and on destroy.
     */
    Disposable mDisposable;
    /**
     * Handle of the follow toggle in flight; a new toggle disposes the previous one before it
     * starts.
     */
    Disposable mGzDisposable;
    /**
     * Host listener for the fan count, set by setOnFsCountGetCallback; every use is null-checked,
     * so it may stay unset.
     */
    OnFsCountGetCallback mCallback;
    /**
     * Size of the last loaded list, sent again after each follow toggle.
     */
    int mFansCount;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_attention_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new FansAdapter();
        AdapterLoadMoreView adapterLoadMoreView = new AdapterLoadMoreView("粉丝已全部加载");
        mAdapter.getLoadMoreModule().setLoadMoreView(adapterLoadMoreView);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        // The list comes in one request with no paging, so any load-more trigger ends at once and
        // only shows the end footer with the text given above.
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(() -> {
            mAdapter.getLoadMoreModule().loadMoreEnd();
        });
        // Lets that footer appear even when the rows do not fill the screen.
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);

        mStatusView = view.findViewById(R.id.status_view);

        // Uses mStatusView and mAdapter, so it must run after both are set above.
        request();
    }

    /**
     * Can run more than once: a null or already disposed handle is skipped, and the field is
     * nulled either way.
     */
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    private void request() {
        // The retry button of the fail state calls back into this method, so each retry shows the
        // spinner again.
        mStatusView.showLoading();

        // The network call and both parse steps run on a new thread; only the observer runs on the
        // main thread, where the adapter and views are touched.
        RetrofitManager.getApi(UserApi.class)
                .getMyFansList()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(UserJson::parserFansList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MemberEntity>>(getActivity()){
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stores this request's handle so stopRequest and onDestroy can cancel it.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<MemberEntity> memberEntities) {
                        // Drops the subscription after the first list, so a later emission or
                        // completion reaches nothing.
                        stopRequest();

                        // Replaces the adapter data instead of appending to it, so a reload shows
                        // only the server's current fans.
                        mAdapter.setNewInstance(memberEntities);

                        // Reset on every full reload; a follow toggle of a row leaves it as it is.
                        mFansCount = memberEntities.size();

                        // A valid list hides the status view; otherwise the empty state covers the
                        // list.
                        if (Helper.SetUtil.isListValid(memberEntities)) {
                            mStatusView.dis();
                        } else {
                            mStatusView.showEmpty("暂无粉丝");
                        }

                        if (mCallback != null) {
                            // Sends the fresh size to the host, e.g. 12 fans loaded gives 12.
                            mCallback.onFsCountGet(memberEntities.size());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        stopRequest();
                        mStatusView.showFail(v ->
                                request()
                        );
                        super.onError(e);
                    }
                });
    }

    private void stopGz() {
        if (mGzDisposable != null && !mGzDisposable.isDisposed()) {
            mGzDisposable.dispose();
        }
        mGzDisposable = null;
    }

    //取关
    private void doCancelGz(MemberEntity memberEntity, int adapterPosition) {
        // Cancels an earlier toggle that is still running, so only the newest one can update a
        // row.
        stopGz();
        // Dismissing the loading dialog leaves the request running, so the row and the count
        // still follow the server.
        LoadingDialog.build(getActivity()).show("正在取消", dialog -> { });

        RetrofitManager.getApi(UserApi.class)
                .toggleAttention(Helper.StrUtil.getSaleString(memberEntity.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()){
                    @Override
                    public void onSubscribe(Disposable d) {
                        mGzDisposable = d;
                    }

                    @Override
                    public void onNext(String string) {
                        stopGz();
                        LoadingDialog.dis();

                        // The endpoint toggles, so success means the fan is no longer followed
                        // back, and the row then shows the follow-back button.
                        memberEntity.setIfGz(false);
                        // Redraws only the row at the position captured when the user confirmed.
                        mAdapter.notifyItemChanged(adapterPosition);
                        // Tagged with this fragment's scene id, so onEventMainThread here ignores
                        // it while other scenes can react to it.
                        EventBus.getDefault().post(new MemberAttentionChangeEvent(memberEntity.getId(), getScenesId()));

                        // Following a fan or not leaves them a fan, so the count stays as it was.
                        if (mCallback != null) {
                            mCallback.onFsCountGet(mFansCount);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure the flag and the row stay as they were; only the dialog
                        // closes.
                        stopGz();
                        LoadingDialog.dis();
                    }
                });
    }

    //关注
    private void doGz(MemberEntity memberEntity, int adapterPosition) {
        stopGz();
        // The dismiss callback is empty, so closing the dialog leaves the toggle running, as in
        // doCancelGz.
        LoadingDialog.build(getActivity()).show("正在关注", dialog -> { });

        RetrofitManager.getApi(UserApi.class)
                .toggleAttention(Helper.StrUtil.getSaleString(memberEntity.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()){
                    @Override
                    public void onSubscribe(Disposable d) {
                        mGzDisposable = d;
                    }

                    @Override
                    public void onNext(String string) {
                        stopGz();
                        LoadingDialog.dis();

                        // Success means the user now follows this fan, which the row shows as
                        // mutual.
                        memberEntity.setIfGz(true);
                        mAdapter.notifyItemChanged(adapterPosition);
                        EventBus.getDefault().post(new MemberAttentionChangeEvent(memberEntity.getId(), getScenesId()));

                        if (mCallback != null) {
                            mCallback.onFsCountGet(mFansCount);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopGz();
                        LoadingDialog.dis();
                    }
                });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MemberAttentionChangeEvent event) {
        if (event == null) {
            return;
        }

        // Events from this fragment's own toggles carry its scene id and are skipped, because the
        // row is already updated; a change from any other scene reloads the whole list.
        if (!getScenesId().equals(event.scenes)) {
            request();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the list request so its callbacks no longer reach the views.
        stopRequest();
    }

    /**
     * Binds MemberEntity rows to item_my_fans; implementing LoadMoreModule provides the
     * getLoadMoreModule used in onViewCreated.
     */
    private class FansAdapter extends BaseQuickAdapter<MemberEntity, XBaseViewHolder> implements LoadMoreModule {
        public FansAdapter() {
            super(R.layout.item_my_fans);
        }

        @Override
        protected void convert(@NonNull XBaseViewHolder viewHolder, MemberEntity item) {
            // Loads the avatar asynchronously, showing the gray holder while it loads and if it
            // fails.
            Glide.with(getActivity())
                    .load(item.getAvatar())
                    .placeholder(R.drawable.image_holder_gray)
                    .error(R.drawable.image_holder_gray)
                    .into((ImageView) viewHolder.getView(R.id.head_img));

            viewHolder.setText(R.id.nick_name, Helper.StrUtil.getSaleString(item.getNickName()));

            //个性签名
            if (TextUtils.isEmpty(item.getAutograph())) {
                // A null or empty signature hides the line, so no blank gap is left in the row.
                viewHolder.setGone(R.id.sign, true);
            } else {
                viewHolder.setGone(R.id.sign, false);
                viewHolder.setText(R.id.sign, item.getAutograph());
            }

            // A true flag means the user follows this fan and shows a grey mutual-follow button;
            // false shows a follow-back button in the main color.
            if (item.isIfGz()) {
                viewHolder.setText(R.id.attention, "互相关注");
                viewHolder.setTextColor(R.id.attention, 0xFF9F9F9F);
                viewHolder.setBackgroundResource(R.id.attention, R.drawable.shape_e1e1e1_outline_r100);
            } else {
                viewHolder.setText(R.id.attention, "回关");
                viewHolder.setTextColor(R.id.attention, getResources().getColor(R.color.mian_color));
                viewHolder.setBackgroundResource(R.id.attention, R.drawable.shape_368bfa_outline_r100);
            }
            // Reads the flag at click time rather than bind time, so a row toggled since binding
            // takes the right branch.
            viewHolder.getView(R.id.attention).setOnClickListener(v -> {
                if (item.isIfGz()) {
                    // Unfollowing first asks for confirmation in a dialog that only its buttons
                    // can close; following back runs at once.
                    MsgDialog msgDialog = new MsgDialog(getActivity());
                    msgDialog.setMsg("确定要取关该用户吗？");
                    msgDialog.getMsgView().setGravity(Gravity.CENTER);
                    msgDialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    msgDialog.setCanceledOnTouchOutside(false);
                    msgDialog.setCancelable(false);
                    msgDialog.setCancel("继续关注");
                    msgDialog.setOk("取消关注");
                    msgDialog.setBtnClickListener(new MsgDialog.BtnClickCallBack() {
                        @Override
                        public void ok() {
                            // The position is read when the user confirms, so it matches the row
                            // even if the list has shifted since binding.
                            doCancelGz(item, viewHolder.getAdapterPosition1());
                        }
                    });
                    msgDialog.show();
                } else {
                    doGz(item, viewHolder.getAdapterPosition1());
                }
            });

            viewHolder.itemView().setOnClickListener(v -> {
                startActivity(MemberHomeActivity.getIntent(getActivity(), item.getId()));
            });


            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.itemView().getLayoutParams();
            // The first row gets a 6dp top margin and every other row gets 0; setting 0 explicitly
            // clears a margin a recycled view may still carry from the first row.
            params.topMargin = viewHolder.getAdapterPosition1() == 0 ? PixelUtil.dp2px(getActivity(), 6) : 0;
            viewHolder.itemView().setLayoutParams(params);
        }
    }

    public void setOnFsCountGetCallback(OnFsCountGetCallback callback) {
        // Replaces any earlier callback, so only the last one set receives counts.
        mCallback = callback;
    }

    /**
     * Called on the main thread with the count after each load and each successful toggle.
     */
    public interface OnFsCountGetCallback {
        void onFsCountGet(int count);
    }
}
