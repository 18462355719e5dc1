/*
 * Command-line harness that feeds sample records to a MidiResolveThread through a shared
 * ConcurrentLinkedQueue. main starts the thread and waits 300 ms. It then checks each of four
 * hard-coded 20-byte records. A record whose hex text begins with "8888" has its last 8 bytes
 * queued, followed by a call to startSolve. After another 300 ms, main passes a .mid path and 1L
 * to postMessageEvent.
 */
package com.melveren.savemidi;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MidiMain {

    /**
     * Copies length bytes from start into a new array. System.arraycopy throws
     * IndexOutOfBoundsException when start + length runs past the source.
     */
    public static byte[] subBytes(byte[] bytes, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(bytes, start, result, 0, length);
        return result;
    }

    /**
     * Masks each byte with 0xFF so negative bytes map to 0..255, pads one-digit results and
     * upper-cases them. A byte of 10 becomes "a", then "0a", then "0A".
     */
    public static String bytesToHexString(byte[] src){
        String stringBuilder = "";
        for (int i = 0; i < src.length; i++) {
            String s = Integer.toHexString(src[i] & 0xFF);
            if (s.length() == 1) {
                s = "0" + s;
            }
            stringBuilder += s.toUpperCase();
        }
        return stringBuilder;
    }


    public static void main(String[] args) {
        ConcurrentLinkedQueue<byte[]> bytes = new ConcurrentLinkedQueue<>();
        MidiResolveThread solveMidiThread = new MidiResolveThread(bytes);
        //启动线程
        solveMidiThread.start();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] rev = {-120, -120, 23, 3, 48, 0, 0, -126, -41, -48, -102, 59, -112, 93, 39, 0, 0, -25, 91, 73};
        int size = 1;
        // size is the number of 20-byte records in the buffer. Record i starts at offset i * 20,
        // and its bytes 12 to 19 are what gets queued.
        for (int i = 0; i < size; i++) {
            byte[] slice = subBytes(rev, i * 20, 20);
            String s = bytesToHexString(slice);
            String substring = s.substring(0, 4);
            if (substring.equals("8888")) {
                bytes.add(subBytes(slice, 12, 8));
                solveMidiThread.startSolve();
            }
        }

        byte[] rev1 = {-120, -120, 23, 3, 48, 0, 0, -126, -41, -48, -102, 59, -128, 93, 64, 0, 0, -25, 91, 118};
        for (int i = 0; i < size; i++) {
            byte[] slice = subBytes(rev1, i * 20, 20);
            String s = bytesToHexString(slice);
            String substring = s.substring(0, 4);
            if (substring.equals("8888")) {

                bytes.add(subBytes(slice, 12, 8));
                solveMidiThread.startSolve();
            }
        }

        byte[] rev2 = {-120, -120, 23, 3, 48, 0, 0, -126, -41, -48, -102, 59, -112, 91, 27, 0, 0, -25, 91, -38};
        for (int i = 0; i < size; i++) {
            byte[] slice = subBytes(rev2, i * 20, 20);
            String s = bytesToHexString(slice);
            String substring = s.substring(0, 4);
            if (substring.equals("8888")) {

                bytes.add(subBytes(slice, 12, 8));
                solveMidiThread.startSolve();
            }
        }

        byte[] rev3 = {-120, -120, 23, 3, 48, 0, 0, -126, -41, -48, -102, 59, -128, 91, 64, 0, 0, -25, 92, 9};
        for (int i = 0; i < size; i++) {
            byte[] slice = subBytes(rev3, i * 20, 20);
            String s = bytesToHexString(slice);
            String substring = s.substring(0, 4);
            if (substring.equals("8888")) {

                bytes.add(subBytes(slice, 12, 8));
                solveMidiThread.startSolve();
            }
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        solveMidiThread.postMessageEvent("D:/ltz.mid", 1L);
    }
}
