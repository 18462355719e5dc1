/*
 * Displays an auto-playing, looping banner carousel whose cards open either a full-screen photo or
 * a web page, and reports web-page clicks to the server. The constructor inflates the layout and
 * sizes the pager. init must then be called with a lifecycle to configure the pager and show a
 * single placeholder banner, after which refreshData swaps in real banners. Click reports run
 * through track, whose subscription is kept in mDisposable and cancelled when the report finishes,
 * fails or the view leaves the window.
 */
package com.brinenix.hf.cet.activity.homefragment;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.brinenix.hf.cet.R;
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

public class MusicLibBannerView extends LinearLayout {
    BannerViewPager<BannerItem> mBannerView;

    /**
     * Subscription of the latest click report; stopTrack disposes and clears it.
     */
    Disposable mDisposable;


    public MusicLibBannerView(Context context) {
        this(context, null);
    }

    public MusicLibBannerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.view_music_hall_head2, this, true);
        mBannerView = findViewById(R.id.banner_view);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mBannerView.getLayoutParams();
        // The height is half the width left after 20dp. For example, on a 1080px-wide screen where
        // dp2px turns 20dp into 60px, the banner is (1080 - 60) / 2 = 510px tall.
        layoutParams.height = (int) ((PixelUtil.getScreenWidth(getContext()) - PixelUtil.dp2px(getContext(), 20)) / 2f);
        mBannerView.setLayoutParams(layoutParams);
    }

    public void init(Lifecycle lifecycleRegistry) {
        // The pager receives the owner's lifecycle and plays in a loop, changing page every 6000
        // ms with a 2000 ms scroll and 8dp between pages. create starts it with the default list,
        // so the carousel has a page before any data arrives.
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
     * One placeholder item whose banner URL is built by getResourcesUrl from the bundled
     * load_default drawable.
     */
    private List<BannerItem> getDefBannerList() {
        List<BannerItem> list = new ArrayList<>();
        BannerItem bannerItem = new BannerItem();
        bannerItem.setBannerUrl(Helper.PicUtil.getResourcesUrl(getContext(), R.drawable.load_default));
        list.add(bannerItem);
        return list;
    }

    public void refreshData(List<BannerItem> list) {
        // Lists that isListValid rejects are ignored, so an empty or missing banner response keeps
        // the current banners, which at first is the placeholder.
        if (Helper.SetUtil.isListValid(list)) {
            mBannerView.refreshData(list);
        }
    }

    private class BannerItemsAdapter extends BaseBannerAdapter<BannerItem> {

        @Override
        protected void bindData(BaseViewHolder<BannerItem> holder, BannerItem skinsCircleBannerEntity, int position, int pageSize) {
            ImageView imageView = holder.itemView.findViewById(R.id.banner_img);
            Glide.with(MusicLibBannerView.this.getContext()).load(skinsCircleBannerEntity.getBannerUrl()).into(imageView);
            imageView.setOnClickListener(v -> {
                // An empty click URL, or one that is the literal text "null", opens the banner
                // image in the photo viewer. Any other URL opens in the H5 screen and is reported
                // by the banner id.
                if (TextUtils.isEmpty(skinsCircleBannerEntity.getClickUrl()) || skinsCircleBannerEntity.getClickUrl().equals("null")) {
                    Intent intent = new Intent(MusicLibBannerView.this.getContext(), PhotoViewActivity.class);
                    intent.putExtra("url", skinsCircleBannerEntity.getBannerUrl());
                    MusicLibBannerView.this.getContext().startActivity(intent);
                } else {
                    H5Activity.loadUrl(MusicLibBannerView.this.getContext(), skinsCircleBannerEntity.getClickUrl());
                    track(skinsCircleBannerEntity.getId());
                }
            });
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_banner;
        }
    }

    private void stopTrack() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    /**
     * Reports a banner click: the response is mapped to a string and otherwise ignored. Each call
     * stores its own subscription in mDisposable, replacing the previous reference.
     */
    private void track(String id) {
        RetrofitManager.getApi(MusicHallApi.class)
                .tabBanner(Helper.StrUtil.getSaleString(id))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        // The report is done once a response arrives, so the subscription is
                        // disposed and cleared.
                        stopTrack();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopTrack();
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a pending click report when the view leaves the window.
        stopTrack();
    }
}
