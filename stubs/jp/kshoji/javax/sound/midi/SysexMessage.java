// Stand-in for kshoji's javax.sound.midi port: SysexMessage (jp.kshoji.javax.sound.midi).
package jp.kshoji.javax.sound.midi;

/**
 * A system exclusive message as its bytes, starting with 0xF0 or 0xF7.
 */
public class SysexMessage extends MidiMessage {

    public SysexMessage(byte[] data) {
        super(data);
    }
}
