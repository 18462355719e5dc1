/*
 * Header for the music hall list: an auto-playing, looping image banner above a row whose "more"
 * button opens the master list. The banner's height and the row's top margin are both set to a
 * third of the screen width minus 10dp, so the row starts just below the banner. init wires the
 * banner to a Lifecycle and fills it with one placeholder image until refreshData supplies real
 * items. Tapping a banner either opens its link in H5Activity and reports the tap through track,
 * or shows the image full screen in PhotoViewActivity.
 */
package com.brinenix.hf.cet.view.musichall;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.MasterListActivity;
import com.brinenix.hf.cet.activity.homefragment.PhotoViewActivity;
import com.brinenix.hf.cet.h5.H5Activity;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.comm.BannerItem;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.zhpan.bannerview.BannerViewPager;
import com.zhpan.bannerview.BaseBannerAdapter;
import com.zhpan.bannerview.BaseViewHolder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 音乐厅二级列表头部
 */

public class MusicHallHeadView extends LinearLayout {

    BannerViewPager<BannerItem> mBannerView;

    /**
     * Handle of the click-tracking request, disposed when it ends or when the view is detached.
     */
    Disposable mDisposable;

    public MusicHallHeadView(Context context) {
        this(context, null);
    }

    public MusicHallHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.view_music_hall_head, this, true);
        mBannerView = findViewById(R.id.banner_view);
        // 宽高比例
        float wScreen = PixelUtil.getScreenWidth(getContext());
        // The banner height is worked out in pixels from these two values.
        float dp10 = PixelUtil.dp2px(getContext(), 10);
        // The cast requires the banner's parent in the layout to be a FrameLayout; with any other
        // parent it throws ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBannerView.getLayoutParams();
        // e.g. a 1080px screen at density 3 gives (1080 - 30) / 3 = 350px.
        params.height = (int) ((wScreen - dp10) / 3f);
        mBannerView.setLayoutParams(params);

        // 和 banner 对齐
        RelativeLayout rlHead = findViewById(R.id.rl_head);
        FrameLayout.LayoutParams headLayoutParams = (FrameLayout.LayoutParams) rlHead.getLayoutParams();
        // Same value as the banner height, so the head row is pushed down to the banner's bottom
        // edge.
        headLayoutParams.topMargin = (int) ((wScreen - dp10) / 3f);
        rlHead.setLayoutParams(headLayoutParams);

        findViewById(R.id.course_more).setOnClickListener(v -> {
            getContext().startActivity(MasterListActivity.getIntent(getContext()));
        });
    }

    public void init(Lifecycle lifecycleRegistry) {
        // Builds the pager with the placeholder list from getDefBannerList; pages change every
        // 6000 ms, each scroll takes 2000 ms, and pages are 8dp apart.
        mBannerView.setLifecycleRegistry(lifecycleRegistry)
                .setAutoPlay(true)
                .setCanLoop(true)
                .setIndicatorVisibility(View.VISIBLE)
                .setIndicatorStyle(0)
                .setIndicatorSlideMode(3)
                .setIndicatorSliderRadius(PixelUtil.dp2px(getContext(), 4))
                .setIndicatorSliderColor(0x80ffffff, 0xffffffff)
                .setInterval(6000)
                .setScrollDuration(2000)
                .setPageMargin(PixelUtil.dp2px(getContext(), 8))
                .setAdapter(new BannerItemsAdapter())
                .create(getDefBannerList());
    }

    /**
     * A single item pointing at the load_default drawable, so the banner has something to show
     * before data arrives.
     */
    private List<BannerItem> getDefBannerList() {
        List<BannerItem> def = new ArrayList<>();
        BannerItem temp = new BannerItem();
        temp.setBannerUrl(Helper.PicUtil.getResourcesUrl(getContext(), R.drawable.load_default));
        def.add(temp);
        return def;
    }

    public void refreshData(List<BannerItem> data) {
        // A list that Helper.SetUtil.isListValid rejects leaves whatever is shown in place, such
        // as the placeholder.
        if (Helper.SetUtil.isListValid(data)) {
            mBannerView.refreshData(data);
        }
    }

    private class BannerItemsAdapter extends BaseBannerAdapter<BannerItem> {
        @Override
        protected void bindData(BaseViewHolder<BannerItem> holder, BannerItem data, int position, int pageSize) {
            ImageView target = holder.itemView.findViewById(R.id.banner_img);
            Glide.with(MusicHallHeadView.this.getContext()).load(data.getBannerUrl()).into(target);
            // A null, empty or literal "null" click URL counts as no link and falls through to the
            // full-screen image branch.
            target.setOnClickListener(v -> {
                // 1.  存在跳转链接，跳转
                if (!TextUtils.isEmpty(data.getClickUrl()) && !"null".equals(data.getClickUrl())) {
                    // Only link clicks are tracked; full-screen image views are not.
                    H5Activity.loadUrl(MusicHallHeadView.this.getContext(), data.getClickUrl());
                    // 跟踪浏览
                    track(data.getId());
                } else { // 2. 本地大图显示
                    // 显示大图
                    Intent intent = new Intent(MusicHallHeadView.this.getContext(), PhotoViewActivity.class);
                    // The image address is passed to PhotoViewActivity under the "url" extra.
                    intent.putExtra("url", data.getBannerUrl());
                    MusicHallHeadView.this.getContext().startActivity(intent);
                }
            });
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_banner;
        }
    }

    /**
     * 停止跟踪
     */
    private void stopTrack() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    /**
     * Banner 点击跟踪
     */
    private void track(String trackId) {
        // Reports the banner id; the response body is ignored, and mDisposable holds the request
        // until it completes or fails.
        RetrofitManager.getApi(MusicHallApi.class)
                .tabBanner(Helper.StrUtil.getSaleString(trackId))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    // The request has done its job once any response arrives, so it is released
                    // right away.
                    @Override
                    public void onNext(String s) {
                        // 回收
                        stopTrack();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Failures go to the adapter and are otherwise ignored, since the banner
                        // has already opened.
                        stopTrack();
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposes a pending tracking request when the header leaves the window.
        stopTrack();
    }
}
