// Stand-in for AVLoadingIndicatorView (com.wang.avi.AVLoadingIndicatorView), handing the spinner to android.widget.ProgressBar.
package com.wang.avi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * An indeterminate spinner that fades in and out.
 */
public class AVLoadingIndicatorView extends ProgressBar {

    private static final int FADE_MS = 200;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    /**
     * The platform ProgressBar spins here; the library's view draws its own chosen indicator
     * animation instead.
     */
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void setIndicatorColor(int color) {
        setIndeterminateTintList(ColorStateList.valueOf(color));
    }

    public void smoothToShow() {
        animate().cancel();
        if (getVisibility() != VISIBLE) {
            setAlpha(0f);
            setVisibility(VISIBLE);
        }
        animate().alpha(1f).setDuration(FADE_MS);
    }

    public void smoothToHide() {
        animate().cancel();
        animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> setVisibility(GONE));
    }
}
