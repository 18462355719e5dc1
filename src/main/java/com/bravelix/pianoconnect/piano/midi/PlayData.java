/*
 * A Serializable holder for one MIDI message and its timing data: time, time difference, tick, bpm
 * and a shouldTime value.
 */
package com.bravelix.pianoconnect.piano.midi;

import java.io.Serializable;

import jp.kshoji.javax.sound.midi.MidiMessage;

public class PlayData implements Serializable {
    private MidiMessage midiMessage;
    private double time;
    private double timedifference;
    private long tick;
    private double bpm;

    private double shouldTime;

    public MidiMessage getMidiMessage() {
        return midiMessage;
    }


    public void setMidiMessage(MidiMessage midiMessage) {
        this.midiMessage = midiMessage;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public double getTimedifference() {
        return timedifference;
    }

    /**
     * Takes a long but stores it in a double field, so the getter returns the same value as a
     * double.
     */
    public void setTimedifference(long timedifference) {
        this.timedifference = timedifference;
    }

    public long getTick() {
        return tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    public double getBpm() {
        return bpm;
    }

    public void setBpm(double bpm) {
        this.bpm = bpm;
    }


    public double getShouldTime() {
        return shouldTime;
    }

    public void setShouldTime(double shouldTime) {
        this.shouldTime = shouldTime;
    }
}
