package com.melveren.connect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * One piano in a device list: a BLE piano (type 1, with its address; from the scan also rssi and
 * advertisement data) or a Wi-Fi piano found on the LAN (type 0, with its IP). An entry is BLE
 * unless it has an IP.
 */
public class MyDevice {
    private String name;
    private String address;
    private String ip;
    private int rssi;
    /**
     * Empty for entries not built from a scan.
     */
    private String parseData = "";
    private boolean connect;
    /**
     * Public field with no accessor, apart from connect.
     */
    public boolean connecting;

    public MyDevice() {
    }

    @SuppressLint("MissingPermission")
    public MyDevice(BluetoothDevice device, int rssi, String name, String parseData) {
        this.name = name;
        this.address = device.getAddress();
        // Entries made with the no-argument constructor keep rssi 0.
        this.rssi = rssi;
        this.parseData = parseData;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getRssi() {
        return rssi;
    }

    public int getType() {
        // The type follows only the IP: setting one turns an entry into a Wi-Fi piano, and
        // clearing it turns the entry back into BLE.
        return ip == null ? 1 : 0;
    }

    public String getParseData() {
        return parseData;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    @Override
    public String toString() {
        return "MyDevice{name=" + name + ", address=" + address + ", ip=" + ip + ", rssi=" + rssi
                + ", type=" + getType() + ", connect=" + connect + "}";
    }
}
