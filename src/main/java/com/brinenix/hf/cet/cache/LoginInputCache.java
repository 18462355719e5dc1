/*
 * Keeps the last login number and password in the private "Login_input_cache" preferences and
 * reads them back as a LoginInputEntity. getLoginInput gives empty strings for missing keys, so it
 * never hands null values to the entity.
 */
package com.brinenix.hf.cet.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.model.login.LoginInputEntity;

public class LoginInputCache {

    private static final String SP_NAME = "Login_input_cache";
    private static final String KEY_NUM = "key_num";
    private static final String KEY_PW = "key_pw";

    private static SharedPreferences getCacheData() {
        return CetApp.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static LoginInputEntity getLoginInput() {
        SharedPreferences data = getCacheData();
        return new LoginInputEntity(data.getString(KEY_NUM, ""),
                data.getString(KEY_PW, ""));
    }

    /**
     * Both values pass through Helper.StrUtil.getSaleString before storage, and apply() writes
     * them asynchronously.
     */
    public static void saveLoginInput(String num, String pw) {
        getCacheData().edit()
                .putString(KEY_NUM, Helper.StrUtil.getSaleString(num))
                .putString(KEY_PW, Helper.StrUtil.getSaleString(pw))
                .apply();
    }

    /**
     * The number stays stored, so getLoginInput then returns it with an empty password.
     */
    public static void clearPw() {
        getCacheData().edit()
                .remove(KEY_PW)
                .apply();
    }
}
