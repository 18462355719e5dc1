// Stand-in for the dou361 ijkplayer fork's OnPlayerBackListener (com.dou361.ijkplayer.listener).
package com.dou361.ijkplayer.listener;

import java.nio.ByteBuffer;

/**
 * What a player screen reports to its host: back pressed, and the piano link's needs.
 */
public interface OnPlayerBackListener {

    void onPlayerBack();

    /** Whether the piano is linked by cable. */
    boolean istranbyline();

    void stopPianoWork();

    void sendMidiData(ByteBuffer midiData);

    void onPianoVolSettingcallBack(byte volume);
}
