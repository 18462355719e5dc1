/*
 * Connection-type constants BLE=1 and WIFI=2, plus callbacks for connect, disconnect and outgoing
 * played MIDI bytes.
 */
package com.bravelix.pianoconnect.piano.callback;

public interface RTCMidiSendCallBack {
    //连接类型
    int BLE=1;
    int WIFI=2;

    public void connectDevice(int type);
    public void disConnectDevice(int type);
    //SendAMidi回调发送的是播放的midi数据
    public void SendAMidi(byte[] mididate);

}
