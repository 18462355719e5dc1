/*
 * Shows a floating animated music-note button through EasyFloat, with one shared instance per
 * process. Every call works on the same float, tagged "guideBubbleView". showMusicFloat shows an
 * existing float again, or builds a new one with showMusicFloatView when none exists, and
 * isShowing and hideMusicFloat query and hide that float. Tapping it stops the animation,
 * dismisses the float and opens the music detail screen with the player's current intent data. The
 * float fades in and out by changing its alpha.
 */
package com.brinenix.hf.cet.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.AnimationDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import com.brinenix.hf.cet.R
import com.brinenix.hf.cet.activity.MusicDetailNewActivity
import com.brinenix.hf.cet.helper.audio.MusicConstant
import com.brinenix.hf.cet.helper.audio.MusicPlayer2
import com.lzf.easyfloat.EasyFloat
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.enums.SidePattern
import com.lzf.easyfloat.interfaces.OnFloatAnimator
import com.bravelix.pianoconnect.view.setOnDelayClickListener

/**
 *  @function 悬浮窗
 */
class FloatViewHelper(private val mContext: Context) {

    /**
     * This field is replaced each time showMusicFloatView builds the float, so the click handler
     * stops the drawable that is actually on screen.
     */
    var animDrawable: AnimationDrawable = AnimationDrawable()


    companion object {

        private var instance: FloatViewHelper? = null

        // Lazy, double-checked creation that keeps the application context, so the singleton does
        // not hold an activity. The context passed on later calls is ignored.
        @JvmStatic
        fun getInstance(context: Context): FloatViewHelper? {
            if (instance == null) {
                synchronized(FloatViewHelper::class.java) {
                    if (instance == null) {
                        instance = FloatViewHelper(context.applicationContext)
                    }
                }
            }
            return instance
        }
    }

    fun isShowing(): Boolean {
       // This tag must match the one given to setTag, because every method finds the float by it.
       return EasyFloat.isShow("guideBubbleView")
    }

    fun hideMusicFloat() {
        EasyFloat.hide("guideBubbleView")
    }

    fun showMusicFloat() {
        // The result is null before the first show and after the click handler dismisses the
        // float, so a new float is built then. A float that was only hidden is shown again.
        val floatView = EasyFloat.getFloatView("guideBubbleView")
        if (floatView == null) showMusicFloatView()
        else EasyFloat.show("guideBubbleView")
    }

    /*播放音乐音符的浮层*/
    fun showMusicFloatView() {
        animDrawable = mContext.resources.getDrawable(R.drawable.anim_play_music) as AnimationDrawable
        val imageView = ImageView(mContext)
        imageView.setImageDrawable(animDrawable)
        animDrawable.start()
        val padding = mContext.resources.getDimensionPixelSize(R.dimen.size20)
        val paddingBottom = mContext.resources.getDimensionPixelSize(R.dimen.size40)
        imageView.setPadding(padding,paddingBottom,padding,paddingBottom)

        imageView.setOnDelayClickListener {
            animDrawable.stop()
            EasyFloat.dismiss("guideBubbleView", true)
            val intent = MusicDetailNewActivity.getIntent(mContext.applicationContext)
            MusicConstant.intentData = MusicPlayer2.getInstance(mContext).getmIntentData()
            // mContext is the application context rather than an activity, and starting an
            // activity from it without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext.startActivity(intent)
        }
        EasyFloat.with(mContext)
            .setLayout(imageView)
            .setTag("guideBubbleView")
            .setSidePattern(SidePattern.RESULT_SIDE)
            .setShowPattern(ShowPattern.ALL_TIME)
            .setAnimator(object : OnFloatAnimator {
                override fun enterAnim(
                    view: View,
                    params: WindowManager.LayoutParams,
                    windowManager: WindowManager,
                    sidePattern: SidePattern
                ): Animator {
                    // Fades the alpha from 0 to 1. If updateViewLayout throws, for example because
                    // the view is no longer attached, the animator is cancelled rather than
                    // letting the exception escape.
                    val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
                    valueAnimator.addUpdateListener {
                        try {
                            val animatedValue: Float = it.animatedValue as Float
                            view.alpha = animatedValue
                            windowManager.updateViewLayout(view, params)
                        } catch (e: Exception) {
                            valueAnimator.cancel()
                        }

                    }
                    return valueAnimator
                }

                override fun exitAnim(
                    view: View,
                    params: WindowManager.LayoutParams,
                    windowManager: WindowManager,
                    sidePattern: SidePattern
                ): Animator {
                    // This is the enter animation reversed, fading the alpha from 1 to 0 with the
                    // same cancel-on-exception guard.
                    val valueAnimator = ValueAnimator.ofFloat(1f, 0f)
                    valueAnimator.addUpdateListener {
                        try {
                            val animatedValue: Float = it.animatedValue as Float
                            view.alpha = animatedValue
                            windowManager.updateViewLayout(view, params)
                        } catch (e: Exception) {
                            valueAnimator.cancel()
                        }
                    }
                    return valueAnimator
                }
            })
            .setGravity(Gravity.END or Gravity.BOTTOM, 0, -getNavigationBarHeight(mContext))
            .registerCallback {
                createResult { isCreated, msg, view -> }
            }
            .show()
    }

    /**
     * Reads the system dimen "navigation_bar_height". getIdentifier returns 0 when that resource
     * is missing, so the result stays 0. The value is the resource's size and does not depend on
     * whether the bar is visible.
     */
    private fun getNavigationBarHeight(context: Context): Int {
        var result = 0
        val resources: Resources = context.resources
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

}
