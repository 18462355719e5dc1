// Stand-in for kshoji's javax.sound.midi port: MidiMessage (jp.kshoji.javax.sound.midi).
package jp.kshoji.javax.sound.midi;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The raw bytes of one MIDI message, status byte first. Unlike the JDK, setMessage is public.
 */
public abstract class MidiMessage implements Serializable {

    private byte[] data;

    protected MidiMessage(byte[] data) {
        this.data = data == null ? new byte[0] : data.clone();
    }

    /**
     * A copy of the bytes; change it and hand it back to setMessage to change the message.
     */
    public byte[] getMessage() {
        return data.clone();
    }

    public int getLength() {
        return data.length;
    }

    /**
     * Longer length pads zeros; the JDK throws.
     */
    public void setMessage(byte[] data, int length) {
        this.data = Arrays.copyOf(data, length);
    }
}
