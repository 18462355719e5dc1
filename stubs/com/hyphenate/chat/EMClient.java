// Stand-in for the Hyphenate chat SDK's EMClient (com.hyphenate.chat): a plain IM inside this process, no server.
package com.hyphenate.chat;

import android.text.TextUtils;
import android.util.Log;

import com.hyphenate.EMCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * One user is logged in at a time. An account is made by its first login; later logins must give
 * the same password. Messages between accounts stay in memory until the process ends.
 */
public class EMClient {

    private static final String TAG = "EMClient";
    private static final int ERROR_INVALID_USER_NAME = 101;
    private static final int ERROR_WRONG_PASSWORD = 202;
    private static final EMClient INSTANCE = new EMClient();

    private final EMChatManager mChatManager = new EMChatManager();
    private final Map<String, String> mPasswords = new HashMap<>();
    private volatile String mCurrentUser;
    private boolean mDebugMode;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    void log(String message) {
        if (mDebugMode) {
            Log.d(TAG, message);
        }
    }

    /** The logged-in user's name, or null. */
    public String getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Calls back on the caller's thread before returning, where the SDK logs in asynchronously.
     */
    public void login(String userName, String password, EMCallBack callBack) {
        synchronized (this) {
            if (TextUtils.isEmpty(userName)) {
                callBack.onError(ERROR_INVALID_USER_NAME, "user name is empty");
                return;
            }
            String known = mPasswords.get(userName);
            if (known != null && !known.equals(password)) {
                callBack.onError(ERROR_WRONG_PASSWORD, "wrong password");
                return;
            }
            mPasswords.put(userName, password);
            mCurrentUser = userName;
        }
        log("login " + userName);
        callBack.onSuccess();
    }

    /**
     * unbindToken is ignored; the SDK uses it to unbind the push token.
     */
    public void logout(boolean unbindToken, EMCallBack callBack) {
        log("logout " + mCurrentUser);
        mCurrentUser = null;
        if (callBack != null) {
            callBack.onSuccess();
        }
    }

    public EMChatManager chatManager() {
        return mChatManager;
    }
}
