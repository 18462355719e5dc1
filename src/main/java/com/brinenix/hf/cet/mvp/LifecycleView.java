package com.brinenix.hf.cet.mvp;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * A view that follows the lifecycle of the activity it lives in: registeredLifecycle hooks the
 * onLife* callbacks to that activity's resume, stop and destroy.
 */
public interface LifecycleView {

    /**
     * Looks for the LifecycleOwner behind the context (unwrapping theme wrappers); a context
     * without one registers nothing.
     */
    default void registeredLifecycle(Context context) {
        // Stops at the first context that is itself a LifecycleOwner. An application context ends
        // the loop without finding one.
        while (context instanceof ContextWrapper && !(context instanceof LifecycleOwner)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof LifecycleOwner)) {
            return;
        }
        // The observer ignores the catch-up events addObserver replays, so a view built while the
        // owner is already resumed is not called before its constructor has finished.
        boolean[] registered = {false};
        ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (!registered[0]) {
                return;
            }
            if (event == Lifecycle.Event.ON_RESUME) {
                onLifeResume();
            } else if (event == Lifecycle.Event.ON_STOP) {
                onLifeStop();
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                // Each call to registeredLifecycle adds another observer, so calling it twice runs
                // each callback twice.
                onLifeDestroy();
            }
        });
        registered[0] = true;
    }

    default void onLifeResume() {
    }

    default void onLifeStop() {
    }

    default void onLifeDestroy() {
    }
}
