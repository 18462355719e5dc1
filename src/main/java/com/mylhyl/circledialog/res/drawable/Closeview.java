/*
 * Draws a close button: a translucent black disc with a black X over it. Every coordinate is a
 * fixed pixel value, so the drawing fills a 42 by 42 pixel square in the view's top-left corner,
 * whatever the view's size.
 */
package com.mylhyl.circledialog.res.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Closeview extends View {

    public Closeview(Context context) {
        super(context);
    }

    public Closeview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Closeview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setDither(true);
        paint.setAntiAlias(true);
        // Alpha 80 out of 255 makes the disc about a third opaque. Alpha is set back to 255 before
        // the X is drawn, so the lines are fully opaque.
        paint.setAlpha(80);
        //此处为坐标然后是半径
        canvas.drawCircle(21, 21, 21, paint);
        paint.setAlpha(255);
        paint.setStrokeWidth(4);
        //画X 此处的坐标是这个区域的坐标
        canvas.drawLine(6, 6, 36, 36, paint);
        canvas.drawLine(36, 6, 6, 36, paint);
        super.onDraw(canvas);
    }

}
