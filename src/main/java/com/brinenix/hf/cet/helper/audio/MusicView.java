package com.brinenix.hf.cet.helper.audio;

/**
 * Transposition and tempo controls implemented by MusicPlayer2 for MIDI playback.
 */
public interface MusicView {
    //添加调性
    void addKey();

    //减少调性
    void minusKey();

    //加速
    void addSpeed();

    //减速
    void minusSpeed();
}
