/*
 * Rescales note velocities in every track of a MIDI sequence and writes the result as a standard
 * MIDI file. For each track, saveMidi makes two passes: the first collects sounding note events
 * and records the lowest and highest velocity in three pitch bands (key above 79, 56 to 79, and 55
 * or below). The second rewrites each collected event's velocity as a band base plus its distance
 * from the band minimum times a gain from getZengyi. Events are edited in place through
 * setMessage, so the later write carries the new values, and one shared callback is told the path
 * after a successful write.
 */
package com.bravelix.pianoconnect.piano.midi

import android.util.Log
import java.io.FileOutputStream
import java.io.OutputStream
import jp.kshoji.javax.sound.midi.InvalidMidiDataException
import jp.kshoji.javax.sound.midi.MetaMessage
import jp.kshoji.javax.sound.midi.MidiEvent
import jp.kshoji.javax.sound.midi.Sequence
import jp.kshoji.javax.sound.midi.SysexMessage
import jp.kshoji.javax.sound.midi.io.StandardMidiFileWriter

class SaveMidiUtil{

    companion object{

        /**
         * Held in the companion, so one callback serves every call to saveMidi until setCallBack
         * replaces it.
         */
        private var callback: onDownComplete? = null
        @JvmStatic
        @Throws(InvalidMidiDataException::class)
        fun saveMidi(
            midifilepathx: String,
            sequence: Sequence?
        ): List<Int> {
            //获取到midi的轨道数
            val trackNum = sequence!!.tracks.size

            val newMapBackToTrack: MutableList<Int> = ArrayList()

            // Declared outside the track loop, so once a note-on is seen in one track it stays
            // true for all later tracks.
            var hasStartNote = false
//处理音量等
            for (i in 0 until trackNum) {
                var trackEvent = sequence.tracks[i]
                // Receives only the note events the first pass accepts; the second pass edits just
                // these.
                val midiData:MutableList<MidiEvent> = ArrayList()
                var maxVolume = 0f
                var minVolume = 127f

                var maxMidVol = 0f
                var minMidVol = 127f

                var maxBass = 0f
                var minBass = 127f

                // The _new bounds record rewritten note-on velocities and feed only the log lines
                // after the second pass.
                var maxVolume_new = 0f
                var minVolume_new = 127f

                var maxMidVol_new = 0f
                var minMidVol_new = 127f

                var maxBass_new = 0f
                var minBass_new = 127f

                for (j in 0 until (trackEvent?.size() ?: 0)) {
                    val midiEvent = trackEvent[j]
                    val trackEventMSG = midiEvent.message
                    //过滤控制信息
                    if (trackEventMSG is MetaMessage || trackEventMSG is SysexMessage) {
                        continue
                    }
                    val sm = trackEventMSG.message
                    // Masking with 0xF0 drops the channel nibble, so 0x90 matches note-on and 0x80
                    // note-off on any channel.
                    val command = trackEventMSG.message[0]
                        .toInt() and 0xF0 //取event前4位进行判断 例如 90idx66val90
                    if (trackEventMSG.length == 3 && command == 0x90) {
                        hasStartNote = true //发现起始音符
                        if (sm[2] > 0) {

                            //排除velocity为0的情况(按键松开时velocity会被设置为0)
                            if (sm[1] > 79) {
                                if (sm[2]>maxVolume){
                                    maxVolume = sm[2].toFloat()
                                }
                                if ( sm[2]<minVolume){
                                    minVolume = sm[2].toFloat()
                                }
                            } else if(sm[1]>55){
                                if (sm[2]>maxMidVol){
                                    maxMidVol = sm[2].toFloat()
                                }
                                if ( sm[2]<minMidVol){
                                    minMidVol = sm[2].toFloat()
                                }
                            }else{
                                if (sm[2]>maxBass){
                                    maxBass = sm[2].toFloat()
                                }
                                if ( sm[2]<minBass){
                                    minBass = sm[2].toFloat()
                                }
                            }

                            midiData.add(midiEvent)
                        }

                    } else if (trackEventMSG.length == 3 && command == 0x80 && !hasStartNote && sm[2] > 0) {
                        // Note-offs with nonzero velocity are measured and kept only while no
                        // note-on has yet been seen, in this track or an earlier one; sm[1] is the
                        // key, banded as above 79, 56 to 79, or lower.
                        if (sm[1] > 79) {
                            if (sm[2]>maxVolume){
                                maxVolume = sm[2].toFloat()
                            }
                            if ( sm[2]<minVolume){
                                minVolume = sm[2].toFloat()
                            }
                        } else if(sm[1]> 55){
                            if (sm[2]>maxMidVol){
                                maxMidVol = sm[2].toFloat()
                            }
                            if ( sm[2]<minMidVol){
                                minMidVol = sm[2].toFloat()
                            }

                        }else{
                            if (sm[2]>maxBass){
                                maxBass = sm[2].toFloat()
                            }
                            if ( sm[2]<minBass){
                                minBass = sm[2].toFloat()
                            }
                        }
                        midiData.add(midiEvent)
                    }
                }

                // Such a track is written back with its velocities unchanged.
                if (maxMidVol==0f) {
                    continue//过滤无中音音量的数据
                }
                Log.d("MIDIVlume", "trackId:$i 底音maxvolume:$maxBass 底音minVolume:$minBass")
                Log.d("MIDIVlume", "trackId:$i 中音maxvolume:$maxMidVol 中音minVolume:$minMidVol")
                Log.d("MIDIVlume", "trackId:$i 高音maxvolume:$maxVolume 高音minVolume:$minVolume")

                // Keeps bass below the middle band: if the bass peak reaches the middle peak, it
                // becomes 12 under it, e.g. maxBass 100 and maxMidVol 90 gives 78. The bass spread
                // and the bass clamp below both use this capped value.
                if (maxBass>=maxMidVol){
                    maxBass = maxMidVol-12
                }
                for (k in midiData.indices) {
                    val midiEvent = midiData[k]
                    val trackEventMSG = midiEvent.message

                    //过滤控制信息
                    if (trackEventMSG is MetaMessage || trackEventMSG is SysexMessage) {

                        continue
                    }
                    val sm = trackEventMSG.message
                    val command = sm[0].toInt() and 0xF0
                    // hasStartNote now reflects the finished scan, so when it is true every
                    // note-off is left alone, including ones the first pass kept before the first
                    // note-on; zero velocities are skipped as well.
                    if (trackEventMSG.length >= 3 &&
                        (!hasStartNote || (hasStartNote && command!=0x80))
                        && (sm[2].toInt()) != 0
                    ) {

                        val vliomDif = maxMidVol - minMidVol
                        val vliomDifBass = maxBass - minBass
                        val vliomDifHigh = maxVolume - minVolume

                        //先处理音量差
                        val zengyiMid = getZengyi(vliomDif.toFloat())
                        val zengyiBass = getZengyi(vliomDifBass.toFloat())
                        val zengyiHigh  = getZengyi(vliomDifHigh)

                        // Base per band is a start value minus spread times gain, so wider spreads
                        // start lower: a middle spread of 30 gets gain 1.0 and base 100 - 30 = 70,
                        // a high spread of 40 gets 0.8 and base 120 - 32 = 88.
                        var zengyitmp = (100-vliomDif*zengyiMid).toInt()
                        var basstmp = (80-vliomDifBass*zengyiBass).toInt()
                        var hightVolTmp =(120-vliomDifHigh*zengyiHigh).toInt()

                        Log.d("MIDIVlume", "trackId:${i}高 zengyi:$zengyiHigh")
                        Log.d("MIDIVlume", "trackId:${i}中 zengyi:$zengyiMid")
                        Log.d("MIDIVlume", "trackId:${i}低 zengyi:$zengyiBass")

                            //以下为处理最大和最小音量外的音量
                            if (zengyitmp < 50) {
                                zengyitmp = 50
                            }

                        if(hightVolTmp<50) {
                            hightVolTmp = 50
                        }
                            if(basstmp<50) {
                                basstmp = 50
                            }

                            if (trackEventMSG.length == 3 &&
                                (command == 0x90 || command == 0x80)
                            ) {
                                // New velocity = base + (old - band min) * gain; e.g. middle base
                                // 70, min 60, gain 1.0 turns 75 into 85 and the band max 90 into
                                // 100. Unless the floor of 50 raised the base, a band max always
                                // lands on its start value: 120 high, 100 middle, 80 bass.
                                if (sm[1] > 79) {
                                    //高音音量
                                    sm[2] = (hightVolTmp + ((sm[2].toInt()) - minVolume) * zengyiHigh).toInt().toByte()
                                    // toByte keeps the low 8 bits, so a result of 128 to 255 turns
                                    // negative; such values are pinned to 127.
                                    if (sm[2] < 0) {
                                        sm[2] = 127.toByte()
                                    }
                                    // Stores the edited bytes back in the event, so the sequence
                                    // written below carries the new velocity.
                                    trackEventMSG.setMessage(sm, trackEventMSG.length)
                                    if (command == 0x90) {
                                        if(sm[2]>(maxVolume_new)){
                                            maxVolume_new = sm[2].toFloat()
                                        }
                                        if(sm[2]<(minVolume_new)){
                                            minVolume_new = sm[2].toFloat()
                                        }
                                        Log.d(
                                            "MIDIVlume",
                                            "Has New 90 Event key:" + trackEventMSG.message[1] + " voluem:" + trackEventMSG.message[2]
                                        )
                                    }
                                } else if(sm[1]> 55){
                                    //中音音量
                                    sm[2] = (zengyitmp + ((sm[2].toInt()) - minMidVol) * zengyiMid).toInt().toByte()
                                    if (sm[2] < 0) {
                                        sm[2] = 127.toByte()
                                    }
                                    trackEventMSG.setMessage(sm, trackEventMSG.length)
                                    if (command == 0x90) {
                                        if(sm[2]>(maxMidVol_new)){
                                            maxMidVol_new = sm[2].toFloat()
                                        }
                                        if(sm[2]<(minMidVol_new)){
                                            minMidVol_new = sm[2].toFloat()
                                        }
                                        Log.d(
                                            "MIDIVlume",
                                            "Has New 90 Event key:" + trackEventMSG.message[1] + " voluem:" + trackEventMSG.message[2]
                                        )
                                    }
                                }else{
                                    //低音音量
                                    if ( sm[2]>maxBass){
                                        // Bass velocities above the capped peak are cut to it
                                        // first, e.g. cap 78, min 60: spread 18 gives gain 1.5 and
                                        // base 80 - 27 = 53, so a velocity of 100 becomes 78 and
                                        // then 53 + 18 * 1.5 = 80.
                                        sm[2] = maxBass.toInt().toByte()
                                    }
                                    sm[2] = (basstmp + ((sm[2].toInt()  ) - minBass ) * zengyiBass).toInt().toByte()
                                    if (sm[2] < 0) {
                                        sm[2] = 127.toByte()
                                    }
                                    trackEventMSG.setMessage(sm, trackEventMSG.length)
                                    if (command == 0x90) {
                                        if(sm[2]>(maxBass_new)){
                                            maxBass_new = sm[2].toFloat()
                                        }
                                        if(sm[2]<(minBass_new)){
                                            minBass_new = sm[2].toFloat()
                                        }
                                        Log.d(
                                            "MIDIVlume",
                                            "Has New 90 Event key:" + trackEventMSG.message[1] + " voluem:" + trackEventMSG.message[2]
                                        )
                                    }

                                }


                            }


                    }
                }
                // Bands with no rewritten note-on still show 0 and 127 here.
                Log.d("MIDIVlume", "trackId:$i new gao maxvolume:$maxVolume_new gao minVolume:$minVolume_new")
                Log.d("MIDIVlume", "trackId:$i new z maxvolume:$maxMidVol_new z minVolume:$minMidVol_new")
                Log.d("MIDIVlume", "trackId:$i new d maxvolume:$maxBass_new d minVolume:$minBass_new")
            }
            val output: OutputStream

            // Type 1 in the write call keeps the sequence's tracks separate in the file.
            val writer = StandardMidiFileWriter()

            try {
                val fid = FileOutputStream("$midifilepathx")
                output = fid
                writer.write(sequence, 1, output)
                fid.flush()
                fid.close()
                // Runs only after flush and close succeed; on any exception the trace is printed,
                // no callback is made and the method still returns.
                callback?.onSuccess(midifilepathx)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return newMapBackToTrack
        }

       @JvmStatic
       fun setCallBack(mBack:onDownComplete?){
           callback = mBack
       }

    interface onDownComplete{
           fun onSuccess(file:String) //file 包含路径
    }

       /**
        * Maps a peak velocity to a target by ascending thresholds: below 30 gives 85, 45 gives 95,
        * 70 up to just under 75 gives 115, and 75 or more keeps 125.
        */
       fun getMaxVolume(maxvlom: Float):Int{
           var target = 125
           if (maxvlom<30){
               target = 85
           }else if (maxvlom<40){
               target = 90
           }else if (maxvlom<50){
               target = 95
           }else if (maxvlom<60){
               target =100
           }else if (maxvlom<70){
               target = 110
           }else if (maxvlom<75){
               target = 115
           }
            return target
       }

        /**
         * Gain shrinks as the spread grows: above 30 gives 0.8, above 20 up to 30 gives 1.0, above
         * 10 up to 20 gives 1.5, and 10 or less, including the -127 of a band with no notes, gives
         * 2.0; branches are checked top-down, so 25 stops at 1.0.
         */
        fun getZengyi(fanwei:Float):Float{
            var zengyi = 2.0
            when{
                fanwei>30->{
                    zengyi = 0.8
                }

                fanwei>20->{
                    zengyi = 1.0
                }

                fanwei>10->{
                    zengyi = 1.5
                }

                else->{
                    zengyi = 2.0
                }
            }
            return zengyi.toFloat()
        }
    }
}
