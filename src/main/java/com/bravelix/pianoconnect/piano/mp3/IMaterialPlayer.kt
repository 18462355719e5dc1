/*
 * Declares a playback contract that also observes a lifecycle owner and activity lifecycle events.
 * Callers register one listener, load a source with prepare, drive it with play, pause, seekTo,
 * speed and loop, and call release at the end. The listener receives preparation, progress, state,
 * speed and error events.
 */
package com.bravelix.pianoconnect.piano.mp3

import androidx.lifecycle.DefaultLifecycleObserver

interface IMaterialPlayer : DefaultLifecycleObserver, DefaultActivityLifecycleCallback {

    var speed: Float
    var loop: Boolean
    val currentPosition: Long
    val duration: Long

    fun setOnMaterialPlayerListener(listener: OnMaterialPlayerListener)

    fun seekTo(seek: Long)

    fun prepare(path: String?)

    fun replay()

    fun playOrPause()

    fun play()

    fun pause()

    fun resume()

    fun isPlaying(): Boolean

    fun release()

    interface OnMaterialPlayerListener {
        fun onMaterialPrepared(player: IMaterialPlayer)

        fun onMaterialPlayProgress(duration: Long, current: Long)

        fun onMaterialCompleted()

        fun onMaterialError(th:Throwable)

        fun onMaterialPause()

        fun onMaterialPlay()

        fun onMaterialResume()

        fun onMaterialSpeedChanged(speed: Float)
    }

}
