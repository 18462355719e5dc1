package com.brinenix.hf.cet;

import android.app.Application;

import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.model.MAccount;
import com.brinenix.hf.cet.event.LoginStatusChangeEvent;
import com.brinenix.hf.cet.event.UserLoginEvent;
import com.brinenix.hf.cet.net.NetConst;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.UserJson;
import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import server.BackendServer;

/** Shared by the job tests: the backend stand-in on loopback, the app pointed at it, a logged-in user. */
public final class TestApp {
    private static BackendServer backend;
    private static Application backendApp;

    private TestApp() {
    }

    /**
     * Starts the stand-in, fresh for each test (each has its own Application), and points the app's own switch at it.
     * The app's statics outlive a test, so a new test also starts with nobody logged in.
     */
    public static BackendServer backend() {
        Application app = RuntimeEnvironment.getApplication();
        // The server is restarted only when the Application changes, so calls within one test
        // share it.
        if (backend == null || app != backendApp) {
            if (backend != null) {
                backend.stop();
            }
            // Port 0 lets the server pick a free port.
            backend = BackendServer.start(0);
            backendApp = app;
            // Glide is a process-wide singleton that stays broken if its first set-up is cut off by the end of a
            // test (CetApp starts it on a worker thread after consent): set it up here, on the test's thread.
            Glide.get(app);
            if (CetApp.getUser_2() != null) {
                CetApp.setUser(null, false);
            }
        }
        // The URLs are set on every call, not only on restart, so they always point at the live
        // server.
        NetConst.BASE_URL = backend.baseUrl();
        NetConst.BASE_H5_URL = backend.baseUrl().substring(0, backend.baseUrl().length() - 1);
        return backend;
    }

    /** Logs in as LoginActivity does: SMS code from the server, codeLogin, CetApp.setUser, the login events. */
    public static void login(String mobile) {
        backend();
        UserApi api = RetrofitManager.getApi(UserApi.class);
        // The code is requested first, so lastSmsCode has one to hand back.
        api.getSmsCode(mobile, "1").blockingFirst();
        MAccount account = api.codeLogin(mobile, backend.lastSmsCode(mobile))
                .map(MResponse::getRawData).map(UserJson::parserUser).blockingFirst();
        CetApp.setUser(account.getUser());
        EventBus.getDefault().post(new LoginStatusChangeEvent());
        EventBus.getDefault().post(new UserLoginEvent());
    }

    /** Runs the main looper until the condition holds, at most 15 s (the app's Rx answers come from other threads). */
    public static boolean waitFor(BooleanSupplier condition) {
        // 600 rounds of 25 ms give the 15 s. The check runs after each idle, and an interrupt ends
        // the wait early with false.
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // The loop has run out, so this returns the condition's state after the final sleep.
        return condition.getAsBoolean();
    }
}
