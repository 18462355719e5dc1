/*
 * Forwards Wi-Fi device search, connect and disconnect to a MyPianoUtil and registers the callback
 * at construction. Each call does nothing when the util is null.
 */
package com.bravelix.pianoconnect.piano.connect;

import com.melveren.connect.MyDevice;
import com.bravelix.pianoconnect.piano.MyPianoUtil;
import com.bravelix.pianoconnect.piano.callback.HandDeviceCallBack;

public class WIfiDeviceUtils {
    private MyPianoUtil mMyPianoService;
    public WIfiDeviceUtils(MyPianoUtil utils, HandDeviceCallBack callBack) {
        mMyPianoService = utils;
        if(mMyPianoService!=null) {
            mMyPianoService.setWifiCallback(callBack);
        }
    }


    public void searchDevices(){
        if(mMyPianoService!=null){
            mMyPianoService.searchWifiDevices();
        }
    }

    public void connDevice(MyDevice device) {
        if(mMyPianoService!=null) {
            mMyPianoService.connectWifi(device);
        }
    }
    public void disconnDevice(){
        if(mMyPianoService!=null) {
            // Disconnecting closes the Bluetooth link through the static MyPianoUtil method as
            // well as the Wi-Fi link.
            MyPianoUtil.disconnectBle();
            mMyPianoService.disconnectWifi();
        }
    }

}
