/*
 * A two-tab header with a sliding indicator. The selected index is always 0 or 1. setChoice styles
 * the chosen tab in bold at 16dp in dark grey and the other in normal weight at 15dp in light
 * grey, then slides mChoice along translationX to 0 or to mAnimDis. Clicks go through doChoice,
 * which acts and calls the callback only when the index actually changes. initChoice sets the
 * index without calling the callback. The animator is built lazily and ended on onLifeDestroy or
 * on detach.
 */
package com.brinenix.hf.cet.view.musiccircle;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.mvp.LifecycleView;

public class WorkDetailTabView extends LinearLayout implements View.OnClickListener, LifecycleView {

    public WorkDetailTabView(Context context) {
        this(context, null);
    }

    public WorkDetailTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registeredLifecycle(context);
        LayoutInflater.from(getContext()).inflate(R.layout.view_work_detail_tab, this, true);

        mTab0 = findViewById(R.id.tab0_tv);
        mTab1 = findViewById(R.id.tab1_tv);
        mChoice = findViewById(R.id.choice);
        mTab0.setOnClickListener(this);
        mTab1.setOnClickListener(this);

        // mAnimDis is how far the indicator moves for tab 1: half of the screen width minus 160dp.
        // For example, on a 1080px screen where 160dp is 480px, it is 300px.
        mAnimDis = (PixelUtil.getScreenWidth(context) - PixelUtil.dp2px(context, 160)) / 2;
    }

    int mChoiceTabIndex;
    TextView mTab0;
    TextView mTab1;
    View mChoice;
    ObjectAnimator mAnimator;
    int mAnimDis;
    TabCallback mCallback;

    public int getCurrentTabIndex() {
        return mChoiceTabIndex;
    }

    /**
     * Any value other than 0 or 1 falls back to 0, so 5 becomes 0. The indicator animates even if
     * the index is unchanged, and no callback fires.
     */
    public void initChoice(int index) {
        mChoiceTabIndex = index;
        if (mChoiceTabIndex != 0 && mChoiceTabIndex != 1) {
            mChoiceTabIndex = 0;
        }
        setChoice();
    }

    private void setChoice() {
        if (mChoiceTabIndex == 1) {
            mTab0.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTab0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            mTab0.setTextColor(0xFF999CA7);

            mTab1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTab1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            mTab1.setTextColor(0xFF333333);
            // Tab 1 moves the indicator to mAnimDis, and tab 0 moves it back to 0.
            choiceLineAnim(mAnimDis);
        } else {
            mTab0.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTab0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            mTab0.setTextColor(0xFF333333);

            mTab1.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTab1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            mTab1.setTextColor(0xFF999CA7);
            choiceLineAnim(0);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tab0_tv) {
            doChoice(0);
        } else if (id == R.id.tab1_tv) {
            doChoice(1);
        }
    }

    private void doChoice(int index) {
        // Tapping the tab that is already selected does nothing and fires no callback.
        if (mChoiceTabIndex != index) {
            mChoiceTabIndex = index;
            setChoice();
            if (null != mCallback) {
                mCallback.onTabSelected(index);
            }
        }
    }

    /**
     * One animator is reused. Cancelling a running slide before the restart makes the new slide
     * begin from wherever the indicator currently is.
     */
    private void choiceLineAnim(int value) {
        if (null == mAnimator) {
            mAnimator = new ObjectAnimator();
            mAnimator.setTarget(mChoice);
            mAnimator.setPropertyName("translationX");
            mAnimator.setDuration(300);
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        if (mAnimator.isStarted()) {
            mAnimator.cancel();
        }
        // With a single value, ObjectAnimator reads the start from the current translationX, so
        // the slide always begins at the indicator's present offset.
        mAnimator.setFloatValues(value);
        mAnimator.start();
    }

    @Override
    public void onLifeDestroy() {
        if (mAnimator != null && mAnimator.isStarted()) {
            // end() jumps the indicator to its final position. Nulling the field makes the next
            // choiceLineAnim build a fresh animator.
            mAnimator.end();
        }
        mAnimator = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onLifeDestroy();
    }

    public interface TabCallback {
        void onTabSelected(int index);
    }

    public void setTabCallback(TabCallback callback) {
        mCallback = callback;
    }

    /**
     * A null or empty label is ignored, so that tab keeps its current text.
     */
    public void setText(String tab0, String tab1) {
        if (!TextUtils.isEmpty(tab0)) {
            mTab0.setText(tab0);
        }
        if (!TextUtils.isEmpty(tab1)) {
            mTab1.setText(tab1);
        }
    }
}
