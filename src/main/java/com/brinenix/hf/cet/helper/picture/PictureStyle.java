package com.brinenix.hf.cet.helper.picture;

import android.content.Context;

import com.luck.picture.lib.style.PictureSelectorStyle;

/**
 * The picture picker's look.
 */
public class PictureStyle {

    /**
     * The picker's own default style.
     */
    public static PictureSelectorStyle getPicturePickerStyle(Context context) {
        // A fresh default style on each call. Changes to one do not reach later calls.
        return new PictureSelectorStyle();
    }
}
