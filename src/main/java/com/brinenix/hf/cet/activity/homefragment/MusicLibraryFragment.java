/*
 * Shows a music library screen: a row of tabs over a ViewPager2 of channel fragments, plus a
 * search box whose typed text drives a result list. Tab loading needs a logged-in user. It first
 * fetches the organisation flag, then the tab list. It appends the synthetic organisation tab when
 * the flag is "Y", and it rebuilds the pager and indicator only when the tab ids or names changed.
 * The tab list is shared state: both the pager adapter and the navigator adapter read
 * mTabItemList. mTabDisposable and mSearchDisposable track in-flight requests, so each new request
 * cancels the previous one of its kind.
 */
package com.brinenix.hf.cet.activity.homefragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.LoginActivity;
import com.brinenix.hf.cet.activity.MusicDetailNewActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.MusicPlateBuyDialog;
import com.brinenix.hf.cet.event.LoginStatusChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.audio.MusicConstant;
import com.brinenix.hf.cet.helper.magicindicator.ScaleTransitionPagerTitleView;
import com.brinenix.hf.cet.helper.magicindicator.ViewPager2Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiclib.MusicDetailIntentData;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.model.musiclib.MusicLibTabItemEntity;
import com.brinenix.hf.cet.model.musiclib.MusicPlatePayEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicLibJson;
import com.brinenix.hf.cet.view.ClearEditText;
import com.brinenix.hf.cet.view.StatusView;
import com.bravelix.pianoconnect.view.ViewKt;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicLibraryFragment extends BaseFragment implements IHomeBaseFragment {


    /**
     * Search input; IME search actions and debounced text changes both end in requestSearch.
     */
    ClearEditText mInputEt;
    /**
     * Container for search results, hidden whenever the trimmed key is empty.
     */
    ConstraintLayout mSearchLayout;
    StatusView mSearchStatusView;
    RecyclerView mSearchRv;

    //搜索 Adapter
    SearchAdapter mAdapter;


    /**
     * Tab title strip, bound to mViewPager2 in onViewCreated.
     */
    MagicIndicator mMagicIndicator;
    ViewPager2 mViewPager2;
    /**
     * Status overlay for the tab area: loading, empty or failure with a retry.
     */
    StatusView mStatusView;


    //TAB 请求
    Disposable mTabDisposable;
    //TAB
    List<MusicLibTabItemEntity> mTabItemList;
    //TAB是否展示 机构曲库
    boolean mHasJGQK = false;
    //机构曲库条目数据
    MusicLibTabItemEntity mOrgTab;

    //搜索的 操作
    Disposable mSearchDisposable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_lib, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //初始化搜索曲库
        mSearchLayout = (ConstraintLayout) view.findViewById(R.id.search_layout);
        // Starts hidden; requestSearch shows it only for a non-empty key.
        mSearchLayout.setVisibility(View.GONE);
        mSearchStatusView = (StatusView) view.findViewById(R.id.search_status_view);
        mSearchRv = (RecyclerView) view.findViewById(R.id.search_recycler_view);
        mSearchRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // mAdapter must be assigned before registeredInputCallback, because any search it triggers
        // clears and fills this adapter.
        mSearchRv.setAdapter(mAdapter = new SearchAdapter());
        mInputEt = (ClearEditText) view.findViewById(R.id.search_edit);
        //输入回调
        registeredInputCallback();

        mStatusView = (StatusView) view.findViewById(R.id.status_view);
        mMagicIndicator = (MagicIndicator) view.findViewById(R.id.magic_indicator);
        mViewPager2 = (ViewPager2) view.findViewById(R.id.view_pager2);

        //绑定TAB
        ViewPager2Helper.bind(mMagicIndicator, mViewPager2);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //机构曲库数据
        mOrgTab = new MusicLibTabItemEntity();
        // The id "-1" marks the locally built organisation tab. It is created here so onNext can
        // append it when the server flag is "Y".
        mOrgTab.setId("-1");
        mOrgTab.setName("机构曲库");

        // Tabs load here only for a valid user; otherwise onFragmentSelected runs the login flow.
        if (CetApp.isUserValid()) {
            requestTabData();
        }
    }


    @Override
    public void onFragmentSelected(String tag) {
        // Not logged in: a successful login shows the search box and loads tabs. A failed login
        // hides search and shows a failure prompt whose retry calls this method again.
        if (!CetApp.isUserValid()) {
            String tip = "登录可以查看";

            Disposable disposable = LoginActivity.login(getActivity()).subscribe(b -> {
                if (b) {
                    mInputEt.setVisibility(View.VISIBLE);
                    requestTabData();
                } else {
                    mStatusView.showFail(tip, v -> onFragmentSelected(null));
                    mSearchLayout.setVisibility(View.GONE);
                    mInputEt.setVisibility(View.GONE);
                }
            });

            // Kept in the composite disposable so the base class can dispose it with the fragment.
            getCompositeDisposable().add(disposable);
        } else if (!isRequesting()) {
            requestTabData();
        }
    }

    /**
     * True from onSubscribe until onNext or onError clears mTabDisposable.
     */
    private boolean isRequesting() {
        return mTabDisposable != null && !mTabDisposable.isDisposed();
    }

    private void stopRequestTabs() {
        if (isRequesting()) mTabDisposable.dispose();
        mTabDisposable = null;
    }


    private void requestTabData() {
        // The spinner shows only when no tabs are displayed, so a refresh leaves the current pager
        // visible.
        if (!Helper.SetUtil.isListValid(mTabItemList)) {
            mStatusView.showLoading();
        }

        // Cancels any earlier tab request so that only the latest result updates the UI.
        stopRequestTabs();
        // The org request runs on a new thread. The flag is stored as a side effect, then flatMap
        // chains the tab-list request, and parsing happens off the main thread before delivery on
        // it.
        RetrofitManager.getApi(MusicLibApi.class)
                .getOrg()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserOrg)
                .map(s -> {
                    // Written on the worker thread and read in onNext on the main thread; the org
                    // tab is appended only when this is true.
                    mHasJGQK = "Y".equals(s);
                    return s;
                })
                .flatMap(s -> RetrofitManager.getApi(MusicLibApi.class).getTabList())
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserTabList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicLibTabItemEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Storing the disposable here is what makes isRequesting true, and what
                        // lets stopRequestTabs cancel this request.
                        mTabDisposable = d;
                    }

                    @Override
                    public void onNext(List<MusicLibTabItemEntity> list) {
                        // A single result ends the request, so the disposable is cleared before
                        // the UI is updated.
                        stopRequestTabs();
                        //如果有机构曲库
                        if (mHasJGQK) list.add(mOrgTab);

                        // When isListValid rejects the list and there is no organisation flag, the
                        // empty state shows and any existing tabs are cleared.
                        if (!Helper.SetUtil.isListValid(list)) {
                            if (!mHasJGQK) {
                                mStatusView.showEmpty("暂无曲谱数据");
                                clearTabData();
                            } else {
                                mStatusView.dis();
                                // Rebuild only if the tabs changed, so a refresh with identical
                                // tabs keeps the current pages and selection.
                                if (isDiff(list, mTabItemList)) {
                                    mTabItemList = list;

                                    // The pager adapter is installed before the navigator is
                                    // rebuilt, so both read the same new mTabItemList.
                                    initViewPager2();
                                    initTbaLayout();
                                }
                            }
                        } else {
                            mStatusView.dis();

                            if (isDiff(list, mTabItemList)) {
                                mTabItemList = list;

                                initViewPager2();
                                initTbaLayout();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequestTabs();

                        // On failure, existing tabs stay on screen. The failure view with a retry
                        // appears only when nothing is displayed yet.
                        if (!Helper.SetUtil.isListValid(mTabItemList)) {
                            mStatusView.showFail(v -> requestTabData());
                        } else {
                            mStatusView.dis();
                        }
                    }
                });
    }

    private void initViewPager2() {
        mViewPager2.setAdapter(new ChannelFragmentsAdapter());

        // Keeps up to five neighbouring pages alive: 3 tabs gives a limit of 3, 8 tabs gives 5.
        mViewPager2.setOffscreenPageLimit(Math.min(mTabItemList.size(), 5));
    }


    private void initTbaLayout() {
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        // The selected title is scrolled toward 80% of the strip width rather than the centre.
        commonNavigator.setScrollPivotX(0.8f);

        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // Null-safe because clearTabData can rebuild the navigator before any tab list has
                // arrived.
                return mTabItemList == null ? 0 : mTabItemList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new ScaleTransitionPagerTitleView(context);
                simplePagerTitleView.setNormalColor(0xFFB1B3C2);
                simplePagerTitleView.setSelectedColor(0xFF09081B);
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                // The title comes from the tab at the same index as the pager page, and tapping it
                // switches to that page.
                simplePagerTitleView.setText(mTabItemList.get(index).getName());
                simplePagerTitleView.setOnClickListener(v -> mViewPager2.setCurrentItem(index));
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // MODE_EXACTLY uses the set line width, giving a fixed 20dp by 4dp bar with 2dp
                // rounded corners under the selected title.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setRoundRadius(UIUtil.dip2px(context, 2));
                indicator.setLineWidth(UIUtil.dip2px(context, 20));
                indicator.setLineHeight(UIUtil.dip2px(context, 4));
                indicator.setColors(context.getResources().getColor(R.color.mian_color));
                return indicator;
            }
        });
        mMagicIndicator.setNavigator(commonNavigator);
    }

    /**
     * Any login status change reruns the login flow. Success reloads the tabs; failure clears them
     * and shows a prompt whose retry goes through onFragmentSelected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginStatusChangeEvent event) {
        Disposable disposable = LoginActivity.login(getActivity()).subscribe(b -> {
            if (b) {
                requestTabData();
            } else {
                clearTabData();
                String tip = "登录可以查看";
                mStatusView.showFail(tip, v -> onFragmentSelected(null));

            }
        });
        getCompositeDisposable().add(disposable);
    }

    /**
     * Clears the list in place, detaches the pager adapter and rebuilds the navigator, which then
     * reports 0 titles. Because size 0 makes isDiff return true, the next non-empty result always
     * rebuilds.
     */
    private void clearTabData() {
        if (mTabItemList != null) mTabItemList.clear();
        mViewPager2.setAdapter(null);
        initTbaLayout();
    }

    /**
     * Sizes are compared first, and two empty lists still count as different. Otherwise the ids
     * and names of each list are concatenated and the strings compared: [("1","Pop")] against
     * [("1","Pop")] gives "1Pop" both times, so the result is false.
     */
    private boolean isDiff(List<MusicLibTabItemEntity> list1, List<MusicLibTabItemEntity> list2) {
        int size1 = list1 == null ? 0 : list1.size();
        int size2 = list2 == null ? 0 : list2.size();
        if (size1 != size2) return true;
        if (size1 == 0) return true;

        String oldData = "";
        String newData = "";

        for (int i = 0, size = list1.size(); i < size; i++) {
            MusicLibTabItemEntity item = list1.get(i);
            newData += Helper.StrUtil.getSaleString(item.getId());
            newData += Helper.StrUtil.getSaleString(item.getName());
        }

        for (int i = 0, size = list2.size(); i < size; i++) {
            MusicLibTabItemEntity item = list2.get(i);
            oldData += Helper.StrUtil.getSaleString(item.getId());
            oldData += Helper.StrUtil.getSaleString(item.getName());
        }

        boolean isDiff = !newData.equals(oldData);
        Log.e("MusicLib", "tabData  isDiff:" + isDiff);
        return isDiff;
    }


    /**
     * Creates one channel fragment per tab from mTabItemList. A new instance is set whenever the
     * list is replaced, using this fragment's child manager and lifecycle.
     */
    private class ChannelFragmentsAdapter extends FragmentStateAdapter {

        public ChannelFragmentsAdapter() {
            super(getChildFragmentManager(), getLifecycle());
        }

        @Override
        public Fragment createFragment(int position) {
            // Each page receives its tab entity; the synthetic "-1" organisation tab is passed the
            // same way.
            return MusicLibChannelFragment.newInstance(mTabItemList.get(position));
        }

        @Override
        public int getItemCount() {
            return mTabItemList.size();
        }
    }

    // --------------- 搜索

    private void registeredInputCallback() {
        // 监听软键盘动作
        mInputEt.setOnEditorActionListener((v, actionId, event) -> {
            // 搜索
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The IME search action always consumes the event, but it searches only when the
                // field has text.
                Editable editable = mInputEt.getText();
                if (editable != null && !TextUtils.isEmpty(editable.toString())) {
                    requestSearch();
                }
                return true;
            }
            return false;
        });


        // Text changes are debounced by 500ms, so typing quickly and then pausing sends one search
        // for the final text. Results are observed on the main thread because requestSearch
        // touches views.
        Disposable disposable = improveTextWatcher()
                .debounce(500, TimeUnit.MILLISECONDS)//搜索的延迟
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> requestSearch() , throwable -> throwable.printStackTrace());

        // Disposed with the fragment through the base class composite.
        getCompositeDisposable().add(disposable);
    }

    /**
     * 创建关于EditText的一个 输入被观察者Flowable
     */
    private Flowable<String> improveTextWatcher() {
        // Bridges TextWatcher callbacks into a stream. Only changes made after the subscription in
        // registeredInputCallback are emitted.
        PublishSubject<String> subject = PublishSubject.create();

        mInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Null text is treated as "". Empty input hides the results at once instead of
                // waiting for the debounce.
                String input = s == null ? "" : s.toString();
                subject.onNext(input);
                if (TextUtils.isEmpty(input)) {
                    mSearchLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // BUFFER keeps every keystroke until debounce picks the latest one.
        return subject.toFlowable(BackpressureStrategy.BUFFER);
    }

    private void stopRequestSearch() {
        if (mSearchDisposable != null && !mSearchDisposable.isDisposed())
            mSearchDisposable.dispose();
        mSearchDisposable = null;
    }

    private void requestSearch() {
        //先停止之前的请求
        stopRequestSearch();

        // The key is trimmed, so whitespace-only input counts as empty and just hides the results.
        String key = Helper.StrUtil.trim(mInputEt.getText().toString());

        // Old results are cleared before each new search or hide, so stale rows never show under a
        // new key.
        mAdapter.setNewInstance(null);
        if (TextUtils.isEmpty(key)) {
            mSearchLayout.setVisibility(View.GONE);
            return;
        } else
            mSearchLayout.setVisibility(View.VISIBLE);

        mSearchStatusView.showLoading("正在搜索");
        // Same pattern as the tab request: worker-thread request and parse, with main-thread
        // delivery into the adapter.
        RetrofitManager.getApi(MusicLibApi.class)
                .search(key)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicLibJson::parserSearch)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MusicEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mSearchDisposable = d;
                    }

                    @Override
                    public void onNext(List<MusicEntity> list) {
                        stopRequestSearch();

                        // An empty or null result still resets the adapter, and the "no results"
                        // state is shown instead of the list.
                        mAdapter.setNewInstance(list);
                        if (Helper.SetUtil.isListValid(list)) {
                            mSearchStatusView.dis();
                        } else {
                            mSearchStatusView.showEmpty("很抱歉，暂无结果");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequestSearch();

                        // Retry reruns the search with whatever text the field holds at that
                        // moment.
                        mSearchStatusView.showFail(v -> requestSearch());
                    }
                });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The search and tab requests are stopped here; subscriptions added to the composite
        // disposable are handled by the base class.
        stopRequestSearch();
        stopRequestTabs();
    }

    // ------------搜索 Adapter

    private class SearchAdapter extends BaseQuickAdapter<MusicEntity, XBaseViewHolder> {
        public SearchAdapter() {
            // Starts with an empty list; requestSearch replaces it through setNewInstance.
            super(R.layout.item_music_lib_search, new ArrayList<>());
        }

        @Override
        protected void convert(XBaseViewHolder helper, MusicEntity item) {
            // 图标
            Glide.with(getActivity())
                    .load(item.getCover())
                    .into((ImageView) helper.getView(R.id.icon));
            // 名字
            helper.setText(R.id.name, Helper.StrUtil.getSaleString(item.getTitle()));
            // 描述
            String desc = Helper.StrUtil.getSaleString(item.getAuthorName(), "佚名");
            // The description appends set membership only when a set name exists, prefixing the
            // plate when one is present. For example, author "A", set "S" and plate "P" give A
            // 包含在"P-S"中, and a missing author becomes 佚名.
            if (!TextUtils.isEmpty(item.getMusicSetName())) {
                if (TextUtils.isEmpty(item.getPlateName())) {
                    desc += "    包含在\"" + item.getMusicSetName() + "\"中";
                } else {
                    desc += "    包含在\"" + item.getPlateName() + "-" + item.getMusicSetName() + "\"中";
                }
            }
            helper.setText(R.id.desc, desc);

            // Registered through ViewKt with a 500 ms argument rather than a plain click listener.
            ViewKt.setOnDelayClickListener(helper.itemView(), 500, (v) -> {
                // Paid items open the purchase dialog for their plate, built from the item's plate
                // fields, instead of the detail screen.
                if (item.isIfPay()) { //付费
                    MusicPlatePayEntity payEntity = new MusicPlatePayEntity();
                    payEntity.setId(item.getPlateId());
                    payEntity.setName(item.getPlateName());
                    payEntity.setCreateTime(item.getCreateTime());
                    payEntity.setIfPay(item.isIfPay());
                    payEntity.setSalePrice(item.getSalePrice());
                    MusicPlateBuyDialog dialog = new MusicPlateBuyDialog(getActivity());
                    dialog.show(payEntity);
                    return;
                }

                List<MusicEntity> list = new ArrayList<>();
                list.add(item);
                // Free items hand a one-item list at index 0 to the detail screen through the
                // static MusicConstant.intentData field, which is set before startActivity.
                MusicConstant.intentData = new MusicDetailIntentData(list, 0);
                startActivity(MusicDetailNewActivity.getIntent(getActivity()));
            });
        }
    }
}
