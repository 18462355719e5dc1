/*
 * Runs the BLE and Wi-Fi piano link dialogs against simulated pianos and the backend's device
 * whitelist. Link state lives in the static GlobalUtils flags and in Hawk keys. So setUp clears
 * the flags and grants the Bluetooth permissions, and tearDown disconnects both links and stops
 * the Wi-Fi piano, so no link carries into the next test. The row helpers lay out the device list
 * and read a row's text, returning null until the row is bound so waitFor can poll. later advances
 * the main looper's clock so that steps the dialogs post with a delay get to run.
 */
package com.brinenix.hf.cet.activity.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelix.pianoconnect.piano.MyPianoUtil;
import com.bravelix.pianoconnect.piano.connect.GlobalUtils;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.TestApp;
import com.melveren.connect.wifi.WifiWrapper;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import piano.BlePiano;
import piano.WifiPiano;
import server.BackendServer;

/** The piano link dialogs against the BLE and Wi-Fi piano stand-ins and the device whitelist. */
@RunWith(RobolectricTestRunner.class)
public class PianoDialogsTest {
    /**
     * Both BLE pianos in these tests advertise these same identity bytes; only their address and
     * name differ.
     */
    private static final byte[] ID = {0, 0x44, 0x47, 0x30, 0x31, 0x20, 0x21, 0x03, 0x15, 0x00, 0x07};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by wifiDialog, so tearDown stops a Wi-Fi piano only in the tests that started one.
     */
    private WifiPiano wifiPiano;

    @Before
    public void setUp() {
        // The chained assignment clears all four static link flags left by an earlier test.
        GlobalUtils.isConnetWifi = GlobalUtils.isConnetBle = GlobalUtils.isOldPiano = GlobalUtils.isElePiano = false;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void tearDown() throws Exception {
        // Running in @After means the links are dropped even when an assertion failed partway
        // through.
        MyPianoUtil.disconnectBle();
        MyPianoUtil.getInstance(app).disconnectWifi();
        if (wifiPiano != null) wifiPiano.stop();
    }

    private static View row(Activity a, int position) {
        RecyclerView rv = a.findViewById(R.id.rv_device);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1500);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(Activity a, int position, int id) {
        View row = row(a, position);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void later(int seconds) {
        // idleFor moves the paused main looper's clock forward and runs every runnable that falls
        // due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private WifiConnectDialogActivity wifiDialog(Intent intent) throws Exception {
        wifiPiano = new WifiPiano("WIFI-PIANO", "DG:01");
        // start(0) lets the piano pick a free port. The port and the loopback address are set
        // before the dialog is built, so its LAN search finds this piano.
        WifiWrapper.port = wifiPiano.start(0);
        WifiWrapper.searchAddress = "127.0.0.1";
        return Robolectric.buildActivity(WifiConnectDialogActivity.class, intent).setup().get();
    }

    @Test
    public void bleDialogLinksAListedPianoRemembersItAndDisconnects() {
        TestApp.backend();
        new BlePiano(app, "00:11:22:33:44:01", "Piano_A1B2C3", ID).advertise();
        BleConnectDialogActivity dialog = Robolectric.buildActivity(BleConnectDialogActivity.class).setup().get();
        // The advertised name appears as the first row once the scan has found the piano.
        assertTrue(TestApp.waitFor(() -> "Piano_A1B2C3".equals(text(dialog, 0, R.id.name))));
        row(dialog, 0).performClick();
        later(2);
        assertTrue(TestApp.waitFor(() -> "已连接".equals(text(dialog, 0, R.id.lianjie)) && GlobalUtils.isConnetBle));
        // After linking, the piano's name is remembered in Hawk under "CONECTBLUEDEVICENAME".
        assertEquals("Piano_A1B2C3", Hawk.get("CONECTBLUEDEVICENAME"));

        // closed and opened again: the remembered piano's row shows its name
        dialog.finish();
        BleConnectDialogActivity again = Robolectric.buildActivity(BleConnectDialogActivity.class).setup().get();
        assertTrue(TestApp.waitFor(() -> "Piano_A1B2C3".equals(text(again, 0, R.id.name)) && "已连接".equals(text(again, 0, R.id.lianjie))));

        again.findViewById(R.id.tv_disconnect).performClick();
        assertTrue(again.isFinishing());
        // Disconnecting finishes the dialog and sets the remembered name to "" rather than
        // removing the key.
        assertEquals("", Hawk.get("CONECTBLUEDEVICENAME"));
        assertTrue(TestApp.waitFor(() -> !GlobalUtils.isConnetBle));
    }

    @Test
    public void bleDialogRefusesAPianoOffTheWhitelistUntilItIsAdded() {
        BackendServer server = TestApp.backend();
        new BlePiano(app, "00:11:22:33:44:02", "Piano_999999", ID).advertise();
        BleConnectDialogActivity dialog = Robolectric.buildActivity(BleConnectDialogActivity.class).setup().get();
        assertTrue(TestApp.waitFor(() -> "Piano_999999".equals(text(dialog, 0, R.id.name))));
        row(dialog, 0).performClick();
        later(2);
        // For a name not on the whitelist, the tap ends in a "not supported" toast, no link and no
        // remembered name.
        assertTrue(TestApp.waitFor(() -> "不支持此设备，请联系管理员".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(TestApp.waitFor(() -> !GlobalUtils.isConnetBle));
        assertEquals("", Hawk.get("CONECTBLUEDEVICENAME"));

        // Once the backend lists the name and two seconds pass, the row goes back to "点击连接" and
        // the same tap now links.
        server.addDevice("Piano_999999");
        later(2);
        assertTrue(TestApp.waitFor(() -> "点击连接".equals(text(dialog, 0, R.id.lianjie))));
        row(dialog, 0).performClick();
        later(2);
        assertTrue(TestApp.waitFor(() -> "已连接".equals(text(dialog, 0, R.id.lianjie)) && GlobalUtils.isConnetBle));
    }

    @Test
    public void wifiButtonOpensTheLanSearchWhichReadsTheSerialAndLinks() throws Exception {
        BleConnectDialogActivity ble = Robolectric.buildActivity(BleConnectDialogActivity.class).setup().get();
        ble.findViewById(R.id.tv_wifi).performClick();
        // The Wi-Fi button closes the BLE dialog, and the Intent it started is used to build the
        // Wi-Fi dialog.
        assertTrue(ble.isFinishing());
        WifiConnectDialogActivity dialog = wifiDialog(shadowOf(ble).getNextStartedActivity());
        // The row name is "Piano_" plus the serial "DG:01" that the Wi-Fi piano reports, not the
        // name it was given.
        assertTrue(TestApp.waitFor(() -> "Piano_DG:01".equals(text(dialog, 0, R.id.name))));
        row(dialog, 0).performClick();
        assertTrue(TestApp.waitFor(() -> "已连接".equals(text(dialog, 0, R.id.lianjie)) && GlobalUtils.isConnetWifi));
        // The linked piano's address is kept in Hawk under "WIFI_IP".
        assertEquals("127.0.0.1", Hawk.get("WIFI_IP"));
    }

    @Test
    public void wifiSearchRelinksThePianoOfTheLastLinkByItself() throws Exception {
        // left by a link in an earlier run of the app
        Hawk.put("WIFI_IP", "127.0.0.1");
        WifiConnectDialogActivity dialog = wifiDialog(new Intent(app, WifiConnectDialogActivity.class)
                .putExtra("isNotFromBleConnect", false));
        assertTrue(TestApp.waitFor(() -> GlobalUtils.isConnetWifi && "已连接".equals(text(dialog, 0, R.id.lianjie))));
        // A non-empty received list shows the app sent data to the piano over the new link.
        assertTrue(wifiPiano.received.size() > 0);
    }
}
