/*
 * Serializable holder that pairs a MidiMessage from the kshoji javax.sound.midi port with timing
 * values: a time, a time difference, an expected time, a tick count and a tempo in bpm. Each value
 * has a plain getter and setter and no checks, so the fields keep whatever the caller sets, and
 * unset fields stay zero or null.
 */
package com.melveren.savemidi;

import java.io.Serializable;

import jp.kshoji.javax.sound.midi.MidiMessage;

public class MidiPlayData implements Serializable {
    private MidiMessage midiMessage;

    private double time;

    private double timedifference;

    private double shouldTime;

    private long tick;

    private double bpm;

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
