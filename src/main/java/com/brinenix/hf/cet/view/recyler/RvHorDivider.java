/*
 * Draws a horizontal line above every item except adapter position 0. getItemOffsets reserves that
 * much space at the item's top, and onDraw fills the gap with a rectangle inset by the left and
 * right margins. Thickness and margins are given in dp and converted to pixels by the setters with
 * the stored context. The setters return this so calls can be chained.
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
 * 水平分割线
 */
public class RvHorDivider extends RecyclerView.ItemDecoration{
    /**
     * Its color is reset from mDividerColor on every draw, so setDividerColor applies on the next
     * draw.
     */
    private Paint mPaint;

    private float mDividerHeight;
    private int mDividerColor;
    private float mMarginLeft;
    private float mMarginRight;

    private Context mContext;

    public RvHorDivider(Context context) {
        // Defaults to a 0.5 dp line with no side margins.
        this(context, 0.5f, 0x88dddddd, 0, 0);
    }

    public RvHorDivider(Context context, int color, float marginLeft, float marginRight) {
        this(context, 0.5f, color, marginLeft, marginRight);
    }

    public RvHorDivider(Context context, float dividerHeight, int color){
        this(context, dividerHeight,color, 0, 0);
    }

    public RvHorDivider(Context context, float dividerHeight, int color, float marginLeft, float marginRight) {
        // Must be assigned before the setters below, because they use it to convert dp to pixels.
        mContext = context;
        mDividerColor = color;
        setDividerHeight(dividerHeight);
        setMarginLeft(marginLeft);
        setMarginRight(marginRight);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    /**
     * Stores pixels right away. Changing it after the decoration is attached only affects offsets
     * and drawing from the next layout and draw.
     */
    public RvHorDivider setDividerHeight(float dp) {
        this.mDividerHeight = PixelUtil.dp2px(mContext, dp);
        return this;
    }

    public RvHorDivider setMarginLeft(float left) {
        this.mMarginLeft = PixelUtil.dp2px(mContext, left);
        return this;
    }

    public RvHorDivider setMarginRight(float right) {
        this.mMarginRight = PixelUtil.dp2px(mContext, right);
        return this;
    }

    public RvHorDivider setDividerColor(int color){
        this.mDividerColor = color;
        return this;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Position 0 gets no top offset, so no line appears above the first item.
        int position = parent.getChildAdapterPosition(view);
        if(position != 0){
            outRect.top = (int) mDividerHeight;
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Only attached children are visited, so lines are drawn just for items currently laid
        // out.
        int childCount = parent.getChildCount();
        for(int i = 0; i< childCount; i++){
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if(position != 0){
                // Every line uses the same horizontal span: the parent's content width minus both
                // margins.
                float left = parent.getPaddingLeft() + mMarginLeft;
                // The rectangle fills exactly the gap reserved above the child. For a child top of
                // 200 px and a 2 px line it covers 198 to 200.
                float top = child.getTop() - mDividerHeight;
                float right = parent.getWidth() - parent.getPaddingRight() - mMarginRight;
                float bottom = child.getTop();
                mPaint.setColor(mDividerColor);
                c.drawRect(left, top, right, bottom, mPaint);
            }
        }
    }
}
