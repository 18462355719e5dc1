/*
 * Forwards lifecycle events from a LifecycleOwner to a BasePresenter through the androidx
 * GeneratedAdapter contract, without reflection. With onAny true, every event goes to
 * onLifecycleChanged. Otherwise ON_DESTROY, ON_RESUME, ON_PAUSE and ON_STOP map to release,
 * onResume, onPause and onStop.
 */
package com.brinenix.hf.cet.mvp;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class BasePresenter_LifecycleAdapter implements GeneratedAdapter {
    final BasePresenter mReceiver;

    BasePresenter_LifecycleAdapter(BasePresenter receiver) {
        this.mReceiver = receiver;
    }

    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            // With no logger the matching method always runs; with one, approveCall decides
            // whether it runs.
            if (!hasLogger || logger.approveCall("onLifecycleChanged", 4)) {
                this.mReceiver.onLifecycleChanged(owner, event);
            }

        } else {
            // Other events, such as ON_CREATE and ON_START, reach the presenter only through the
            // onAny path.
            if (event == Lifecycle.Event.ON_DESTROY) {
                if (!hasLogger || logger.approveCall("release", 1)) {
                    this.mReceiver.release();
                }

            } else if (event == Lifecycle.Event.ON_RESUME) {
                if (!hasLogger || logger.approveCall("onResume", 2)) {
                    this.mReceiver.onResume(owner);
                }

            } else if (event == Lifecycle.Event.ON_PAUSE) {
                if (!hasLogger || logger.approveCall("onPause", 2)) {
                    this.mReceiver.onPause(owner);
                }

            } else if (event == Lifecycle.Event.ON_STOP) {
                if (!hasLogger || logger.approveCall("onStop", 2)) {
                    this.mReceiver.onStop(owner);
                }

            }
        }
    }
}
