/*
 * Draws a filled horizontal divider above every RecyclerView item except the one at adapter
 * position 0. getItemOffsets reserves the divider height as top space on those items, and onDraw
 * paints a rectangle into exactly that gap. The rectangle is inset by the parent's horizontal
 * padding plus the left and right margins. Height and margins pass through PixelUtil.dp2px when
 * set, while the colour is stored as given.
 */
package com.brinenix.hf.cet.helper.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.cet.helper.PixelUtil;

public class RvHorDivider extends RecyclerView.ItemDecoration {
    private Context mContext;
    private Paint mPaint;
    private float mDividerHeight;
    private float mMarginLeft, mMarginRight;
    private int mDividerColor;

    public RvHorDivider(Context context) {
        this(context, 0.5f, 0x88DDDDDD, 0, 0);
    }

    public RvHorDivider(Context context, @ColorInt int dividerColor, float marginLeft, float marginRight) {
        this(context, 0.5f, dividerColor, marginLeft, marginRight);
    }

    public RvHorDivider(Context context, float dividerHeight, @ColorInt int dividerColor) {
        this(context, dividerHeight, dividerColor, 0, 0);
    }

    public RvHorDivider(Context context, float dividerHeight, @ColorInt int dividerColor, float marginLeft, float marginRight) {
        // mContext must be assigned before the setters run, because they use it for the
        // conversion.
        mContext = context;
        mDividerColor = dividerColor;
        setDividerHeight(dividerHeight);
        setMarginLeft(marginLeft);
        setMarginRight(marginRight);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    public RvHorDivider setDividerHeight(float dividerHeight) {
        // Stores the converted value, so the field does not hold the number the caller passed in.
        mDividerHeight = PixelUtil.dp2px(mContext, dividerHeight);
        return this;
    }

    public RvHorDivider setMarginLeft(float marginLeft) {
        mMarginLeft = PixelUtil.dp2px(mContext, marginLeft);
        return this;
    }

    public RvHorDivider setMarginRight(float marginRight) {
        mMarginRight = PixelUtil.dp2px(mContext, marginRight);
        return this;
    }

    public RvHorDivider setDividerColor(@ColorInt int dividerColor) {
        this.mDividerColor = dividerColor;
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (parent.getChildAdapterPosition(view) != 0)
            outRect.top = (int) mDividerHeight;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == 0) continue;
            float left = parent.getPaddingLeft() + mMarginLeft;
            // The rectangle runs from mDividerHeight above the child's top down to that top, the
            // same space the offset reserved.
            float top = child.getTop() - mDividerHeight;
            float right = parent.getWidth() - parent.getPaddingRight() - mMarginRight;
            float bottom = child.getTop();
            // Set on each draw, so a later setDividerColor takes effect at the next draw.
            mPaint.setColor(mDividerColor);
            c.drawRect(left, top, right, bottom, mPaint);
        }
    }
}
