/*
 * Pairs a raw MIDI message with its time offset, and sorts instances in ascending order of that
 * offset.
 */
package com.bravelix.pianoconnect.piano.midi;

public class MidiMixBean implements Comparable<MidiMixBean>{
    private byte[]bytes;
    private double shouldTime;
    @Override
    public int compareTo(MidiMixBean o) {
        // Equal times compare as 0, so a stable sort such as Collections.sort keeps them in their
        // existing order.
        if(shouldTime>o.shouldTime){
            return 1;
        }else if(shouldTime<o.shouldTime){
            return -1;
        }
        return 0;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public double getShouldTime() {
        return shouldTime;
    }

    public void setShouldTime(double shouldTime) {
        this.shouldTime = shouldTime;
    }
}
