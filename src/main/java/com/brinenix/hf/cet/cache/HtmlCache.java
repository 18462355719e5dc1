/*
 * Stores one HTML string in the private "html" preferences file of the CetApp instance. getHtml
 * returns null until setHtml has stored a value, and clear wipes the whole file; writes use
 * apply(), so they reach disk asynchronously.
 */
package com.brinenix.hf.cet.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinenix.hf.cet.application.CetApp;

public class HtmlCache {

    private static final String SP_NAME = "html";
    private static final String KEY_CONTENT = "key_content";

    private static SharedPreferences getSpData() {
        return CetApp.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void setHtml(String html) {
        getSpData().edit().putString(KEY_CONTENT, html).apply();
    }

    public static String getHtml() {
        return getSpData().getString(KEY_CONTENT, null);
    }

    public static void clear() {
        getSpData().edit().clear().apply();
    }
}
