/*
 * Drops clicks that arrive within delay milliseconds of the last accepted one and forwards the
 * rest to both optional listeners.
 */
package com.bravelix.pianoconnect.view

import android.view.View
import kotlin.math.abs

internal class OnDelayClickListener(
        val delay: Long,
        val listener1: View.OnClickListener? = null,
        val listener2: ((View) -> Unit)? = null
) : View.OnClickListener {

    private var clickTime = 0L

    override fun onClick(v: View) {
        val nowTime = System.currentTimeMillis()
        // Delay 500: clicks at 1000, 1300 and 1600 fire only at 1000 and 1600, since dropped
        // clicks keep the window.
        if (abs(nowTime - clickTime) > delay) {
            clickTime = nowTime
            listener1?.onClick(v)
            listener2?.let { it(v) }
        }
    }

}
