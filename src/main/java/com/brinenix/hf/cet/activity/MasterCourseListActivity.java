/*
 * Shows a searchable, paged list of courses from MusicHallApi.getCourseList, sending "current"
 * (page number), "keyword" (trimmed search text) and "size". Typing, after a pause, or the
 * keyboard search key calls request, which reloads from page 1. Reaching the end of the list calls
 * loadMore for the next page. Coming back to the screen calls requestRefresh, which reloads every
 * row already shown in one call. All three loaders share mDisposable, so starting one cancels
 * whichever is still running; they also share mPageIndex, which request resets and loadMore
 * advances.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musichall.CourseEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicHallJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.ClearEditText;
import com.brinenix.hf.cet.view.StatusView;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 在线课堂----大师课列表页面
 */
public class MasterCourseListActivity extends BaseActivity {
    ClearEditText mInputEt;
    StatusView mStatusView;
    /**
     * Handle of the list request in flight; onSubscribe sets it and stopRequest disposes it and
     * sets it to null.
     */
    Disposable mDisposable;

    CoursesAdapter mAdapter;
    /**
     * Number of the last page in the list: request sets it to 1, and loadMore adds one only after
     * a non-empty page arrives, so a failed or empty page is asked for again with the same number.
     */
    int mPageIndex;


    public static Intent getIntent(Context context) {
        return new Intent(context, MasterCourseListActivity.class);
    }


    @Override
    protected void setStatusBar() {
        //设置状态栏
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_course_list);

        //输入框
        mInputEt = findViewById(R.id.search_edit);
        registeredInputCallback();

        //recyclerView
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CoursesAdapter();
        recyclerView.setAdapter(mAdapter);

        //loadMore
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("课程已全部加载"));
        // With auto load-more on, loadMore runs when the end of the list is reached; enabling it
        // for a page that does not fill the screen lets a short first page also fetch page 2.
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        //statusView
        mStatusView = findViewById(R.id.status_view);

        //request
        request();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // request in onCreate stores mDisposable as it subscribes, so on the first resume a load
        // is already running and no refresh starts; later resumes refresh only when nothing is in
        // flight, so a pending search or page load is not cancelled.
        if (!isRequesting()) {
            requestRefresh();
        }
    }


    /**
     * Typing four letters quickly sends one request, not four, because debounce waits for 500 ms
     * with no new text. Both listeners call request, which reads the edit text itself, so the
     * emitted string is not used.
     */
    private void registeredInputCallback() {
        //点击软件盘搜索
        mInputEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                request();
                return true;
            }
            return false;
        });

        //输入框内容改变的监听
        getCompositeDisposable()
                .add(improveTextWatcher()
                        .debounce(500, TimeUnit.MILLISECONDS) //延迟发射
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(text -> {
                            request();
                        }, e -> {
                            e.printStackTrace();
                        }));
    }

    /**
     * Each onTextChanged pushes the whole current text (an empty string for null) into a
     * PublishSubject, exposed as a Flowable that buffers emissions if the consumer lags; the
     * subject never completes.
     */
    private Flowable<String> improveTextWatcher() {
        final PublishSubject<String> subject = PublishSubject.create();

        mInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchString = s == null ? "" : s.toString();
                subject.onNext(searchString);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return subject.toFlowable(BackpressureStrategy.BUFFER);
    }

    private boolean isRequesting() {
        return mDisposable != null && !mDisposable.isDisposed();
    }


    /**
     * Also called first in every result handler, so once a response is handled isRequesting is
     * false again and onResume may refresh.
     */
    private void stopRequest() {
        if (isRequesting()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }


    /**
     * Keeps the current length of the list. With 40 rows loaded (mPageIndex 2) it asks for
     * current=1, size=40 and replaces the rows. mPageIndex stays 2, so the next loadMore asks for
     * page 3 of size 20 and continues at row 41. Does nothing while the list is empty.
     */
    private void requestRefresh() {
        if (Helper.SetUtil.isListValid(mAdapter.getData())) {
            //关闭已有的请求
            stopRequest();

            String keyword = Helper.StrUtil.trim(mInputEt.getText().toString());

            Map<String, String> params = new HashMap<>();
            params.put("current", String.valueOf(1));
            params.put("keyword", keyword);
            params.put("size", String.valueOf(mAdapter.getData().size()));

            RetrofitManager.getApi(MusicHallApi.class)
                    .getCourseList(params)
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(MusicHallJson::parserCourseSearchList)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<List<CourseEntity>>(this) {
                        @Override
                        public void onSubscribe(Disposable d) {
                            MasterCourseListActivity.this.mDisposable = d;
                        }

                        @Override
                        public void onNext(List<CourseEntity> result) {
                            stopRequest();

                            // Unlike request, a non-empty result leaves the status view as it is;
                            // an empty one shows the empty view. On error the rows stay and no
                            // fail view is shown.
                            mAdapter.setNewInstance(result);
                            if (Helper.SetUtil.isListValid(result)) {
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
                        }
                    });
        }
    }


    /**
     * Starts a new search from page 1 with 20 rows per page, cancelling any load that is running
     * and showing the loading view. Its result replaces all rows.
     */
    private void request() {
        stopRequest();
        mStatusView.showLoading();

        mPageIndex = 1;
        String keyword = Helper.StrUtil.trim(mInputEt.getText().toString());

        Map<String, String> params = new HashMap<>();
        params.put("current", String.valueOf(mPageIndex));
        params.put("keyword", keyword);
        params.put("size", "20");

        RetrofitManager.getApi(MusicHallApi.class)
                .getCourseList(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserCourseSearchList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<CourseEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        MasterCourseListActivity.this.mDisposable = d;
                    }

                    @Override
                    public void onNext(List<CourseEntity> result) {
                        stopRequest();

                        mAdapter.setNewInstance(result);
                        if (Helper.SetUtil.isListValid(result)) {
                            // Hides the status view once rows exist and resets load-more so that
                            // scrolling can fetch page 2.
                            mStatusView.dis();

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
                        // The fail view's retry runs this method again from page 1.
                        mStatusView.showFail(v -> request());
                    }
                });
    }


    /**
     * Appends page mPageIndex + 1; e.g. right after a search mPageIndex is 1, so it asks for
     * current=2, size=20 with the current keyword.
     */
    private void loadMore() {
        stopRequest();

        String keyword = Helper.StrUtil.trim(mInputEt.getText().toString());

        Map<String, String> params = new HashMap<>();
        params.put("current", String.valueOf(mPageIndex + 1));
        params.put("keyword", keyword);
        params.put("size", "20");

        RetrofitManager.getApi(MusicHallApi.class)
                .getCourseList(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserCourseSearchList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<CourseEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        MasterCourseListActivity.this.mDisposable = d;
                    }

                    @Override
                    public void onNext(List<CourseEntity> result) {
                        stopRequest();

                        if (Helper.SetUtil.isListValid(result)) {
                            mPageIndex++;
                            mAdapter.addData(result);
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            mAdapter.getLoadMoreModule().loadMoreComplete();
                        } else {
                            mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                            // An empty page switches the footer to its end state, showing the
                            // all-loaded text set in onCreate; mPageIndex is not advanced.
                            mAdapter.getLoadMoreModule().loadMoreEnd();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // A failed page keeps the loaded rows and puts the footer in its failed
                        // state; because mPageIndex is unchanged, the next try asks for the same
                        // page.
                        mStatusView.dis();

                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the request stops its callbacks from reaching views after destruction.
        stopRequest();
    }


    /**
     * Binds CourseEntity rows to item_master_course_item. It starts with an empty list, which
     * request and requestRefresh replace and loadMore extends; implementing LoadMoreModule
     * provides the footer the activity drives.
     */
    private class CoursesAdapter extends BaseQuickAdapter<CourseEntity, XBaseViewHolder> implements LoadMoreModule {
        public CoursesAdapter() {
            super(R.layout.item_master_course_item, new ArrayList<>());
        }


        @Override
        protected void convert(XBaseViewHolder holder, CourseEntity entity) {
            //cover
            Glide.with(getActivity())
                    .load(entity.getCover())
                    .into((ImageView) holder.getView(R.id.icon));

            //title
            holder.setText(R.id.course_name, Helper.StrUtil.getSaleString(entity.getName()));

            //count
            holder.setText(R.id.count, String.format("%s人学习", Helper.StrUtil.formatCounts(entity.getLearnNum())));

            //master
            //head icon
            Glide.with(getActivity())
                    .load(entity.getMaster().getCover())
                    .into((ImageView) holder.getView(R.id.master_head));

            //master name
            holder.setText(R.id.master_name, Helper.StrUtil.getSaleString(entity.getMaster().getName()));

            //price
            if (entity.isPay() && !(entity.getSalePrice() <= 0)) {
                // The unit and the amount are shown only for paid courses priced above zero; e.g.
                // isPay true with salePrice 0 takes the free branch. Both branches set text size
                // and unit visibility because row views are reused for other courses.
                holder.setGone(R.id.price_unit, false);
                holder.setText(R.id.price, Helper.StrUtil.getAmount(entity.getSalePrice()));
                ((TextView) holder.getView(R.id.price)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            } else {
                holder.setGone(R.id.price_unit, true);
                holder.setText(R.id.price, "免费");
                ((TextView) holder.getView(R.id.price)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            }

            //click
            holder.itemView().setOnClickListener(view -> {
                startActivity(MasterCourseDetailActivity.getIntent(getActivity(), entity.getId(), entity.getCover()));
            });

            //top
            int offset = 0;
            // Only the first row gets a 4 dp top margin; other rows set it back to 0 explicitly,
            // since a recycled view may still carry the first row's margin.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView().getLayoutParams();
            if (holder.getBindingAdapterPosition() == 0) {
                offset = PixelUtil.dp2px(MasterCourseListActivity.this.getActivity(), 4);
            }
            lp.topMargin = offset;
            holder.itemView().setLayoutParams(lp);
        }
    }
}
