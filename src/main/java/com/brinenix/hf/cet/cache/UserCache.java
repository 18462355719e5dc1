/*
 * Persists the current User as one Gson JSON string in the "User_Cache" preferences and restores
 * it from there. CetApp.initUser reads it at startup, and CetApp.setUser writes through it.
 */
package com.brinenix.hf.cet.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.model.User;

/**
 * desc: 用户信息缓存与获取的类
 */
public class UserCache {

    private static final String SP_NAME = "User_Cache";
    private static final String KEY_USER_JSON = "key_user_json";

    private static SharedPreferences getCacheData() {
        return CetApp.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored or when the JSON fails to parse; a parse error is only
     * printed.
     */
    public static User getUser() {
        User user = null;
        String json = getCacheData().getString(KEY_USER_JSON, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                user = new Gson().fromJson(json, User.class);
                Log.e("UserCache", "get user:" + user.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return user;
    }

    /**
     * A null user clears the whole preferences file instead of storing anything, so a later
     * getUser returns null.
     */
    public static void setUser(User user) {
        Log.e("UserCache", "save user:" + (user == null ? "null" : user.toString()));
        if (user == null) {
            clear();
        } else {
            String json = new Gson().toJson(user);
            getCacheData().edit().putString(KEY_USER_JSON, json).apply();
        }
    }

    public static void clear() {
        getCacheData().edit().clear().apply();
    }
}
