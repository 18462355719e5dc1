/*
 * setDataSource reads the whole file up front into parallel arrays: the channel messages with
 * their times in microseconds, and a tempo map, so playback does no tick arithmetic per message.
 * start() spawns one thread that sends every message whose time has come, then waits on this
 * object's monitor until the next one is due or a report is owed. pause, resume, seek, stop and
 * tempo changes alter the shared clock fields under the same lock and call notifyAll to wake that
 * thread. setDataSource has to come before start, which does nothing while no messages are loaded.
 */
package com.bravelix.pianoconnect.piano.midi;

import android.os.PowerManager;

import com.bravelix.pianoconnect.piano.callback.OnPlayerBackListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.kshoji.javax.sound.midi.InvalidMidiDataException;
import jp.kshoji.javax.sound.midi.MidiEvent;
import jp.kshoji.javax.sound.midi.Sequence;
import jp.kshoji.javax.sound.midi.Track;
import jp.kshoji.javax.sound.midi.io.StandardMidiFileReader;

/**
 * Plays a standard MIDI file to the piano in real time. Each channel message goes out through the
 * callback's sendMidiData when its time comes, as one 7-byte frame: status, data1, data2, zeros.
 * Times follow the file's tempo map divided by the tempo factor, and notes are moved by the
 * offset. Positions and progress are in ms of playing time at the current tempo factor; progress
 * (ms, then tick of total ticks) is reported every pianocachetime ms.
 */
public class MidiPlayer {
    /**
     * Every frame has this length; the bytes after the message's own three are zero.
     */
    public static final int FRAME_LENGTH = 7;
    private static final int DEFAULT_TEMPO = 500000; // microseconds per quarter note
    /** Tick the next start() begins at. */
    private static float clickMidiTick;

    /** True from start() until stop() or the end of the file, paused or not. */
    public boolean isRunning;
    /** Silence in ms before the first message, so the piano has settled into play mode. */
    public int jiepaiTime;

    private PowerManager.WakeLock wakeLock;
    private OnPlayerBackListener callback;
    /**
     * Both the progress report interval and the longest single wait of the play loop.
     */
    private int pianocachetime = 200;
    /**
     * Above 1 plays faster: file microseconds advance at this many times wall-clock speed.
     */
    private float tempoFactor = 1;
    /**
     * In semitones, applied as note-ons are sent.
     */
    private int offset;

    // the file: channel messages in time order, and the tempo map
    private byte[][] messages = new byte[0][];
    /**
     * micros[i] is the file time of messages[i], and the values never decrease.
     */
    private long[] micros = new long[0];
    /**
     * The tempo map, as parallel arrays: entry i holds the tick, the file time and the
     * microseconds per quarter note of the i-th change. Entry 0 is tick 0 at the default tempo, so
     * a lookup always finds an entry.
     */
    private long[] tempoTicks = {0};
    private long[] tempoMicros = {0};
    private int[] tempos = {DEFAULT_TEMPO};
    private float divisionType = Sequence.PPQ;
    /**
     * Ticks per quarter note for PPQ files, and ticks per frame otherwise.
     */
    private int resolution = 480;
    /**
     * Tick of the last event of any kind, so the end includes trailing meta events.
     */
    private long totalTicks;
    private long totalMicros;

    // playback, guarded by this
    private Thread playThread;
    private boolean paused;
    /**
     * Index of the next message to send.
     */
    private int next;
    /**
     * The file time that the clock held at nanoTime baseNanos; while paused, it is the frozen
     * position.
     */
    private long baseMicros;
    private long baseNanos;
    /**
     * nanoTime of the last progress report.
     */
    private long lastReport;
    /** The note sent for each note still sounding, plus one; 0 when none. */
    private final int[][] sounding = new int[16][128];

    public static void setClickMidiTick(float tick) {
        clickMidiTick = tick;
    }

    public void setWakeLock(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    public void setpianocachetime(int ms) {
        // Kept at 1 ms or more, so waits and report intervals stay positive.
        pianocachetime = Math.max(1, ms);
    }

    public void setplayCallback(OnPlayerBackListener callback) {
        this.callback = callback;
    }

    /** Makes the player ready for a new file. */
    public synchronized void open() {
        // Stopping first ends any playback of the old data.
        stop();
        messages = new byte[0][];
        micros = new long[0];
        totalTicks = 0;
        totalMicros = 0;
    }

    public void close() {
        stop();
    }

    public synchronized void setDataSource(File file) throws IOException, InvalidMidiDataException {
        Sequence sequence = new StandardMidiFileReader().getSequence(file);
        divisionType = sequence.getDivisionType();
        resolution = sequence.getResolution();
        List<MidiEvent> events = new ArrayList<>();
        for (Track track : sequence.getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                events.add(track.get(i));
            }
        }
        // Events from all tracks are merged into one list and sorted before the single pass below.
        Collections.sort(events);
        List<Long> tTicks = new ArrayList<>(Collections.singletonList(0L));
        List<Long> tMicros = new ArrayList<>(Collections.singletonList(0L));
        List<Integer> tTempos = new ArrayList<>(Collections.singletonList(DEFAULT_TEMPO));
        List<byte[]> channelMessages = new ArrayList<>();
        List<Long> channelTicks = new ArrayList<>();
        totalTicks = 0;
        for (MidiEvent event : events) {
            long tick = event.getTick();
            byte[] m = event.getMessage().getMessage();
            totalTicks = Math.max(totalTicks, tick);
            int status = m.length > 0 ? m[0] & 0xff : 0;
            // FF 51 is the tempo meta event; its three data bytes are microseconds per quarter
            // note, big-endian, so 07 A1 20 reads 500000.
            if (status == 0xff && m.length >= 6 && m[1] == 0x51) {
                // tempo: FF 51 03 tt tt tt
                int last = tTicks.size() - 1;
                // A change's file time is the previous change's time, plus the ticks since that
                // change at the previous tempo: at resolution 480 and tempo 500000, a change at
                // tick 960 lands at 1000000 us.
                long us = tMicros.get(last) + (tick - tTicks.get(last)) * tTempos.get(last) / resolution;
                tTicks.add(tick);
                tMicros.add(us);
                tTempos.add(((m[3] & 0xff) << 16) | ((m[4] & 0xff) << 8) | (m[5] & 0xff));
            } else if (status >= 0x80 && status < 0xf0) {
                channelMessages.add(m);
                channelTicks.add(tick);
            }
        }
        tempoTicks = new long[tTicks.size()];
        tempoMicros = new long[tTicks.size()];
        tempos = new int[tTicks.size()];
        for (int i = 0; i < tempos.length; i++) {
            tempoTicks[i] = tTicks.get(i);
            tempoMicros[i] = tMicros.get(i);
            tempos[i] = tTempos.get(i);
        }
        messages = channelMessages.toArray(new byte[0][]);
        micros = new long[messages.length];
        for (int i = 0; i < messages.length; i++) {
            // Message times are computed only here, once the whole tempo map exists.
            micros[i] = microsAt(channelTicks.get(i));
        }
        totalMicros = microsAt(totalTicks);
    }

    private long microsAt(long tick) {
        if (divisionType != Sequence.PPQ) {
            // Non-PPQ files count frames per second times ticks per frame: at 25 fps and 40 ticks
            // per frame, tick 500 is 500000 us.
            return (long) (tick * 1000000.0 / (divisionType * resolution));
        }
        // Finds the last tempo change at or before the tick and extends from it. With a change to
        // 250000 at tick 960, which is 1000000 us, and resolution 480, tick 1440 gives 1250000 us.
        int i = tempoTicks.length - 1;
        while (i > 0 && tempoTicks[i] > tick) i--;
        return tempoMicros[i] + (tick - tempoTicks[i]) * tempos[i] / resolution;
    }

    private long tickAt(long us) {
        if (divisionType != Sequence.PPQ) {
            return (long) (us * divisionType * resolution / 1000000.0);
        }
        // The inverse of microsAt: 1250000 us in the same map gives back tick 1440.
        int i = tempoMicros.length - 1;
        while (i > 0 && tempoMicros[i] > us) i--;
        return tempoTicks[i] + (us - tempoMicros[i]) * resolution / tempos[i];
    }

    private long currentMicros() {
        // Frozen while paused or idle; otherwise the clock adds the wall time since the base,
        // scaled, so 2 s at factor 1.5 adds 3000000 us.
        if (paused || playThread == null) return baseMicros;
        return baseMicros + (long) ((System.nanoTime() - baseNanos) / 1000 * tempoFactor);
    }

    /** Starts from the tick given to setClickMidiTick. */
    public synchronized void start() {
        // Stopping first retires any previous thread, which sees that it is no longer playThread
        // and returns.
        stop();
        // With no messages loaded, nothing starts and isRunning stays false.
        if (messages.length == 0) return;
        // The clock begins jiepaiTime ms of playing time before the start tick: with 500 ms at
        // factor 1 it starts 500000 us early, so a message at the start tick waits half a second.
        moveTo(microsAt((long) clickMidiTick) - (long) (jiepaiTime * 1000L * tempoFactor));
        isRunning = true;
        paused = false;
        final Thread thread = new Thread(this::play, "midi-player");
        playThread = thread;
        acquireWakeLock();
        thread.start();
    }

    private void moveTo(long fileMicros) {
        baseMicros = fileMicros;
        baseNanos = System.nanoTime();
        next = 0;
        while (next < micros.length && micros[next] < fileMicros) next++;
        // Note-offs for notes started before the jump are then dropped by frame, which finds
        // nothing recorded for them.
        for (int[] channel : sounding) Arrays.fill(channel, 0);
    }

    private void play() {
        final Thread self = Thread.currentThread();
        while (true) {
            int passedMs = -1;
            long passedTick = 0;
            boolean finished;
            synchronized (this) {
                // stop or a new start has cleared or replaced playThread, so this thread ends.
                if (playThread != self) return;
                if (paused) {
                    // Waits until resume, a seek, stop or a tempo change calls notifyAll.
                    waitQuietly(0);
                    continue;
                }
                long now = currentMicros();
                // Every message now due goes out in one burst, while the lock is held.
                while (next < messages.length && micros[next] <= now) {
                    byte[] frame = frame(messages[next++]);
                    if (frame != null && callback != null) callback.sendMidiData(ByteBuffer.wrap(frame));
                }
                // Finished only when all messages are sent and the clock has passed the last
                // event's time.
                finished = next >= messages.length && now >= totalMicros;
                long nanos = System.nanoTime();
                if (finished) {
                    playThread = null;
                    isRunning = false;
                    baseMicros = 0;
                } else if (nanos - lastReport >= pianocachetime * 1000000L) {
                    lastReport = nanos;
                    // Converts file time back to playing ms: 3000000 us at factor 1.5 is 2000 ms.
                    // A negative clock during the lead-in reports 0.
                    passedMs = (int) (Math.max(0, now) / 1000 / tempoFactor);
                    passedTick = tickAt(Math.max(0, now));
                } else {
                    long until = next < messages.length ? micros[next] : totalMicros;
                    // Sleeps until the next message is due, rounded up and clamped to between 1 ms
                    // and pianocachetime: a message due in 3.2 ms at factor 1 gives a 4 ms wait. A
                    // notifyAll can cut the wait short.
                    long waitMs = (long) Math.ceil((until - now) / 1000.0 / tempoFactor);
                    waitQuietly(Math.max(1, Math.min(waitMs, pianocachetime)));
                }
            }
            if (finished) {
                // The finish callbacks run outside the lock.
                releaseWakeLock();
                if (callback != null) callback.onPlayFinished();
                return;
            }
            if (passedMs >= 0 && callback != null) {
                callback.onPorcessCallBack(passedMs);
                callback.onPorcessxjCallBack((int) passedTick, (int) totalTicks);
            }
        }
    }

    /** The piano frame for a channel message, with notes moved by the offset; null to skip it. */
    private byte[] frame(byte[] m) {
        byte[] frame = new byte[FRAME_LENGTH];
        // Up to three bytes are copied, so a two-byte message leaves data2 zero.
        System.arraycopy(m, 0, frame, 0, Math.min(3, m.length));
        int command = m[0] & 0xf0;
        int channel = m[0] & 0x0f;
        // A note-on with a velocity is moved by the offset and skipped if the result falls outside
        // 0..127; the sent note plus one is recorded.
        if (command == 0x90 && m.length > 2 && m[2] != 0) {
            int note = m[1] + offset;
            if (note < 0 || note > 127) return null;
            sounding[channel][m[1]] = note + 1;
            frame[1] = (byte) note;
        } else if (command == 0x80 || command == 0x90) {
            int sent = sounding[channel][m[1]];
            if (sent == 0) return null;
            sounding[channel][m[1]] = 0;
            frame[1] = (byte) (sent - 1);
        } else if (command == 0xa0) {
            int sent = sounding[channel][m[1]];
            if (sent == 0) return null;
            frame[1] = (byte) (sent - 1);
        }
        return frame;
    }

    private void waitQuietly(long ms) {
        try {
            // wait(0) waits until notified.
            wait(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the loop carries on.
            Thread.currentThread().interrupt();
        }
    }

    public void pause() {
        synchronized (this) {
            if (playThread == null || paused) return;
            // Freezes the clock at the current position.
            baseMicros = currentMicros();
            paused = true;
            // Sounding notes are forgotten, and the piano is told to stop once the lock is
            // released.
            for (int[] channel : sounding) Arrays.fill(channel, 0);
            notifyAll();
        }
        releaseWakeLock();
        if (callback != null) callback.stopPianoWork();
    }

    public synchronized void resume() {
        if (playThread == null || !paused) return;
        // Resetting the base keeps the paused time out of the clock.
        baseNanos = System.nanoTime();
        paused = false;
        acquireWakeLock();
        notifyAll();
    }

    public void stop() {
        boolean wasRunning;
        synchronized (this) {
            wasRunning = playThread != null;
            // Clearing playThread makes the thread return at its next check, and notifyAll wakes
            // it from any wait.
            playThread = null;
            paused = false;
            isRunning = false;
            baseMicros = 0;
            next = 0;
            notifyAll();
        }
        releaseWakeLock();
        // The piano is told only if playback had been running.
        if (wasRunning && callback != null) callback.stopPianoWork();
    }

    /** Moves to ms of playing time; notes still sounding are silenced. */
    public void seekToPosition(long ms) {
        boolean running;
        synchronized (this) {
            running = playThread != null;
            boolean wasPaused = paused;
            // Converts playing ms to file time: 2000 ms at factor 1.5 is 3000000 us. The paused
            // state stays as it was.
            moveTo((long) (ms * 1000 * tempoFactor));
            paused = wasPaused;
            notifyAll();
        }
        if (running && callback != null) callback.stopPianoWork();
    }

    public synchronized void setTempoFactor(float factor) {
        // Rebasing at the current position keeps the time already played; only later time runs at
        // the new factor. A zero or negative factor falls back to 1.
        long now = currentMicros();
        tempoFactor = factor > 0 ? factor : 1;
        baseMicros = now;
        baseNanos = System.nanoTime();
        notifyAll();
    }

    /** Semitones added to every note from the next note-on on. */
    public synchronized void setOffset(int offset) {
        this.offset = offset;
    }

    /** Length of the file in ms of playing time. */
    public synchronized int getTotalTime() {
        // A factor of 2.0 halves the length: 60000000 us gives 30000 ms.
        return (int) (totalMicros / 1000 / tempoFactor);
    }

    private void acquireWakeLock() {
        // Both acquire and release are guarded by isHeld, so repeated calls do not stack.
        if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }
}
