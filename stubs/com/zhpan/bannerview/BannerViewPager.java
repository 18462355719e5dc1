// Stand-in for BannerViewPager (com.zhpan.bannerview.BannerViewPager), handing the paging to androidx ViewPager2.
package com.zhpan.bannerview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewPager2 of banner pages with a row of dots at the bottom. With auto-play it moves to the
 * next page every interval (taking scrollDuration ms to slide), from the last page back to the
 * first only when it can loop. Auto-play pauses while touched, detached or while the given
 * lifecycle is not resumed.
 */
public class BannerViewPager<T> extends FrameLayout {

    private final ViewPager2 mPager;
    private BaseBannerAdapter<T> mAdapter;
    private Lifecycle mLifecycle;
    /**
     * Both start false here, whereas the library's banner auto-plays and loops unless told
     * otherwise.
     */
    private boolean mAutoPlay;
    private boolean mCanLoop;
    private boolean mResumed = true;
    private int mInterval = 3000;
    private int mScrollDuration;
    private int mIndicatorVisibility = VISIBLE;
    private int mSliderRadius;
    private int mNormalColor;
    private int mCheckedColor;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable mNextPage = this::nextPage;
    private final LifecycleEventObserver mLifecycleObserver = (owner, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) {
            owner.getLifecycle().removeObserver(this.mLifecycleObserver);
        }
        mResumed = owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        restartAutoPlay();
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mPager = new ViewPager2(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
    }

    public BannerViewPager<T> setLifecycleRegistry(Lifecycle lifecycle) {
        if (mLifecycle != null) {
            mLifecycle.removeObserver(mLifecycleObserver);
        }
        mLifecycle = lifecycle;
        lifecycle.addObserver(mLifecycleObserver);
        return this;
    }

    public BannerViewPager<T> setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
        return this;
    }

    public BannerViewPager<T> setCanLoop(boolean canLoop) {
        mCanLoop = canLoop;
        return this;
    }

    public BannerViewPager<T> setInterval(int interval) {
        mInterval = interval;
        return this;
    }

    public BannerViewPager<T> setScrollDuration(int scrollDuration) {
        mScrollDuration = scrollDuration;
        return this;
    }

    public BannerViewPager<T> setIndicatorVisibility(int visibility) {
        mIndicatorVisibility = visibility;
        return this;
    }

    /**
     * This stand-in has one indicator look (round dots), so the style is not used.
     */
    public BannerViewPager<T> setIndicatorStyle(int style) {
        return this;
    }

    /**
     * This stand-in moves the checked dot when the page settles, so the slide mode is not used.
     */
    public BannerViewPager<T> setIndicatorSlideMode(int slideMode) {
        return this;
    }

    public BannerViewPager<T> setIndicatorSliderRadius(int radius) {
        mSliderRadius = radius;
        return this;
    }

    public BannerViewPager<T> setIndicatorSliderColor(int normalColor, int checkedColor) {
        mNormalColor = normalColor;
        mCheckedColor = checkedColor;
        return this;
    }

    public BannerViewPager<T> setPageMargin(int margin) {
        mPager.setPageTransformer(new MarginPageTransformer(margin));
        return this;
    }

    public BannerViewPager<T> setAdapter(BaseBannerAdapter<T> adapter) {
        mAdapter = adapter;
        return this;
    }

    public void create() {
        create(new ArrayList<>());
    }

    public void create(List<T> data) {
        mAdapter.setData(data);
        mPager.setAdapter(mAdapter);
        restartAutoPlay();
    }

    public void refreshData(List<T> data) {
        mAdapter.setData(data);
        mPager.setCurrentItem(0, false);
        invalidate();
        restartAutoPlay();
    }

    private void restartAutoPlay() {
        removeCallbacks(mNextPage);
        if (mAutoPlay && mResumed && isAttachedToWindow()) {
            postDelayed(mNextPage, mInterval);
        }
    }

    private void nextPage() {
        int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        int next = mPager.getCurrentItem() + 1;
        if (count > 1 && (next < count || mCanLoop)) {
            if (next >= count) {
                // Wrapping jumps straight to the first page without sliding, while the library
                // keeps sliding forward through a repeated page list.
                mPager.setCurrentItem(0, false);
            } else if (mScrollDuration > 0 && mPager.beginFakeDrag()) {
                slideOnePage();
            } else {
                mPager.setCurrentItem(next);
            }
        }
        restartAutoPlay();
    }

    private void slideOnePage() {
        ValueAnimator animator = ValueAnimator.ofInt(0, mPager.getWidth());
        int[] dragged = {0};
        animator.addUpdateListener(a -> {
            int value = (int) a.getAnimatedValue();
            if (mPager.isFakeDragging()) {
                mPager.fakeDragBy(dragged[0] - value);
            }
            dragged[0] = value;
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mPager.isFakeDragging()) {
                    mPager.endFakeDrag();
                }
            }
        });
        animator.setDuration(mScrollDuration).start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(mNextPage);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            restartAutoPlay();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mNextPage);
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        if (mIndicatorVisibility != View.VISIBLE || count < 2 || mSliderRadius <= 0) {
            return;
        }
        // Dots one diameter apart, centred, one diameter above the bottom edge.
        float step = mSliderRadius * 4f;
        float x = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() - mSliderRadius * 3f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mPager.getCurrentItem() ? mCheckedColor : mNormalColor);
            canvas.drawCircle(x + step * i, y, mSliderRadius, mPaint);
        }
    }
}
