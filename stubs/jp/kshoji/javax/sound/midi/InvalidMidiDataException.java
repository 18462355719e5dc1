// Stand-in for kshoji's javax.sound.midi port: InvalidMidiDataException (jp.kshoji.javax.sound.midi).
package jp.kshoji.javax.sound.midi;

public class InvalidMidiDataException extends Exception {

    public InvalidMidiDataException(String message) {
        super(message);
    }

    public InvalidMidiDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
