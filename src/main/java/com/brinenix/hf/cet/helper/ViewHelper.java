/*
 * Measures a string's drawn width using the given Paint's text settings.
 */
package com.brinenix.hf.cet.helper;

import android.graphics.Paint;

public class ViewHelper {

    public static float getTextWidth(String text, Paint paint) {
        return paint.measureText(text);
    }
}
