/*
 * Shows three entry rows with unread badges above an IM conversation list fragment. Each onResume
 * asks the server for the counts through Retrofit and RxJava. mCountDisposable holds the one live
 * request, which is cancelled before a new one starts, once a result arrives, and in onDestroy.
 * Taps on the rows open the matching list screens.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.easeim.EaseImConversationListFragment;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.news.NewsCount;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.NewsApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.NewsJson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 消息: entries to the comment, like and notice lists with their unread counts, above the IM
 * conversations.
 */
public class NewsActivity extends BaseActivity implements View.OnClickListener {

    TextView mCommentCount;
    TextView mDzCount;
    TextView mNoticeCount;
    /**
     * Handle of the count request in flight; null when none is running.
     */
    Disposable mCountDisposable;

    public static Intent getIntent(Context context) {
        return new Intent(context, NewsActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        mCommentCount = findViewById(R.id.comment_count_2);
        mDzCount = findViewById(R.id.dz_count);
        mNoticeCount = findViewById(R.id.notice_count);
        findViewById(R.id.comments).setOnClickListener(this);
        findViewById(R.id.like).setOnClickListener(this);
        findViewById(R.id.notice).setOnClickListener(this);
        // On re-creation the fragment manager restores the added fragment itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new EaseImConversationListFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lists mark their items read, so the counts are asked again on every return.
        requestCounts();
    }

    /**
     * Can be called any number of times: it disposes only a live request and always leaves the
     * field null.
     */
    private void stopCounts() {
        if (mCountDisposable != null && !mCountDisposable.isDisposed()) {
            mCountDisposable.dispose();
        }
        mCountDisposable = null;
    }

    private void requestCounts() {
        // Cancels an older request so that its late reply cannot overwrite the badges.
        stopCounts();
        // The call runs on a new thread, the raw response data is parsed into a NewsCount, and the
        // result is handled on the main thread where the badges live.
        RetrofitManager.getApi(NewsApi.class).getNewCounts().subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData).map(NewsJson::parserCount)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<NewsCount>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeping the handle here is what lets stopCounts and onDestroy cancel
                        // this request.
                        mCountDisposable = d;
                    }

                    @Override
                    public void onNext(NewsCount newsCount) {
                        super.onNext(newsCount);
                        // The request is done once its result arrives, so the handle is released.
                        stopCounts();
                        setCount(mCommentCount, newsCount.getCommentNum());
                        setCount(mDzCount, newsCount.getThumbsNum());
                        setCount(mNoticeCount, newsCount.getNotice());
                    }
                });
    }

    /**
     * A count of 0 or less hides the badge, and counts above 99 are capped: 5 shows 5, and 150
     * shows 99+.
     */
    private void setCount(TextView view, int count) {
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        view.setText(count > 99 ? "99+" : String.valueOf(count));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.comments) {
            startActivity(NewsCommentListActivity.getIntent(this));
        } else if (id == R.id.like) {
            startActivity(NewsDzListActivity.getIntent(this));
        } else if (id == R.id.notice) {
            startActivity(NewsNoticeListActivity.getIntent(this));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending request so its reply does not reach the views of a destroyed screen.
        stopCounts();
    }
}
