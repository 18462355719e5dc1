/*
 * Shows a searchable, paged list of masters. request() loads page 1 of 20 for the trimmed text in
 * the search box, loadMore() appends the next page, and requestRefresh() reloads every row already
 * shown in one call when the screen resumes. Typing triggers request() 500 ms after the last
 * change, and the keyboard's search action triggers it at once. All three calls share mDisposable,
 * so starting one cancels any other in flight, and isRequesting() reports whether one is still
 * running. Tapping a row opens the h5 MasterHomeActivity for a valid user and the login flow
 * otherwise.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musichall.MasterEntity;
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
 * 名师列表
 * <p>
 */
public class MasterListActivity extends BaseActivity {

    public static Intent getIntent(Context context) {
        return new Intent(context, MasterListActivity.class);
    }

    CoursesAdapter mAdapter;

    StatusView mStatusView;

    Disposable mDisposable;

    ClearEditText mInputEt;

    /**
     * Last page that has been shown; request() resets it to 1, loadMore() raises it only after a
     * non-empty page, and requestRefresh() leaves it unchanged.
     */
    int mPageIndex;

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_list);

        mInputEt = findViewById(R.id.search_edit);
        registeredInputCallback();

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter = new CoursesAdapter());
        mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("名师已全部加载"));
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

        mStatusView = findViewById(R.id.status_view);

        request();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while a call is running. Right after onCreate, the request() it started still
        // holds mDisposable, so that first resume does not refresh; later resumes with rows on
        // screen do.
        if(!isRequesting()) {
            requestRefresh();
        }
    }

    /**
     * Wires both search triggers. The text subscription goes into the activity's composite
     * disposable, and observeOn brings the debounced value back to the main thread, since debounce
     * emits on a background scheduler.
     */
    private void registeredInputCallback() {
        mInputEt.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Returning true consumes the search action; any other action falls through to the
                // default handling.
                request();
                return true;
            }
            return false;
        });
        getCompositeDisposable().add(improveTextWatcher()
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(str -> request(), Throwable::printStackTrace));
    }

    /**
     * Turns text changes into a stream: each onTextChanged pushes the whole current text, or an
     * empty string for null, into a PublishSubject, and the BUFFER strategy keeps every value for
     * the debounce downstream. The emitted string itself is never used, because request() reads
     * the box again.
     */
    private Flowable<String> improveTextWatcher() {
        PublishSubject<String> subject = PublishSubject.create();
        mInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s == null ? "" : s.toString();
                subject.onNext(value);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return subject.toFlowable(BackpressureStrategy.BUFFER);
    }

    private boolean isRequesting() {
        // True only while a subscribed call has not finished, since each callback clears
        // mDisposable through stopRequest().
        return mDisposable != null && !mDisposable.isDisposed();
    }

    private void stopRequest() {
        if(isRequesting()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    /**
     * Reloads page 1 with a size equal to the number of rows shown, so the list keeps its length
     * while its fields refresh; for example, after pages 1 to 3 of 20 it asks for current=1,
     * size=60. It does nothing when the list is empty, and on error it leaves the rows as they are
     * and shows no fail view.
     */
    private void requestRefresh() {
        if(!Helper.SetUtil.isListValid(mAdapter.getData())) {
            return;
        }
        stopRequest();

        String keyword = Helper.StrUtil.trim(mInputEt.getText().toString());
        Map<String, String> params = new HashMap<>();
        params.put("current", String.valueOf(1));
        params.put("name", keyword);
        params.put("size", String.valueOf(mAdapter.getData().size()));

        RetrofitManager.getApi(MusicHallApi.class)
                .getMasterList(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserMasterSearchList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MasterEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<MasterEntity> masterEntities) {
                        stopRequest();

                        // Replaces the rows with the fresh copy; an empty result shows the empty
                        // state.
                        mAdapter.setNewInstance(masterEntities);
                        if(Helper.SetUtil.isListValid(masterEntities)) {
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

    /**
     * Starts a new search from page 1 with the trimmed keyword. It shows the loading view first
     * and, on error, a fail view whose retry runs request() again.
     */
    private void request() {
        stopRequest();
        mStatusView.showLoading();
        mPageIndex = 1;

        String keyword = Helper.StrUtil.trim(mInputEt.getText().toString());
        Map<String, String> params = new HashMap<>();
        params.put("current", String.valueOf(mPageIndex));
        params.put("name", keyword);
        params.put("size", "20");

        RetrofitManager.getApi(MusicHallApi.class)
                .getMasterList(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserMasterSearchList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MasterEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<MasterEntity> masterEntities) {
                        stopRequest();

                        // The results replace all rows left from the previous keyword or pages.
                        mAdapter.setNewInstance(masterEntities);
                        if(Helper.SetUtil.isListValid(masterEntities)) {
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

                        mStatusView.showFail(v -> request());
                    }
                });
    }

    /**
     * Asks for the page after mPageIndex using the keyword in the box now; for example, mPageIndex
     * 2 gives current=3. A failure keeps mPageIndex, so the next attempt asks for the same page,
     * and an empty page ends paging with the footer's all-loaded text.
     */
    private void loadMore() {
        stopRequest();

        String keyword = Helper.StrUtil.trim(mInputEt.getText().toString());
        Map<String, String> params = new HashMap<>();
        params.put("current", String.valueOf(mPageIndex + 1));
        params.put("name", keyword);
        params.put("size", "20");

        RetrofitManager.getApi(MusicHallApi.class)
                .getMasterList(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserMasterSearchList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<MasterEntity>>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<MasterEntity> masterEntities) {
                        stopRequest();

                        if(Helper.SetUtil.isListValid(masterEntities)) {
                            mPageIndex++;
                            mAdapter.addData(masterEntities);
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

                        // The rows already shown stay; only the footer switches to its fail state.
                        mStatusView.dis();
                        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
                        mAdapter.getLoadMoreModule().loadMoreFail();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes a pending call so its callbacks do not touch views after destruction.
        stopRequest();
    }

    /**
     * Binds master rows, despite the adapter's name: cover, introduction, name and follower count,
     * plus a tap handler that checks login first.
     */
    private class CoursesAdapter extends BaseQuickAdapter<MasterEntity, XBaseViewHolder> implements LoadMoreModule {
        public CoursesAdapter() {
            super(R.layout.item_master_item, new ArrayList<>());
        }

        @Override
        protected void convert(XBaseViewHolder helper, MasterEntity item) {
            Glide.with(getActivity())
                    .load(item.getCover())
                    .into((ImageView) helper.getView(R.id.icon));
            helper.setText(R.id.master_introduce, Helper.StrUtil.getSaleString(item.getIntroduction()));
            helper.setText(R.id.master_name, Helper.StrUtil.getSaleString(item.getName()));
            helper.setText(R.id.price, item.getFsNum() + "人关注");
            helper.itemView().setOnClickListener(v -> {
                // Users that CetApp.isUserValid() rejects get the login flow, whose subscription
                // the composite disposable holds. Valid users open the h5 package's
                // MasterHomeActivity with the id under "masterId", not the MasterHomeActivity in
                // this package.
                if(!CetApp.isUserValid()) {
                    getCompositeDisposable()
                            .add(LoginActivity.login(getActivity()).subscribe());
                } else {
                    Intent intent = new Intent(getActivity(), com.brinenix.hf.cet.h5.MasterHomeActivity.class);
                    intent.putExtra("masterId", item.getId());
                    startActivity(intent);
                }
            });

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) helper.itemView().getLayoutParams();
            // Only the row whose getBindingAdapterPosition1() is 0 gets a 4dp top margin; every
            // other bind resets the margin to 0, so recycled rows do not keep it.
            layoutParams.topMargin = helper.getBindingAdapterPosition1() == 0 ? PixelUtil.dp2px(getActivity(), 4) : 0;
            helper.itemView().setLayoutParams(layoutParams);
        }
    }
}
