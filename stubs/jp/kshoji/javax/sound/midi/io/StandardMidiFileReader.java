// Stand-in for kshoji's javax.sound.midi port: StandardMidiFileReader (jp.kshoji.javax.sound.midi.io); the JDK reads the file.
package jp.kshoji.javax.sound.midi.io;

import java.io.File;
import java.io.IOException;

import javax.sound.midi.MidiSystem;

import jp.kshoji.javax.sound.midi.InvalidMidiDataException;
import jp.kshoji.javax.sound.midi.MetaMessage;
import jp.kshoji.javax.sound.midi.MidiEvent;
import jp.kshoji.javax.sound.midi.MidiMessage;
import jp.kshoji.javax.sound.midi.Sequence;
import jp.kshoji.javax.sound.midi.ShortMessage;
import jp.kshoji.javax.sound.midi.SysexMessage;
import jp.kshoji.javax.sound.midi.Track;

public class StandardMidiFileReader {

    public Sequence getSequence(File file) throws InvalidMidiDataException, IOException {
        javax.sound.midi.Sequence source;
        try {
            source = MidiSystem.getSequence(file);
        } catch (javax.sound.midi.InvalidMidiDataException e) {
            throw new InvalidMidiDataException(e.getMessage(), e);
        }
        Sequence sequence = new Sequence(source.getDivisionType(), source.getResolution());
        for (javax.sound.midi.Track sourceTrack : source.getTracks()) {
            Track track = sequence.createTrack();
            for (int i = 0; i < sourceTrack.size(); i++) {
                javax.sound.midi.MidiEvent event = sourceTrack.get(i);
                track.add(new MidiEvent(convert(event.getMessage()), event.getTick()));
            }
        }
        return sequence;
    }

    private static MidiMessage convert(javax.sound.midi.MidiMessage message) throws InvalidMidiDataException {
        if (message instanceof javax.sound.midi.ShortMessage) {
            // A file holds channel messages only; system messages are stored as sysex or meta events.
            javax.sound.midi.ShortMessage shortMessage = (javax.sound.midi.ShortMessage) message;
            return new ShortMessage(shortMessage.getCommand(), shortMessage.getChannel(),
                    shortMessage.getData1(), shortMessage.getData2());
        }
        if (message instanceof javax.sound.midi.MetaMessage) {
            return new MetaMessage(message.getMessage());
        }
        return new SysexMessage(message.getMessage());
    }
}
