/*
 * Fills its background colour and draws mPointerNum vertical bars across the padded width. Each
 * bar's height follows a sine wave of the time since start. While playing, every onDraw asks for
 * the next frame with postInvalidateOnAnimation, so no timer is needed. stop clears the flag, and
 * the last draw leaves the bars still at fixed heights.
 */
package com.brinenix.hf.cet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brinenix.hf.cet.R;

/**
 * The "now playing" equaliser: pointer_num bars that rise and fall while started.
 */
public class VoicePlayingIcon extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mBackgroundColor;
    private final int mPointerNum;
    private final int mSpeed;
    private final float mPointerWidth;
    private boolean mPlaying;
    private long mStartTime;

    public VoicePlayingIcon(Context context) {
        this(context, null);
    }

    public VoicePlayingIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.voisePlayingIconAttr);
        mBackgroundColor = a.getColor(R.styleable.voisePlayingIconAttr_color, Color.TRANSPARENT);
        mPaint.setColor(a.getColor(R.styleable.voisePlayingIconAttr_pointer_color, Color.RED));
        // At least one bar, so the loop always draws and the gap formula never divides by zero.
        mPointerNum = Math.max(1, a.getInt(R.styleable.voisePlayingIconAttr_pointer_num, 4));
        // Milliseconds a bar takes to rise and fall once.
        mSpeed = Math.max(1, a.getInt(R.styleable.voisePlayingIconAttr_pointer_speed, 600));
        // The default width is 3 dp, converted to pixels with the screen density.
        mPointerWidth = a.getDimension(R.styleable.voisePlayingIconAttr_pointer_width,
                3 * getResources().getDisplayMetrics().density);
        a.recycle();
    }

    public void start() {
        // A second start while playing is ignored, so the running wave does not jump back to phase
        // zero.
        if (!mPlaying) {
            mPlaying = true;
            mStartTime = System.currentTimeMillis();
            invalidate();
        }
    }

    public void stop() {
        mPlaying = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mBackgroundColor);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The bars span the width edge to edge: 4 bars 3 px wide in 30 px leave three gaps of (30
        // - 12) / 3 = 6 px. A single bar gets no gap and sits at the left padding.
        float gap = mPointerNum > 1 ? (width - mPointerWidth * mPointerNum) / (mPointerNum - 1) : 0;
        float bottom = getPaddingTop() + height;
        long elapsed = System.currentTimeMillis() - mStartTime;
        for (int i = 0; i < mPointerNum; i++) {
            // Each bar runs the same wave, a little behind the previous one; a stopped icon shows
            // still bars of mixed heights.
            double phase = mPlaying ? 2 * Math.PI * elapsed / mSpeed + i * 1.3 : i * 1.3;
            // The level ranges from 0.10 to 1.00 of the height, so a bar never vanishes: when sin
            // is -1, the level is 0.55 - 0.45 = 0.10.
            float level = (float) (0.55 + 0.45 * Math.sin(phase));
            float left = getPaddingLeft() + i * (mPointerWidth + gap);
            // Bars grow upward from the bottom padding edge.
            canvas.drawRect(left, bottom - height * level, left + mPointerWidth, bottom, mPaint);
        }
        if (mPlaying) {
            // Keeps the animation going one frame at a time until stop clears mPlaying.
            postInvalidateOnAnimation();
        }
    }
}
