/*
 * Payload object holding one music id, set by its constructor.
 */
package com.brinenix.hf.cet.event.musiclib;

public class MusicCommentCountChangeEvent {
    /** 音乐库id */
    public String musicId;

    public MusicCommentCountChangeEvent(String musicId) {
        this.musicId = musicId;
    }
}
