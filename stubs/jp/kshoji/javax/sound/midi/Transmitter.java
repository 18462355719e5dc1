// Stand-in for kshoji's javax.sound.midi port: Transmitter (jp.kshoji.javax.sound.midi); the app uses it as a type only.
package jp.kshoji.javax.sound.midi;

public interface Transmitter {
}
