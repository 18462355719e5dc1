/*
 * Receives playback progress as now/max pairs in two forms, plus an end-of-playback notice.
 */
package com.bravelix.pianoconnect.piano.callback;

//播放进度回调
public interface MidiProcessCallBack {
    void process(int now, int max);
    void processxj(int now, int max);
    void playFinish();
}
