/*
 * Keeps a three-step material volume level in the shared GlobalUtils.volumejb and turns it into a
 * gain string for MyPianoUtil.setLiduGain, an icon resource and a label. Each setter writes the
 * level first and then reads it back through getVolumeSettingData, so the gain applied and the
 * values reported come from the same lookup. Listeners hear of changes through the
 * VolumeChangeListener field, the IMaterialVolume lambda, or both, depending on the entry point.
 */
package com.bravelix.pianoconnect.piano

import com.bravelix.pianoconnect.R
import com.bravelix.pianoconnect.piano.callback.IMaterialVolume
import com.bravelix.pianoconnect.piano.connect.GlobalUtils

class MaterialVolumeToolImp(val type: Int) : IMaterialVolume {
    constructor() : this(WHITE)

    companion object {
        const val BLACK = 0

        const val WHITE = 1
    }

    var volumeChangeListener: VolumeChangeListener? = null

    /*
    * 素材音量
    * */
    var volumeDesc = "素材音量"

    private var fromAi = false

    override var onVolumeChanged: ((volume: String, drawableId: Int, volumeDesc: String) -> Unit)? = null

    /**
     * Ordered by level: index 0 serves level 1 and index 2 serves level 3 or any other value.
     */
    private val drawableResIds = arrayOf(R.drawable.sucai3, R.drawable.sucai2, R.drawable.sucai1)

    override fun initVolumeSetting() {
        // Unlike the other two setters, this one does not wrap setLiduGain in try, so its
        // exception reaches the caller; only the listener field is notified here.
        val volumeSettingData = getVolumeSettingData(showToast = false)
        val volume = volumeSettingData[0] as String
        volumeChangeListener?.onVolumeChanged(volume,volumeSettingData[1] as Int,volumeSettingData[2] as String)
        MyPianoUtil.setLiduGain(volume)
    }

    fun stepSettingVolume() {
        // Cycles the level 1, 2, 3, 1; from 3 or higher it wraps to 1.
        GlobalUtils.volumejb++
        if (GlobalUtils.volumejb > 3) {
            GlobalUtils.volumejb = 1
        }

        val volumeSettingData = getVolumeSettingData()
        val volume = volumeSettingData[0] as String
        try {
            MyPianoUtil.setLiduGain(volume)
        } catch ( e:Exception) {

        }
        volumeChangeListener?.onVolumeChanged(volume,volumeSettingData[1] as Int,volumeSettingData[2] as String)
    }

    override fun setSettingVolume(volume: Int) {
        // No range check: values other than 1 and 2 are stored as given and map to the smallest
        // gain.
        GlobalUtils.volumejb = volume
        val volumeSettingData = getVolumeSettingData()
        val volumeStr = volumeSettingData[0] as String
        try {
            MyPianoUtil.setLiduGain(volumeStr)
        } catch ( e:Exception) {

        }
        onVolumeChanged?.invoke(volumeSettingData[0] as String,volumeSettingData[1] as Int,volumeSettingData[2] as String)
        volumeChangeListener?.onVolumeChanged(volumeSettingData[0] as String,volumeSettingData[1] as Int,volumeSettingData[2] as String)
    }

    private fun getVolumeSettingData(showToast: Boolean = true): Array<Any> {
        var volume = "0"
        var drawableId = 0
        var volumeDescState = "大"
        // Level 1 gives gain "0", level 2 gives "-40", and every other value, including 0 and
        // anything above 3, falls to "-70" with the third icon.
        when (GlobalUtils.volumejb) {
            1 -> {
                volume = "0"
                drawableId = drawableResIds[0]
                volumeDescState = "大"
            }
            2 -> {
                volume = "-40"
                drawableId = drawableResIds[1]
                volumeDescState = "中"
            }
            else -> {
                volume = "-70"
                drawableId = drawableResIds[2]
                volumeDescState = "小"
            }
        }
        return arrayOf(volume, drawableId, "$volumeDesc$volumeDescState")
    }

    override fun reset() {
        // Only stores level 2; no gain is applied and no listener runs until another method reads
        // the level.
        GlobalUtils.volumejb = 2
    }

    interface VolumeChangeListener {
        fun onVolumeChanged(volume: String, drawable: Int, volumeDesc: String)
    }

}
