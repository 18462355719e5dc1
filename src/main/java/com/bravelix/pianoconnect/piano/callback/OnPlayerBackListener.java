/*
 * Player listener that reports finish and progress, passes MIDI data out as a ByteBuffer, and asks
 * for the piano work to stop.
 */
package com.bravelix.pianoconnect.piano.callback;

import java.nio.ByteBuffer;

public interface OnPlayerBackListener {
    void onPlayFinished();
    void onPorcessCallBack(int ms);
    void onPorcessxjCallBack(int now, int max);
    void sendMidiData(ByteBuffer byteBuffer);
    void stopPianoWork();
}
