/*
 * Holds a MIDI byte message with a time value and a file flag, and orders instances by a timestamp
 * stored in the last four bytes of the data.
 */
package com.bravelix.pianoconnect.piano.midi;

import java.util.Arrays;

public class MidiData implements Comparable{
    public long mtimespace = 0;
    public byte[] mdatas;
    public boolean isFile = false;

    public long getMtimespace() {
        return mtimespace;
    }

    public void setMtimespace(long mtimespace) {
        this.mtimespace = mtimespace;
    }

    public byte[] getMdatas() {
        return mdatas;
    }

    public void setMdatas(byte[] mdatas) {
        this.mdatas = mdatas;
    }

    public void appendMidi(byte[] midi){
        // mdatas must be non-null. The bytes are copied into a new array; for example, lengths 3
        // and 2 give a 5-byte array with midi starting at index 3.
        byte[] newDataBytes = Arrays.copyOf(mdatas,mdatas.length+midi.length);
        System.arraycopy(midi,0,newDataBytes,mdatas.length,midi.length);
        mdatas = newDataBytes;
    }

    @Override
    public int compareTo(Object o) {
        byte[] mdatas = ((MidiData)o).mdatas;
        // Compares the unsigned big-endian values of the last four bytes. Arrays shorter than four
        // bytes throw, and an argument that is not a MidiData throws ClassCastException.
        if(byteArrayToLong(mdatas,mdatas.length-4)<byteArrayToLong(this.mdatas,this.mdatas.length-4)){
            return 1;
        }
        if(byteArrayToLong(mdatas,mdatas.length-4)==byteArrayToLong(this.mdatas,this.mdatas.length-4)){
            return 0;
        }
        return -1;
    }

    /**
     * Reads four bytes from offset as an unsigned big-endian value; for example, 00 00 01 2C gives
     * 300. The result is never negative.
     */
    public long byteArrayToLong(byte[] bytes, int offset){
        long value = 0;
        //循环读取每个字节通过移位运算完成long的4个字节拼装
        for (int i = 0; i < 4; i++) {
            value <<= 8;
            value |= (bytes[i+offset] & 0xFF);
        }
        return value;
    }
}
