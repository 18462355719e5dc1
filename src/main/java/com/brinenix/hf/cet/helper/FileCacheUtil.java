/*
 * Measures and empties the app's internal and external cache folders recursively, and clears the
 * X5 web view cache through QbSdk. Every method takes its context from CetApp.getInstance(), so
 * the application object must already exist.
 */
package com.brinenix.hf.cet.helper;

import android.content.Context;

import com.brinenix.hf.cet.application.CetApp;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.util.Locale;

/**
 * The app's cache size and its clearing (the internal and external cache dirs, and the web view's
 * cache).
 */
public class FileCacheUtil {

    /**
     * E.g. "0.00B", "12.50K", "3.20M".
     */
    public static String getTotalCacheSize() {
        Context context = CetApp.getInstance();
        // getExternalCacheDir gives null when external storage is unavailable; sizeOf counts that
        // as 0.
        long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
        String[] units = {"B", "K", "M", "G"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is G, e.g. 5,242,880 bytes
        // becomes 5.00M; larger sizes stay in G.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    /**
     * @return true when every cached file was deleted
     */
    public static boolean clearCache() {
        Context context = CetApp.getInstance();
        boolean internal = deleteContents(context.getCacheDir());
        boolean external = deleteContents(context.getExternalCacheDir());
        return internal && external;
    }

    /**
     * Must run on the main thread.
     */
    public static void clearWebviewCache() {
        QbSdk.clearAllWebViewCache(CetApp.getInstance(), true);
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null on an I/O error or missing permission, which counts as an empty
        // folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static boolean deleteContents(File dir) {
        if (dir == null || !dir.exists()) {
            // A missing folder has nothing to delete, so it counts as success.
            return true;
        }
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // A folder is emptied before its own delete, since File.delete fails on a
                // non-empty folder.
                if (child.isDirectory()) {
                    ok &= deleteContents(child);
                }
                // ok keeps collecting after a failure so the rest is still removed; the result is
                // false if any delete failed.
                ok &= child.delete();
            }
        }
        return ok;
    }
}
