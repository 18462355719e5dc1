package com.melveren.connect;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * What BleWrapper and PianoBlutoochManager report: scan results, the link's states (from the BLE
 * library), the piano's notifications and the frames written to it. The library's bonding and
 * service events are of no use to the piano link and default to nothing.
 */
public interface BleWrapperUiCallbacks extends BleManagerCallbacks {

    /**
     * Called once per scan result.
     */
    void uiDeviceFound(MyDevice device);

    /**
     * The value the piano notified; never null.
     */
    void uiGotNotification(byte[] values);

    /**
     * The frame as it was written, one call per frame after all of its packets are sent.
     */
    void uiSuccessfulWrite(byte[] bytes);

    @Override
    default void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
    }

    @Override
    default void onBondingRequired(BluetoothDevice device) {
    }

    @Override
    default void onBonded(BluetoothDevice device) {
    }

    @Override
    default void onBondingFailed(BluetoothDevice device) {
    }

    @Override
    default void onDeviceNotSupported(BluetoothDevice device) {
    }
}
