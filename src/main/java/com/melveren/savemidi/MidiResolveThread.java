/*
 * Turns a stream of raw byte chunks taken from a shared queue into MIDI events and writes them out
 * as a Standard MIDI File. The run loop sleeps until startSolve wakes it. It then drains the
 * queue, reassembles 8-byte records (status, two data bytes, a zero byte, a 4-byte tick) and
 * appends events to moutput with ticks relative to the first buffered record. Each
 * postMessageEvent overload starts a helper thread that builds a new Sequence, waits for any drain
 * in progress, shifts the buffered events by a start offset, writes the file and then stops this
 * thread. The moutput lock, isRecoder and firsttick are shared by both sides.
 */
package com.melveren.savemidi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.kshoji.javax.sound.midi.InvalidMidiDataException;
import jp.kshoji.javax.sound.midi.MetaMessage;
import jp.kshoji.javax.sound.midi.MidiEvent;
import jp.kshoji.javax.sound.midi.Sequence;
import jp.kshoji.javax.sound.midi.ShortMessage;
import jp.kshoji.javax.sound.midi.Track;
import jp.kshoji.javax.sound.midi.Transmitter;
import jp.kshoji.javax.sound.midi.io.StandardMidiFileWriter;

public class MidiResolveThread extends Thread {
    /**
     * Raw bytes of a meta message that startRecording places at tick 0 of the system track.
     */
    private static final byte[] recordTempoMessage = new byte[]{(byte) 0xff, 0x51, 0x03, 0x07, (byte) 0xa1, 0x20};

    /**
     * Events decoded by run, in arrival order except for an auto-inserted sustain event at the
     * front; guarded by synchronizing on the list itself and emptied by the postMessageEvent
     * helper threads.
     */
    private LinkedList<MidiEvent> moutput;

    /**
     * Collects playback and recorded events for the range-limited postMessageEvent overload before
     * they are sorted; reused across calls and cleared on the caller's thread.
     */
    private List<MidiEvent> midiEvents;

    private Transmitter recordTransmitter;

    /**
     * Producer-filled queue of raw chunks; a record may span several chunks because the partial
     * record stays in aitemmessage between polls.
     */
    private ConcurrentLinkedQueue<byte[]> minput;

    /**
     * True only while run drains the queue under the moutput lock; helper threads poll it every
     * 500 ms before reading moutput, and startSolve ignores calls while it is set.
     */
    private boolean isRecoder = false;
    /**
     * Assembly buffer for one record; its position is the count of bytes collected so far (0 to
     * 7), and run uses that count as its parser state.
     */
    private ByteBuffer aitemmessage;

    /**
     * Set at the first controller-64 event and not cleared by resetInput, so only that first one
     * is examined.
     */
    private boolean findfirstB0 = false;
    /**
     * True when run has put a synthetic controller-64 event at the front of moutput; the drain
     * loops then give the second event the same tick as the first. Reset when a record arrives at
     * an empty moutput.
     */
    private boolean addbyauto = false;


    /**
     * Has two meanings in turn: run stores the raw tick of the first record buffered into an empty
     * moutput, and the helper threads overwrite it with the start offset in ticks before draining.
     */
    private long firsttick = 0;

    /**
     * Rebuilt by each startRecording call; while it is null, getTicksPerMicrosecond returns NaN
     * and storeFile writes nothing.
     */
    Sequence sequence = null;
    Track recordingTrack;
    Track sysTrack;

    /**
     * Only sets up the buffers; the parsing loop runs after start() and does nothing until
     * startSolve wakes it.
     */
    public MidiResolveThread(ConcurrentLinkedQueue<byte[]> minput) {

        moutput = new LinkedList<MidiEvent>();

        aitemmessage = ByteBuffer.allocate(16);

        this.minput = minput;
    }

    public void setRecordTransmitter(Transmitter recordTransmitter) {
        this.recordTransmitter = recordTransmitter;
    }


    void startRecording() throws InvalidMidiDataException {

        // The system track is created first, so the meta event sits on the first track and the
        // recorded events go on the second.
        sequence = new Sequence(Sequence.PPQ, 100);
        sysTrack = sequence.createTrack();
        sysTrack.add(new MidiEvent(new MetaMessage(recordTempoMessage), 0));

        recordingTrack = sequence.createTrack();

    }

    /**
     * TICKS_PER_SECOND / 1000000
     */
    public double getTicksPerMicrosecond() {
        if (sequence == null)
            return Double.NaN;

        float ticksPerMicrosecond;
        // For resolution 100 the PPQ branch gives 2 beats per second times 100 = 200 ticks per
        // second, which is 0.0002 ticks per microsecond.
        if (sequence.getDivisionType() == Sequence.PPQ) {
            // assumes a tempo of 120 BPM
            ticksPerMicrosecond = (120 / 60.0f * sequence.getResolution()) / (1000000.0f);
        } else {
            // For SMPTE timing the division type is the frame rate, so frames per second times
            // ticks per frame gives ticks per second.
            ticksPerMicrosecond = (sequence.getDivisionType() * sequence.getResolution()) / (1000000.0f);
        }

        // Computed in float precision, then widened to double.
        return ticksPerMicrosecond;
    }

    /**
     * Drops queued chunks and any partly built record so the next drain starts at a record
     * boundary; moutput and findfirstB0 are left unchanged.
     */
    public void resetInput() {
        if (minput != null) {
            minput.clear();
            ((Buffer) aitemmessage).clear();
        }
    }

    /**
     * Returns at once; the new thread converts the start time to a tick offset and shifts every
     * buffered event by it.
     */
    public void postMessageEvent(final String midifilepath, final long starttime) {
        final long hstime = starttime;
        new Thread() {

            @Override
            public void run() {
                try {
                    // Exceptions are only printed, and the thread goes on with whatever sequence
                    // and tracks are set.
                    startRecording();
                } catch (InvalidMidiDataException e) {
                    e.printStackTrace();
                }
                try {
                    // Waits until run finishes its current drain so that moutput is complete
                    // before it is read.
                    while (isRecoder) {
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Treats starttime as milliseconds: 1500 ms becomes 1,500,000 µs, which at 0.0002
                // ticks per µs gives a firsttick of 300.
                firsttick = (long) ((hstime * 1000.0f) * getTicksPerMicrosecond());




                synchronized (moutput) {
                    int index = 0;
                    MidiEvent aItem;
                    // tickpre is the tick given to the first kept event; oldtick is the source
                    // tick subtracted from later events, and -1 marks that leading events were
                    // dropped.
                    long tickpre = firsttick;
                    long oldtick = 0;
                    while (moutput.size() > 0) {
                        aItem = moutput.remove();

                        // if the first messages should happen before our start
                        // point tick, then adjust the ticks
                        if (tickpre < 0) {
                            // Example with firsttick -100 and events at 30, 120 and 200: 30 is
                            // dropped, 120 sets tickpre to 20 and oldtick to 120, and 200 becomes
                            // 20 + 200 - 120 = 100.
                            if (aItem.getTick() + tickpre < 0) {
                                oldtick = -1;
                                continue;
                            } else {
                                tickpre = aItem.getTick() + tickpre;
                            }
                        }

                        if (index == 0) {
                            if (oldtick == -1) {
                                // this first key down should occur immediately
                                oldtick = aItem.getTick();
                            }
                            aItem.setTick(tickpre);
                        } else if(index==1&&addbyauto){
                            aItem.setTick(tickpre);
                        }else {
                            // make the other ticks relative to the first message
                            aItem.setTick(tickpre + aItem.getTick() - oldtick);
                        }

                        recordingTrack.add(aItem);

                        index++;
                    }

                    // storeFile also calls stopThread, so the run loop returns the next time it
                    // wakes; resetInput then empties the queue.
                    storeFile(midifilepath);
                    resetInput();
                }
            }

            // Writes sequence as a type 1 Standard MIDI File and overwrites filepath; open and
            // write failures are only printed.
            public void storeFile(String filepath) {
                if (sequence != null) {
                    StandardMidiFileWriter writer = new StandardMidiFileWriter();

                    FileOutputStream fos = null;

                    try {
                        fos = new FileOutputStream(new File(filepath));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    try {
                        if (fos != null) {
                            writer.write(sequence, 1, fos);
                            fos.flush();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Resolves to the enclosing MidiResolveThread.stopThread, not to a method of this
                // anonymous thread, and runs even when sequence is null.
                stopThread();
            }

            ;
        }.start();
    }


    /**
     * Like the two-argument overload, but it also merges playback note events timed below
     * recordRangeTime, sorts everything and writes a file only if at least one event was
     * collected.
     */
    public void postMessageEvent(final String midifilepath, final long starttime, final int recordRangeTime, final List<MidiPlayData> midiPlayDatas) {
        final long hstime = starttime;
        // Reset on the calling thread, before the helper thread starts.
        if (midiEvents == null) {
            midiEvents = new ArrayList<MidiEvent>();
        } else {
            midiEvents.clear();
        }
        new Thread() {

            @Override
            public void run() {
                try {
                    startRecording();
                } catch (InvalidMidiDataException e) {
                    e.printStackTrace();
                }
                try {
                    while (isRecoder) {
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                final int rangeTime = recordRangeTime;
                firsttick = (long) ((hstime * 1000.0f) * getTicksPerMicrosecond());

                System.out.println("starttime "+starttime+" firsttick = " + firsttick + " rangeTime = " + rangeTime);
                if (midiPlayDatas != null) {
                    // Stops at the first entry whose time reaches rangeTime, so entries after it
                    // are never examined.
                    for (MidiPlayData playData : midiPlayDatas) {
                        // 只录制从第一个数据到rangTime之间的旋律
                        if ((int) playData.getShouldTime() < rangeTime) {
                            // Masks off the channel, so note-on (0x90) and note-off (0x80) pass on
                            // any channel; all other messages are skipped.
                            if ((playData.getMidiMessage().getMessage()[0] & 0xf0) == 144 || (playData.getMidiMessage().getMessage()[0] & 0xf0) == 128) {
                                // The time is divided by 5 to get ticks, so 1000 becomes tick 200;
                                // the long cast truncates any fraction.
                                MidiEvent midiEvent = new MidiEvent(playData.getMidiMessage(), (long) (playData.getShouldTime() / 5.0));
                                midiEvents.add(midiEvent);
                                System.out.println("midiPlayDatas  = " + midiEvent.getTick() + " rangeTime = " + rangeTime);
                            }
                        } else {
                            break;
                        }
                    }
                }
                synchronized (moutput) {
                    int index = 0;
                    MidiEvent aItem;
                    long tickpre = firsttick;
                    long oldtick = 0;
                    while (moutput.size() > 0) {
                        aItem = moutput.remove();
                        System.out.println("index = "+index+ "aItem getTick = "+aItem.getTick() + " getMessage"+bytesToHexString(aItem.getMessage().getMessage())+" length = "+aItem.getMessage().getLength());


                        // Same offset rules as the two-argument overload, but the shifted recorded
                        // events join the playback events in midiEvents instead of going straight
                        // onto the track.
                        if (tickpre < 0) {
                            if (aItem.getTick() + tickpre < 0) {
                                oldtick = -1;
                                continue;
                            } else {
                                tickpre = aItem.getTick() + tickpre;
                            }
                        }

                        if (index == 0) {
                            if (oldtick == -1) {
                                // this first key down should occur immediately
                                oldtick = aItem.getTick();
                            }
                            aItem.setTick(tickpre);
                        }else if(index==1&&addbyauto){
                            aItem.setTick(tickpre);
                        } else {
                            // make the other ticks relative to the first message
                            aItem.setTick(tickpre + aItem.getTick() - oldtick);
                        }
                        System.out.println("user key: tick"+aItem.getTick());
                            midiEvents.add(aItem);
                        index++;
                    }
                }

                // Sorting merges recorded and playback events by MidiEvent's natural ordering.
                // With nothing collected, no file is written and stopThread is not reached, but
                // the input is still reset.
                if(midiEvents.size()>0) {
                    Collections.sort(midiEvents);
                    recordingTrack.addAllEvents(midiEvents);
                    storeFile(midifilepath);
                }
                resetInput();
            }



            // Gives two uppercase hex digits per byte with no separator, so {0x90, 0x3C} becomes
            // "903C"; it is used only for the debug print.
            public String bytesToHexString(byte[] src) {
                String st = "";
                for (int i = 0; i < src.length; i++) {
                    int v = src[i] & 0xFF;
                    String hv = Integer.toHexString(v);
                    if (hv.length() == 1) {
                        hv = "0" + hv;
                    }
                    st += hv.toUpperCase();
                }
                return st;

            }

            // Same as the other overload's storeFile; it is reached only when midiEvents is
            // non-empty.
            public void storeFile(String filepath) {
                if (sequence != null) {
                    StandardMidiFileWriter writer = new StandardMidiFileWriter();

                    FileOutputStream fos = null;

                    try {
                        fos = new FileOutputStream(new File(filepath));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    try {
                        if (fos != null) {
                            writer.write(sequence, 1, fos);
                            fos.flush();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                stopThread();
            }

            ;
        }.start();
    }

    @Override
    public void run() {
        super.run();
        // The monitor is held for the whole loop except inside wait, which releases it so that
        // startSolve and stopThread can notify.
        synchronized (this) {
            while (true) {
                try {
                    // Cleared before each wait, so startSolve works again and the helper threads
                    // stop polling.
                    isRecoder = false;
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // stopThread sets stop before notifying, so a woken loop exits without draining
                // the queue.
                if (stop) {
                    return;
                }

                try {
                    // Holding the moutput lock for the whole drain keeps helper threads from
                    // reading a half-filled list.
                    synchronized (moutput) {
                        isRecoder = true;
                        byte[] inbuff;

                        // Drains until the queue is empty; chunks offered after that wait for the
                        // next startSolve.
                        while (null != (inbuff = minput.poll())) {


                            for (int i = 0; i < inbuff.length; i++) {

                                // At position 0, only a note-off, note-on or control-change status
                                // byte starts a record; any other byte is dropped.
                                if (aitemmessage.position() == 0) {// Find the first byte of buffer.
                                    switch (inbuff[i] & 0xf0) {
                                        case 0x80:
                                        case 0x90:
                                        case 0xb0:
                                            aitemmessage.put(inbuff[i]);
                                            break;
                                        default:// This byte is not midi status code.
                                            break;
                                    }

                                } else if (aitemmessage.position() > 0 && aitemmessage.position() < 3) {// don't judge first byte

                                    // A byte with the high bit set arriving as data byte 1 or 2
                                    // restarts the record: the buffered bytes after the old status
                                    // are rescanned for a new accepted status, and the incoming
                                    // byte is not kept.
                                    if ((inbuff[i] & 0xff) > 0x7f) {// aitemmessage include 1 midi status code,aitemmessage start from next byte.

                                        // create new temporary buffer
                                        ByteBuffer temp = ByteBuffer.allocate(16);

                                        // exchange aitemmessage to temp
                                        ((Buffer) aitemmessage).flip();
                                        // After the flip, the buffer reads back exactly the
                                        // collected bytes; the old status byte is discarded here.
                                        aitemmessage.get();// skip status code
                                        while (aitemmessage.position() < aitemmessage.limit()) {

                                            byte thebyte = aitemmessage.get();
                                            if (temp.position() == 0) {// Find the first byte of buffer.
                                                switch (thebyte & 0xf0) {
                                                    case 0x80:
                                                    case 0x90:
                                                    case 0xb0:
                                                        temp.put(thebyte);
                                                        break;
                                                    default:// This byte is not midi status code.
                                                        break;
                                                }
                                            } else {
                                                temp.put(thebyte);
                                            }
                                        }
                                        // let temp be real aitemmessage, drop old aitemmessage.
                                        aitemmessage = temp;
                                    } else {// add new byte
                                        aitemmessage.put(inbuff[i]);
                                    }
                                } else if (aitemmessage.position() == 3) {// don't judge first byte
                                    // The fourth byte must be zero; any other value restarts the
                                    // record the same way a misplaced status byte does.
                                    if ((inbuff[i] & 0xff) != 0) {// aitemmessage include 1 midi status code,aitemmessage start from next byte.

                                        // create new temporary buffer
                                        ByteBuffer temp = ByteBuffer.allocate(16);

                                        // exchange aitemmessage to temp
                                        ((Buffer) aitemmessage).flip();
                                        aitemmessage.get();// skip status code
                                        while (aitemmessage.position() < aitemmessage.limit()) {

                                            byte thebyte = aitemmessage.get();
                                            if (temp.position() == 0) {// Find the first byte of buffer.
                                                switch (thebyte & 0xf0) {
                                                    case 0x80:
                                                    case 0x90:
                                                    case 0xb0:
                                                        temp.put(thebyte);
                                                        break;
                                                    default:// This byte is not midi status code.
                                                        break;
                                                }
                                            } else {
                                                temp.put(thebyte);
                                            }
                                        }
                                        // let temp be real aitemmessage, drop old aitemmessage.
                                        aitemmessage = temp;
                                    } else {// add new byte
                                        aitemmessage.put(inbuff[i]);
                                    }
                                } else if (aitemmessage.position() == 7) {// An integer storage format time.

                                    // The eighth byte completes a record: status, data1, data2, a
                                    // zero pad byte and a 4-byte tick.
                                    aitemmessage.put(inbuff[i]);

                                    ((Buffer) aitemmessage).flip();
                                    int status = 0xff & aitemmessage.get();
                                    int data1 = 0xff & aitemmessage.get();
                                    int data2 = 0xff & aitemmessage.get();
                                    aitemmessage.get();
                                    // getInt reads bytes 4 to 7 in ByteBuffer's default big-endian
                                    // order, so 00 00 03 E8 gives tick 1000.
                                    long tick = aitemmessage.getInt();

                                    // The first record buffered since moutput was emptied sets the
                                    // time base, so it is stored at tick 0 and later records are
                                    // stored relative to it.
                                    if (moutput.size() == 0) {
                                        firsttick = tick;
                                        addbyauto = false;
                                    }

                                    // Controller 64 is the sustain pedal. If the first one seen
                                    // has a value below 64, a value-0x7f event at tick 0 is put at
                                    // the very front of moutput, so the list begins with the pedal
                                    // down.
                                    if (!findfirstB0 && (status & 0xf0) == 0xb0) {
                                        if (data1 == 64) {
                                            findfirstB0 = true;
                                            if (data2 < 64) {
                                                try {
                                                    moutput.addFirst(new MidiEvent(new ShortMessage(0xb0, 0, 64, 0x7f), 0));
                                                    addbyauto = true;
                                                } catch (InvalidMidiDataException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    // A raw tick of 0 is stored as 1; firsttick was taken before
                                    // this change, so a first record at tick 0 ends up at tick 1.
                                    if (tick == 0) {
                                        tick = 1;
                                    }

                                    try {
                                        // Passes channel 0 to ShortMessage; the tick is relative
                                        // to firsttick, so raw 1250 with firsttick 1000 gives 250.
                                        // Invalid messages are printed and dropped.
                                        moutput.add(new MidiEvent(new ShortMessage(status, 0, data1, data2), tick - firsttick));
                                    } catch (InvalidMidiDataException e) {
                                        e.printStackTrace();
                                    }

                                    ((Buffer) aitemmessage).clear();

                                } else {
                                    // Positions 4 to 6 take the first three tick bytes without any
                                    // check.
                                    aitemmessage.put(inbuff[i]);
                                }
                            }// end for
                        }// end while
                    }
                } catch (NoSuchElementException e) {

                }
            }
        }
    }

    /**
     * Wakes the run loop to drain the queue; a call made during a drain is ignored, and its chunks
     * wait for the next call.
     */
    public void startSolve() {
        if (isRecoder) {
            return;
        }
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Set only by stopThread and never cleared, so the run loop cannot be resumed once it has
     * returned.
     */
    private boolean stop = false;

    /**
     * stop is set before taking the monitor; notifyAll then blocks until run reaches wait, so any
     * drain in progress finishes first.
     */
    public void stopThread() {
        stop = true;
        synchronized (this) {
            notifyAll();
        }
    }
}
