/*
 * Application singleton that holds process-wide state: the instance itself, the logged-in User
 * (mirrored to UserCache and published through a LiveData), a foreground flag and the top activity
 * reported by ProcessMonitor. onCreate first sets up the instance, the LiveData, the RxJava error
 * handler, Hawk and EventBus registration. It then calls checkProtocol, which starts EaseIM and
 * the background init only when the Hawk flag "hasconfirm" is true. The background step loads the
 * cached user before it tries the EaseIM login. Later UserLoginEvent and UserLogoutEvent posts
 * drive EaseImHelper login and logout.
 */
package com.brinenix.hf.cet.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.multidex.MultiDex;

import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.loader.glide.GlideImageLoader;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.domain.EaseUser;
import com.brinenix.hf.cet.cache.UserCache;
import com.brinenix.hf.cet.easeim.EaseImHelper;
import com.brinenix.hf.cet.event.UserLoginEvent;
import com.brinenix.hf.cet.event.UserLogoutEvent;
import com.brinenix.hf.cet.helper.ACache;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.appmonitor.ProcessMonitor;
import com.brinenix.hf.cet.helper.queue.Queue;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.User;
import com.brinenix.hf.cet.net.json.business.EaseImJson;
import com.orhanobut.hawk.Hawk;
import com.tencent.smtt.sdk.QbSdk;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class CetApp extends Application {

    private static final String TAG = "CetApp";

    private boolean mAppIsForeground = false;
    private Activity mTaskTopActivity;

    /**
     * Volatile so a user loaded on the background init thread is seen by main-thread readers; null
     * until initUser or setUser runs.
     */
    private static volatile User mUser;
    private static final Object USER_LOCK = new Object();
    /**
     * Created in onCreate, so setUser with notify true needs onCreate to have run first.
     */
    private static volatile MutableLiveData<User> mUserLiveData;

    /**
     * Assigned in onCreate, so getInstance returns null before then; the cache classes use it to
     * reach SharedPreferences.
     */
    private static CetApp mContext;

    public static CetApp getInstance() {
        return mContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before any class from a secondary dex file is loaded.
        MultiDex.install(base);
        //修复vivo后台10s超时异常
        Helper.System.fixVivoTimeout10SecondsException();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "XPXTApp onCreate");
        // Set before the steps below so they, and the cache classes they reach, can get the
        // Application through getInstance.
        mContext = this;
        mAppIsForeground = true;
        mUserLiveData = new MutableLiveData<>();
        //全局Rxjava异常捕获
        RxJavaPlugins.setErrorHandler(throwable -> throwable.printStackTrace());
        // Hawk must be built before checkProtocol, which reads its "hasconfirm" flag.
        Hawk.init(this).build();
        // Registration lets the two @Subscribe methods receive login and logout events for the
        // life of the process.
        EventBus.getDefault().register(this);
        syncInit();
        checkProtocol();
    }

    /**
     * 设置是否同意协议  由SplashActivity中调用
     */
    public void checkProtocol() {
        // The flag defaults to false, so on a first run nothing below starts until the flag is
        // stored and this method is called again.
        if (Hawk.get("hasconfirm", false)) {
            initEaseIMSDK();
            asyncInit();
        }
    }

    private void syncInit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Helper.System.closeAndroidPDialog();
        }
        // The three callbacks keep mAppIsForeground and mTaskTopActivity current: going to the
        // background clears the flag, coming back sets it, and each reported activity replaces the
        // stored top one.
        ProcessMonitor.attach(this,
                () -> mAppIsForeground = false,
                () -> mAppIsForeground = true,
                activity -> mTaskTopActivity = activity);
    }

    /**
     * 异步初始化
     */
    private void asyncInit() {
        // 耗时初始化放到后台线程单线程初始化
        Observable.just(1)
                .subscribeOn(Schedulers.single())
                .subscribe(new ObserverAdapter<Integer>() {

                    private Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    // Runs once, on the Schedulers.single() thread. The subscription is disposed
                    // first. initUser must come before initEaseUser, because the login check reads
                    // the user that initUser loads.
                    @Override
                    public void onNext(Integer o) {
                        disposable.dispose();
                        initUser();
                        initThirdSDK();
                        initEaseUser();
                        BigImageViewer.initialize(GlideImageLoader.with(mContext));
                    }

                    @Override
                    public void onError(Throwable e) {
                        disposable.dispose();
                        e.printStackTrace();
                    }
                });
    }

    /**
     * 初始化第三方sdk
     * 用异步的方式初始化
     */
    public void initThirdSDK() {
        //x5内核初始化支持,及优化相关代码
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
        // The settings map is passed in before initX5Environment so it applies when the
        // environment loads.
        QbSdk.initX5Environment(CetApp.getInstance(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                Log.d(TAG, "腾讯x5运行环境加载完成");
            }

            /**
             *
             * @param b 是否成功载入内核
             */
            @Override
            public void onViewInitFinished(boolean b) {
                //x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
            }
        });
    }

    /**
     * 环信初始化
     */
    private void initEaseIMSDK() {
        EMOptions options = new EMOptions();
        // 初始化
        boolean init = EaseIM.getInstance().init(this, options);
        // When init returns false, debug mode, avatar options, the user provider and the Queue
        // start are all skipped.
        if (init) {
            EMClient.getInstance().setDebugMode(true);
            Log.e(TAG, "环信初始化成功");
            EaseAvatarOptions avatarOptions = new EaseAvatarOptions();
            avatarOptions.setAvatarShape(1);
            EaseIM.getInstance()
                    .setAvatarOptions(avatarOptions)
                    // 设置用户属性
                    .setUserProvider(username -> {
                        // Provider lookup: an empty name gets a blank EaseUser. The logged-in
                        // EaseIM user takes avatar and nickname from the cached User. Any other
                        // name is read from the "ease_im_cache" ACache entry keyed by that
                        // username. Every miss falls through to the default below; for example, a
                        // user "u1" with no cache entry shows nickname "u1".
                        if (TextUtils.isEmpty(username)) {
                            return new EaseUser();
                        }
                        // 设置自己的头像(如果环信中用户id和ajx用户id一致的话，则能获得到本地用户登录保存的缓存)
                        if ((username.equals(EMClient.getInstance().getCurrentUser()))) {
                            if (getUser_2() != null) {
                                EaseUser user = new EaseUser();
                                user.setUsername(username);
                                user.setAvatar(getUser_2().getAvatar());
                                user.setNickname(getUser_2().getNickName());
                                return user;
                            }
                        } else {// 设置接收者的头像（消息）
                            JSONObject obj = ACache.get(getApplicationContext(), "ease_im_cache").getAsJSONObject(username);
                            EaseUser user = EaseImJson.parserEaseUser3(obj);
                            // A cache entry is used only when it has an avatar or a nickname; the
                            // nickname then goes through getSaleString with the username as the
                            // second argument.
                            if (!TextUtils.isEmpty(user.getAvatar()) || !TextUtils.isEmpty(user.getNickname())) {
                                user.setUsername(username);
                                user.setNickname(Helper.StrUtil.getSaleString(user.getNickname(), username));
                                return user;
                            }
                        }
                        // Reached for the current user while getUser_2 is still null, and for any
                        // cache miss.
                        EaseUser user = new EaseUser();
                        user.setNickname(username);
                        user.setUsername(username);
                        return user;
                    });
            // Started only after a successful init; onTerminate releases it.
            Queue.getInstance().start();
        }
    }

    /**
     * 初始化环信用户
     */
    private void initEaseUser() {
        Log.e(TAG, "initEaseUser");
        // 判断如果已经登录过，就自动登录
        if (isUserValid()) {
            // 如果已登录环信，把头像等信息传给环信
            Log.e(TAG, "userHead:" + getUser_2().getAvatar());
            // Logs in only when a valid user was restored, which is why initUser runs earlier in
            // the same onNext.
            EaseImHelper.getInstance().login();
        }
    }

    private void initUser() {
        synchronized (USER_LOCK) {
            mUser = UserCache.getUser();
        }
    }


    public static User getUser_2() {
        return mUser;
    }

    public static void setUser(User user) {
        setUser(user, true);
    }

    /**
     * Stores the user in memory and in UserCache, where null clears the cache. With notify true
     * the LiveData is updated through setValue, which must be called on the main thread.
     */
    public static void setUser(User user, boolean notify) {
        mUser = user;
        UserCache.setUser(user);
        if (notify) {
            mUserLiveData.setValue(mUser);
        }
    }

    /**
     * 判断本地用户是否为有效用户
     *
     * @return
     */
    public static boolean isUserValid() {
        // False for a null user and for a user whose isValid returns false.
        return mUser != null && mUser.isValid();
    }

    public static MutableLiveData<User> getUserLiveData() {
        return mUserLiveData;
    }

    /**
     * 应用是否在前台的标志
     *
     * @return true 在前台 false 在后台
     */
    public boolean isAppForeground() {
        return mAppIsForeground;
    }

    public Activity getTaskTopActivity() {
        return mTaskTopActivity;
    }

    /**
     * 用户登录
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLoginEvent event) {
        Log.e(TAG, "CetApp收到用户登录事件");
        // 环信的登录
        EaseImHelper.getInstance().login();
    }

    /**
     * 用户退出
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLogoutEvent event) {
        Log.d(TAG, "CetApp收到用户退出事件");
        EaseImHelper.getInstance().logout();
    }

    @Override
    public void onTerminate() {
        // Releases the Queue started in initEaseIMSDK.
        super.onTerminate();
        // 释放消息队列
        Queue.getInstance().release();
        Log.e(TAG, "XPXTApp onTerminate");
    }

    /**
     * 应用退出
     */
    public void ExitApp() {
        // Blanks the three stored connection keys before killing the process, so later reads of
        // them find empty strings; any exception is swallowed.
        try {
            // 连接数据置空 先暂时
            Hawk.put("CONNECTWIFIDEVICE", "");
            Hawk.put("CONECTBLUEDEVICENAME", "");
            Hawk.put("CONECTBLUEDEVICEADDRES", "");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            System.gc();
        } catch (Exception e) {
        }
    }

}
