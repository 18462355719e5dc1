/*
 * Public static fields hold one current music library, track and intent object that any code in
 * the process can set or read.
 */
package com.brinenix.hf.cet.helper.audio;

import com.brinenix.hf.cet.model.musiclib.MusicDetailIntentData;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.model.musiclib.MusicLibEntity;

/**
 * 音乐相关的共享数据
 */

public class MusicConstant {
    /**
     * Each of these fields starts null until some caller assigns it.
     */
    public static MusicLibEntity musicLibData;
    public static MusicEntity musicData;
    public static MusicDetailIntentData intentData;
}
