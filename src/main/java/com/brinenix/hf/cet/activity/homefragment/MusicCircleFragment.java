/*
 * Shows a two-tab pager of child fragments under a scrolling tab strip, and lays over it a keyword
 * search panel with a two-column grid of works fetched page by page from the search API. Text
 * typed into the search field becomes a stream of strings debounced by 500 ms, and each settled
 * value, or an IME search action with text, restarts the first-page request. Scrolling to the end
 * of the grid calls loadMore for the next page. Both requests share mDisposable, so each new
 * request cancels the one in flight, and mPageIndex holds the last page loaded.
 */
package com.brinenix.hf.cet.activity.homefragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.WorkDetailActivity;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.magicindicator.ScaleTransitionPagerTitleView;
import com.brinenix.hf.cet.helper.magicindicator.ViewPager2Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicCircleApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicCircleJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.ClearEditText;
import com.brinenix.hf.cet.view.StatusView;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class MusicCircleFragment extends BaseFragment implements IHomeBaseFragment {
    ClearEditText mInputEt;
    ConstraintLayout mSearchLayout;

    MagicIndicator mMagicIndicator;
    ViewPager2 mViewPager2;
    MusicCirclesAdapter mPagerAdapter;

    WorksAdapter mAdapter;
    /**
     * Last search page loaded, counted from 1. requestWorks resets it to 1, and loadMore advances
     * it only when a page comes back non-empty, so an empty or failed next page is asked for again
     * with the same number.
     */
    int mPageIndex;

    /**
     * Subscription of the one current search request. It is set in onSubscribe and cleared by
     * stopRequest, so at most one first-page or next-page request is tracked at a time.
     */
    Disposable mDisposable;
    StatusView mSearchStatusView;
    RecyclerView mSearchRv;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_circle, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSearchLayout = view.findViewById(R.id.search_layout);
        // The search panel starts hidden and is shown only when requestWorks runs with a non-blank
        // key.
        mSearchLayout.setVisibility(View.GONE);
        mSearchStatusView = view.findViewById(R.id.search_status_view);
        mSearchRv = view.findViewById(R.id.search_recycler_view);

        // Two columns. WorksAdapter.convert sets item margins by the parity of the item's position
        // to match them.
        mSearchRv.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        mSearchRv.setAdapter(mAdapter = new WorksAdapter());
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("作品已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(() -> loadMore());
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        // Load-more also fires when the first page does not fill the screen, so a short first page
        // still leads to a request for page 2.
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        mInputEt = view.findViewById(R.id.search_edit);
        // Must run after mAdapter and mSearchLayout are assigned, because the callbacks it
        // registers call requestWorks, which uses both.
        registeredInputCallback();

        mMagicIndicator = view.findViewById(R.id.magic_indicator);

        mViewPager2 = view.findViewById(R.id.view_pager2);
        // With only two pages, a limit of 2 keeps both child fragments attached when switching
        // tabs.
        mViewPager2.setOffscreenPageLimit(2);

        mViewPager2.setAdapter(mPagerAdapter = new MusicCirclesAdapter());
        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (mPagerAdapter != null) {
                    // The key is passed as null. MusicCirclesAdapter ignores a position whose
                    // fragment has not been created yet.
                    mPagerAdapter.onFragmentSelected(position, null);
                }
            }
        });
        ViewPager2Helper.bind(mMagicIndicator, mViewPager2);
        initTbaLayout();
    }

    private void initTbaLayout() {
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setScrollPivotX(0.8f);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new ScaleTransitionPagerTitleView(context);
                simplePagerTitleView.setNormalColor(-5131326);
                simplePagerTitleView.setSelectedColor(-16185317);
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                // Index 1 gets the title that goes with MusicCircleAttentionFragment at pager
                // position 1, and any other index gets the title for MusicCircleHotFragment at
                // position 0.
                simplePagerTitleView.setText(index == 1 ? "关注" : "热门");
                // Clicking a title only moves the pager. The binding made in onViewCreated then
                // moves the indicator.
                simplePagerTitleView.setOnClickListener(view -> mViewPager2.setCurrentItem(index));
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setRoundRadius(UIUtil.dip2px(context, 2));
                indicator.setLineWidth(UIUtil.dip2px(context, 20));
                indicator.setLineHeight(UIUtil.dip2px(context, 4));
                indicator.setColors(context.getResources().getColor(R.color.mian_color));
                return indicator;
            }

            @Override
            public int getCount() {
                // Must equal MusicCirclesAdapter.getItemCount, so that every page has a title.
                return 2;
            }
        });
        mMagicIndicator.setNavigator(commonNavigator);
    }

    private void registeredInputCallback() {
        // Handles the keyboard search key. It searches only when there is text, but still returns
        // true to consume the action when the field is empty. Other actions return false and keep
        // their default handling.
        mInputEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Editable key = mInputEt.getText();
                if (key != null && !TextUtils.isEmpty(key.toString())) {
                    // The text watcher also triggers a search for the same text. Because
                    // requestWorks disposes the earlier request first, repeated triggers replace
                    // each other rather than stacking.
                    requestWorks();
                }
                return true;
            }
            return false;
        });
        // debounce emits the latest text only after 500 ms with no change. It emits on RxJava's
        // computation scheduler, so observeOn switches back to the main thread before requestWorks
        // touches views. The subscription is kept in the fragment's composite disposable.
        getCompositeDisposable().add(
                improveTextWatcher().debounce(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(s -> requestWorks(),
                        Throwable::printStackTrace));
    }

    private Flowable<String> improveTextWatcher() {
        // The subject turns the listener callback into a stream. It is subscribed at once in
        // registeredInputCallback, so no change is missed.
        PublishSubject<String> subject = PublishSubject.create();
        mInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String words = s == null ? "" : s.toString();
                subject.onNext(words);
                // Empty text hides the panel at once, without waiting for the debounce. The
                // debounced requestWorks then hides it again and clears the results.
                if (TextUtils.isEmpty(words)) {
                    mSearchLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // BUFFER keeps every string until it is consumed downstream. debounce passes on only the
        // last string of a burst.
        return subject.toFlowable(BackpressureStrategy.BUFFER);
    }

    /**
     * Called before each request starts and again when a request delivers or fails. Disposing
     * stops any later callbacks, and nulling the field marks that no request is active.
     */
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    private void requestWorks() {
        stopRequest();
        // Trimming makes whitespace-only input count as empty. For example, "  " becomes "", so
        // the panel is hidden and no request is sent.
        String key = Helper.StrUtil.trim(mInputEt.getText().toString());
        // Clears the grid before the new search, so results for an old key are never shown while
        // the new key loads or after the key is cleared.
        mAdapter.setNewInstance(null);
        if (TextUtils.isEmpty(key)) {
            mSearchLayout.setVisibility(View.GONE);
            return;
        }
        mSearchLayout.setVisibility(View.VISIBLE);
        mSearchStatusView.showLoading("正在搜索");
        mPageIndex = 1;
        Map<String, String> map = new HashMap<>();
        map.put("current", String.valueOf(mPageIndex));
        map.put("keyword", key);
        // First page: current=1, with 20 works per page.
        map.put("size", "20");

        // The request and both map steps run on a new thread, pulling out the raw data and parsing
        // it into a list. Only the results are delivered on the main thread.
        RetrofitManager.getApi(MusicCircleApi.class).searchWorks(map)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserSearchWorks)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<WorkEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Storing the disposable lets a later request or stopRequest cancel this
                        // one.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<WorkEntity> list) {
                        stopRequest();
                        mAdapter.setNewInstance(list);
                        // A non-empty list hides the status view and re-enables load-more for the
                        // next page. An empty list leaves the grid empty and shows the
                        // empty-results message.
                        if (Helper.SetUtil.isListValid(list)) {
                            mSearchStatusView.dis();
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mSearchStatusView.showEmpty("很抱歉，暂无结果");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // The failure view retries the whole first-page search with whatever text
                        // is in the field at that moment.
                        mSearchStatusView.showFail(view -> requestWorks());
                    }
                });
    }

    private void loadMore() {
        stopRequest();
        String key = Helper.StrUtil.trim(mInputEt.getText().toString());
        Map<String, String> map = new HashMap<>();
        // Asks for page mPageIndex + 1 without changing the counter. For example, after page 1 it
        // requests current=2, and mPageIndex becomes 2 only when that page comes back non-empty.
        map.put("current", String.valueOf(mPageIndex + 1));
        map.put("keyword", key);
        map.put("size", "20");

        RetrofitManager.getApi(MusicCircleApi.class).searchWorks(map)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicCircleJson::parserSearchWorks)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<WorkEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<WorkEntity> list) {
                        stopRequest();
                        if (Helper.SetUtil.isListValid(list)) {
                            mPageIndex++;
                            mAdapter.addData(list);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            // Appends the new works and marks this load complete, so the next
                            // scroll to the end can load another page.
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            // An empty page means everything is loaded. loadMoreEnd shows the end
                            // text set on AdapterLoadMoreView and stops further loads.
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        // Shows the failed state in the footer. mPageIndex is unchanged, so a
                        // retry requests the same page.
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    /**
     * Implementing LoadMoreModule makes BaseQuickAdapter provide the getLoadMoreModule used to
     * page search results.
     */
    private class WorksAdapter extends BaseQuickAdapter<WorkEntity, XBaseViewHolder> implements LoadMoreModule {
        WorksAdapter() {
            super(R.layout.item_music_circle_hot_work);
        }

        @Override
        protected void convert(@NonNull XBaseViewHolder holder, WorkEntity item) {
            Glide.with(getActivity()).load(item.getCover()).into((ImageView) holder.getView(R.id.icon));
            holder.setText(R.id.desc, Helper.StrUtil.getSaleString(item.getTitle(), "  "));
            Glide.with(getActivity())
                    .load(item.getMember().getAvatar())
                    .placeholder(R.drawable.image_holder_gray)
                    .error(R.drawable.image_holder_gray)
                    .into((ImageView) holder.getView(R.id.head_img));
            holder.setText(R.id.nick_name, Helper.StrUtil.getSaleString(item.getMember().getNickName()));
            holder.setText(R.id.count, String.format("%s次播放", Helper.StrUtil.formatCounts(item.getPlayNum())));
            // The click listener captures this bind's item and opens the detail screen for that
            // work.
            holder.itemView().setOnClickListener(view -> startActivity(WorkDetailActivity.getIntent(getActivity(), item)));

            ViewGroup.LayoutParams layoutParams = holder.itemView().getLayoutParams();
            // In the two-column grid, odd positions fall in the right column and get 16dp on the
            // outer edge and 5dp toward the middle. For example, position 3 gets left 5dp and
            // right 16dp. Both margins are set on every bind because holders are reused across
            // positions.
            if (holder.getAdapterPosition1() % 2 == 1) {
                ((RecyclerView.LayoutParams) layoutParams).leftMargin = PixelUtil.dp2px(getActivity(), 5);
                ((RecyclerView.LayoutParams) layoutParams).rightMargin = PixelUtil.dp2px(getActivity(), 16);
            } else {
                ((RecyclerView.LayoutParams) layoutParams).leftMargin = PixelUtil.dp2px(getActivity(), 16);
                ((RecyclerView.LayoutParams) layoutParams).rightMargin = PixelUtil.dp2px(getActivity(), 5);
            }
            // Setting the params again applies the changed margins.
            holder.itemView().setLayoutParams(layoutParams);
        }
    }

    private class MusicCirclesAdapter extends FragmentStateAdapter {
        /**
         * Indexed by pager position and filled only as createFragment runs, so an entry stays null
         * until its page has been created.
         */
        IMusicCircleSubBase[] fragmentArray;

        public MusicCirclesAdapter() {
            super(MusicCircleFragment.this.getChildFragmentManager(), MusicCircleFragment.this.getLifecycle());
            fragmentArray = new IMusicCircleSubBase[2];
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Fragment fragment;
            // Position 1 gets the attention fragment, and every other position gets the hot
            // fragment, stored at slot 0.
            if (position == 1) {
                fragment = new MusicCircleAttentionFragment();
                fragmentArray[1] = (IMusicCircleSubBase) fragment;
            } else {
                fragment = new MusicCircleHotFragment();
                fragmentArray[0] = (IMusicCircleSubBase) fragment;
            }
            return fragment;
        }

        public void onFragmentSelected(int position, String key) {
            // Out-of-range positions and fragments not yet created are ignored.
            if (position >= 0 && position < getItemCount()) {
                IMusicCircleSubBase fragment = fragmentArray[position];
                if (fragment != null) {
                    fragment.onFragmentSelected(key);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Must match the tab count in initTbaLayout and the length of fragmentArray.
            return 2;
        }
    }
}
