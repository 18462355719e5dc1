/*
 * Holds one shared stack of activities that callers push onto with addActivity and remove from
 * with finishActivity, while isEmpty reports whether any remain.
 */
package com.brinenix.hf.cet.mvp

import android.app.Activity

import java.util.Stack


/**
 *
 *@function:  Activity管理类
 */
object AppManager {

    private val activityStack: Stack<Activity> = Stack<Activity>()


    /**
     * 添加 activity到 堆栈内
     */
    @JvmStatic
    fun addActivity(activity: Activity?) {
        activityStack.push(activity)
    }


    /** 堆栈内是否无 activity 了
     */
    @JvmStatic
    fun isEmpty(): Boolean {
        return activityStack.isEmpty()
    }


    /** 结束指定的activity
     */
    @JvmStatic
    fun finishActivity(activity: Activity?) {
        // Takes the activity off the stack only and does not call finish on it.
        activity?.let { activityStack.remove(it) }
    }

}
