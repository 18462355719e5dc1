/*
 * Renders a two-tab social bar whose tab titles can be renamed and whose selected tab is bold in
 * the main color, with a sliding underline beneath it. initChoice picks the starting tab quietly.
 * Taps pass through doChoice, which restyles both tabs, animates the underline and tells the
 * callback the new index. The single underline animator is made lazily and is ended and dropped
 * when onLifeDestroy runs or the view is detached.
 */
package com.brinenix.hf.cet.view.my;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.mvp.LifecycleView;

/**
 * 我的社交tab
 */
public class MySocialTabView extends LinearLayout implements View.OnClickListener, LifecycleView {
    TextView mTab0;
    TextView mTab1;
    View mChoice;
    int mChoiceTabIndex;
    /**
     * Notified only of tab changes made by tapping; may be null.
     */
    MyWorksTabView.TabCallback mCallback;
    ObjectAnimator mAnimator;
    int mAnimDis;//动画移动距离

    public MySocialTabView(Context context) {
        this(context, null);
    }

    public MySocialTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registeredLifecycle(context);
        LayoutInflater.from(getContext()).inflate(R.layout.view_mysocial_tab, this, true);
        mTab0 = findViewById(R.id.tab0_tv);
        mTab1 = findViewById(R.id.tab1_tv);
        mChoice = findViewById(R.id.choice);
        mTab0.setOnClickListener(this);
        mTab1.setOnClickListener(this);

        int width = PixelUtil.getScreenWidth(context);
        int lineWidth = PixelUtil.dp2px(context, 120);
        // Distance the underline travels for tab 1: half of the screen width left after a 120 dp
        // line. A 1080 px screen with 360 px for the line gives (1080 - 360) / 2 = 360 px.
        mAnimDis = (width - lineWidth) / 2;
    }

    public int getCurrentTabIndex() {
        return mChoiceTabIndex;
    }

    public void initChoice(int initIndex) {
        mChoiceTabIndex = initIndex;
        // Indexes other than 0 and 1 are treated as 0, e.g. initChoice(-1) selects the first tab;
        // the callback is not called.
        if (mChoiceTabIndex != 0 && mChoiceTabIndex != 1) mChoiceTabIndex = 0;
        setChoice();
    }

    /**
     * Only changes the title; styling and selection stay as they are.
     */
    public void setTab0Name(String tabName) {
        mTab0.setText(tabName);
    }

    public void setTab1Name(String tabName) {
        mTab1.setText(tabName);
    }

    private void setChoice() {
        if (mChoiceTabIndex == 1) {
            mTab0.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTab0.setTextColor(0xFF292929);
            mTab1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTab1.setTextColor(getContext().getColor(R.color.mian_color));
            // Tab 1 slides the underline right by mAnimDis; tab 0 returns it to translationX 0.
            choiceLineAnim(mAnimDis);
        } else {
            mTab0.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTab0.setTextColor(getContext().getColor(R.color.mian_color));
            mTab1.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTab1.setTextColor(0xFF292929);
            choiceLineAnim(0);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tab0_tv) doChoice(0);
        else if (viewId == R.id.tab1_tv) doChoice(1);
    }

    private void doChoice(int index) {
        // Repeat taps on the current tab are ignored, so the callback fires only on a real change.
        if (mChoiceTabIndex != index) {
            mChoiceTabIndex = index;
            setChoice();
            if (mCallback != null) mCallback.onTabSelected(mChoiceTabIndex);
        }
    }

    /**
     * 移动下画线
     */
    private void choiceLineAnim(int toX) {
        // Created lazily, and recreated if onLifeDestroy has already released it.
        if (mAnimator == null) {
            mAnimator = new ObjectAnimator();
            mAnimator.setTarget(mChoice);
            mAnimator.setPropertyName("translationX");
            mAnimator.setDuration(300);
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        // A running slide is cancelled in place. Because only the end value is given, the new
        // slide begins at the current translationX instead of jumping.
        if (mAnimator.isStarted()) mAnimator.cancel();
        mAnimator.setFloatValues(toX);
        mAnimator.start();
    }

    @Override
    public void onLifeDestroy() {
        // end moves the underline straight to its target value before the animator reference is
        // dropped.
        if (mAnimator != null && mAnimator.isStarted()) mAnimator.end();
        mAnimator = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window ends and releases the animator in the same way as onLifeDestroy.
        onLifeDestroy();
    }

    public void setTabCallback(MyWorksTabView.TabCallback callback) {
        mCallback = callback;
    }

    public interface TabCallback {
        void onTabSelected(int index);
    }
}
