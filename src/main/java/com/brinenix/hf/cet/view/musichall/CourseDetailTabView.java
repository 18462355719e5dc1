/*
 * Shows three text tabs with a sliding indicator under them, styling the chosen tab and animating
 * the indicator to it. A tap goes through onClick to doChoice, which updates mChoiceTabIndex,
 * restyles all three tabs in setChoice and then reports the new index to the TabCallback.
 * initChoice sets the starting tab without reporting it. The indicator offsets are computed once
 * in the constructor from the screen width, and the single ObjectAnimator is created lazily and
 * released when the view is detached or onLifeDestroy runs.
 */
package com.brinenix.hf.cet.view.musichall;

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

/**
 * 详情 TAB 容器
 */

public class CourseDetailTabView extends LinearLayout implements View.OnClickListener, LifecycleView {

    /**
     * Optional listener; while it is null, selections are still applied but nobody is notified.
     */
    TabCallback mCallback;
    ObjectAnimator mAnimator;

    TextView mTab0;
    TextView mTab1;
    TextView mTab2;

    View mChoice;

    /**
     * Selected tab, kept within 0..2 by initChoice and doChoice.
     */
    int mChoiceTabIndex;

    /**
     * translationX targets for the indicator under tab 1 and tab 2; tab 0 uses 0.
     */
    int mAnimDis1;
    int mAnimDis2;

    public CourseDetailTabView(Context context) {
        this(context, null);
    }

    public CourseDetailTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registration happens before inflation; onLifeDestroy is the hook this view uses to
        // release its animator.
        registeredLifecycle(context);

        LayoutInflater.from(getContext()).inflate(R.layout.view_course_detail_tab, this, true);
        // 1. 初始化控件
        mTab0 = findViewById(R.id.tab0_tv);
        mTab1 = findViewById(R.id.tab1_tv);
        mTab2 = findViewById(R.id.tab2_tv);
        // The indicator view that choiceLineAnim moves by translationX.
        mChoice = findViewById(R.id.choice);
        mTab0.setOnClickListener(this);
        mTab1.setOnClickListener(this);
        mTab2.setOnClickListener(this);

        // 2. 动画距离
        float dp80 = PixelUtil.dp2px(context, 80);
        float wScreen = PixelUtil.getScreenWidth(context);
        // Screen width minus 80dp, split into three equal slots; e.g. a 1080px screen at density 3
        // gives (1080 - 240) / 3 = 280, so the offsets are 280 and 560.
        float step = (wScreen - dp80) / 3f;

        mAnimDis1 = (int) step;
        mAnimDis2 = (int) (step * 2);
    }

    /**
     * 获取当前 Tab
     */
    public int getCurrentTabIndex() {
        return mChoiceTabIndex;
    }

    /**
     * 初始化
     *
     * @param index 需要初始化的 默认 tab 项标记
     */
    public void initChoice(int index) {
        this.mChoiceTabIndex = index;
        // Any out-of-range index, such as -1 or 5, falls back to tab 0.
        if (index != 0 && index != 1 && index != 2) {
            mChoiceTabIndex = 0;
        }
        // Unlike doChoice, this restyles and animates even when the index is unchanged, and it
        // never fires the callback.
        setChoice();
    }

    // 设置 Choice 状态
    private void setChoice() {
        // Each branch sets all three tabs so no style from the previous choice survives: the
        // chosen tab gets bold 16dip text in the darker color, the others normal 15dip text. Any
        // value other than 1 or 2 is treated as tab 0.
        if (mChoiceTabIndex == 2) {
            // 1
            mTab0.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTab0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            mTab0.setTextColor(0xff999ca7);

            // 2
            mTab1.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTab1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            mTab1.setTextColor(0xff999ca7);

            // 3
            mTab2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTab2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            mTab2.setTextColor(0xff333333);

            choiceLineAnim(mAnimDis2);
        } else if (mChoiceTabIndex == 1) {
            // 1
            mTab0.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTab0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            mTab0.setTextColor(0xff999ca7);

            // 2
            mTab1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTab1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            mTab1.setTextColor(0xff333333);

            // 3
            mTab2.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTab2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            mTab2.setTextColor(0xff999ca7);

            choiceLineAnim(mAnimDis1);
        } else {
            // 1
            mTab0.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTab0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            mTab0.setTextColor(0xff333333);

            // 2
            mTab1.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTab1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            mTab1.setTextColor(0xff999ca7);

            // 3
            mTab2.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTab2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            mTab2.setTextColor(0xff999ca7);

            choiceLineAnim(0);
        }
    }

    @Override
    public void onClick(View v) {
        // 获取 ID
        int id = v.getId();
        // Clicks from any view other than the three tabs are ignored.
        if (id == R.id.tab0_tv) {
            doChoice(0);
        } else if (id == R.id.tab1_tv) {
            doChoice(1);
        } else if (id == R.id.tab2_tv) {
            doChoice(2);
        }
    }

    // 选择
    private void doChoice(int index) {
        // Tapping the already selected tab does nothing and fires no callback.
        if (mChoiceTabIndex != index) {
            mChoiceTabIndex = index;
            setChoice();
            // 触发回调
            if (mCallback != null) {
                mCallback.onTabSelected(index);
            }
        }
    }

    // 选择时候 - 长条动画
    private void choiceLineAnim(int diss) {
        // Built on first use, and built again if onLifeDestroy has cleared it.
        if (mAnimator == null) {
            mAnimator = new ObjectAnimator();
            mAnimator.setTarget(mChoice);
            mAnimator.setPropertyName("translationX");
            mAnimator.setDuration(300);
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        if (mAnimator.isStarted()) {
            // Cancelling a running slide leaves the indicator where it stopped, so the next slide
            // starts from that spot.
            mAnimator.cancel();
        }
        // With a single value, the animator runs from the current translationX to diss over 300
        // ms.
        mAnimator.setFloatValues(diss);
        mAnimator.start();
    }

    @Override
    public void onLifeDestroy() {
        if (mAnimator != null && mAnimator.isStarted()) {
            // end() jumps the indicator to the animation's final position before the animator is
            // dropped.
            mAnimator.end();
        }
        mAnimator = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onLifeDestroy();
    }

    // 设置回调
    public void setTabCallback(TabCallback callback) {
        this.mCallback = callback;
    }

    // 设置文案
    public void setText(String tab1, String tab2) {
        // Null or empty text leaves the current label unchanged; only the first two tabs can be
        // renamed here, and mTab2 is never changed.
        if (!TextUtils.isEmpty(tab1)) {
            mTab0.setText(tab1);
        }
        if (!TextUtils.isEmpty(tab2)) {
            mTab1.setText(tab2);
        }
    }

    // 回调
    public interface TabCallback {
        void onTabSelected(int index);
    }
}
