// Stand-in for kshoji's javax.sound.midi port: StandardMidiFileWriter (jp.kshoji.javax.sound.midi.io); the JDK writes the file.
package jp.kshoji.javax.sound.midi.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.sound.midi.MidiSystem;

import jp.kshoji.javax.sound.midi.MetaMessage;
import jp.kshoji.javax.sound.midi.MidiMessage;
import jp.kshoji.javax.sound.midi.Sequence;
import jp.kshoji.javax.sound.midi.SysexMessage;
import jp.kshoji.javax.sound.midi.Track;

public class StandardMidiFileWriter {

    /**
     * Writes the sequence as a standard MIDI file of the given type (0 or 1) and returns the
     * number of bytes written. Each track's events are written in tick order.
     */
    public int write(Sequence sequence, int fileType, OutputStream out) throws IOException {
        try {
            javax.sound.midi.Sequence target = new javax.sound.midi.Sequence(sequence.getDivisionType(), sequence.getResolution());
            for (Track track : sequence.getTracks()) {
                javax.sound.midi.Track targetTrack = target.createTrack();
                for (int i = 0; i < track.size(); i++) {
                    targetTrack.add(new javax.sound.midi.MidiEvent(convert(track.get(i).getMessage()), track.get(i).getTick()));
                }
            }
            return MidiSystem.write(target, fileType, out);
        } catch (javax.sound.midi.InvalidMidiDataException e) {
            throw new IOException(e);
        }
    }

    private static javax.sound.midi.MidiMessage convert(MidiMessage message) throws javax.sound.midi.InvalidMidiDataException {
        byte[] data = message.getMessage();
        if (message instanceof MetaMessage) {
            // 0xFF, type, then the data size as a variable-length number, then the data.
            int index = 2;
            int size = 0;
            do {
                size = (size << 7) | (data[index] & 0x7F);
            } while ((data[index++] & 0x80) != 0);
            return new javax.sound.midi.MetaMessage(data[1] & 0xFF, Arrays.copyOfRange(data, index, index + size), size);
        }
        if (message instanceof SysexMessage) {
            return new javax.sound.midi.SysexMessage(data, data.length);
        }
        javax.sound.midi.ShortMessage shortMessage = new javax.sound.midi.ShortMessage();
        shortMessage.setMessage(data[0] & 0xFF, data.length > 1 ? data[1] : 0, data.length > 2 ? data[2] : 0);
        return shortMessage;
    }
}
