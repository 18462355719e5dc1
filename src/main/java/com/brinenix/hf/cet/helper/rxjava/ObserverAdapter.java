/*
 * Observer base with no-op callbacks. When it is given an Activity, the first error is passed with
 * that Activity to ExceptionProcess.processError. onNext and onComplete drop the Activity, so an
 * error after any item is only printed.
 */
package com.brinenix.hf.cet.helper.rxjava;

import android.app.Activity;

import com.brinenix.hf.cet.net.exception.ExceptionProcess;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ObserverAdapter<T> implements Observer<T> {

    Activity activity;

    public ObserverAdapter() {

    }

    public ObserverAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(T t) {
        activity = null;
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        if (activity != null) {
            ExceptionProcess.processError(activity, e);
            activity = null;
        }
    }

    @Override
    public void onComplete() {
        activity = null;
    }
}
