/*
 * Builds piano setting, read and ID frames plus MIDI playback writes, and sends them over Wi-Fi or
 * BLE as the GlobalUtils flags choose, with isOldPiano and isElePiano picking the byte layout.
 * Every setting frame goes through writeToPiano: on Wi-Fi its bytes join configBuffer, which the
 * SendThread started by open() drains to pianoConfigManager, and on BLE it goes straight to the
 * wrapper. Playback data from sendBytes and sendByteBuffer skips the queue and goes to a wrapper
 * at once. close() ends the drain thread, and a later open() starts a new one.
 */
package com.bravelix.pianoconnect.piano.connect;

import android.util.Log;

import com.melveren.connect.BleWrapper;
import com.bravelix.pianoconnect.piano.MD5Util;
import com.melveren.connect.wifi.WifiWrapper;
import com.bravelix.pianoconnect.piano.MyPianoUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.IntStream;

import jp.kshoji.javax.sound.midi.MidiUnavailableException;

public class MyNetMidiDevice {

    /**
     * Scratch arrays sized to the frame lengths built below (8, 7 and 6 bytes); each send
     * overwrites them, and ByteBuffer.get fills exactly their length, so a frame shorter than the
     * array would throw BufferUnderflowException.
     */
    private byte[] mididate8 = new byte[8];
    private byte[] mididate7 = new byte[7];
    private byte[] mididate6 = new byte[6];
    /**
     * Holds the batch SendThread has just taken from configBuffer; a new array is made for each
     * batch.
     */
    private byte[] mididate1;
    /**
     * Nibble-to-digit lookup used by parse2.
     */
    protected final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
    /**
     * FIFO of Wi-Fi setting bytes, filled by writeToPiano on caller threads and drained by
     * SendThread; both sides lock on the list itself when adding or removing.
     */
    private LinkedList<Byte> configBuffer = new LinkedList<Byte>();
    private SendThread sendThread = new SendThread();

    /**
     * Volatile because SendThread's run loop reads it on its own thread while open() and close()
     * write it.
     */
    private volatile boolean isOpen = false;
    private BleWrapper mBleWrapper;
    private WifiWrapper mWifiWrapper;
    private PianoConfigManager pianoConfigManager;

    public void setmBleWrapper(BleWrapper mBleWrapper) {
        this.mBleWrapper = mBleWrapper;
    }

    public void setmWifiWrapper(WifiWrapper mWifiWrapper) {
        this.mWifiWrapper = mWifiWrapper;
    }

    /*
     *@param: [b1 命令码, b2 发送的数据]
     *@description: 钢琴的配置，写到蓝牙
     */
    public void writeConfig(byte b1, byte b2) {
        // Two-byte setting frame, always 7 bytes. New piano: 01 f1 00 02 b1 b2 and a sum byte,
        // where 244 is the total of the four header bytes, so the last byte is the low 8 bits of
        // the sum of all earlier bytes; for 09 01 that is (9+244+1)%256 = 254, sent as 0xfe. Old
        // piano: f0 b1 b2 plus four zeros, or for 0xb0 the f0 is left out and a fifth zero keeps
        // the length at 7.
        ByteBuffer byteBuffer = ByteBuffer.allocate(100);

        boolean isNeedLast0 = false;//老钢琴发0xb0时末尾多补一个0
        if (GlobalUtils.isOldPiano && b1 == (byte) 0xb0)
        {
            isNeedLast0 = true;
        }
        byteBuffer.clear();

        if (!GlobalUtils.isOldPiano) {
            byteBuffer.put((byte) 0x1);
            byteBuffer.put((byte) 0xf1);
            byteBuffer.put((byte) 0x00);
            byteBuffer.put((byte) 0x02);
        }
        if (GlobalUtils.isOldPiano && b1 != (byte) 0xb0)//老钢琴非0xb0命令前加0xf0
        {
            byteBuffer.put((byte) 0xf0);
        }
        byteBuffer.put(b1);
        byteBuffer.put(b2);
        // Signed bytes can make the sum differ from the unsigned one (0xb0 is -80), but the cast
        // keeps only the low 8 bits, so the result is the same: for b0 78, -80+244+120 = 284,
        // 284%256 = 28, and the unsigned 176+244+120 = 540 also gives 28, sent as 0x1c.
        if (!GlobalUtils.isOldPiano)
            byteBuffer.put((byte) ((b1 + 244 + b2) % 256));
        else {
            if (isNeedLast0)
                byteBuffer.put((byte) 0x0);
            byteBuffer.put((byte) 0x0);
            byteBuffer.put((byte) 0x0);
            byteBuffer.put((byte) 0x0);
            byteBuffer.put((byte) 0x0);
        }
        byteBuffer.flip();
        byteBuffer.get(mididate7, 0, mididate7.length);

        if (mBleWrapper != null) {

            // 0xb0 frames, such as the one sendStop sends, take the stop write on BLE; on Wi-Fi
            // the flag is ignored and they are queued like any other frame.
            if (b1 == (byte) 0xb0) {
                writeToPiano(mididate7, true);
            } else {
                writeToPiano(mididate7, false);
            }

        } else {
            Log.e("error", "mBleWrapper or mCharacteristic null");
        }
    }

    /**
     * Read request, for digital pianos only: 01 f2 00 02 b1 b2 and the byte sum, whose header
     * total is 245; when isElePiano is false the call returns without sending.
     */
    public void readConfig(byte b1, byte b2) {
        if (!GlobalUtils.isElePiano)//如果是传统钢琴不需要管这个
        {
            return;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(100);
        byteBuffer.clear();
        byteBuffer.put((byte) 0x1);
        byteBuffer.put((byte) 0xf2);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x02);
        byteBuffer.put(b1);
        byteBuffer.put(b2);
        byteBuffer.put((byte) ((b1 + 245 + b2) % 256));
        byteBuffer.flip();
        byteBuffer.get(mididate7, 0, mididate7.length);

        if (mBleWrapper != null) {

            writeToPiano(mididate7, false);
        } else {
            Log.e("error", "mBleWrapper or mCharacteristic null");
        }
    }

    /**
     * Three-byte setting. New pianos get 01 f1 00 03 b1 b2 b3 and a sum byte (header total 245), 8
     * bytes into mididate8; old pianos get f0 b1 b2 b3 and three zeros, 7 bytes into mididate7.
     * There is no 0xb0 case here, so every frame takes the normal data write.
     */
    public void writeConfig(byte b1, byte b2, byte b3) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(100);
        byteBuffer.clear();
        if (!GlobalUtils.isOldPiano) {
            byteBuffer.put((byte) 0x1);
            byteBuffer.put((byte) 0xf1);
            byteBuffer.put((byte) 0x00);
            byteBuffer.put((byte) 0x03);
        } else
            byteBuffer.put((byte) 0xf0);
        byteBuffer.put(b1);
        byteBuffer.put(b2);
        byteBuffer.put(b3);
        if (!GlobalUtils.isOldPiano)
            byteBuffer.put((byte) ((b1 + 245 + b2 + b3) % 256));
        else {
            byteBuffer.put((byte) 0x0);
            byteBuffer.put((byte) 0x0);
            byteBuffer.put((byte) 0x0);
        }
        byteBuffer.flip();

        if (GlobalUtils.isOldPiano) {
            byteBuffer.get(mididate7, 0, mididate7.length);
            if (mBleWrapper != null) {

                writeToPiano(mididate7, false);
            } else {
                Log.e("error", "mBleWrapper or mCharacteristic null");
            }
        } else {
            byteBuffer.get(mididate8, 0, mididate8.length);
            if (mBleWrapper != null) {

                writeToPiano(mididate8, false);
            } else {
                Log.e("error", "mBleWrapper or mCharacteristic null");
            }
        }
    }

    /**
     * Digital pianos only: sends setting 0x0f with value 1 or 0, and the last byte is the same sum
     * writeConfig computes: 0x0f+244+1 = 260, giving 4 when on, and 259, giving 3 when off.
     */
    public void writeMidiOpen(boolean isOpenMidi) {
        if (!GlobalUtils.isElePiano)//如果是传统钢琴不需要管这个
        {
            return;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(7);
        byteBuffer.clear();
        byteBuffer.put((byte) 0x1);
        byteBuffer.put((byte) 0xf1);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x02);
        byteBuffer.put((byte) 0x0f);
        byteBuffer.put(isOpenMidi ? (byte) 0x1 : (byte) 0x0);
        byteBuffer.put((byte) (isOpenMidi ? 4 : 3));
        byteBuffer.flip();
        byteBuffer.get(mididate7, 0, mididate7.length);

        if (mBleWrapper != null) {

            writeToPiano(mididate7, false);
        } else {
            Log.e("error", "mBleWrapper or mCharacteristic null");
        }
    }

    /**
     * Asks the piano for its ID. Old pianos get f0 0f 03 and four zeros. Others get a 6-byte
     * frame, 01 f2 00 01, one data byte and its sum (header total 244): 0x0d+244 = 257, giving
     * 0x01 for digital pianos, and 0x03+244 = 247, giving 0xf7 otherwise.
     */
    public void writeConfigMsgReadId() {
        if (GlobalUtils.isOldPiano)//获取旧钢琴ID
        {
            ByteBuffer byteBuffer = ByteBuffer.allocate(100);
            byteBuffer.clear();
            byteBuffer.put((byte) 0xf0);
            byteBuffer.put((byte) 0x0f);
            byteBuffer.put((byte) 0x03);
            byteBuffer.put((byte) 0x00);
            byteBuffer.put((byte) 0x00);
            byteBuffer.put((byte) 0x00);
            byteBuffer.put((byte) 0x00);
            byteBuffer.flip();
            byteBuffer.get(mididate7, 0, mididate7.length);

            if (mBleWrapper != null) {

                writeToPiano(mididate7, false);
            } else {
                Log.e("error", "mBleWrapper or mCharacteristic null");
            }
        } else {
            ByteBuffer byteBuffer = ByteBuffer.allocate(100);
            byteBuffer.clear();
            byteBuffer.put((byte) 0x1);
            byteBuffer.put((byte) 0xf2);
            byteBuffer.put((byte) 0x00);
            byteBuffer.put((byte) 0x01);
            //数字钢琴与传统钢琴的读取命令不同
            byteBuffer.put(GlobalUtils.isElePiano ? (byte) 0xd : (byte) 0x03);
            byteBuffer.put(!GlobalUtils.isElePiano ? (byte) 0xf7 : (byte) 0x01);
            byteBuffer.flip();
            byteBuffer.get(mididate6, 0, mididate6.length);

            if (mBleWrapper != null) {

                writeToPiano(mididate6, false);
            } else {
                Log.e("error", "mBleWrapper or mCharacteristic null");
            }
        }
    }

    /**
     * On Wi-Fi a settings frame joins configBuffer, which SendThread hands to the
     * PianoConfigManager; on BLE it is written at once (stop frames through the stop path).
     */
    private void writeToPiano(byte[] frame, boolean stop) {
        // Wi-Fi is chosen whenever its flag is set, even if the BLE flag is also set. The frame is
        // copied byte by byte into the queue, so later reuse of the scratch arrays leaves queued
        // bytes unchanged; the queue is drained only while a SendThread started by open() is
        // looping.
        if (GlobalUtils.isConnetWifi) {
            synchronized (configBuffer) {
                for (byte b : frame) {
                    configBuffer.add(b);
                }
            }
            sendThread.startSend();
        } else if (stop) {
            mBleWrapper.writeStopToCharacteristic(frame);
        } else {
            mBleWrapper.writeDataToCharacteristic(frame);
        }
    }

    //发送midi数据，新钢琴按7字节分包并加包头
    public void sendBytes(final byte[] datas) {
        // Null or empty input returns without sending anything.
        if (datas == null) {
            return;
        }
        if (datas.length == 0) {
            return;
        }
        // Wi-Fi is checked first and receives the raw bytes without framing; with neither flag set
        // nothing is sent.
        if (GlobalUtils.isConnetWifi) {
            if (mWifiWrapper != null) {
                mWifiWrapper.sendForPlayMsgBuff(datas);
            }
        } else if (GlobalUtils.isConnetBle) {
            if (mBleWrapper != null) {
                // Old pianos get the array unchanged, with the write chosen by its first byte:
                // 0xb0 goes to the stop write, 0xf0 to the config write, and anything else is sent
                // as data.
                if (GlobalUtils.isOldPiano) {
                    if (datas[0] == (byte) 0xb0)
                        mBleWrapper.writeStopToCharacteristic(datas);
                    else if (datas[0] == (byte) 0xf0)
                        mBleWrapper.writeConfigToCharacteristic(datas);
                    else
                        mBleWrapper.writeDataToCharacteristic(datas);
                } else {
                    // New pianos: only whole 7-byte groups are framed, so 16 bytes give groups 0–6
                    // and 7–13 and the last 2 bytes are not sent.
                    IntStream i = IntStream.range(0, datas.length / 7);
                    List<byte[]> l = new ArrayList<>();
                    i.forEach(a -> {
                        byte[] bs = Arrays.copyOfRange(datas, a * 7, (a + 1) * 7);
                        l.add(bs);
                    });
                    l.forEach(a -> {
                        // Each group becomes its own 12-byte write: 01 f1 00 07, the seven bytes,
                        // then a 0 byte.
                        byte[] itemBytes = new byte[12];
                        if (a.length == 7) {
                            itemBytes[0] = (byte) 0x1;
                            itemBytes[1] = (byte) 0xf1;
                            itemBytes[2] = (byte) 0x00;
                            itemBytes[3] = (byte) 0x07;
                            itemBytes[4] = a[0];
                            itemBytes[5] = a[1];
                            itemBytes[6] = a[2];
                            itemBytes[7] = a[3];
                            itemBytes[8] = a[4];
                            itemBytes[9] = a[5];
                            itemBytes[10] = a[6];
                            itemBytes[11] = (byte) 0x0;
                        }
                        Log.e("LTZ", "播放器1：" + parse2(itemBytes));
                        mBleWrapper.writeDataToCharacteristic(itemBytes);
                    });
                }
            } else {
                Log.e("error", "mBleWrapper or mCharacteristic null");
            }
        }
    }

    /**
     * Three characters per byte minus the trailing space, so {0x01, 0xf1} fills 5 characters, "01
     * f1", before the fixed prefix is added; null or empty input returns an empty string with no
     * prefix.
     */
    public String parse2(byte[] bytes) {//转为空格分隔的十六进制字符串
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        char[] hexChars = new char[bytes.length * 3 - 1];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte such as 0xf1 (-15) into 241, so both nibble
            // lookups stay within 0–15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_ARRAY[v >>> 4];
            hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
            if (j != bytes.length - 1) {
                hexChars[j * 3 + 2] = ' ';
            }
        }
        return "钢琴返回：" + new String(hexChars);
    }

    /**
     * Wi-Fi receives the buffer itself. BLE copies bytes 0 to limit()-1 of the backing array,
     * starting at arrayOffset() and ignoring position, so the buffer must be array-backed (array()
     * throws otherwise) and hold its data from the start.
     */
    public void sendByteBuffer(ByteBuffer byteBuffer) {
        if (GlobalUtils.isConnetWifi) {
            if (mWifiWrapper != null) {
                mWifiWrapper.sendForPlayMsgBuff(byteBuffer);
            }
        } else if (GlobalUtils.isConnetBle) {
            if (mBleWrapper != null) {
                int lenght = byteBuffer.limit();
                byte[] mididate = new byte[lenght];
                for (int i = 0; i < lenght; i++) {
                    mididate[i] = byteBuffer.array()[byteBuffer.arrayOffset() + i];
                }
                mBleWrapper.writeDataToCharacteristic(mididate);
            } else {
                Log.e("error", "mBleWrapper or mCharacteristic null");
            }
        }
    }

    /**
     * Sends the stop pair 0xb0 0x78 through writeConfig on the instance MyPianoUtil returns; on
     * BLE that uses the stop write, and on old pianos the frame has no f0 prefix.
     */
    public void sendStop() {
        MyPianoUtil.getMyNetMidiDevice().writeConfig((byte) 0xb0, (byte) 0x78);
    }

    /**
     * Mode 0 sends setting 0x09 with value 1, and every other mode sends value 2.
     */
    public void setPlayModle(int modle) {
        if (modle == 0) {
            writeConfig((byte) 0x09, (byte) 0x01);
        } else {
            writeConfig((byte) 0x09, (byte) 0x02);
        }
    }

    public void open() throws MidiUnavailableException {
        if (sendThread.getState() != Thread.State.NEW) {
            sendThread = new SendThread();
        }
        sendThread.open();
        // A Thread can be started only once, so a started SendThread is replaced before reopening.
        isOpen = true;
        sendThread.start();
    }

    public void close() throws IOException {
        // Clears the send flag and wakes the waiting thread; it drains whatever is still queued
        // once, then run() returns.
        sendThread.close();
        isOpen = false;
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Copies the string's bytes in the platform default charset into a 100-byte buffer, so text
     * over 100 bytes throws BufferOverflowException, then hands the buffer on and pauses 30 ms.
     */
    private void wifiWhiteMsg(String msg) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(100);
        byteBuffer.clear();
        byteBuffer.put(msg.getBytes());
        byteBuffer.flip();
        if (mWifiWrapper != null) {
            pianoConfigManager.writeMsg(byteBuffer);
        }

        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by SendThread for Wi-Fi batches; it wraps exactly msg.length bytes, flipped for
     * reading, and needs pianoConfigManager set before the first Wi-Fi flush or the call throws
     * NullPointerException.
     */
    private void wifiWhiteMsg(byte[] msg) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(msg.length);
        byteBuffer.clear();
        byteBuffer.put(msg);
        byteBuffer.flip();
        if (mWifiWrapper != null) {
            pianoConfigManager.writeMsg(byteBuffer);
        }
    }

    public void setPianoConfigManager(PianoConfigManager pianoConfigManager) {
        this.pianoConfigManager = pianoConfigManager;
    }

    /**
     * Background drain for configBuffer: isOpenSend says the thread may keep looping, and
     * isRunning says a drain is pending or in progress; startSend and close notify on the thread
     * object to end its wait.
     */
    class SendThread extends Thread {
        private boolean isOpenSend = false;
        private boolean isRunning = false;

        /**
         * Called from writeToPiano on the caller's thread; while a drain is pending it returns
         * early, because the drain loop keeps going as long as the queue is non-empty.
         */
        private void startSend() {
            if (isRunning) {
                return;
            }
            isRunning = true;
            synchronized (this) {
                notifyAll();
            }
        }

        public void stopSend() {
            isRunning = false;
        }

        private void open() {
            isOpenSend = true;
        }

        private void close() {
            isOpenSend = false;
            synchronized (this) {
                notifyAll();
            }
        }

        byte b;

        @Override
        public void run() {
            super.run();
            // Repeats wait, drain, wait until close() clears isOpenSend or isOpen turns false.
            while (isOpen && isOpenSend) {
                synchronized (this) {
                    // It waits only while send is enabled and not running; after close it ends.
                    while (!isRunning && isOpenSend) {
                        try {
                            Log.e("MyNetMidiDevice", " waite ");
                            this.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                Log.e("MyNetMidiDevice", "id" + Thread.currentThread().getId());

                // Drains in batches: each pass takes the current size, removes that many bytes one
                // at a time under the lock and sends them as one message, so frames queued
                // together can go out as one write, such as two 7-byte settings as 14 bytes.
                while (configBuffer.size() > 0) {
                    int count = configBuffer.size();
                    mididate1 = new byte[count];
                    for (int i = 0; i < count; i++) {
                        if (configBuffer.size() == 0)
                            break;

                        synchronized (configBuffer) {
                            try {
                                b = (byte) configBuffer.removeFirst();
                            } catch (Exception ex) {
                                Log.e("error", "while  configBuffer.removeFirst();; error" + i + "size" + count + "configBuffer.size()" + configBuffer.size());
                            }
                        }
                        try {
                            mididate1[i] = b;
                        } catch (Exception ex) {
                            Log.e("error", "while  byteBuffer.put();; error");
                        }
                    }
                    // The transport is checked again for each batch; with neither flag set, the
                    // removed batch is not sent.
                    if (GlobalUtils.isConnetWifi) {
                        wifiWhiteMsg(mididate1);
                    } else if (GlobalUtils.isConnetBle) {
                        if (mBleWrapper != null && mididate1 != null) {
                            Log.e("mBleWrapper LTZSEND", "send" + MD5Util.byteArrayToHexString(mididate1));
                            mBleWrapper.writeDataToCharacteristic(mididate1);
                        } else {
                            Log.e("error", "mBleWrapper == null && mCharacteristic == null && mididate1 == null");
                        }
                    }
                }
                // isRunning is cleared only if the queue is still empty, so bytes added just after
                // the drain loop are taken on the next pass instead of waiting for another
                // startSend.
                if (configBuffer.size() <= 0) {
                    isRunning = false;
                }
            }
        }
    }
}
