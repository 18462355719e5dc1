// Stand-in for kshoji's javax.sound.midi port: ShortMessage (jp.kshoji.javax.sound.midi); the JDK checks the values.
package jp.kshoji.javax.sound.midi;

public class ShortMessage extends MidiMessage {

    public ShortMessage(int command, int channel, int data1, int data2) throws InvalidMidiDataException {
        super(build(command, channel, data1, data2));
    }

    private static byte[] build(int command, int channel, int data1, int data2) throws InvalidMidiDataException {
        try {
            return new javax.sound.midi.ShortMessage(command, channel, data1, data2).getMessage();
        } catch (javax.sound.midi.InvalidMidiDataException e) {
            throw new InvalidMidiDataException(e.getMessage(), e);
        }
    }
}
