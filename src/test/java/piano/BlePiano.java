// Stand-in for a BLE piano, through Robolectric's Bluetooth shadows: advertises, takes the GATT link, answers id and volume reads, records the frames written to it.
package piano;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melveren.connect.PianoBlutoochManager;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A new-style piano: it advertises its name and "ysej01" in its manufacturer data, serves the
 * piano service (answers notified, frames written), answers reads of its id (01 f2 00 01 03|0d sum)
 * with 01 f3 00 0c 03 + 11 id bytes + sum and of a register (01 f2 00 02 reg 00 sum) with
 * 01 f3 00 02 reg value sum, and keeps what settings frames set.
 */
public class BlePiano {
    /**
     * The standard Client Characteristic Configuration descriptor UUID; with it on the notify
     * characteristic, the app can switch notifications on by writing the descriptor.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final String name;
    public final BluetoothDevice device;
    /** Every frame written to the piano, in order. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    private final byte[] id;
    /**
     * One byte-wide value per register number, 0 to 255; a register that was never set reads 0,
     * except 0x0c, which the constructor sets to 2.
     */
    private final int[] registers = new int[256];
    private final BluetoothGattService service = new BluetoothGattService(PianoBlutoochManager.SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * Answers reach the app through this characteristic; frames arrive on the write
     * characteristic, which accepts writes both with and without response.
     */
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(PianoBlutoochManager.NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(PianoBlutoochManager.WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);

    /** id: the 11 bytes the piano reports as its id. Turns Bluetooth on and lets the app use it. */
    public BlePiano(Context context, String address, String name, byte[] id) {
        this.name = name;
        this.id = id;
        registers[0x0c] = 2;
        // Granted so Bluetooth calls that need these runtime permissions succeed in the test.
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        // Every GATT connection opened to this device goes through accept.
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Makes the next scan see the piano's advertisement. */
    public void advertise() {
        // Builds a raw advertisement of three AD structures. Each is a length byte, then a type
        // byte, then data, and the length counts the type byte. They are flags (type 0x01, value
        // 0x06), the complete local name (0x09), and manufacturer data (0xff) holding "ysej01"
        // followed by the id. With an 11-byte id, that last length is 6 + 11 + 1 = 18.
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        byte[] maker = "ysej01".getBytes(StandardCharsets.US_ASCII);
        adv.write(maker.length + id.length + 1);
        adv.write(0xff);
        adv.write(maker, 0, maker.length);
        adv.write(id, 0, id.length);
        // The result, with an RSSI of -60, is queued on the LE scanner's shadow so the next scan
        // reports it.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -60, System.nanoTime()));
    }

    /**
     * Makes the piano service discoverable, lets the notify characteristic notify, and wraps the
     * app's callback in a Link so writes are recorded and answered. The connection is reported
     * through a post to the main looper, after this setup, so the wrapper is in place before the
     * app sees the link as connected.
     */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Hands the app's GATT callback what the link does, and answers the frames written. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        /**
         * The value is cloned so the recorded frame stays as written even if the characteristic's
         * value changes later. The app's own write callback runs first, and any answer is posted
         * to the main looper, so it reaches the app after the write has been reported.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            written.add(frame);
            app.onCharacteristicWrite(g, characteristic, status);
            byte[] answer = answer(frame);
            if (answer != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    notify.setValue(answer);
                    app.onCharacteristicChanged(gatt, notify, answer);
                });
            }
        }
    }

    /**
     * Byte 1 is the command and byte 4 the register. A frame shorter than 6 bytes, or one not
     * starting with 0x01, gets no answer. Command 0xf1 with more than 6 bytes stores byte 5 in the
     * register and answers nothing.
     */
    private byte[] answer(byte[] f) {
        if (f.length < 6 || f[0] != 0x01) return null;
        int cmd = f[1] & 0xff;
        int register = f[4] & 0xff;
        if (cmd == 0xf1 && f.length > 6) {
            registers[register] = f[5] & 0xff;
        } else if (cmd == 0xf2 && (register == 0x03 || register == 0x0d)) {
            byte[] a = new byte[4 + 1 + id.length + 1];
            a[0] = 0x01;
            a[1] = (byte) 0xf3;
            a[3] = (byte) (1 + id.length);
            a[4] = 0x03;
            System.arraycopy(id, 0, a, 5, id.length);
            return withSum(a);
        } else if (cmd == 0xf2) {
            // Any other register answers its stored value. For example, reading 0x0c before any
            // write gives 01 f3 00 02 0c 02, and the sum 1 + 243 + 2 + 12 + 2 = 260 = 0x104 is
            // stored as 0x04.
            return withSum(new byte[]{0x01, (byte) 0xf3, 0x00, 0x02, (byte) register, (byte) registers[register], 0});
        }
        return null;
    }

    /**
     * Fills the last byte with the low 8 bits of the sum of all earlier bytes, each read unsigned;
     * the old value of the last byte is not counted.
     */
    private static byte[] withSum(byte[] a) {
        int sum = 0;
        for (int i = 0; i < a.length - 1; i++) sum += a[i] & 0xff;
        a[a.length - 1] = (byte) sum;
        return a;
    }
}
