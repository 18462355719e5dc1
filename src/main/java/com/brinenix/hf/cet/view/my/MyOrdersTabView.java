/*
 * Draws a two-tab bar in which the selected tab is bold in the main color and an underline slides
 * beneath it. initChoice sets the starting tab without notifying anyone. Taps go through doChoice,
 * which restyles the tabs, moves the underline and reports the new index to the callback. The
 * underline animator is created on first use and ended when onLifeDestroy runs or the view is
 * detached.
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

public class MyOrdersTabView extends LinearLayout implements View.OnClickListener, LifecycleView {
    TextView mTab0;
    TextView mTab1;
    View mChoice;
    int mChoiceTabIndex;
    /**
     * Receives tab changes caused by taps only; may be null.
     */
    MyWorksTabView.TabCallback mCallback;
    ObjectAnimator mAnimator;
    int mAnimDis;//动画移动距离

    public MyOrdersTabView(Context context) {
        this(context, null);
    }

    public MyOrdersTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registeredLifecycle(context);
        LayoutInflater.from(getContext()).inflate(R.layout.view_myorders_tab, this, true);
        mTab0 = findViewById(R.id.tab0_tv);
        mTab1 = findViewById(R.id.tab1_tv);
        mChoice = findViewById(R.id.choice);
        mTab0.setOnClickListener(this);
        mTab1.setOnClickListener(this);

        int width = PixelUtil.getScreenWidth(context);
        int lineWidth = PixelUtil.dp2px(context, 120);
        // Underline offset for tab 1 is half of what is left of the screen width after a 120 dp
        // line. With a 1080 px screen and 360 px for the line, it moves (1080 - 360) / 2 = 360 px.
        mAnimDis = (width - lineWidth) / 2;
    }

    public int getCurrentTabIndex() {
        return mChoiceTabIndex;
    }

    public void initChoice(int initIndex) {
        mChoiceTabIndex = initIndex;
        // Any index other than 0 or 1 falls back to 0, so initChoice(5) selects the first tab; no
        // callback fires here.
        if (mChoiceTabIndex != 0 && mChoiceTabIndex != 1) mChoiceTabIndex = 0;
        setChoice();
    }


    private void setChoice() {
        if (mChoiceTabIndex == 1) {
            mTab0.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTab0.setTextColor(0xFF292929);
            mTab1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTab1.setTextColor(getContext().getColor(R.color.mian_color));
            // Index 1 slides the underline right by mAnimDis; every other index brings it back to
            // 0.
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
        // Tapping the already selected tab does nothing and fires no callback.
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
        // Built on first use, and built again after onLifeDestroy has cleared it.
        if (mAnimator == null) {
            mAnimator = new ObjectAnimator();
            mAnimator.setTarget(mChoice);
            mAnimator.setPropertyName("translationX");
            mAnimator.setDuration(300);
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        // Cancelling leaves the underline where it is. With only an end value set, the next run
        // starts from the current translationX, so quick taps turn the slide around from mid-way.
        if (mAnimator.isStarted()) mAnimator.cancel();
        mAnimator.setFloatValues(toX);
        mAnimator.start();
    }

    @Override
    public void onLifeDestroy() {
        // end snaps the underline to its target before the animator is released.
        if (mAnimator != null && mAnimator.isStarted()) mAnimator.end();
        mAnimator = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching also ends and releases the animator, just as onLifeDestroy does.
        onLifeDestroy();
    }

    public void setTabCallback(MyWorksTabView.TabCallback callback) {
        mCallback = callback;
    }

    public interface TabCallback {
        void onTabSelected(int index);
    }
}
