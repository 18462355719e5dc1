/*
 * Adds even gaps between the cells of a grid. The sizes are converted from dp to pixels once with
 * the application context. Each item in a column gets part of the horizontal spacing as left and
 * right insets, so all columns lose the same width. Every row after the first gets a top gap.
 * Layout managers other than GridLayoutManager get no offsets.
 */
package com.brinenix.hf.cet.view.recyler;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.helper.PixelUtil;

public class RvGridDivider extends RecyclerView.ItemDecoration {
    /**
     * Despite the Dp in the names, both fields hold pixels after the constructor runs.
     */
    private int horizontalSpacingDp;
    private int verticalSpacingDp;

    public RvGridDivider(int horizontalSpacingDp, int verticalSpacingDp) {
        Context context = CetApp.getInstance().getApplicationContext();

        this.horizontalSpacingDp = PixelUtil.dp2px(context, horizontalSpacingDp);
        this.verticalSpacingDp = PixelUtil.dp2px(context, verticalSpacingDp);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            int spanCount = layoutManager.getSpanCount();
            int position = parent.getChildAdapterPosition(view);
            // Assumes each item fills one span, so the column is just the position modulo
            // spanCount.
            int column = position % spanCount;
            // With 30 px spacing and 3 columns, the left/right insets are 0/20, 10/10 and 20/0.
            // Every item loses 20 px, and each gap between neighbours adds up to 30 px.
            outRect.left = horizontalSpacingDp * column / spanCount;
            outRect.right = horizontalSpacingDp - horizontalSpacingDp * (column + 1) / spanCount;
            // Positions below spanCount form the first row, which gets no top gap.
            if (position >= spanCount) {
                outRect.top = verticalSpacingDp;
            }
        }
    }
}
