/*
 * Registered on the application by attach, it counts activities that are started and not yet
 * stopped: a change from 0 to 1 calls the foreground callback, from 1 to 0 the background
 * callback, and every resume reports that activity as the top one. The three callbacks are called
 * without null checks, so attach needs non-null ones.
 */
package com.brinenix.hf.cet.helper.appmonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the started activities of the process: the first start brings the app to the
 * foreground, the last stop sends it to the background; each resumed activity is the top one.
 */
public class ProcessMonitor implements Application.ActivityLifecycleCallbacks {

    public interface OnBackground {
        void onBackground();
    }

    public interface OnForeground {
        void onForeground();
    }

    public interface OnTopActivity {
        void onTopActivity(Activity activity);
    }

    private final OnBackground mOnBackground;
    private final OnForeground mOnForeground;
    private final OnTopActivity mOnTopActivity;
    /**
     * When one screen opens another, the new activity starts before the old one stops, so the
     * count stays above zero and no background event fires.
     */
    private int mStartedCount;

    private ProcessMonitor(OnBackground onBackground, OnForeground onForeground, OnTopActivity onTopActivity) {
        mOnBackground = onBackground;
        mOnForeground = onForeground;
        mOnTopActivity = onTopActivity;
    }

    public static void attach(Application application, OnBackground onBackground,
                              OnForeground onForeground, OnTopActivity onTopActivity) {
        // The instance lives in the application's callback list; there is no way here to
        // unregister it.
        application.registerActivityLifecycleCallbacks(new ProcessMonitor(onBackground, onForeground, onTopActivity));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the count before this start, so only the first start fires.
        if (mStartedCount++ == 0) {
            mOnForeground.onForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mOnTopActivity.onTopActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement fires when the last started activity stops.
        if (--mStartedCount == 0) {
            mOnBackground.onBackground();
        }
    }

    /**
     * The remaining lifecycle events don't affect the count.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
