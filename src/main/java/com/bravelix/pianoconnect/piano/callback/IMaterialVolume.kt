/*
 * Contract for a volume control that reports gain, icon and label through a callback.
 */
package com.bravelix.pianoconnect.piano.callback

interface IMaterialVolume {
    var onVolumeChanged:((volume:String,drawableId:Int,volumeDesc:String)->Unit)?

    fun initVolumeSetting()

    fun setSettingVolume(volume: Int)

    fun reset()
}
