/*
 * Process-wide static state: preference-style string keys, the current Wi-Fi and BLE connection
 * flags, and piano-type flags (isOldPiano, isElePiano) that MyNetMidiDevice reads to pick the
 * transport and frame layout.
 */
package com.bravelix.pianoconnect.piano.connect;

public class GlobalUtils {

    public final static String CONECTBLUEDEVICENAME = "CONECTBLUEDEVICENAME";
    public final static String CONECTBLUEDEVICEADDRES = "CONECTBLUEDEVICEADDRES";
    public final static String CONNECTWIFIDEVICE = "CONNECTWIFIDEVICE";
    public final static String CONNECTED_CHANGE = "CONNECTED_CHANGE";
    public final static String WIFI_IP = "WIFI_IP";


    public static boolean isConnetWifi = false;
    public static boolean isConnetBle = false;


    //给老钢琴用的变量
    public static int volumejb = 2;//默认音量是2
    public static boolean isOldPiano = false;
    /*
    isElePiano为true表示数字钢琴，
    为false则是传统钢琴
    */
    public static boolean isElePiano;

}
