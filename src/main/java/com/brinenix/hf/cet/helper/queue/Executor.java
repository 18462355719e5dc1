/*
 * Takes Task objects one at a time from a shared PriorityBlockingQueue. start() builds an Rx chain
 * that blocks in take() on a new thread, runs the task's run() observable, and delivers its
 * Boolean on the Android main thread. A true result posts an EaseUserInfoGetEvent on the default
 * EventBus. After each result or error the chain is disposed, and while isRunning is set start()
 * builds a fresh chain for the next task; stop() clears the flag and disposes the current chain.
 */
package com.brinenix.hf.cet.helper.queue;

import com.brinenix.hf.cet.event.EaseUserInfoGetEvent;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.PriorityBlockingQueue;

import org.greenrobot.eventbus.EventBus;

public class Executor {
    private PriorityBlockingQueue<Task> tasks = null;
    /**
     * Checked by the emitting thread before each take() and by the main-thread callbacks to decide
     * whether to restart; stop() clears it.
     */
    private boolean isRunning;
    /**
     * Subscription of the current chain, set in onSubscribe and released by interrupt().
     */
    private Disposable mDisposable;

    public Executor(PriorityBlockingQueue<Task> tasks) {
        this.tasks = tasks;
    }


    private Observable<Task> getTask() {
        return Observable.create(new ObservableOnSubscribe<Task>() {
            @Override
            public void subscribe(ObservableEmitter<Task> emitter) {
                // Emits at most one task per subscription and then completes; if isRunning is
                // false it returns without emitting or completing.
                while (true) {
                    if (!isRunning) {
                        return;
                    }
                    try {
                        Task task = tasks.take();
                        if (task == null) continue;
                        emitter.onNext(task);
                        emitter.onComplete();
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        if (!isRunning) {
                            interrupt();
                            break;
                        }
                    }
                }
            }
        });
    }

    public void start() {
        isRunning = true;
        getTask()
                .subscribeOn(Schedulers.newThread())
                .flatMap(Task::run)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean) {
                            EventBus.getDefault().post(new EaseUserInfoGetEvent());
                        }
                        // The old chain is disposed before start() replaces mDisposable with the
                        // new one.
                        interrupt();
                        if (isRunning) start();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        interrupt();
                        if (isRunning) start();
                    }
                });
    }

    public void stop() {
        isRunning = false;
        interrupt();
    }

    private void interrupt() {
        if (mDisposable != null && !mDisposable.isDisposed())
            mDisposable.dispose();
        mDisposable = null;
    }
}
