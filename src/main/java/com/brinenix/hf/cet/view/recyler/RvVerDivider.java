/*
 * Mirrors the horizontal divider for a list laid out left to right. Every item except adapter
 * position 0 gets a left offset, and onDraw fills that gap with a vertical bar inset by the top
 * and bottom margins. Sizes are given in dp and converted to pixels by the setters. The setters
 * return this so calls can be chained.
 */
package com.brinenix.hf.cet.view.recyler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.cet.helper.PixelUtil;

/**
 * 垂直分割线
 */
public class RvVerDivider extends RecyclerView.ItemDecoration{
    private Paint mPaint;

    /**
     * Here this is the bar's width along X, even though the name says height.
     */
    private float mDividerHeight;
    private int mDividerColor;
    private float mMarginTop;
    private float mMarginBottom;

    private Context mContext;

    public RvVerDivider(Context context) {
        // Defaults to a 0.5 dp bar with no top or bottom margins.
        this(context, 0.5f, 0x88dddddd,  0,  0);
    }

    public RvVerDivider(Context context,  int color, float marginTop, float marginBottom) {
        this(context, 0.5f, color, marginTop, marginBottom);
    }

    public RvVerDivider(Context context, float dividerHeight, int color){
        this(context, dividerHeight,  color, 0, 0);
    }

    public RvVerDivider(Context context, float dividerHeight, int color, float marginTop, float marginBottom) {
        // Must be assigned before the setters below, because they use it to convert dp to pixels.
        mContext = context;
        mDividerColor = color;
        setDividerHeight(dividerHeight);
        setMarginTop(marginTop);
        setMarginBottom(marginBottom);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    /**
     * Stores pixels right away. Changes affect offsets and drawing only from the next layout and
     * draw.
     */
    public RvVerDivider setDividerHeight(float dp) {
        this.mDividerHeight = PixelUtil.dp2px(mContext, dp);
        return this;
    }

    public RvVerDivider setMarginTop(float top) {
        this.mMarginTop = PixelUtil.dp2px(mContext, top);
        return this;
    }

    public RvVerDivider setMarginBottom(float bottom) {
        this.mMarginBottom = PixelUtil.dp2px(mContext, bottom);
        return this;
    }

    public RvVerDivider setDividerColor(int color){
        this.mDividerColor = color;
        return this;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Position 0 gets no left offset, so no bar appears before the first item.
        int position = parent.getChildAdapterPosition(view);
        if(position != 0){
            outRect.left = (int) mDividerHeight;
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Only attached children are visited, so bars are drawn just for items currently laid out.
        int childCount = parent.getChildCount();
        for(int i = 0; i< childCount; i++){
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if(position != 0){
                // The bar fills exactly the gap reserved to the child's left. For a child left of
                // 300 px and a 2 px bar it covers 298 to 300.
                float left = child.getLeft() - mDividerHeight;
                // Every bar spans the parent's content height minus both margins.
                float top = parent.getPaddingTop() + mMarginTop;
                float right = child.getLeft();
                float bottom = parent.getHeight() - parent.getPaddingBottom() - mMarginBottom;
                // Setting the color on each pass makes setDividerColor apply on the next draw.
                mPaint.setColor(mDividerColor);
                c.drawRect(left, top, right, bottom, mPaint);
            }
        }
    }
}
