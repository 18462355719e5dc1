// Stand-in for kshoji's javax.sound.midi port: MetaMessage (jp.kshoji.javax.sound.midi).
package jp.kshoji.javax.sound.midi;

/**
 * A meta event as its file bytes: 0xFF, type, variable-length size, data.
 */
public class MetaMessage extends MidiMessage {

    public MetaMessage(byte[] data) {
        super(data);
    }
}
