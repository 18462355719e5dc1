/*
 * Payload object holding one music plate id, set by its constructor.
 */
package com.brinenix.hf.cet.event.musiclib;

public class MusicPlatePaySuccessEvent {
    /** 模板id */
    public String musicPlateId;

    public MusicPlatePaySuccessEvent(String musicPlateId) {
        this.musicPlateId = musicPlateId;
    }
}
