/*
 * Holds a lazily created, process-wide task queue and at most one Executor that drains it. start()
 * does nothing while already started, stop() ends the executor but keeps queued tasks, and
 * release() also drops those tasks.
 */
package com.brinenix.hf.cet.helper.queue;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * 任务队列
 */
public class Queue {
    private boolean mStart = false;
    private Executor mTaskExecutor;
    private final PriorityBlockingQueue<Task> mTasks = new PriorityBlockingQueue<>();
    private static Queue mQueue;

    private Queue() {

    }

    public static Queue getInstance() {
        if (mQueue == null) {
            synchronized (Queue.class) {
                if (mQueue == null)
                    mQueue = new Queue();
            }
        }
        return mQueue;
    }

    public void start() {
        if (!mStart) {
            stop();
            mTaskExecutor = new Executor(mTasks);
            mTaskExecutor.start();
            mStart = true;
        }
    }


    public int addTask(Task task) {
        // contains() uses Task equality, and Task does not override equals, so only the very same
        // instance is skipped; the returned count covers tasks not yet taken.
        if (!mTasks.contains(task))
            mTasks.add(task);
        return mTasks.size();
    }

    public void stop() {
        try {
            if (mTaskExecutor != null) {
                mTaskExecutor.stop();
                mTaskExecutor = null;
            }
            mStart = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void release() {
        stop();
        mTasks.clear();
    }
}
