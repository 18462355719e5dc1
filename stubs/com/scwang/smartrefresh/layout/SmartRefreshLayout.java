// Stand-in for SmartRefreshLayout v1 (com.scwang.smartrefresh.layout.SmartRefreshLayout): pull-to-refresh only.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Holds one content view. Pulling down while the content is scrolled to its top shows the header;
 * releasing past the header's height starts a refresh, which lasts until finishRefresh().
 */
public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {

    private RefreshHeader mHeader;
    private OnRefreshListener mListener;
    private boolean mEnableRefresh = true;
    private boolean mRefreshing;
    private boolean mPulling;
    private float mDownY;
    private final int mTouchSlop;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRefreshHeader(RefreshHeader header) {
        if (mHeader != null) {
            removeView(mHeader.getView());
        }
        mHeader = header;
        addView(header.getView(), 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showHeader(mRefreshing ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
    }

    /**
     * This returns nothing. SmartRefreshLayout's setters return the layout so that calls can be
     * chained.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * This stand-in has no load-more footer; the app only ever turns load-more off.
     */
    public void setEnableLoadMore(boolean enabled) {
    }

    public void setEnableRefresh(boolean enabled) {
        mEnableRefresh = enabled;
    }

    @Override
    public void finishRefresh() {
        // The header disappears at once. SmartRefreshLayout instead shows its finish state and
        // animates the header closed.
        mRefreshing = false;
        showHeader(0);
    }

    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            if (mHeader == null || getChildAt(i) != mHeader.getView()) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private boolean canPull() {
        View content = getContent();
        return mEnableRefresh && !mRefreshing && mHeader != null && (content == null || !content.canScrollVertically(-1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return canPull() && ev.getY() - mDownY > mTouchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return canPull();
            case MotionEvent.ACTION_MOVE:
                if (canPull()) {
                    // The header follows half the finger's travel.
                    int pull = (int) Math.max(0, (ev.getY() - mDownY) / 2);
                    mHeader.getView().measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    mPulling = pull >= mHeader.getView().getMeasuredHeight();
                    showHeader(pull);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling && canPull() && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    mRefreshing = true;
                    mPulling = false;
                    showHeader(ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (mListener != null) {
                        mListener.onRefresh(this);
                    }
                } else if (!mRefreshing) {
                    mPulling = false;
                    showHeader(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void showHeader(int height) {
        if (mHeader == null) {
            return;
        }
        View view = mHeader.getView();
        mHeader.onStateChanged(mPulling, mRefreshing);
        view.setVisibility(height == 0 ? GONE : VISIBLE);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }
}
