package com.brinenix.hf.cet.helper;

import android.os.Build;

/**
 * Tells the phone maker's ROM apart.
 */
public class RomHelper {

    public static boolean isVivo() {
        // Matches either field, ignoring case.
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER) || "vivo".equalsIgnoreCase(Build.BRAND);
    }
}
