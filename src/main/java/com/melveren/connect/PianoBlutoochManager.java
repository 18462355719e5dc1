/*
 * Drives a Nordic BleManager link to the piano. After service discovery the GATT callback looks up
 * the piano service and keeps its notify and write characteristics. initialize routes
 * notifications to uiGotNotification and enables them, and onServicesInvalidated drops both
 * references. The three public write methods share write, which drops a frame while unconnected
 * and otherwise queues it, reporting uiSuccessfulWrite once the library completes the request.
 * uiCallbacks casts the library's callbacks, so the object given to the manager has to be a
 * BleWrapperUiCallbacks.
 */
package com.melveren.connect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;

/**
 * The GATT link to a BLE piano. The piano's service has one characteristic that notifies its
 * answers and one that takes the frames written to it: MIDI without response (the stream must
 * keep pace), settings and stop frames with response (they must arrive).
 */
public class PianoBlutoochManager extends BleManager {
    /**
     * All three UUIDs are 16-bit ids written in the Bluetooth base UUID form.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * Null until the service check finds them and again after the services are invalidated; write
     * and enableNotify test for that.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    public PianoBlutoochManager(Context context) {
        super(context);
    }

    private BleWrapperUiCallbacks uiCallbacks() {
        return (BleWrapperUiCallbacks) callbacks;
    }

    public void WriteMidiMsg(byte[] data) {
        write(data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    public void WritePianoControl(byte[] data) {
        write(data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void WriteStopControl(byte[] data) {
        write(data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void write(byte[] data, int writeType) {
        if (!isConnected() || mWriteCharacteristic == null) {
            Log.e("PianoBlutoochManager", "not connected, frame dropped");
            return;
        }
        // The copy lets the caller reuse its buffer while the request waits in the queue, and it
        // makes the frame reported to uiSuccessfulWrite the exact bytes that were sent.
        final byte[] frame = data.clone();
        // split() lets the library cut a frame longer than one packet into MTU-sized chunks; done
        // fires once, after the whole frame has gone.
        writeCharacteristic(mWriteCharacteristic, frame, writeType).split()
                .done(device -> {
                    // No report is made when no callbacks object is set.
                    if (callbacks != null) uiCallbacks().uiSuccessfulWrite(frame);
                })
                .enqueue();
    }

    public void enableNotify(boolean enabled) {
        // Does nothing while unconnected or before the characteristic is known; initialize already
        // turns notifications on, so this is for toggling them later.
        if (!isConnected() || mNotifyCharacteristic == null) return;
        if (enabled) {
            enableNotifications(mNotifyCharacteristic).enqueue();
        } else {
            disableNotifications(mNotifyCharacteristic).enqueue();
        }
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new PianoGattCallback();
    }

    private class PianoGattCallback extends BleManagerGattCallback {
        @Override
        protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                mNotifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
                mWriteCharacteristic = service.getCharacteristic(WRITE_UUID);
            }
            // Both characteristics must exist; if either is missing, false makes the library treat
            // the device as unsupported.
            return mNotifyCharacteristic != null && mWriteCharacteristic != null;
        }

        @Override
        protected void initialize() {
            // The handler is set before notifications are enabled, so one arriving right after the
            // enable still reaches the callbacks.
            setNotificationCallback(mNotifyCharacteristic).with((device, data) -> {
                // Notifications without a value are skipped.
                if (callbacks != null && data.getValue() != null) uiCallbacks().uiGotNotification(data.getValue());
            });
            enableNotifications(mNotifyCharacteristic).enqueue();
        }

        @Override
        protected void onServicesInvalidated() {
            // Clearing both makes later writes and notify toggles drop out until a new connection
            // finds the service again.
            mNotifyCharacteristic = null;
            mWriteCharacteristic = null;
        }
    }
}
