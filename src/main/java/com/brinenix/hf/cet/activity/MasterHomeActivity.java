/*
 * Shows one master's page: a header view filled with the master's details and, below it, a paged
 * list of that master's courses. request() first fetches the master info and puts it into the
 * header on the main thread, then fetches page 1 of courses, while loadMore() appends the
 * following pages of 20. Both share mDisposable, so starting either one cancels the call in
 * flight, and mPageIndex records the last page that loaded. The master id arrives as an intent
 * extra and is kept across recreation in the saved state; login changes and matching follow
 * changes trigger a full reload.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.event.LoginStatusChangeEvent;
import com.brinenix.hf.cet.event.master.MasterAttentionChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musichall.CourseEntity;
import com.brinenix.hf.cet.model.musichall.MasterEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicHallJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.StatusView;
import com.brinenix.hf.cet.view.musichall.MasterHomeHeadView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 名师主页
 *
 */
public class MasterHomeActivity extends BaseActivity {

    /**
     * Builds the launch intent; the master id goes under the "t_extra_data" key, the same key that
     * onCreate and onSaveInstanceState read and write.
     */
    public static Intent getIntent(Context context, String masterId) {
        Intent intent = new Intent(context, MasterHomeActivity.class);
        intent.putExtra("t_extra_data", masterId);
        return intent;
    }

    CoursesAdapter mAdapter;

    StatusView mStatusView;

    MasterHomeHeadView mHeadView;

    /**
     * Handle of whichever request is running; stopRequest disposes it and sets it to null, and
     * each onNext or onError clears it again.
     */
    Disposable mDisposable;

    MasterEntity mMaster;

    String mMasterId;

    /**
     * Last course page that has been shown; request() resets it to 1, and loadMore() raises it
     * only after a non-empty page arrives.
     */
    int mPageIndex;

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_home_page);

        mAdapter = new CoursesAdapter();
        mAdapter.addHeaderView(mHeadView = new MasterHomeHeadView(this).init(this));
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("名师已全部加载"));
        // Load-more fires automatically when the end of the list shows, even if page 1 does not
        // fill the screen, and it calls loadMore().
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        mStatusView = findViewById(R.id.status_view);

        // On first launch the id comes from the intent; after recreation it comes from the bundle
        // written in onSaveInstanceState.
        mMasterId = savedInstanceState == null ? getIntent().getStringExtra("t_extra_data") : savedInstanceState.getString("t_extra_data");
        request();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("t_extra_data", mMasterId);
    }

    /**
     * Cancels the running call, if there is one, and forgets its handle; every request path calls
     * this first, so an older response cannot overwrite newer rows.
     */
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    /**
     * Reloads from scratch: shows the loading state, resets to page 1 and chains the master info
     * call into the course list call. The params are built before the chain runs, so the course
     * call always asks for current=1, size=20 for this master. An error in either call shows the
     * fail view, whose retry calls request() again.
     */
    private void request() {
        stopRequest();
        mStatusView.showLoading();
        mPageIndex = 1;

        Map<String, String> params = new HashMap<>();
        params.put("current", String.valueOf(mPageIndex));
        params.put("size", "20");
        params.put("masterId", Helper.StrUtil.getSaleString(mMasterId));

        // 名师信息
        RetrofitManager.getApi(MusicHallApi.class)
                .getMasterInfo(Helper.StrUtil.getSaleString(mMasterId))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserMasterInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .map(masterEntity -> {
                    // Runs on the main thread because of the observeOn above, so the header view
                    // can be touched here; the entity is then passed on only to start the course
                    // call.
                    mMaster = masterEntity;
                    mHeadView.setData(masterEntity);
                    return masterEntity;
                })
                .observeOn(Schedulers.newThread())
                // 课程
                .flatMap(masterEntity -> RetrofitManager.getApi(MusicHallApi.class)
                        .getMasterCourseList(params))
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserCourseSearchList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<CourseEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stores the handle at subscription, so a later stopRequest, onDestroy or
                        // new request can cancel this whole chain.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<CourseEntity> courses) {
                        stopRequest();

                        // The new list replaces all previous rows, including earlier pages; an
                        // empty or null result shows the empty state with the "暂无数据" text.
                        mAdapter.setNewInstance(courses);
                        if (Helper.SetUtil.isListValid(courses)) {
                            mStatusView.dis();
                            // Load-more is re-enabled only when page 1 has rows, so the next time
                            // the list end shows it asks for page 2.
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mStatusView.showEmpty("暂无数据");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        mStatusView.showFail(v -> request());
                    }
                });
    }

    /**
     * Asks for the page after mPageIndex; for example, with mPageIndex 3 it sends current=4,
     * size=20. mPageIndex grows only when rows come back, so a failed load retries the same page,
     * and an empty page ends paging with the footer's all-loaded text.
     */
    private void loadMore() {
        stopRequest();

        Map<String, String> params = new HashMap<>();
        params.put("current", String.valueOf(mPageIndex + 1));
        params.put("size", "20");
        params.put("masterId", Helper.StrUtil.getSaleString(mMasterId));

        RetrofitManager.getApi(MusicHallApi.class)
                .getMasterCourseList(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserCourseSearchList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<CourseEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<CourseEntity> courses) {
                        stopRequest();

                        if (Helper.SetUtil.isListValid(courses)) {
                            mPageIndex++;
                            mAdapter.addData(courses);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();

                        // A failed page keeps the rows already shown; the footer switches to its
                        // fail state instead of the full-screen fail view appearing.
                        mStatusView.dis();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginStatusChangeEvent event) {
        // Any login change reloads the whole page, header and courses alike.
        request();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MasterAttentionChangeEvent event) {
        // Reloads only for a follow change on this same master, with ids compared ignoring case,
        // whose scenes value differs from this screen's getScenesId().
        if (event != null
                && !TextUtils.isEmpty(event.masterId)
                && !getScenesId().equals(event.scenes)
                && event.masterId.equalsIgnoreCase(mMasterId)) {
            request();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes any pending call so its callbacks do not touch the views after the activity is
        // destroyed.
        stopRequest();
    }

    /**
     * Binds each course row with its cover image, name, learner count, chapter count and price,
     * and opens the course detail when the row is tapped.
     */
    private class CoursesAdapter extends BaseQuickAdapter<CourseEntity, XBaseViewHolder> implements LoadMoreModule {
        public CoursesAdapter() {
            super(R.layout.item_master_home_course_item);
        }

        @Override
        protected void convert(XBaseViewHolder helper, CourseEntity item) {
            Glide.with(getActivity())
                    .load(item.getCover())
                    .into((ImageView) helper.getView(R.id.icon));
            helper.setText(R.id.course_name, Helper.StrUtil.getSaleString(item.getName()));
            helper.setText(R.id.count, String.format("%s人学习", Helper.StrUtil.formatCounts(item.getLearnNum())));
            helper.setText(R.id.master_name, String.format("共%s课时", item.getChapterNum()));
            // A paid course with a positive sale price shows the unit and the amount at 18dp.
            // Anything else, including a paid course priced 0, hides the unit and shows "免费" at
            // 17dp.
            if(item.isPay() && !(item.getSalePrice() <= 0)) {
                helper.setGone(R.id.price_unit, false);
                helper.setText(R.id.price, Helper.StrUtil.getAmount(item.getSalePrice()));
                TextView priceView = helper.getView(R.id.price);
                priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            } else {
                helper.setGone(R.id.price_unit, true);
                helper.setText(R.id.price, "免费");
                TextView priceView = helper.getView(R.id.price);
                priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            }
            // Tapping a row passes the course id and cover to MasterCourseDetailActivity.
            helper.itemView().setOnClickListener(v -> startActivity(MasterCourseDetailActivity.getIntent(getActivity(), item.getId(), item.getCover())));

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) helper.itemView().getLayoutParams();
            // Only the row for which getAdapterPosition1() returns 1 gets a 6dp top margin. Every
            // other bind sets the margin back to 0, because recycled views keep the margin from
            // the last row they showed.
            layoutParams.topMargin = helper.getAdapterPosition1() == 1 ? PixelUtil.dp2px(getActivity(), 6) : 0;
            helper.itemView().setLayoutParams(layoutParams);
        }
    }
}
