/*
 * Shows one music library tab as a pull-to-refresh grid of piece collections, with a banner
 * header, a sideways-paging strip of hot pieces and a "more" footer above and below it.
 * requestData chains three network calls in a fixed order: banners, then hot pieces, then hot
 * collections. After each call it returns to the main thread to fill the banner view, the hot
 * pager and the grid, and it calls requestPayInfo once the grid is filled. Both requests keep
 * their subscription in mDisposable, so only one runs at a time, and stopRequest cancels whichever
 * is live. The pay result in mPayData decides whether a tap opens content or the buy dialog, and
 * the pay-success and login events reset it.
 */
package com.brinenix.hf.cet.activity.homefragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.MusicDetailNewActivity;
import com.brinenix.hf.cet.activity.MusicLibDetailActivity;
import com.brinenix.hf.cet.activity.MusicLibListActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.MusicPlateBuyDialog;
import com.brinenix.hf.cet.event.LoginStatusChangeEvent;
import com.brinenix.hf.cet.event.musiclib.MusicPlatePaySuccessEvent;
import com.brinenix.hf.cet.helper.Helper.DialogUtil;
import com.brinenix.hf.cet.helper.Helper.SetUtil;
import com.brinenix.hf.cet.helper.Helper.StrUtil;
import com.brinenix.hf.cet.helper.audio.MusicConstant;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiclib.MusicDetailIntentData;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.model.musiclib.MusicLibEntity;
import com.brinenix.hf.cet.model.musiclib.MusicLibTabItemEntity;
import com.brinenix.hf.cet.model.musiclib.MusicPlatePayEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicHallJson;
import com.brinenix.hf.cet.net.json.business.MusicLibJson;
import com.brinenix.hf.cet.view.StatusView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <p>
 * 乐库 - 乐库频道界面 - 模式1
 */
public class MusicLibChannelFragment extends BaseFragment {
    SmartRefreshLayout mRefreshLayout;
    StatusView mStatusView;
    TextView mHotMusicNameTv;
    RecyclerView mRecyclerView;
    MusicLibBannerView mHeadView;
    MusicLibsAdapter mAdapter;
    HotPagesAdapter mHotAdapter;
    /**
     * Subscription of whichever of requestData or requestPayInfo is in flight; isRequesting reads
     * it and stopRequest disposes and clears it.
     */
    Disposable mDisposable;
    /**
     * 热门乐曲集请求结果:
     * -1:默认值；0:空数据；1:加载成功
     */
    int mRequestResult;
    /**
     * Size of the first hot page (up to 5), reset to 0 on each load; rows use it to keep numbering
     * across pages, and onNext treats a value above 0 as hot content being present.
     */
    int mHotPageMaxItems;
    /**
     * Tab being shown, read from the arguments in onActivityCreated; its id keys every request and
     * the pay-success check, so it must be set before requestData runs.
     */
    MusicLibTabItemEntity mTabItemData;
    MusicPlateBuyDialog mBuyDialog;
    /**
     * Latest pay status for this tab. It is null until requestPayInfo succeeds and again after a
     * pay-success or logout event, and while it is null, taps open content instead of the buy
     * dialog.
     */
    MusicPlatePayEntity mPayData;

    /**
     * Stores the tab under "t_extra_data", the key onActivityCreated reads it back from.
     */
    public static MusicLibChannelFragment newInstance(MusicLibTabItemEntity itemData) {
        MusicLibChannelFragment fragment = new MusicLibChannelFragment();
        Bundle args = new Bundle();
        args.putParcelable("t_extra_data", itemData);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_lib_channel, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(getActivity()));
        // Pull-to-refresh shows the full loading view only when the last load did not end with
        // content (mRequestResult other than 1), so a filled screen stays visible while it
        // reloads.
        mRefreshLayout.setOnRefreshListener(refreshLayout -> requestData(mRequestResult != 1));
        mRefreshLayout.setEnableLoadMore(false);
        mStatusView = view.findViewById(R.id.status_view);
        mHotMusicNameTv = view.findViewById(R.id.hot_music_name);
        
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        mRecyclerView.setAdapter(mAdapter = new MusicLibsAdapter());
    
        // The banner view gets the fragment lifecycle and is added as the first header, so it sits
        // above the hot pager added next.
        mHeadView = new MusicLibBannerView(getActivity());
        mHeadView.init(this.getLifecycle());
        mAdapter.addHeaderView(mHeadView);

        // 热门乐曲：横向翻页，每页最多5首
        RecyclerView hotPager = new RecyclerView(getActivity());
        hotPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        hotPager.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // PagerSnapHelper snaps the strip one item at a time, so each MusicLibEntity built by the
        // hot split acts as one swipeable page.
        new PagerSnapHelper().attachToRecyclerView(hotPager);
        hotPager.setAdapter(mHotAdapter = new HotPagesAdapter());
        mAdapter.addHeaderView(hotPager);
    
        TextView moreView = new TextView(getActivity());
        moreView.setGravity(Gravity.CENTER);
        moreView.setText("点击查看更多>>");
        // The footer opens the full list for this tab and passes on the current pay data, which
        // may still be null.
        moreView.setOnClickListener(v -> startActivity(MusicLibListActivity.getIntent(getActivity(), mTabItemData.getId(), mPayData)));
        mAdapter.addFooterView(moreView);
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTabItemData = args.getParcelable("t_extra_data");
        }
        // The first load always uses the full loading view; onResume, which runs after this, sees
        // it still in flight and skips starting another.
        requestData(true);
    }
    
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("t_extra_data", mTabItemData);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // With a valid user, a resume reloads unless a request is running, using the full loading
        // view only if the last load had no content; without a valid user, any running request is
        // cancelled.
        if (CetApp.isUserValid()) {
            if (!isRequesting()) {
                requestData(mRequestResult != 1);
            }
        } else {
            stopRequest();
        }
    }
    
    private boolean isRequesting() {
        // True while a subscription is held and not yet disposed; onNext and onError clear it
        // through stopRequest, so a finished request reads as false.
        return mDisposable != null && !mDisposable.isDisposed();
    }
    
    private void stopRequest() {
        if (isRequesting()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }
    
    /**
     * Each load first cancels the previous request and resets the hot page size and result code,
     * so these values start fresh for this load.
     */
    private void requestData(boolean fullLoading) {
        stopRequest();
        if (fullLoading) {
            mStatusView.showLoading();
        }
        mHotPageMaxItems = 0;
        mRequestResult = -1;
        Map<String, String> params0 = new HashMap<>();
        params0.put("location", "2");
        params0.put("plate", mTabItemData.getId());
        RetrofitManager.getApi(MusicHallApi.class)
                .getBannerList(params0)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserBannerList)
                .observeOn(AndroidSchedulers.mainThread())
                .map(bannerList -> {
                    mHeadView.refreshData(bannerList);
                    return bannerList;
                })
                .observeOn(Schedulers.newThread())
                .flatMap(bannerList -> {
                    return RetrofitManager.getApi(MusicLibApi.class)
                            .getMusicHotList(StrUtil.getSaleString(mTabItemData.getId()));
                })
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserMusicHotList)
                .map(musicList -> {
                    // Splits the hot pieces into at most two pages. For example, 3 pieces give one
                    // page with max 3; 7 give pages of 5 and 2 with max 5; 12 give 5 and 5 and
                    // drop the last two. An empty or invalid list yields no pages and leaves max
                    // at 0.
                    List<MusicLibEntity> hotList = new ArrayList<>();
                    if (SetUtil.isListValid(musicList)) {
                        MusicLibEntity hotLib;
                        if (musicList.size() <= 5) {
                            mHotPageMaxItems = musicList.size();
                            hotLib = new MusicLibEntity();
                            hotLib.getMusicList().addAll(musicList.subList(0, musicList.size()));
                            hotList.add(hotLib);
                        } else {
                            mHotPageMaxItems = 5;
                            hotLib = new MusicLibEntity();
                            hotLib.getMusicList().addAll(musicList.subList(0, 5));
                            hotList.add(hotLib);
                            //最多显示10条:2页
                            hotLib = new MusicLibEntity();
                            hotLib.getMusicList().addAll(musicList.subList(5, Math.min(10, musicList.size())));
                            hotList.add(hotLib);
                        }
                    }
                    return hotList;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(hotList -> {
                    // The hot pager is filled before the collection request starts, so it stays
                    // filled even if that later call fails.
                    mHotAdapter.setNewInstance(hotList);
                    return hotList;
                })
                .observeOn(Schedulers.newThread())
                .flatMap(hotList -> RetrofitManager.getApi(MusicLibApi.class)
                        .getMusicLibHotList(StrUtil.getSaleString(mTabItemData.getId())))
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserMusicLibList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicLibEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }
    
                    @Override
                    public void onNext(List<MusicLibEntity> musicLibList) {
                        // Clears the subscription first so requestPayInfo, called at the end,
                        // starts with nothing in flight.
                        stopRequest();
                        mRefreshLayout.setEnableRefresh(true);
                        mRefreshLayout.finishRefresh();
                        mAdapter.setNewInstance(musicLibList);
                        if (SetUtil.isListValid(musicLibList)) {
                            mRecyclerView.setVisibility(View.VISIBLE);
                        } else {
                            mRecyclerView.setVisibility(View.GONE);
                        }
                        // Content counts as present if either hot pieces or collections came back;
                        // only when both are empty does the tab show the empty view and record 0.
                        if (mHotPageMaxItems > 0 || SetUtil.isListValid(musicLibList)) {
                            mRequestResult = 1;
                            mStatusView.dis();
                        } else {
                            mRequestResult = 0;
                            mStatusView.showEmpty("暂无数据");
                        }
                        // Pay status is fetched only after a successful load, never after an
                        // error.
                        requestPayInfo();
                    }
    
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // A failed full load turns off pull-to-refresh and shows a retry that
                        // reloads from scratch; a failed quiet refresh keeps the old content and
                        // leaves pull-to-refresh on.
                        if (fullLoading) {
                            mRefreshLayout.setEnableRefresh(false);
                            mRefreshLayout.finishRefresh();
                            mStatusView.showFail(v -> requestData(true));
                        } else {
                            mRefreshLayout.setEnableRefresh(true);
                            mRefreshLayout.finishRefresh();
                        }
                    }
                });
    }
    
    private void requestPayInfo() {
        // Reuses mDisposable, so this call and requestData cancel each other; a reload started
        // meanwhile drops this pay result.
        stopRequest();
        RetrofitManager.getApi(MusicLibApi.class)
                .musicPlatIsPay(StrUtil.getSaleString(mTabItemData.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserMusicLibPay)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<MusicPlatePayEntity>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }
    
                    @Override
                    public void onNext(MusicPlatePayEntity payEntity) {
                        stopRequest();
                        mPayData = payEntity;
                        // The buy dialog opens by itself only if the fragment is visible to the
                        // user, the tab requires payment and no buy dialog is already showing.
                        if (MusicLibChannelFragment.this.isVisibleToUser()
                                && payEntity.isIfPay()
                                && !DialogUtil.isShowing(mBuyDialog)) {
                            showBuyDialog();
                        }
                    }
    
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                    }
                });
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Passes the buy dialog to DialogUtil.saleCloseDialog when the fragment pauses, the same
        // call the pay-success and logout handlers make.
        DialogUtil.saleCloseDialog(mBuyDialog);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes any running request so its callbacks no longer reach the views.
        stopRequest();
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MusicPlatePaySuccessEvent event) {
        // Only a pay-success event for this tab's id counts. It clears the old pay data, and the
        // quiet reload (no full loading view) ends in requestPayInfo fetching the new status.
        if (event != null
                && !TextUtils.isEmpty(event.musicPlateId)
                && event.musicPlateId.equals(mTabItemData.getId())) {
            //购买乐曲集成功
            mPayData = null;
            DialogUtil.saleCloseDialog(mBuyDialog);
            requestData(false);
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginStatusChangeEvent event) {
        //注销登录或切换用户:重置缴费数据，用于重新请求判断缴费状态
        if (!CetApp.isUserValid()) {
            mPayData = null;
            DialogUtil.saleCloseDialog(mBuyDialog);
        }
    }
    
    /**
     * 显示购买乐曲集的对话框
     */
    public void showBuyDialog() {
        // Builds a new dialog on every call and replaces mBuyDialog, so the isShowing checks look
        // at the latest one; it shows mPayData as it stands.
        mBuyDialog = new MusicPlateBuyDialog(getActivity());
        mBuyDialog.show(mPayData);
    }
    
    /**
     * One page of hot pieces. A tap opens the player on the page's pieces, or the buy dialog while
     * the tab needs payment.
     */
    private class HotPagesAdapter extends BaseQuickAdapter<MusicLibEntity, XBaseViewHolder> {
        public HotPagesAdapter() {
            super(R.layout.item_music_lib_hot_pager);
        }

        @Override
        protected void convert(XBaseViewHolder helper, MusicLibEntity item) {
            // The page's root is a LinearLayout; its rows are cleared and rebuilt on every bind,
            // so a recycled page never keeps rows from another page.
            LinearLayout page = (LinearLayout) helper.itemView();
            page.removeAllViews();
            List<MusicEntity> musicList = item.getMusicList();
            // Row number is getAdapterPosition1() * mHotPageMaxItems + i + 1; with a value of 1
            // and a first page of 5, the second page's rows read 6, 7 and so on.
            for (int i = 0; i < musicList.size(); i++) {
                View row = LayoutInflater.from(getActivity()).inflate(R.layout.item_music_lib_hot_pager_list_item, page, false);
                // The second page counts on after the first page's pieces.
                ((TextView) row.findViewById(R.id.num)).setText(String.valueOf(helper.getAdapterPosition1() * mHotPageMaxItems + i + 1));
                ((TextView) row.findViewById(R.id.name)).setText(StrUtil.getSaleString(musicList.get(i).getTitle()));
                // index copies i because the click lambda needs an effectively final value for the
                // tapped row.
                int index = i;
                row.setOnClickListener(v -> {
                    // While the tab needs payment, every tap shows the buy dialog instead; with no
                    // pay data yet, taps go straight through.
                    if (mPayData != null
                            && mPayData.isIfPay()
                            && !DialogUtil.isShowing(mBuyDialog)) {
                        showBuyDialog();
                    } else {
                        // The player gets the whole page's list and the tapped row through the
                        // static MusicConstant.intentData, which is set just before the activity
                        // starts.
                        MusicConstant.intentData = new MusicDetailIntentData(musicList, index);
                        startActivity(MusicDetailNewActivity.getIntent(getActivity()));
                    }
                });
                page.addView(row);
            }
        }
    }

    /**
     * Grid cell for one collection: its cover loaded with Glide and its name, with the same pay
     * gate as the hot rows before the detail screen opens.
     */
    private class MusicLibsAdapter extends BaseQuickAdapter<MusicLibEntity, XBaseViewHolder> {
        public MusicLibsAdapter() {
            super(R.layout.item_music_lib_list_item);
        }
        
        @Override
        protected void convert(XBaseViewHolder helper, MusicLibEntity item) {
            Glide.with(MusicLibChannelFragment.this.getActivity())
                    .load(item.getCover())
                    .into((ImageView) helper.getView(R.id.icon));
            helper.setText(R.id.name, StrUtil.getSaleString(item.getName()));
            helper.itemView().setOnClickListener(v -> {
                if (mPayData != null
                        && mPayData.isIfPay()
                        && !DialogUtil.isShowing(mBuyDialog)) {
                    showBuyDialog();
                } else {
                    startActivity(MusicLibDetailActivity.getIntent(getActivity(), item));
                }
            });
        }
    }
}
