/*
 * Rounds each corner of a ConstraintLayout's child content by drawing it into an offscreen layer
 * and then erasing corner wedges from that layer. The four radii come from XML attributes in init.
 * dispatchDraw draws the children, then drawTop and drawBottom paint one wedge per corner with a
 * DST_OUT paint, and restoring the layer composites the result. A radius of 0, the default and the
 * only value when the view is built from code, erases nothing at that corner.
 */
package com.brinenix.hf.cet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brinenix.hf.cet.R;

public class RoundConstraintLayout extends ConstraintLayout {

    /**
     * Corner radii in pixels, converted from XML dimensions by getDimensionPixelSize.
     */
    private float top_left, top_right, bottom_left, bottom_right;

    private Paint mPaint;

    public RoundConstraintLayout(Context context) {
        super(context);
        init(null);
    }

    public RoundConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RoundConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        if (attrs != null) {

            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoundConstraintLayout);
            top_left = typedArray.getDimensionPixelSize(R.styleable.RoundConstraintLayout_r_top_left, 0);
            top_right = typedArray.getDimensionPixelSize(R.styleable.RoundConstraintLayout_r_top_right, 0);
            bottom_left = typedArray.getDimensionPixelSize(R.styleable.RoundConstraintLayout_r_bottom_left, 0);
            bottom_right = typedArray.getDimensionPixelSize(R.styleable.RoundConstraintLayout_r_bottom_right, 0);

            typedArray.recycle();
        }

        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        // With DST_OUT the paint's alpha, not its white colour, decides what is removed: fully
        // opaque pixels under each path become transparent in the layer.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }


    @Override
    public void dispatchDraw(Canvas canvas) {

        // Erasing needs its own layer, because without it DST_OUT would also clear pixels already
        // drawn beneath this view. The layer opens after View.draw has painted this view's own
        // background, so only the children are rounded.
        int saveCount = canvas.saveLayer(new RectF(0,0,getWidth(),getHeight()),null,Canvas.ALL_SAVE_FLAG);

        super.dispatchDraw(canvas);

        drawTop(canvas);

        drawBottom(canvas);

        canvas.restoreToCount(saveCount);
    }

    private void drawTop(Canvas canvas) {
        //左上角
        {
            // Each wedge lies between the corner square and its arc. For top_left 20 the path runs
            // (0,20) to (0,0) to (20,0), then arcs through rect (0,0,40,40) from -90° by -90° back
            // to (0,20).
            Path path = new Path();
            path.moveTo(0, top_left);
            path.lineTo(0, 0);
            path.lineTo(top_left, 0);
            RectF arcRectF = new RectF(0, 0, top_left * 2, top_left * 2);//四边形
            path.arcTo(arcRectF, -90, -90);
            path.close();
            canvas.drawPath(path, mPaint);
        }

        int width = getWidth();

        //右上角
        {
            Path path = new Path();
            path.moveTo(width - top_right, 0);
            path.lineTo(width, 0);
            path.lineTo(width, top_right);
            // The arc starts at 0°, the point (width, top_right), and sweeps -90° to (width -
            // top_right, 0), where the path began.
            RectF arcRectF = new RectF(width - top_right * 2, 0, width, top_right * 2);
            path.arcTo(arcRectF, 0, -90);
            path.close();
            canvas.drawPath(path, mPaint);
        }
    }

    private void drawBottom(Canvas canvas) {

        int height = getHeight();

        //左下角
        {
            Path path = new Path();
            path.moveTo(0, height - bottom_left);
            path.lineTo(0, height);
            path.lineTo(bottom_left, height);
            RectF arcRectF = new RectF(0, height - bottom_left * 2, bottom_left * 2, height);
            // The arc runs from the bottom point (bottom_left, height) through 90° to the left
            // point (0, height - bottom_left).
            path.arcTo(arcRectF, 90, 90);
            path.close();
            canvas.drawPath(path, mPaint);
        }

        int width = getWidth();

        //右下角
        {
            Path path = new Path();
            path.moveTo(width - bottom_right, height);
            path.lineTo(width, height);
            path.lineTo(width, height - bottom_right);
            RectF arcRectF = new RectF(width - bottom_right * 2, height - bottom_right * 2, width, height);
            path.arcTo(arcRectF, 0, 90);
            path.close();
            canvas.drawPath(path, mPaint);
        }
    }
}
