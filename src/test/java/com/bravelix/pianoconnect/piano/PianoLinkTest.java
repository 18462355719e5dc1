/*
 * Drives MyPianoUtil end to end under Robolectric. A WifiPiano on the loopback address is found by
 * the UDP search, linked over TCP and checked frame by frame in both directions. A BlePiano is
 * scanned, connected and queried. Results come in through HandDeviceCallBack, RTCMidiSendCallBack
 * and EventBus into lists. waitFor polls those lists and idles the main looper each round, which
 * is where the links post their callbacks. GlobalUtils flags are static, so setUp clears them, and
 * tests set them around the calls they affect.
 */
package com.bravelix.pianoconnect.piano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.bravelix.pianoconnect.piano.callback.HandDeviceCallBack;
import com.bravelix.pianoconnect.piano.callback.RTCMidiSendCallBack;
import com.bravelix.pianoconnect.piano.connect.GlobalUtils;
import com.bravelix.pianoconnect.piano.midi.PlayMidiHelp;
import com.melveren.connect.MyDevice;
import com.melveren.connect.wifi.WifiWrapper;
import com.orhanobut.hawk.Hawk;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import piano.BlePiano;
import piano.WifiPiano;

import static org.robolectric.Shadows.shadowOf;

/** The piano links as MyPianoUtil drives them, against the Wi-Fi and BLE piano stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class PianoLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These lists are filled by callbacks and read by waitFor; copy-on-write lists can be read
     * while another thread adds to them.
     */
    private final List<MyDevice> found = new CopyOnWriteArrayList<>();
    private final List<MyDevice> connected = new CopyOnWriteArrayList<>();
    private final List<byte[]> fromPiano = new CopyOnWriteArrayList<>();
    private final List<BusEvent> answers = new CopyOnWriteArrayList<>();
    private MyPianoUtil util;
    private WifiPiano wifiPiano;

    private final HandDeviceCallBack devices = new HandDeviceCallBack() {
        @Override
        public void seachedDevice(List<MyDevice> deviceList) {
            found.clear();
            found.addAll(deviceList);
        }

        @Override
        public void seachDone() {
        }

        @Override
        public void connectDevice(MyDevice device) {
            connected.add(device);
        }

        @Override
        public void disConnectDevice(MyDevice device) {
        }
    };

    @Before
    public void setUp() {
        Hawk.init(app).build();
        // The static flags survive from one test to the next. All four start false, so each test
        // sets the frame format it needs itself.
        GlobalUtils.isConnetWifi = GlobalUtils.isConnetBle = GlobalUtils.isOldPiano = GlobalUtils.isElePiano = false;
        util = MyPianoUtil.getInstance(app);
        util.setMidirecivercallback(new RTCMidiSendCallBack() {
            @Override
            public void connectDevice(int type) {
            }

            @Override
            public void disConnectDevice(int type) {
            }

            @Override
            public void SendAMidi(byte[] mididate) {
                fromPiano.add(mididate);
            }
        });
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        MyPianoUtil.disconnectBle();
        util.disconnectWifi();
        if (wifiPiano != null) wifiPiano.stop();
        // the links report their end from other threads: let it land in this test
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    @Subscribe
    public void onAnswer(BusEvent event) {
        answers.add(event);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds. Each round first runs whatever is queued
        // on the main looper, then checks again.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // A condition still false after the last round fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    private static byte[] hex(String s) {
        String[] parts = s.split(" ");
        byte[] b = new byte[parts.length];
        // Each space-separated field is read as base 16 and cast to byte, so "fc" (252) becomes
        // -4, which has the same bits the piano sees.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    private void linkWifiPiano() throws Exception {
        wifiPiano = new WifiPiano("WIFI-PIANO", "DG:01");
        // start(0) returns the port the piano listens on. WifiWrapper reads its static port and
        // searchAddress at each send and connect, so setting them here aims both the search and
        // the link at this piano.
        WifiWrapper.port = wifiPiano.start(0);
        WifiWrapper.searchAddress = "127.0.0.1";
        util.setWifiCallback(devices);
        util.searchWifiDevices();
        waitFor(() -> !found.isEmpty());
        assertEquals("WIFI-PIANO", found.get(0).getName());
        // The answer comes from loopback, so the device's ip is the datagram's sender address.
        assertEquals("127.0.0.1", found.get(0).getIp());
        util.connectWifi(found.get(0));
        waitFor(() -> !connected.isEmpty() && GlobalUtils.isConnetWifi);
    }

    @Test
    public void wifiPianoIsFoundLinkedSetUpAndPlayedBothWays() throws Exception {
        linkWifiPiano();
        // on connect the piano is put in piano mode, then at gain 100 in stereo
        waitFor(() -> wifiPiano.received.size() >= 2);
        // Worked checksum: 01+f1+00+02+07+01 = 0xfc. In the next frame the sum is 0x15c, and only
        // its low byte 5c is sent.
        assertArrayEquals(hex("01 f1 00 02 07 01 fc"), wifiPiano.received.get(0));
        assertArrayEquals(hex("01 f1 00 03 02 64 01 5c"), wifiPiano.received.get(1));

        // Over Wi-Fi a note goes out unwrapped, as the same seven bytes.
        MyPianoUtil.sendDatatoPiano(hex("90 3c 64 00 00 00 00"));
        waitFor(() -> wifiPiano.received.size() >= 3);
        assertArrayEquals(hex("90 3c 64 00 00 00 00"), wifiPiano.received.get(2));

        wifiPiano.play(0x90, 0x40, 0x50);
        waitFor(() -> !fromPiano.isEmpty());
        // Only the first four bytes are compared: the status, key and velocity the piano played,
        // then 00.
        assertArrayEquals(hex("90 40 50 00"), Arrays.copyOf(fromPiano.get(0), 4));
    }

    @Test
    public void settingsFramesForOldAndNewPianos() throws Exception {
        linkWifiPiano();
        waitFor(() -> wifiPiano.received.size() >= 2);
        wifiPiano.received.clear();
        MyPianoUtil.getMyNetMidiDevice().setPlayModle(0);
        MyPianoUtil.getMyNetMidiDevice().sendStop();
        // isElePiano is true only for the readConfig call. isOldPiano is true from setPlayModle(1)
        // on, and the last three frames below are in the f0 form.
        GlobalUtils.isElePiano = true;
        MyPianoUtil.getMyNetMidiDevice().readConfig((byte) 12, (byte) 0);
        GlobalUtils.isElePiano = false;
        GlobalUtils.isOldPiano = true;
        MyPianoUtil.getMyNetMidiDevice().setPlayModle(1);
        MyPianoUtil.setLiduGain("");
        MyPianoUtil.getMyNetMidiDevice().sendStop();
        waitFor(() -> wifiPiano.received.size() >= 6);
        // new: 01 f1 00 n, data, sum of all bytes before it; old: f0, data, zeros; stop b0 78 is a plain MIDI message
        assertArrayEquals(hex("01 f1 00 02 09 01 fe"), wifiPiano.received.get(0));
        // Checksum: 01+f1+00+02+b0+78 = 0x21c, so the low byte is 1c. For the f2 frame,
        // 01+f2+00+02+0c+00 = 0x101 gives 01.
        assertArrayEquals(hex("01 f1 00 02 b0 78 1c"), wifiPiano.received.get(1));
        assertArrayEquals(hex("01 f2 00 02 0c 00 01"), wifiPiano.received.get(2));
        // In the old form the data follows f0 and is padded with zeros to seven bytes. Play mode 0
        // gave 09 01 above, and mode 1 gives 09 02 here.
        assertArrayEquals(hex("f0 09 02 00 00 00 00"), wifiPiano.received.get(3));
        assertArrayEquals(hex("f0 02 64 01 00 00 00"), wifiPiano.received.get(4));
        assertArrayEquals(hex("b0 78 00 00 00 00 00"), wifiPiano.received.get(5));
    }

    @Test
    public void midiPieceIsNormalisedAndPlayedOnThePiano() throws Exception {
        linkWifiPiano();
        waitFor(() -> wifiPiano.received.size() >= 2);
        // a downloaded piece: two middle notes (velocity 40 and 60) and a high one (50)
        File dir = app.getExternalFilesDir("midi");
        // Written under the app's midi folder with the file name the URL below ends in.
        PianoMidiTest.midiFile(new File(dir, "piece.mid"),
                new int[]{0, 60, 40, 120}, new int[]{120, 62, 60, 120}, new int[]{240, 84, 50, 120});
        PlayMidiHelp help = PlayMidiHelp.getInstance(app);
        help.setMidiPath("https://piano.test/midi/piece.mid");
        help.setYidiaoId(2);
        help.play();
        // Any note-on passes (f[0] & 0xf0) == 0x90, whatever its channel. Setup frames starting 01
        // and note-offs starting 80 do not.
        waitFor(() -> wifiPiano.received.stream().filter(f -> (f[0] & 0xf0) == 0x90).count() >= 3);
        List<byte[]> notes = new ArrayList<>();
        for (byte[] f : wifiPiano.received) if ((f[0] & 0xf0) == 0x90) notes.add(f);
        // middle notes spread from 70 to 100 (range 20, gain 1.5), the lone high note to 120; moved up 2
        assertArrayEquals(hex("90 3e 46 00 00 00 00"), notes.get(0));
        assertArrayEquals(hex("90 40 64 00 00 00 00"), notes.get(1));
        assertArrayEquals(hex("90 56 78 00 00 00 00"), notes.get(2));
        help.reSetCacheData();
    }

    @Test
    public void blePianoIsScannedConnectedAndAnswers() throws Exception {
        byte[] id = hex("00 44 47 30 31 20 21 03 15 00 07");
        BlePiano piano = new BlePiano(app, "00:11:22:33:44:55", "YSEJ Piano", id);
        piano.advertise();
        util.setBleCallback(devices);
        util.searchBleDevices();
        waitFor(() -> !found.isEmpty());
        assertEquals("YSEJ Piano", found.get(0).getName());
        assertTrue(found.get(0).getParseData().contains("79 73 65 6a 30 31"));

        util.connectBle(found.get(0));
        // Moves the main looper's clock four seconds forward at once, so delayed main-thread work
        // after connecting runs without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> GlobalUtils.isConnetBle && !connected.isEmpty());
        // two seconds after connecting the app reads the piano's id
        waitFor(() -> !answers.isEmpty());
        assertEquals("getId", answers.get(0).getMsg());
        // The answer is the id's eleven bytes in hex followed by one more byte, compared in lower
        // case.
        assertEquals("0044473031202103150007" + "4f", ((String) answers.get(0).getData()).toLowerCase());

        GlobalUtils.isElePiano = true;
        MyPianoUtil.getMyNetMidiDevice().readConfig((byte) 12, (byte) 0);
        waitFor(() -> answers.size() >= 2);
        assertEquals("getVol", answers.get(1).getMsg());
        // With isElePiano set, readConfig(12, 0) comes back over BLE as a getVol event whose data
        // is 2.
        assertEquals(2, answers.get(1).getData());

        MyPianoUtil.sendDatatoPiano(hex("90 3c 64 00 00 00 00"));
        // Over BLE the seven note bytes become a twelve-byte frame: 01 f1 00 07, the data, then a
        // trailing 00. The wait looks for any 12-byte write, then the exact frame is checked.
        waitFor(() -> piano.written.stream().anyMatch(f -> f.length == 12));
        assertTrue(piano.written.stream().anyMatch(f -> Arrays.equals(f, hex("01 f1 00 07 90 3c 64 00 00 00 00 00"))));
    }
}
