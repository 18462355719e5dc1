/*
 * Reads the per-corner radii, the oval flag, the border width and colour and an optional scale
 * type once, in the constructor. Each onDraw rebuilds one path, an oval or a rounded rectangle,
 * inside a rectangle inset by half the border. It clips the canvas to that path while the image
 * draws, restores the canvas, then strokes the same path as the border. When the oval flag is set,
 * the radii are ignored.
 */
package com.brinenix.hf.cet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.brinenix.hf.cet.R;

/**
 * An image clipped to rounded corners (each with its own radius) or to an oval, with an optional
 * border drawn along the same outline.
 */
public class RoundImageView extends AppCompatImageView {

    /**
     * Indexed by the android:scaleType enum value, which runs from 0 for matrix to 7 for
     * centerInside in this same order.
     */
    private static final ScaleType[] SCALE_TYPES = {ScaleType.MATRIX, ScaleType.FIT_XY, ScaleType.FIT_START,
            ScaleType.FIT_CENTER, ScaleType.FIT_END, ScaleType.CENTER, ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE};

    /**
     * An x and a y radius for each corner, the layout Path.addRoundRect expects.
     */
    private final float[] mRadii = new float[8];
    private boolean mOval;
    private float mBorderWidth;
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView, defStyleAttr, 0);
        int scaleType = a.getInt(R.styleable.RoundImageView_android_scaleType, -1);
        // -1 means the attribute is absent; that case and any out-of-range value leave the scale
        // type the superclass already set.
        if (scaleType >= 0 && scaleType < SCALE_TYPES.length) {
            setScaleType(SCALE_TYPES[scaleType]);
        }
        // Radii go clockwise from the top left corner, x and y alike.
        float leftTop = a.getDimension(R.styleable.RoundImageView_round_left_top, 0);
        float rightTop = a.getDimension(R.styleable.RoundImageView_round_right_top, 0);
        float rightBottom = a.getDimension(R.styleable.RoundImageView_round_right_bottom, 0);
        float leftBottom = a.getDimension(R.styleable.RoundImageView_round_left_bottom, 0);
        mRadii[0] = mRadii[1] = leftTop;
        mRadii[2] = mRadii[3] = rightTop;
        mRadii[4] = mRadii[5] = rightBottom;
        mRadii[6] = mRadii[7] = leftBottom;
        mOval = a.getBoolean(R.styleable.RoundImageView_round_oval, false);
        // A width of 0 means no border is stroked at all.
        mBorderWidth = a.getDimension(R.styleable.RoundImageView_round_border_width, 0);
        // Transparent by default, so a width given without a colour draws nothing visible.
        mBorderPaint.setColor(a.getColor(R.styleable.RoundImageView_round_border_color, Color.TRANSPARENT));
        a.recycle();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the border so the whole stroke stays inside the view.
        float inset = mBorderWidth / 2;
        // With a 4 px border on a 100 by 100 view the path spans 2 to 98, and the 4 px stroke
        // centred on it covers 0 to 100.
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mPath.reset();
        if (mOval) {
            mPath.addOval(mRect, Path.Direction.CW);
        } else {
            mPath.addRoundRect(mRect, mRadii, Path.Direction.CW);
        }
        // The clip applies only to the image; the border is drawn after the restore, because the
        // outer half of its stroke lies outside the path and would otherwise be clipped away.
        int save = canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        if (mBorderWidth > 0) {
            canvas.drawPath(mPath, mBorderPaint);
        }
    }
}
