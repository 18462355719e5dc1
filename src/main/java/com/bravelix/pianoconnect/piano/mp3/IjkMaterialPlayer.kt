/*
 * Wraps one IjkMediaPlayer behind IMaterialPlayer and forwards its events to a single listener.
 * prepare resets the native player, reapplies options and looping, and loads the path
 * asynchronously; playback begins only when play is called. While playing, a main-thread handler
 * reports progress until pause or release removes its message. A looping track that errors, or
 * stalls behind the last recorded position, jumps back to the start.
 */
package com.bravelix.pianoconnect.piano.mp3

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import androidx.lifecycle.LifecycleOwner
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class IjkMaterialPlayer : IMaterialPlayer {

    companion object {
        private const val MSG_UPDATE_PROGRESS = 0
    }

    private val ijkMediaPlayer: IjkMediaPlayer = IjkMediaPlayer()

    private var listener: IMaterialPlayer.OnMaterialPlayerListener? = null

    /**
     * Position seen at the last looping stall, with 0 meaning none; seeks, play, pause and replay
     * clear it.
     */
    var lastPosition = 0L

    /**
     * Answers isPlaying: play sets it, while pause, completion, prepare, replay and release clear
     * it; errors leave it unchanged.
     */
    private var isPlay = false

    // Reports progress to the listener every 500 ms while playing
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            listener?.onMaterialPlayProgress(duration, currentPosition)
            // Reposts through this same handler, so the chain repeats until removeMessages cancels
            // it.
            val target = msg.target
            target.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 500)
        }
    }

    init {
        ijkMediaPlayer.setOnPreparedListener { mp ->
            listener?.onMaterialPrepared(this)
        }
        ijkMediaPlayer.setOnErrorListener { mp, code1, code2 ->
            val th = Throwable("IjkMaterialPlayer error code1:$code1,code2:$code2")
            th.printStackTrace()
            listener?.onMaterialError(th)
            // A looping track restarts near the start after an error instead of stopping.
            if (localLoop) {
                seekTo(1)
            }
            false
        }
        ijkMediaPlayer.setOnInfoListener { mp, code1, code2 ->
            if (code1 == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                if (code2 == 1) {
                    // When looping, a buffering stall at a position behind the last one restarts playback
                    if (localLoop) {
                        // Example: with lastPosition 5000, a stall at 300 seeks back to 1; the
                        // first stall, or one at 6000, only records its position.
                        if (lastPosition != 0L && mp.currentPosition < lastPosition) {
                            seekTo(1)
                        }else{
                            lastPosition = mp.currentPosition
                        }
                    }
                }
            }
            false
        }
        ijkMediaPlayer.setOnCompletionListener { mp ->
            listener?.onMaterialPause()
            listener?.onMaterialCompleted()
            isPlay = false
        }
    }

    /**
     * Runs in prepare after reset and before the data source is set; an option that throws is only
     * logged.
     */
    private fun setting() {
        try {
            //ijk 自己渲染的速度控制
            ijkMediaPlayer.setOption(4, "soundtouch", 1)
            //等待prepare之后才开始调用播放。
            ijkMediaPlayer.setOption(4, "start-on-prepared", 0)
            ijkMediaPlayer.setOption(
                1,
                "protocol_whitelist",
                "async,cache,crypto,file,http,https,ijkhttphook,ijkinject,ijklivehook,ijklongurl,ijksegment,ijktcphook,pipe,rtp,tcp,tls,udp,ijkurlhook,data"
            )
            //开启精确seek
            ijkMediaPlayer.setOption(4, "enable-accurate-seek", 1)
            //清除dns缓存
            ijkMediaPlayer.setOption(1, "dns_cache_clear", 1)
            //dns缓存过期时间
            ijkMediaPlayer.setOption(1, "dns_cache_timeout", -1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override var speed: Float
        get() = ijkMediaPlayer.getSpeed(0.1f)
        set(value) {
            // Negative values are ignored but zero passes; the listener gets the speed read back
            // from the player.
            if (value < 0) {
                return
            }
            localSpeed = value
            ijkMediaPlayer.setSpeed(value)
            listener?.onMaterialSpeedChanged(speed)
        }


    private var localSpeed = 1.0f
    /**
     * Mirrors loop so prepare can reapply it after reset, and the error and info callbacks read
     * it.
     */
    private var localLoop = false
    override var loop: Boolean
        get() = ijkMediaPlayer.isLooping
        set(value) {
            localLoop = value
            ijkMediaPlayer.isLooping = value
        }

    override fun setOnMaterialPlayerListener(listener: IMaterialPlayer.OnMaterialPlayerListener) {
        this.listener = listener
    }

    override val duration: Long
        get() = ijkMediaPlayer.duration

    override val currentPosition: Long
        get() = ijkMediaPlayer.currentPosition

    override fun seekTo(seek: Long) {
        lastPosition = 0
        ijkMediaPlayer.seekTo(seek)
    }

    override fun prepare(path: String?) {
        isPlay = false
        // Null or empty paths return before touching the player, leaving the old source loaded
        // with isPlay already false.
        if (TextUtils.isEmpty(path)) return
        ijkMediaPlayer.apply {
            try {
                stop()
                reset()
                setting()
                // Inside apply this calls the player's own seekTo, so lastPosition is not cleared.
                seekTo(1)
                isLooping = localLoop
                dataSource = path
                listener?.onMaterialSpeedChanged(1f)
                // Success arrives through the prepared listener; exceptions here are only logged,
                // never sent to onMaterialError.
                prepareAsync()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun replay() {
        isPlay = false
        lastPosition = 0
        // If the player is not playable, nothing happens and isPlay stays false.
        if (ijkMediaPlayer.isPlayable) {
            ijkMediaPlayer.seekTo(1)
            play()
        }
    }

    override fun playOrPause() {
        lastPosition = 0
        if (ijkMediaPlayer.isPlaying) {
            pause()
        } else {
            play()
        }
    }

    override fun play() {
        lastPosition = 0
        isPlay = true
        ijkMediaPlayer.start()
        listener?.onMaterialPlay()
        mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS)
    }

    override fun pause() {
        lastPosition = 0
        isPlay = false
        ijkMediaPlayer.pause()
        listener?.onMaterialPause()
        mHandler.removeMessages(MSG_UPDATE_PROGRESS)
    }

    override fun resume() {
        play()
    }

    override fun isPlaying(): Boolean {
        return isPlay
    }

    override fun release() {
        isPlay = false
        ijkMediaPlayer.reset()
        ijkMediaPlayer.release()
        ijkMediaPlayer.resetListeners()
        mHandler.removeMessages(MSG_UPDATE_PROGRESS)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        super.onActivityCreated(activity, savedInstanceState)
        // Any newly created activity pauses playback unless its intent sets isKeepPlay to true;
        // this needs registration for activity callbacks.
        if (!activity.intent.getBooleanExtra("isKeepPlay", false)) {
            pause()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        release()
    }
}
