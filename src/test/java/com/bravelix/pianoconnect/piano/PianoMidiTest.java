/*
 * Checks MidiPlayer against a file built here. midiFile writes a one-track sequence, and the test
 * plays it at double tempo with a key offset. It collects each frame the player hands to
 * sendMidiData with its arrival time, and waits on a latch that onPlayFinished releases.
 */
package com.bravelix.pianoconnect.piano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravelix.pianoconnect.piano.callback.OnPlayerBackListener;
import com.bravelix.pianoconnect.piano.midi.MidiPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.kshoji.javax.sound.midi.MetaMessage;
import jp.kshoji.javax.sound.midi.MidiEvent;
import jp.kshoji.javax.sound.midi.Sequence;
import jp.kshoji.javax.sound.midi.ShortMessage;
import jp.kshoji.javax.sound.midi.Track;
import jp.kshoji.javax.sound.midi.io.StandardMidiFileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class PianoMidiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A file at 120 bpm, 480 ticks a beat; notes are {tick, key, velocity, length in ticks}. */
    static File midiFile(File file, int[]... notes) throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 480);
        Track track = sequence.createTrack();
        // Standard set-tempo meta event: the three bytes 07 a1 20 are 500000 microseconds a beat,
        // which is 120 bpm.
        track.add(new MidiEvent(new MetaMessage(new byte[]{(byte) 0xff, 0x51, 0x03, 0x07, (byte) 0xa1, 0x20}), 0));
        for (int[] n : notes) {
            track.add(new MidiEvent(new ShortMessage(0x90, 0, n[1], n[2]), n[0]));
            // Each note becomes a note-on at its tick and a note-off with velocity 64 at tick plus
            // length, both on channel 0.
            track.add(new MidiEvent(new ShortMessage(0x80, 0, n[1], 64), n[0] + n[3]));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as a type 1 standard MIDI file.
            new StandardMidiFileWriter().write(sequence, 1, out);
        }
        return file;
    }

    @Test
    public void playerSendsTheFileInOrderTransposedAtTheTempoSet() throws Exception {
        File file = midiFile(folder.newFile("a.mid"), new int[]{0, 60, 100, 240}, new int[]{480, 64, 90, 480});
        List<byte[]> frames = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        CountDownLatch finished = new CountDownLatch(1);
        MidiPlayer player = new MidiPlayer();
        player.open();
        player.setplayCallback(new OnPlayerBackListener() {
            @Override
            public void onPlayFinished() {
                finished.countDown();
            }

            @Override
            public void onPorcessCallBack(int ms) {
            }

            @Override
            public void onPorcessxjCallBack(int now, int max) {
            }

            @Override
            public void sendMidiData(ByteBuffer byteBuffer) {
                // A copy, so each stored frame keeps the bytes it had when it was sent.
                frames.add(byteBuffer.array().clone());
                times.add(System.nanoTime() / 1000000);
                // a new offset moves later notes, never the release of one already sounding
                if (frames.size() == 1) player.setOffset(5);
            }

            @Override
            public void stopPianoWork() {
            }
        });
        player.setDataSource(file);
        player.setTempoFactor(2);
        player.setOffset(2);
        MidiPlayer.setClickMidiTick(0);
        long start = System.nanoTime() / 1000000;
        player.start();

        // The file ends at tick 960, which is two beats of 500 ms, or 1000 ms at normal speed,
        // halved by tempo factor 2.
        assertEquals(500, player.getTotalTime());
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(4, frames.size());
        // Key 60 plus offset 2 is 62. The second note, started after the offset became 5, is 64 +
        // 5 = 69, while the release of 62 keeps the offset it started with.
        assertArrayEquals(new byte[]{(byte) 0x90, 62, 100, 0, 0, 0, 0}, frames.get(0));
        assertArrayEquals(new byte[]{(byte) 0x80, 62, 64, 0, 0, 0, 0}, frames.get(1));
        assertArrayEquals(new byte[]{(byte) 0x90, 69, 90, 0, 0, 0, 0}, frames.get(2));
        assertArrayEquals(new byte[]{(byte) 0x80, 69, 64, 0, 0, 0, 0}, frames.get(3));
        // at twice the tempo the beat at 500 ms comes at 250 ms
        long second = times.get(2) - start;
        // The second note-on is at tick 480, one beat or 500 ms, halved to 250 ms; the check
        // accepts up to 450 ms.
        assertTrue("second note after " + second + " ms", second >= 250 && second < 450);
    }
}
