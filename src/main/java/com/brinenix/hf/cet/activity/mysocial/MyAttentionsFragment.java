/*
 * Loads the attention list from UserApi.getMyAttentionList, parses it into MemberEntity rows and
 * shows them in a RecyclerView, with a StatusView for loading, empty and failed states. Each row's
 * button calls toggleAttention on UserApi or MusicHallApi, chosen by whether the entity's tag is
 * "master". On success it flips the row's ifGz flag, posts a change event and adjusts
 * mAttentionCount, which goes to an optional OnAttentionCountGetCallback. The list load and the
 * toggle each keep their own Disposable, and starting either one first disposes the earlier one of
 * its kind. Change events from other scenes reload the whole list, while events carrying this
 * fragment's own scenes id are ignored.
 */
package com.brinenix.hf.cet.activity.mysocial;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.MemberHomeActivity;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.dialog.MsgDialog;
import com.brinenix.hf.cet.event.master.MasterAttentionChangeEvent;
import com.brinenix.hf.cet.event.member.MemberAttentionChangeEvent;
import com.brinenix.hf.cet.h5.MasterHomeActivity;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiccircle.MemberEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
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

public class MyAttentionsFragment extends BaseFragment {
    AttentionsAdapter mAdapter;
    StatusView mStatusView;
    /**
     * Handle for the running list request; set in onSubscribe and cleared by stopRequest.
     */
    Disposable mDisposable;
    /**
     * Handle for the running toggle request, shared by all four toggle methods, so starting a new
     * toggle cancels any earlier one still in flight.
     */
    Disposable mGzDisposable;
    /**
     * Set to the list size on each load, then moved by one on each successful toggle rather than
     * recounted from the adapter; e.g. 5 loaded and one unfollowed reports 4.
     */
    int mAttentionCount;

    /**
     * Receives the count after every completed load and every successful toggle.
     */
    public interface OnAttentionCountGetCallback {
        void onAttentionGet(int attentionCount);
    }

    /**
     * Optional; while null, counts are kept but not reported.
     */
    OnAttentionCountGetCallback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_attention_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new AttentionsAdapter();
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("关注已全部加载"));
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        // The whole list arrives in one request, so loading more always ends immediately
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(() -> mAdapter.getLoadMoreModule().loadMoreEnd());
        // Lets load-more fire even when the rows don't fill the screen, so a short list still
        // reaches loadMoreEnd and shows the end footer.
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);
        mStatusView = view.findViewById(R.id.status_view);

        // Runs only after the adapter and status view exist, because request and its callbacks use
        // both.
        request();
    }

    /**
     * Calling it when nothing is running only clears the field, so callers may call it
     * unconditionally.
     */
    private void stopRequest() {
        if(mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    private void request() {
        // Cancels any earlier load so an older response cannot overwrite the list from this newer
        // one.
        stopRequest();
        mStatusView.showLoading();
        RetrofitManager.getApi(UserApi.class)
                .getMyAttentionList()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(UserJson::parserAttentionList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MemberEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so stopRequest, a later request or onDestroy can cancel this
                        // load.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<MemberEntity> list) {
                        // The single onNext ends the request, so the handle is dropped here.
                        stopRequest();

                        // Replaces the adapter's data with the new list instead of appending,
                        // which is why a reload after an external change shows fresh state.
                        mAdapter.setNewInstance(list);
                        mAttentionCount = list.size();

                        // Helper.SetUtil.isListValid chooses between hiding the status view and
                        // showing the empty state.
                        if(Helper.SetUtil.isListValid(list)) {
                            mStatusView.dis();
                        }else {
                            mStatusView.showEmpty("暂无关注");
                        }

                        if(mCallback != null) {
                            mCallback.onAttentionGet(list.size());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        stopRequest();

                        // The retry action calls request again, which shows the loading state
                        // before refetching.
                        mStatusView.showFail(v -> request());

                        super.onError(e);
                    }
                });
    }

    private void stopGz() {
        if(mGzDisposable != null && !mGzDisposable.isDisposed()) {
            mGzDisposable.dispose();
        }
        mGzDisposable = null;
    }

    /**
     * Shares its flow with doMemberGz, doMasterCancelGz and doMasterGz; they differ only in the
     * API class, the flag value set on success, the event type posted and the direction of the
     * count change. The server call is the same toggleAttention in both directions, so the local
     * result depends on which method was called.
     */
    private void doMemberCancelGz(MemberEntity memberEntity, int adapterPosition) {
        // Disposes a pending toggle so its onNext cannot run after this one starts.
        stopGz();

        // Dismissed through LoadingDialog.dis in both onNext and onError.
        LoadingDialog.build(getActivity())
                .show("正在取消", dialog -> { });
        RetrofitManager.getApi(UserApi.class)
                .toggleAttention(Helper.StrUtil.getSaleString(memberEntity.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mGzDisposable = d;
                    }

                    @Override
                    public void onNext(String o) {
                        stopGz();
                        LoadingDialog.dis();

                        // Local state changes only after the server succeeds; the position was
                        // captured when the button was clicked and is used to rebind just that
                        // row.
                        memberEntity.setIfGz(false);
                        mAdapter.notifyItemChanged(adapterPosition);

                        // Carries this fragment's scenes id, so this fragment's own handlers
                        // ignore it while other subscribers can refresh.
                        EventBus.getDefault().post(new MemberAttentionChangeEvent(memberEntity.getId(), getScenesId()));

                        mAttentionCount--;
                        if(mCallback != null) {
                            mCallback.onAttentionGet(mAttentionCount);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the flag, row and count are left as they were, so the button
                        // keeps its old state.
                        super.onError(e);

                        stopGz();
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * Same flow as doMemberCancelGz, but on success sets the flag to true and increments the
     * count.
     */
    private void doMemberGz(MemberEntity memberEntity, int adapterPosition) {
        stopGz();

        LoadingDialog.build(getActivity())
                .show("正在关注", dialog -> { });
        RetrofitManager.getApi(UserApi.class)
                .toggleAttention(Helper.StrUtil.getSaleString(memberEntity.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mGzDisposable = d;
                    }

                    @Override
                    public void onNext(String o) {
                        stopGz();
                        LoadingDialog.dis();

                        memberEntity.setIfGz(true);
                        mAdapter.notifyItemChanged(adapterPosition);

                        EventBus.getDefault().post(new MemberAttentionChangeEvent(memberEntity.getId(), getScenesId()));

                        mAttentionCount++;
                        if(mCallback != null) {
                            mCallback.onAttentionGet(mAttentionCount);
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

    /**
     * MusicHallApi variant for entities tagged "master"; on success posts
     * MasterAttentionChangeEvent instead of MemberAttentionChangeEvent.
     */
    private void doMasterCancelGz(MemberEntity memberEntity, int adapterPosition) {
        stopGz();

        LoadingDialog.build(getActivity())
                .show("正在取消", dialog -> { });
        RetrofitManager.getApi(MusicHallApi.class)
                .toggleAttention(Helper.StrUtil.getSaleString(memberEntity.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mGzDisposable = d;
                    }

                    @Override
                    public void onNext(String o) {
                        stopGz();
                        LoadingDialog.dis();

                        memberEntity.setIfGz(false);
                        mAdapter.notifyItemChanged(adapterPosition);

                        EventBus.getDefault().post(new MasterAttentionChangeEvent(memberEntity.getId(), getScenesId()));

                        mAttentionCount--;
                        if(mCallback != null) {
                            mCallback.onAttentionGet(mAttentionCount);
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

    /**
     * MusicHallApi variant of doMemberGz, posting MasterAttentionChangeEvent on success.
     */
    private void doMasterGz(MemberEntity memberEntity, int adapterPosition) {
        stopGz();

        LoadingDialog.build(getActivity())
                .show("正在关注", dialog -> { });
        RetrofitManager.getApi(MusicHallApi.class)
                .toggleAttention(Helper.StrUtil.getSaleString(memberEntity.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mGzDisposable = d;
                    }

                    @Override
                    public void onNext(String o) {
                        stopGz();
                        LoadingDialog.dis();

                        memberEntity.setIfGz(true);
                        mAdapter.notifyItemChanged(adapterPosition);

                        EventBus.getDefault().post(new MasterAttentionChangeEvent(memberEntity.getId(), getScenesId()));

                        mAttentionCount++;
                        if(mCallback != null) {
                            mCallback.onAttentionGet(mAttentionCount);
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

    /**
     * Reloads the whole list when a member's attention changes elsewhere, since this fragment
     * cannot tell from the event alone how its rows and count should change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MemberAttentionChangeEvent event) {
        if(event == null) return;

        // Skips events this fragment posted itself; its row and count were already updated
        // locally, and a reload would only repeat the request.
        if(getScenesId().equals(event.scenes)) return;

        request();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MasterAttentionChangeEvent event) {
        if(event == null) return;

        if(getScenesId().equals(event.scenes)) return;

        request();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the list request so its callbacks cannot touch the status view or adapter after
        // destruction.
        stopRequest();
    }

    /**
     * Implementing LoadMoreModule is what gives getLoadMoreModule a module to configure in
     * onViewCreated.
     */
    private class AttentionsAdapter extends BaseQuickAdapter<MemberEntity, XBaseViewHolder> implements LoadMoreModule {
        public AttentionsAdapter() {
            super(R.layout.item_my_attention);
        }

        @Override
        protected void convert(XBaseViewHolder viewHolder, MemberEntity memberEntity) {
            Glide.with(MyAttentionsFragment.this.getActivity())
                    .load(memberEntity.getAvatar())
                    .placeholder(R.drawable.image_holder_gray)
                    .error(R.drawable.image_holder_gray)
                    .into((ImageView) viewHolder.getView(R.id.head_img));

            viewHolder.setText(R.id.nick_name, Helper.StrUtil.getSaleString(memberEntity.getNickName()));

            // The signature line is hidden when empty and restored otherwise, because a recycled
            // row may still carry the previous entity's visibility.
            if(TextUtils.isEmpty(memberEntity.getAutograph())) {
                viewHolder.setGone(R.id.sign, true);
            }else {
                viewHolder.setGone(R.id.sign, false);
                viewHolder.setText(R.id.sign, memberEntity.getAutograph());
            }

            // Button text, color and background all follow isIfGz, so flipping the flag and
            // notifying the row is enough to restyle it.
            if(memberEntity.isIfGz()) {
                viewHolder.setText(R.id.attention, "已关注");
                viewHolder.setTextColor(R.id.attention, 0xff9f9f9f);
                viewHolder.setBackgroundResource(R.id.attention, R.drawable.shape_e1e1e1_outline_r100);
            }else {
                viewHolder.setText(R.id.attention, "关注");
                viewHolder.setTextColor(R.id.attention, MyAttentionsFragment.this.getResources().getColor(R.color.mian_color));
                viewHolder.setBackgroundResource(R.id.attention, R.drawable.shape_368bfa_outline_r100);
            }
            // The listener reads isIfGz when clicked, not when bound, so it follows the flag as it
            // stands after an earlier toggle.
            viewHolder.getView(R.id.attention).setOnClickListener(v -> {
                if(memberEntity.isIfGz()) {
                    // Unfollowing asks for confirmation in a dialog that cannot be dismissed by
                    // back or an outside touch; following runs at once.
                    MsgDialog msgDialog = new MsgDialog(getActivity());
                    msgDialog.setMsg("确定要取关该用户吗？");
                    msgDialog.getMsgView().setGravity(Gravity.CENTER);
                    msgDialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
                    msgDialog.setCanceledOnTouchOutside(false);
                    msgDialog.setCancelable(false);
                    msgDialog.setCancel("继续关注");
                    msgDialog.setOk("取消关注");
                    msgDialog.setBtnClickListener(new MsgDialog.BtnClickCallBack() {
                        @Override
                        public void ok() {
                            // Only the exact tag "master" takes the MusicHallApi path; any other
                            // tag, including null, takes the UserApi path.
                            if("master".equals(memberEntity.getTag())) {
                                doMasterCancelGz(memberEntity, viewHolder.getAdapterPosition1());
                            }else {
                                doMemberCancelGz(memberEntity, viewHolder.getAdapterPosition1());
                            }
                        }
                    });
                    msgDialog.show();
                }else {
                    if("master".equals(memberEntity.getTag())) {
                        doMasterGz(memberEntity, viewHolder.getAdapterPosition1());
                    }else {
                        doMemberGz(memberEntity, viewHolder.getAdapterPosition1());
                    }
                }
            });

            // A row click opens the master home page with a "masterId" extra for "master"
            // entities, and MemberHomeActivity for all others.
            viewHolder.itemView().setOnClickListener(v -> {
                if("master".equals(memberEntity.getTag())) {
                    Intent intent = new Intent(MyAttentionsFragment.this.getActivity(), MasterHomeActivity.class);
                    intent.putExtra("masterId", memberEntity.getId());
                    startActivity(intent);
                }else {
                    MyAttentionsFragment.this.startActivity(MemberHomeActivity.getIntent(MyAttentionsFragment.this.getActivity(), memberEntity.getId()));
                }
            });

            // The first row gets a 6dp top margin and every other row gets 0; the reset matters
            // because a recycled view keeps the margin it had at its previous position.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView().getLayoutParams();
            layoutParams.topMargin = (viewHolder.getAdapterPosition1() == 0 ? PixelUtil.dp2px(MyAttentionsFragment.this.getActivity(), 6) : 0);
            viewHolder.itemView().setLayoutParams(layoutParams);
        }
    }

    /**
     * The callback only receives counts from later loads and toggles, not one already delivered
     * before it was set.
     */
    public void setOnAttentionCountGetCallback(OnAttentionCountGetCallback callback) {
        mCallback = callback;
    }
}
