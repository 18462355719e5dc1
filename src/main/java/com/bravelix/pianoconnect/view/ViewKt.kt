/*
 * Adds View extensions for toggling visibility, inflating a layout into a ViewGroup, and
 * throttling clicks through OnDelayClickListener with a 500 ms default.
 */
@file:JvmName("ViewKt")

package com.bravelix.pianoconnect.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/**
 * Reads true only for VISIBLE, so an INVISIBLE view reads false; setting false always uses GONE.
 */
var View.visible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }

fun View.hide(gone: Boolean = true) {
    visibility = if (gone) View.GONE else View.INVISIBLE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * By default the group only supplies layout params; the caller must add the returned view.
 */
fun ViewGroup.inflateLayout(
        @LayoutRes layoutResId: Int,
        parent: ViewGroup = this,
        attachToRoot: Boolean = false
): View {
    return LayoutInflater.from(context).inflate(layoutResId, parent, attachToRoot)
}

fun View.setOnDelayClickListener(delay: Long = 500L, listener: View.OnClickListener) {
    setOnClickListener(OnDelayClickListener(delay, listener))
}

fun View.setOnDelayClickListener(delay: Long = 500L, listener: (View) -> Unit) {
    setOnClickListener(OnDelayClickListener(delay, listener2 = listener))
}
