package com.melveren.connect.wifi;

import com.melveren.connect.MyDevice;

import java.util.List;

/**
 * What WifiWrapper reports, always on the main thread.
 */
public interface WifiWrapperUiCallbacks {

    /** Every piano that has answered the current search so far. */
    void uiDeviceFound(List<MyDevice> devices);

    void uiDeviceConnected(String ip);

    /**
     * Also called after a failed connect, with the IP that was tried.
     */
    void uiDeviceDisconnected(String ip);

    /**
     * One call per frame, with the bytes as they were sent.
     */
    void uiSuccessfulWrite(byte[] bytes);

    /** What the piano sent, in whole 20-byte frames. */
    void uiReader(byte[] bytes);
}
