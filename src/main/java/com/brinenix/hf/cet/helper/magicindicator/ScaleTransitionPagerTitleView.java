package com.brinenix.hf.cet.helper.magicindicator;

import android.animation.ArgbEvaluator;
import android.content.Context;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * A tab title that grows to full size and takes the selected colour as its page comes in, and
 * shrinks to mMinScale in the normal colour as the page leaves.
 */
public class ScaleTransitionPagerTitleView extends SimplePagerTitleView {

    /**
     * One shared evaluator, since evaluate keeps no state between calls.
     */
    private static final ArgbEvaluator ARGB = new ArgbEvaluator();

    private final float mMinScale = 0.75f;

    public ScaleTransitionPagerTitleView(Context context) {
        super(context);
    }

    /**
     * Snaps to the end scale, so the title ends at exactly 1 whatever the last scroll percent was.
     */
    @Override
    public void onSelected(int index, int totalCount) {
        super.onSelected(index, totalCount);
        setScale(1f);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        super.onDeselected(index, totalCount);
        setScale(mMinScale);
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        setTextColor((Integer) ARGB.evaluate(enterPercent, mNormalColor, mSelectedColor));
        // With mMinScale 0.75, enterPercent 0, 0.5 and 1 give 0.75, 0.875 and 1.
        setScale(mMinScale + (1f - mMinScale) * enterPercent);
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        setTextColor((Integer) ARGB.evaluate(leavePercent, mSelectedColor, mNormalColor));
        // Mirrors onEnter: leavePercent 0, 0.5 and 1 give 1, 0.875 and 0.75.
        setScale(1f + (mMinScale - 1f) * leavePercent);
    }

    private void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }
}
