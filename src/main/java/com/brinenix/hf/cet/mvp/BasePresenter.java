package com.brinenix.hf.cet.mvp;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import io.reactivex.disposables.CompositeDisposable;

/**
 * 基类Presenter: BaseActivity observes it with its lifecycle (dispatched through the generated
 * BasePresenter_LifecycleAdapter), initialises it with the intent extras or the saved state and
 * hands it the activity's CompositeDisposable.
 */
public abstract class BasePresenter implements LifecycleObserver {

    private CompositeDisposable mCompositeDisposable;

    /**
     * Does nothing by default; subclasses read their arguments or restored state here.
     */
    public void init(Bundle bundle) {
    }

    /**
     * @return true when start() should run right after init(); the default is true
     */
    public boolean isAfterInitDoStart() {
        return true;
    }

    /**
     * 子类可以进行查询操作
     */
    public void start() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void setCompositeDisposable(CompositeDisposable compositeDisposable) {
        mCompositeDisposable = compositeDisposable;
    }

    /**
     * Null before setCompositeDisposable and again after release(). A subclass adding
     * subscriptions must allow for both.
     */
    public CompositeDisposable getCompositeDisposable() {
        return mCompositeDisposable;
    }

    /**
     * ON_ANY is the only event whose handler may take the Event argument as well as the owner. It
     * runs for every event, besides the specific handlers below.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    public void onLifecycleChanged(LifecycleOwner owner, Lifecycle.Event event) {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume(LifecycleOwner owner) {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause(LifecycleOwner owner) {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop(LifecycleOwner owner) {
    }

    /**
     * ON_DESTROY: the activity disposes the shared container itself, so only the reference is
     * dropped here.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        mCompositeDisposable = null;
    }
}
