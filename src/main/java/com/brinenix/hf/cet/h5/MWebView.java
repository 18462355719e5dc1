package com.brinenix.hf.cet.h5;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.tencent.smtt.sdk.WebView;

/**
 * The app's X5 web view: reports when the page is scrolled to its top or end, and can keep the
 * touch scrolling to itself when it sits inside a scrolling parent.
 */
public class MWebView extends WebView {

    private OnScrollChangeListener mOnScrollChangeListener;
    private boolean mScrollByWebView;

    public MWebView(Context context) {
        super(context);
    }

    public MWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param scrollByWebView true: a touch that starts on the page scrolls the page, not the parent
     */
    public void setScrollByWebView(boolean scrollByWebView) {
        mScrollByWebView = scrollByWebView;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        mOnScrollChangeListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ViewParent parent = getParent();
        // Android clears this request when each new gesture starts, so asking again on every
        // ACTION_DOWN keeps the parent out for the whole touch, and only for that touch.
        if (mScrollByWebView && parent != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a listener the scale and height work is skipped.
        if (mOnScrollChangeListener == null) {
            return;
        }
        // The page ends where its scaled content height is reached by the bottom of the view.
        float contentHeight = getContentHeight() * getScale();
        // Top is tested first, so a page shorter than the view reports onPageTop, never onPageEnd.
        if (t == 0) {
            mOnScrollChangeListener.onPageTop(l, t, oldl, oldt);
        } else if (contentHeight - (getHeight() + t) <= 1) {
            mOnScrollChangeListener.onPageEnd(l, t, oldl, oldt);
        } else {
            mOnScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangeListener {
        void onPageTop(int l, int t, int oldl, int oldt);

        void onPageEnd(int l, int t, int oldl, int oldt);

        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
