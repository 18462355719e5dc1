// Stand-in for EasyFloat (com.lzf.easyfloat.EasyFloat): overlay windows through the WindowManager.
package com.lzf.easyfloat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.enums.SidePattern
import com.lzf.easyfloat.interfaces.OnFloatAnimator
import com.lzf.easyfloat.permission.PermissionUtils

/**
 * Floats are kept by tag. A float is a system overlay window holding the given layout; it can be
 * hidden, shown again and dismissed (removed).
 */
object EasyFloat {

    private val floats = HashMap<String, FloatWindow>()

    fun with(context: Context) = Builder(context)

    fun isShow(tag: String): Boolean = floats[tag]?.visibility == View.VISIBLE

    fun hide(tag: String) {
        floats[tag]?.visibility = View.GONE
    }

    fun show(tag: String) {
        floats[tag]?.visibility = View.VISIBLE
    }

    fun getFloatView(tag: String): View? = floats[tag]

    /** Removes the float; without force its exit animation plays first. */
    fun dismiss(tag: String, force: Boolean) {
        val window = floats.remove(tag) ?: return
        val exit = if (force) null else window.animator?.exitAnim(window, window.params, window.windowManager, window.sidePattern)
        if (exit == null) {
            window.remove()
        } else {
            exit.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = window.remove()
            })
            exit.start()
        }
    }

    class Builder(private val context: Context) {
        private var layout: View? = null
        private var tag = "default"
        private var sidePattern = SidePattern.RESULT_SIDE
        private var animator: OnFloatAnimator? = null
        private var gravity = Gravity.START or Gravity.TOP
        private var offsetX = 0
        private var offsetY = 0
        private val callbacks = FloatCallbacks()

        fun setLayout(view: View) = apply { layout = view }

        fun setTag(tag: String) = apply { this.tag = tag }

        fun setSidePattern(sidePattern: SidePattern) = apply { this.sidePattern = sidePattern }

        /** ALL_TIME, the only pattern here, is what show() does: a system overlay window. */
        @Suppress("UNUSED_PARAMETER")
        fun setShowPattern(showPattern: ShowPattern) = this

        fun setAnimator(animator: OnFloatAnimator?) = apply { this.animator = animator }

        fun setGravity(gravity: Int, offsetX: Int, offsetY: Int) = apply {
            this.gravity = gravity
            this.offsetX = offsetX
            this.offsetY = offsetY
        }

        fun registerCallback(builder: FloatCallbacks.Builder.() -> Unit) = apply { callbacks.builder.builder() }

        /** Adds the float; the create callback says whether that worked, and why not. */
        fun show() {
            val view = layout
            val result = callbacks.builder.createResult
            when {
                view == null -> result?.invoke(false, "no layout set", null)
                floats.containsKey(tag) -> result?.invoke(false, "a float tagged $tag already exists", null)
                !PermissionUtils.checkPermission(context) -> result?.invoke(false, "no overlay permission", null)
                else -> {
                    // Every float becomes a system overlay window, even when setShowPattern is
                    // never called. In EasyFloat the default pattern is CURRENT_ACTIVITY, which
                    // adds the float to the current activity and needs no overlay permission.
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val params = WindowManager.LayoutParams().also {
                        @Suppress("DEPRECATION")
                        it.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
                        it.format = PixelFormat.RGBA_8888
                        it.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        it.width = WindowManager.LayoutParams.WRAP_CONTENT
                        it.height = WindowManager.LayoutParams.WRAP_CONTENT
                        it.gravity = gravity
                        it.x = offsetX
                        it.y = offsetY
                    }
                    val window = FloatWindow(context, params, windowManager, sidePattern, animator)
                    window.addView(view)
                    windowManager.addView(window, params)
                    floats[tag] = window
                    animator?.enterAnim(window, params, windowManager, sidePattern)?.start()
                    result?.invoke(true, null, window)
                }
            }
        }
    }

    /** The window's root: passes taps on to the layout and moves the window when dragged. */
    @SuppressLint("ViewConstructor")
    private class FloatWindow(
        context: Context,
        val params: WindowManager.LayoutParams,
        val windowManager: WindowManager,
        val sidePattern: SidePattern,
        val animator: OnFloatAnimator?
    ) : FrameLayout(context) {
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private var lastX = 0f
        private var lastY = 0f
        private var downX = 0f
        private var downY = 0f

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                downX = ev.rawX
                downY = ev.rawY
                lastX = downX
                lastY = downY
            }
            return ev.actionMasked == MotionEvent.ACTION_MOVE &&
                Math.hypot((ev.rawX - downX).toDouble(), (ev.rawY - downY).toDouble()) > touchSlop
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            // With END or BOTTOM gravity the offsets count from the right or bottom edge.
            val signX = if (isEnd()) -1 else 1
            val signY = if (params.gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) -1 else 1
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    params.x += signX * (ev.rawX - lastX).toInt()
                    params.y += signY * (ev.rawY - lastY).toInt()
                    lastX = ev.rawX
                    lastY = ev.rawY
                    windowManager.updateViewLayout(this, params)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val screenWidth = resources.displayMetrics.widthPixels
                    val location = IntArray(2)
                    getLocationOnScreen(location)
                    val onLeft = location[0] + width / 2 < screenWidth / 2
                    params.x = if (onLeft != isEnd()) 0 else screenWidth - width
                    windowManager.updateViewLayout(this, params)
                }
            }
            return true
        }

        private fun isEnd() = Gravity.getAbsoluteGravity(params.gravity, layoutDirection) and
            Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT

        fun remove() {
            if (isAttachedToWindow) windowManager.removeView(this)
        }
    }
}

/** The callbacks a float reports to. */
class FloatCallbacks {
    val builder = Builder()

    class Builder {
        internal var createResult: ((Boolean, String?, View?) -> Unit)? = null

        /** Called once show() has added the float (true) or could not (false, with the reason). */
        fun createResult(action: (isCreated: Boolean, msg: String?, view: View?) -> Unit) {
            createResult = action
        }
    }
}
