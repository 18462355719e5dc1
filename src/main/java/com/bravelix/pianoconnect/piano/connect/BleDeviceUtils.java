/*
 * Forwards BLE scan, connect and disconnect requests to one MyPianoUtil instance, and does nothing
 * when that instance is null. The constructor registers the HandDeviceCallBack through
 * setBleCallback, but only when both arguments are non-null.
 */
package com.bravelix.pianoconnect.piano.connect;

import com.melveren.connect.MyDevice;
import com.bravelix.pianoconnect.piano.MyPianoUtil;
import com.bravelix.pianoconnect.piano.callback.HandDeviceCallBack;

public class BleDeviceUtils {

    private final MyPianoUtil mMyPianoService;

    public BleDeviceUtils(MyPianoUtil myPianoService, HandDeviceCallBack deviceCallBack) {
        mMyPianoService = myPianoService;

        if (mMyPianoService != null && deviceCallBack != null) {
            mMyPianoService.setBleCallback(deviceCallBack);
        }
    }

    /*
     *@description: 扫描蓝牙钢琴
     */
    public void searchDevices() {
        if (mMyPianoService != null) {
            mMyPianoService.searchBleDevices();
        }
    }

    //连接蓝牙
    public void connDevice(MyDevice device) {
        if (mMyPianoService != null) {
            mMyPianoService.connectBle(device);
        }
    }

    //断开蓝牙和WiFi
    public void disconnDevice() {
        if (mMyPianoService != null) {
            // The BLE disconnect is a static call and the Wi-Fi disconnect goes through the
            // instance, so every call requests both, whichever transport is in use.
            MyPianoUtil.disconnectBle();
            mMyPianoService.disconnectWifi();
        }
    }
}
