/*
 * Keeps the app account and the chat SDK account in step. login fetches the app user's profile,
 * asks the backend to create the chat account, signs in to the SDK with it, and then queues
 * profile lookups for every stored conversation. One shared instance holds the in-flight login
 * subscription, so a new login cancels the previous one. Peer nicknames and avatars are written as
 * JSON into the "ease_im_cache" disk cache, keyed by user name, which is where the conversation
 * list checks for them.
 */
package com.brinenix.hf.cet.easeim;

import android.text.TextUtils;
import android.util.Log;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.domain.EaseUser;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.helper.ACache;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.queue.Queue;
import com.brinenix.hf.cet.helper.queue.Task;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.User;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.EaseImApi;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.EaseImJson;
import com.brinenix.hf.cet.net.json.business.UserJson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EaseImHelper {

    private static final String TAG = "EaseImHelper";

    /**
     * Created lazily by getInstance; the second null check inside the class lock keeps concurrent
     * first calls from building two instances.
     */
    private static EaseImHelper mHelper;

    private EaseImHelper() {
    }

    public static EaseImHelper getInstance() {
        if (mHelper == null) {
            synchronized (EaseImHelper.class) {
                if (mHelper == null) {
                    mHelper = new EaseImHelper();
                }
            }
        }
        return mHelper;
    }

    /**
     * Subscription of the running login chain; stopLogin disposes it and clears it.
     */
    private Disposable mLoginDisposable;

    private void stopLogin() {
        if (mLoginDisposable != null && !mLoginDisposable.isDisposed()) {
            mLoginDisposable.dispose();
        }
        mLoginDisposable = null;
    }

    public void login() {
        // Cancels any earlier login still running, so only the latest chain stores the account and
        // signs in.
        stopLogin();
        Log.e(TAG, "开始执行同步ease im 创建账号");
        // Network calls and parsing run on a new thread. The chain moves to the main thread before
        // easeImLogin, so the SDK login and the subscriber callbacks run there.
        RetrofitManager.getApi(UserApi.class)
                .getUserInfo()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(UserJson::parserUserInfo)
                .flatMap(user -> {
                    // The profile is saved on the current user before the account-creation call.
                    // That call's parsed result is attached to the user only if CetApp still
                    // reports a valid user.
                    CetApp.getUser_2().updateUserInfo(user);
                    return RetrofitManager.getApi(EaseImApi.class).createEaseImUser();
                }).map(MResponse::getRawData)
                .map(EaseImJson::parserEaseImUser)
                .map(easeImUser -> {
                    Log.e(TAG, "创建ease im 账号成功，easeImUser:" + easeImUser);
                    if (CetApp.isUserValid()) {
                        CetApp.getUser_2().setEaseImUser(easeImUser);
                    }
                    return easeImUser;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(easeImUser -> easeImLogin())
                .subscribe(new ObserverAdapter<EaseUser>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mLoginDisposable = d;
                    }

                    @Override
                    public void onNext(EaseUser easeUser) {
                        // Clears the reference once the single login result arrives, then enqueues
                        // profile lookups. This also runs after a failed SDK login, because
                        // easeImLogin reports failure as an empty EaseUser rather than an error.
                        stopLogin();
                        fetchConversationsUserInfo();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });
    }

    public void logout() {
        Log.e(TAG, "开始执行 ease im 退出登录");
        // The result is only logged, so callers get no signal of success or failure.
        EMClient.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                Log.e(TAG, "执行 ease im 退出登录成功");
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "执行 ease im 退出登录失败:" + i + "," + s);
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    /**
     * Reads the unread total at subscription time, not when this method is called, and emits it
     * once before completing.
     */
    public Observable<Integer> getUnreadCount() {
        return Observable.create(emitter -> {
            emitter.onNext(EMClient.getInstance().chatManager().getUnreadMessageCount());
            emitter.onComplete();
        });
    }

    /**
     * Wraps the callback-based SDK login as an Observable of one item. It requires the current
     * user to already hold a chat account, as set in login. Success emits the signed-in user name;
     * failure is logged and emits an EaseUser built with no arguments.
     */
    private Observable<EaseUser> easeImLogin() {
        return Observable.create(emitter -> {
            User user = CetApp.getUser_2();
            EMClient.getInstance().login(Helper.StrUtil.getSaleString(user.getEaseImUser().getUsername()),
                    Helper.StrUtil.getSaleString(user.getEaseImUser().getPassword()),
                    new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            String currentUser = EMClient.getInstance().getCurrentUser();
                            Log.e(TAG, "执行ease im 登录成功:" + currentUser);
                            emitter.onNext(new EaseUser(currentUser));
                            emitter.onComplete();
                        }

                        @Override
                        public void onError(int i, String s) {
                            Log.e(TAG, "执行ease im 登录失败:" + i + "," + s);
                            emitter.onNext(new EaseUser());
                            emitter.onComplete();
                        }
                    });
        });
    }

    /**
     * Joins every non-empty conversation id with commas and enqueues the result as one Task;
     * conversations a and b give "a,b", in the map's iteration order. A null map queues nothing,
     * while an empty map queues a Task with an empty string.
     */
    public void fetchConversationsUserInfo() {
        String conversationEaseUserNames = "";
        Map<String, EMConversation> allConversations = EMClient.getInstance().chatManager().getAllConversations();
        if (allConversations != null) {
            for (EMConversation conversation : allConversations.values()) {
                if(!TextUtils.isEmpty(conversation.conversationId())) {
                    if(!TextUtils.isEmpty(conversationEaseUserNames)) {
                        conversationEaseUserNames += ",";
                    }
                    conversationEaseUserNames += conversation.conversationId();
                }
            }
            Log.e(TAG, "conversationEaseUserNames:" + conversationEaseUserNames);
            Queue.getInstance().addTask(new Task(conversationEaseUserNames));
        }
    }

    public void addEaseUser(String userName, String nickName, String avatar) {
        // Stores an entry only when a user name exists and at least one of nickname and avatar is
        // non-empty.
        if(!TextUtils.isEmpty(userName) && (!TextUtils.isEmpty(nickName) || !TextUtils.isEmpty(avatar))) {
            try {
                JSONObject jsonObject = new JSONObject();
                // In org.json, putting a null value removes the key, so a missing nickname or
                // avatar is simply absent from the stored object.
                jsonObject.put("nickname", nickName);
                jsonObject.put("avatar", avatar);
                ACache.get(CetApp.getInstance().getApplicationContext(), "ease_im_cache").put(userName, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null is ignored; otherwise the user's name, nickname and avatar go through the same rule as
     * the three-argument overload.
     */
    public void addEaseUser(EaseUser easeUser) {
        if(easeUser != null) {
            addEaseUser(easeUser.getUsername(), easeUser.getNickname(), easeUser.getAvatar());
        }
    }
}
