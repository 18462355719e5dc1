/*
 * A two-tab header marks the chosen tab with bold text in mian_color and slides an indicator view
 * along X under it. initChoice sets the starting tab without a callback. A click only changes
 * state and calls the callback when it picks the other tab. One ObjectAnimator is created lazily
 * and reused for each slide. It is ended and dropped in onLifeDestroy, which onDetachedFromWindow
 * also calls.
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

import androidx.annotation.Nullable;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.mvp.LifecycleView;

public class MyWorksTabView extends LinearLayout implements View.OnClickListener , LifecycleView {
    TextView mTab0;
    TextView mTab1;
    View mChoice;
    /**
     * The pixel translationX that puts the indicator under tab 1, set once in the constructor; tab
     * 0 uses 0.
     */
    int mAnimDis;
    TabCallback mCallback;
    ObjectAnimator mAnimator;
    int mChoiceTabIndex;

    public MyWorksTabView(Context context) {
        this(context, null);
    }

    public MyWorksTabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        registeredLifecycle(context);
        LayoutInflater.from(getContext()).inflate(R.layout.view_myworks_tab, this, true);
        mTab0 = (TextView) findViewById(R.id.tab0_tv);
        mTab1 = (TextView) findViewById(R.id.tab1_tv);
        mChoice= findViewById(R.id.choice);
        mTab0.setOnClickListener(this);
        mTab1.setOnClickListener(this);

        // Derived from screen width, not this view's measured width, so it is not updated on
        // resize. For example, with a 1080 px screen and dp2px(120) giving 360, the value is (1080
        // - 360) / 2 = 360.
        mAnimDis = (PixelUtil.getScreenWidth(context)-PixelUtil.dp2px(context, 120))/2;
    }

    public int getCurrentTabIndex() {
        return mChoiceTabIndex;
    }

    /**
     * An index other than 0 or 1 falls back to 0; for example initChoice(3) selects tab 0. The
     * callback is not called.
     */
    public void initChoice(int tabIndex){
        mChoiceTabIndex = tabIndex;
        if(mChoiceTabIndex!=0&&mChoiceTabIndex!=1){
            mChoiceTabIndex = 0;
        }
        setChoice();
    }

    /**
     * Also runs from initChoice, so the first call animates the indicator from its current
     * translationX instead of placing it directly.
     */
    private void setChoice(){
        if (mChoiceTabIndex == 1) {
            mTab0.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTab0.setTextColor(0xFF292929);
            mTab1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTab1.setTextColor(getContext().getColor(R.color.mian_color));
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
        if (v.getId() == R.id.tab0_tv) {
            doChoice(0);
        } else if (v.getId() == R.id.tab1_tv) {
            doChoice(1);
        }
    }

    private void doChoice(int tabIndex){
        // Skipping a repeat tap of the chosen tab avoids restarting the animation and calling the
        // callback twice.
        if(mChoiceTabIndex!=tabIndex){
            mChoiceTabIndex = tabIndex;
            setChoice();
            if (null != mCallback) {
                mCallback.onTabSelected(tabIndex);
            }
        }
    }

    private void choiceLineAnim(int toDis) {
        // Created on first use and again after onLifeDestroy has set it to null.
        if (mAnimator == null) {
            mAnimator = new ObjectAnimator();
            mAnimator.setTarget(mChoice);
            mAnimator.setPropertyName("translationX");
            mAnimator.setDuration(300);
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        // Cancelling first lets the next slide begin from wherever the indicator is now.
        if (mAnimator.isStarted()) {
            mAnimator.cancel();
        }
        // With a single value the animator takes it as the end and reads the start from the
        // target's current translationX.
        mAnimator.setFloatValues(toDis);
        mAnimator.start();
    }


    @Override
    public void onLifeDestroy() {
        // end() jumps the indicator to the final position. Setting the field to null makes a later
        // choiceLineAnim build a new animator.
        if (null != mAnimator && mAnimator.isStarted()) {
            mAnimator.end();
        }
        mAnimator = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both lifecycle destruction and detachment can reach onLifeDestroy; the null check makes
        // a second call do nothing.
        onLifeDestroy();
    }

    public void setTabCallback(TabCallback callback) {
        this.mCallback = callback;
    }

    public interface TabCallback {
        void onTabSelected(int tabIndex);
    }
}
