/*
 * Gives empty bodies to the creation, start, resume, pause, save-state, stop and destroy callbacks
 * of Application.ActivityLifecycleCallbacks. An implementing type then overrides only the events
 * it needs, as IjkMaterialPlayer does with onActivityCreated.
 */
package com.bravelix.pianoconnect.piano.mp3

import android.app.Activity
import android.app.Application
import android.os.Bundle

interface DefaultActivityLifecycleCallback : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }
}
