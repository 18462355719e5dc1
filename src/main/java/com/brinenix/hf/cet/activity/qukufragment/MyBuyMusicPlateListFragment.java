/*
 * Loads the user's purchased music plate categories from the server and shows one
 * MusicLibChannelFragment2 page per category under a scrollable tab strip. onViewCreated finds the
 * views and binds the indicator to the pager; onActivityCreated calls requestTabData, which runs
 * the request on a new thread, maps the raw response into tab entities and delivers them on the
 * main thread. A result accepted by Helper.SetUtil.isListValid is stored in mTabItemList, and the
 * pager adapter and tab navigator are then built from it; any other result, or an error, switches
 * StatusView to its empty or retry state. The subscription is kept in mTabDisposable, so a new
 * request or the view's destruction cancels the one in flight.
 */
package com.brinenix.hf.cet.activity.qukufragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.homefragment.MusicLibChannelFragment2;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.magicindicator.ScaleTransitionPagerTitleView;
import com.brinenix.hf.cet.helper.magicindicator.ViewPager2Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiclib.MusicLibTabItemEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicLibJson;
import com.brinenix.hf.cet.view.StatusView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class MyBuyMusicPlateListFragment extends BaseFragment{

    StatusView mStatusView;
    MagicIndicator mMagicIndicator;
    ViewPager2 mViewPager2;

    /**
     * Assigned only from an accepted response; the pager adapter and navigator both read it, so
     * they must be created after it is set.
     */
    List<MusicLibTabItemEntity> mTabItemList;

    Disposable mTabDisposable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_my_buy_music_plate_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mStatusView = view.findViewById(R.id.status_view);
        mMagicIndicator = view.findViewById(R.id.magic_indicator);
        mViewPager2 = view.findViewById(R.id.view_pager2);
        // Bound while both are still empty; titles and pages are added when the data arrives.
        ViewPager2Helper.bind(mMagicIndicator, mViewPager2);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request starts only after the views exist, because its callbacks write to
        // mStatusView and mViewPager2.
        requestTabData();
    }

    @Override
    public void onDestroyView() {
        // Disposing before the view is destroyed keeps late callbacks from touching views that no
        // longer exist.
        stopRequestTabs();
        super.onDestroyView();
    }

    private void stopRequestTabs() {
        if (mTabDisposable != null && !mTabDisposable.isDisposed()) {
            mTabDisposable.dispose();
        }
        // Nulled even when already disposed, so the reference always means a request may still be
        // in flight.
        mTabDisposable = null;
    }

    private void requestTabData() {
        mStatusView.showLoading();
        // Cancels any request still running, so a retry from the fail view cannot leave two
        // requests updating the same views.
        stopRequestTabs();
        RetrofitManager.getApi(UserApi.class)
                .getMyByMusicPlates()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserTabList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicLibTabItemEntity>>(getActivity()) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so stopRequestTabs and onDestroyView can cancel this request.
                        mTabDisposable = d;
                    }

                    @Override
                    public void onNext(List<MusicLibTabItemEntity> musicLibTabItemEntities) {
                        // The single result has arrived, so the reference is released before the
                        // views are built.
                        stopRequestTabs();
                        if (Helper.SetUtil.isListValid(musicLibTabItemEntities)) {
                            mTabItemList = musicLibTabItemEntities;
                            mStatusView.dis();
                            initViewPager2();
                            initTbaLayout();
                        } else {
                            mStatusView.showEmpty("暂无曲谱数据");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequestTabs();
                        // The retry action calls requestTabData again, which shows loading and
                        // cancels any earlier request first.
                        mStatusView.showFail(view -> requestTabData());
                    }
                });
    }


    private void initViewPager2() {
        mViewPager2.setAdapter(new ChannelFragmentsAdapter());
        // Keeps at most five neighbouring pages alive: 3 tabs give a limit of 3, 8 tabs give 5.
        mViewPager2.setOffscreenPageLimit(Math.min(mTabItemList.size(), 5));
    }

    /**
     * 初始化顶部选项卡
     */
    private void initTbaLayout() {
        CommonNavigator navigator = new CommonNavigator(getActivity());
        navigator.setScrollPivotX(0.8F);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mTabItemList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // Each title is built for its index; a click moves the pager to that index, and
                // the binding from onViewCreated moves the indicator with it.
                SimplePagerTitleView titleView = new ScaleTransitionPagerTitleView(context);
                titleView.setNormalColor(0xffb1b3c2);
                titleView.setSelectedColor(0xff09081b);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                titleView.setText(mTabItemList.get(index).getName());
                titleView.setOnClickListener(view -> mViewPager2.setCurrentItem(index));
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // MODE_EXACTLY draws the line at the fixed 20 dp width set below instead of the
                // title's width.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setRoundRadius(UIUtil.dip2px(context, 2));
                indicator.setLineWidth(UIUtil.dip2px(context, 20));
                indicator.setLineHeight(UIUtil.dip2px(context, 4));
                indicator.setColors(context.getResources().getColor(R.color.mian_color));
                return indicator;
            }
        });

        mMagicIndicator.setNavigator(navigator);
    }

    /**
     * Uses this fragment's child fragment manager and lifecycle, so the pages belong to this
     * fragment; there is one page per tab entity.
     */
    private class ChannelFragmentsAdapter extends FragmentStateAdapter {

        public ChannelFragmentsAdapter() {
            super(getChildFragmentManager(), getLifecycle());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Each page gets the tab entity at its own position, so page order matches the title
            // order.
            return MusicLibChannelFragment2.newInstance(mTabItemList.get(position));
        }

        @Override
        public int getItemCount() {
            return mTabItemList.size();
        }
    }
}
