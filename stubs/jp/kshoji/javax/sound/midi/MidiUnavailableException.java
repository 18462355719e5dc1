// Stand-in for kshoji's javax.sound.midi port: MidiUnavailableException (jp.kshoji.javax.sound.midi).
package jp.kshoji.javax.sound.midi;

public class MidiUnavailableException extends Exception {

    public MidiUnavailableException(String message) {
        super(message);
    }

    public MidiUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
