/*
 * Image view that clips its drawing to a rectangle with its own radius at each corner, read from
 * the RoundCornerImageView attributes. Each corner is a quadratic curve whose control point is the
 * view's corner, and clipping is skipped when the view is too small for the radii.
 */
package com.bravelix.pianoconnect.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bravelix.pianoconnect.R;

public class RadiuImageView extends AppCompatImageView {

    /**
     * A corner radius of 0 also counts as unset: any corner left at 0 takes the shared radius.
     */
    private final int defaultRadius = 0;
    private int radius;
    private int leftTopRadius;
    private int rightTopRadius;
    private int rightBottomRadius;
    private int leftBottomRadius;
    private float width, height;

    public RadiuImageView(Context context, AttributeSet attributeSet, int deffstyle) {
        super(context, attributeSet, deffstyle);
        init(context, attributeSet);
    }

    public RadiuImageView(Context context) {
        this(context, null);
        init(context, null);
    }

    public RadiuImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
        init(context, attributeSet);
    }

    private void init(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.RoundCornerImageView);
        this.radius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_radius, defaultRadius);
        this.leftTopRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_left_top_radius, defaultRadius);
        this.rightTopRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_right_top_radius, defaultRadius);
        this.rightBottomRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_right_bottom_radius, defaultRadius);
        this.leftBottomRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundCornerImageView_left_bottom_radius, defaultRadius);
        // Example: radius 16 with only left_top set to 4 gives 4 at the top-left and 16 at the
        // other three corners.
        if (leftTopRadius == defaultRadius) {
            leftTopRadius = radius;
        }
        if (rightTopRadius == defaultRadius) {
            rightTopRadius = radius;
        }
        if (rightBottomRadius == defaultRadius) {
            rightBottomRadius = radius;
        }
        if (leftBottomRadius == defaultRadius) {
            leftBottomRadius = radius;
        }
        typedArray.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Size is cached here for onDraw.
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each side needs room for the larger radius of its two corners.
        int leftPadding=Math.max(leftTopRadius,leftBottomRadius);
        int rightPadding=Math.max(rightTopRadius,rightBottomRadius);
        int topPadding=Math.max(leftTopRadius,rightTopRadius);
        int bottomPadding=Math.max(leftBottomRadius,rightBottomRadius);
        int validateW = leftPadding+rightPadding;
        int validateH = topPadding+bottomPadding;
        // Example: top corners 20 and 10 with bottom corners 0 need width of at least 30 and
        // height above 20; otherwise the image is drawn without clipping.
        if (width >= validateW && height > validateH) {
            Path path = new Path();
            // The path runs clockwise from the end of the top-left curve, with a straight edge and
            // then a curve for each side.
            path.moveTo(leftTopRadius, 0);
            path.lineTo(width - rightTopRadius, 0);
            path.quadTo(width, 0, width, rightTopRadius);
            path.lineTo(width, height - rightBottomRadius);
            path.quadTo(width, height, width - rightBottomRadius, height);
            path.lineTo(leftBottomRadius, height);
            path.quadTo(0, height, 0, height - leftBottomRadius);
            path.lineTo(0, leftTopRadius);
            path.quadTo(0, 0, leftTopRadius, 0);
            // The clip is set before super.onDraw, so the image is drawn only inside the path.
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}
