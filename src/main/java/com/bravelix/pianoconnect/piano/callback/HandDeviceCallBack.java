/*
 * Callback contract for device discovery and connection: a list of found MyDevice entries, a
 * scan-done signal, and per-device connect and disconnect events.
 */
package com.bravelix.pianoconnect.piano.callback;

import com.melveren.connect.MyDevice;

import java.util.List;

public interface HandDeviceCallBack {

    /*********  扫描设备 *************/
    void seachedDevice(List<MyDevice> deviceList);

    void seachDone();

    /*********  连接设备 *************/
    void connectDevice(MyDevice device);

    void disConnectDevice(MyDevice device);
}
