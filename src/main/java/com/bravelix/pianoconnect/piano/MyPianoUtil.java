/*
 * Connects the app to a piano over Wi-Fi or BLE and forwards MIDI and configuration bytes between
 * the piano and the rest of the app. One shared instance, created through getInstance, registers
 * callbacks on a static WifiWrapper and a static BleWrapper and hands both wrappers to a static
 * MyNetMidiDevice, which carries all config writes. Connection state is kept in GlobalUtils flags
 * and saved to Hawk storage. Connecting on one transport first drops the other, and onDeviceReady
 * also drops BLE if Wi-Fi is already up. Incoming data is passed to the RTCMidiSendCallBack, and
 * parsed ID and volume replies are posted on EventBus.
 */
package com.bravelix.pianoconnect.piano;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.orhanobut.hawk.Hawk;
import com.melveren.connect.BleWrapper;
import com.melveren.connect.BleWrapperUiCallbacks;
import com.melveren.connect.MyDevice;
import com.melveren.connect.wifi.WifiWrapper;
import com.melveren.connect.wifi.WifiWrapperUiCallbacks;
import com.melveren.savemidi.MidiMain;
import com.bravelix.pianoconnect.piano.callback.HandDeviceCallBack;
import com.bravelix.pianoconnect.piano.callback.RTCMidiSendCallBack;
import com.bravelix.pianoconnect.piano.connect.GlobalUtils;
import com.bravelix.pianoconnect.piano.connect.MyNetMidiDevice;
import com.bravelix.pianoconnect.piano.connect.PianoConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class MyPianoUtil {
    /**
     * Device chosen last by connectBle, connectWifi or uiDeviceConnected; it is passed to the
     * listeners' connect and disconnect calls, so it can be null before any connect.
     */
    private MyDevice mDevice;
    public static WifiWrapper pianoConnector=new WifiWrapper();
    public static BleWrapper mBleWrapper;
    private static MyPianoUtil instance = null;
    private RTCMidiSendCallBack midirecivercallback;
    private HandDeviceCallBack bleCallback,wifiCallback;
    /**
     * Last gain sent by setLiduGain or setLidu2, kept in the range 1 to 120.
     */
    private static int lidu=-1;
    private PianoConfigManager pianoConfigManager=new PianoConfigManager();
    private static MyNetMidiDevice myNetMidiDevice = new MyNetMidiDevice();
    Context  context;
    private Handler mHandler =new Handler();
    /**
     * Scan results keyed by address, used to skip repeated reports of the same device; mBlueList
     * keeps them in found order for the listener.
     */
    private Map<String, MyDevice> mBlueMap = new HashMap<>();
    private List<MyDevice> mBlueList = new ArrayList<>();
    public MyPianoUtil(Context context){
        this.context=context;
        // Wi-Fi UI callbacks are registered only when no Wi-Fi link is up yet, so an existing
        // connection keeps its current callbacks.
        if(!GlobalUtils.isConnetWifi){
            pianoConnector.setUiCallbacks(wifiWrapperUiCallbacks);
        }
        // The BLE wrapper is static, so it is built and initialized only once even if this
        // constructor runs again.
        if(mBleWrapper==null){
            mBleWrapper = new BleWrapper(context, bleWrapperUiCallbacks);
            mBleWrapper.initialize();
        }
        try {
            // The shared MIDI device is closed and then reopened so each construction starts from
            // a fresh open; any exception is printed and construction goes on.
            myNetMidiDevice.close();
            myNetMidiDevice.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        myNetMidiDevice.setmWifiWrapper(pianoConnector);
        myNetMidiDevice.setmBleWrapper(mBleWrapper);
        pianoConfigManager.setPianoConnector(pianoConnector);
        myNetMidiDevice.setPianoConfigManager(pianoConfigManager);
    }

    /**
     * Only the first caller's Context is stored; later calls get the same instance whatever
     * Context they pass.
     */
    public static MyPianoUtil getInstance(Context context) {
        if (instance == null){
            synchronized(MyPianoUtil.class){
                if(instance==null){
                    instance = new MyPianoUtil(context);
                }
            }
        }
        return instance;
    }

    public boolean isBleEnable(){
        if (mBleWrapper !=null){
            return  mBleWrapper.isBtEnabled();
        }
        return false;
    }

    /**
     * 设置力度增益：电钢琴按 "0"、"-40" 及其他值写入对应增益档位，
     * 其他钢琴写入 100+s（限制在 1~120 之间）
     */
    public static void setLiduGain(String s){
        // Electric pianos take a gain level instead of a velocity offset: "0" gives 15, "-40"
        // gives 8 and any other value gives 3, written as command 0x0c 0x20. On this branch s must
        // be non-null.
        if(GlobalUtils.isElePiano){
            int gain=3;
            if(s.equals("0")){
                gain=15;
            }else if(s.equals("-40")){
                gain=8;
            }
            myNetMidiDevice.writeConfig((byte) 0x0c, (byte) 0x20, (byte) gain);
           return;
        }
        // Other pianos get 100 plus the offset, clamped to 1..120. For example "-20" gives 80,
        // "30" gives 130 and is cut to 120, and "-150" gives -50 and is raised to 1. Empty or null
        // gives 100, and a non-numeric value makes parseInt throw.
        if (TextUtils.isEmpty(s)) {
            lidu=100;
        }else{
            lidu=100+Integer.parseInt(s);
        }
        if(lidu>120){
            lidu=120;
        }else if(lidu<1){
            lidu=1;
        }
        int stereo = 0;
        // Stereo is 0 only when the device runs below Android 8.0 and no Wi-Fi link is up; in
        // every other case it is 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !GlobalUtils.isConnetWifi) {// 兼容Android8.0之前的系统
            stereo = 0;
        } else {
            stereo = 1;
        }
        myNetMidiDevice.writeConfig((byte)2, (byte)lidu, (byte)stereo);
    }

    /**
     * Used after each connect: it sends the same mode command as setPianoMode and then resets the
     * gain to 100, with stereo chosen by the same rule as setLiduGain.
     */
    public static void setLidu2(){
        lidu=100;
        int stereo = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !GlobalUtils.isConnetWifi) {// 兼容Android8.0之前的系统
            stereo = 0;
        } else {
            stereo = 1;
        }
        myNetMidiDevice.writeConfig((byte)0x07, (byte)0x01);
        myNetMidiDevice.writeConfig((byte)0x02, (byte)lidu, (byte)stereo);
    }

    public void setMidirecivercallback(RTCMidiSendCallBack midirecivercallback) {
        this.midirecivercallback = midirecivercallback;
    }

    /**
     * Type 0 means the default mode command; any other value is sent as the argument of command
     * 0x1d.
     */
    public static void setPianoType(int pianoType){
        if(pianoType==0){
            setPianoMode();
        }else{
            myNetMidiDevice.writeConfig((byte)0x1d,(byte)pianoType);
        }

    }

    public static void setPianoMode(){
        myNetMidiDevice.writeConfig((byte) 0x07, (byte) 0x01);
    }
    //发送包体数据
    public static void  sendDatatoPiano(byte[] midiPack){
        Log.e("LTZ", MD5Util.byteArrayToHexString(midiPack));
        myNetMidiDevice.sendBytes(midiPack);
    }
    public static MyNetMidiDevice getMyNetMidiDevice(){
        return myNetMidiDevice;
    }

    /** 设置特征的通知开关  **/
    public  void setNotify(boolean state) {
        // Notifications are toggled only on a live BLE link; otherwise the call does nothing.
        if (mBleWrapper == null)
            return;
        if (mBleWrapper.isConnected()) {
            mBleWrapper.setNotificationForCharacteristic(state);
        }
    }
    /**
     * Builds upper-case, two-digit hex per byte, so {0x01, 0xF3} becomes "01F3". The upper case
     * matters because uiGotNotification matches these strings against upper-case prefixes.
     */
    public static String bytesToHexString(byte[] src){
        String stringBuilder = "";
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() == 1) {
                hv = "0" + hv;
            }
            stringBuilder=stringBuilder+hv.toUpperCase();
        }
        return stringBuilder;
    }
    /**
     * Uses find, so the match is tied to the start of the text only when the regex begins with
     * "^"; the pattern is compiled again on every call.
     */
    public static boolean startsWithRegex(String text,String regex) {
        Pattern pattern= Pattern.compile(regex);
        Matcher matcher=pattern.matcher(text);
        return matcher.find();
    }

    private WifiWrapperUiCallbacks wifiWrapperUiCallbacks = new WifiWrapperUiCallbacks() {
        @Override
        public void uiDeviceFound(List<MyDevice> myDevices) {
            Log.d("jumper","WifiWrapper:"+myDevices.toString());
            // Auto-reconnects to the IP saved by an earlier connection, but only while no Wi-Fi
            // link is up; the listener still gets the full list afterwards.
            for (MyDevice myDevice:myDevices){
                if(myDevice.getIp().equals(Hawk.get("WIFI_IP"))&&!GlobalUtils.isConnetWifi){
                        connectWifi(myDevice);
                }
            }
            if(wifiCallback!=null){
                wifiCallback.seachedDevice(myDevices);
            }
        }

        @Override
        public void uiDeviceConnected(String piano) {
            // Saves the piano's address under both keys so that uiDeviceFound can reconnect to it
            // later. The listener gets mDevice, which is created from this address only if no
            // device was chosen before.
            GlobalUtils.isConnetWifi =true;
            Hawk.put("CONNECTWIFIDEVICE",piano);
            Hawk.put("WIFI_IP",piano);
            if (wifiCallback != null) {
                if(mDevice==null){
                    mDevice=new MyDevice();
                    mDevice.setIp(piano);
                }
                wifiCallback.connectDevice(mDevice);
            }
            if (midirecivercallback != null) {
                // Transport code 2 marks Wi-Fi here and 1 marks BLE in the BLE callbacks.
                midirecivercallback.connectDevice(2);
            }

            setLidu2();
        }

        @Override
        public void uiDeviceDisconnected(String disconnetTpye) {
            GlobalUtils.isConnetWifi =false;
            Hawk.put("CONNECTWIFIDEVICE","");
            Hawk.put("WIFI_IP","");
            if (wifiCallback != null) {
                wifiCallback.disConnectDevice(mDevice);
            }
            if (midirecivercallback != null)
                midirecivercallback.disConnectDevice(2);
        }

        @Override
        public void uiSuccessfulWrite(byte[] bytes) {
            Log.e("Vltz" , "Wifi指令 "+MD5Util.byteArrayToHexString(bytes));
        }

        @Override
        public void uiReader(byte[] bytes) {
            // Receiving data proves the link is up, so the flag is set and the chosen device's IP
            // is saved even if uiDeviceConnected was not called.
            if(!GlobalUtils.isConnetWifi){
                GlobalUtils.isConnetWifi =true;
                if(mDevice!=null){
                    Hawk.put("CONNECTWIFIDEVICE",mDevice.getIp());
                    Hawk.put("WIFI_IP",mDevice.getIp());
                }
            }
            if (bytes != null) {
                // Reads the reply in 20-byte frames; integer division drops a trailing partial
                // frame, so 45 bytes give frames at offsets 0 and 20 and the last 5 bytes are
                // ignored.
                for(int i=0;i<bytes.length/20;i++){
                    byte[] sendMsg=MidiMain.subBytes(bytes,20*i,20);
                    Log.e("LTZ333","WIFI返回 "+MD5Util.byteArrayToHexString(bytes));
                    // Only frames whose first two bytes are 0x88 0x88 carry MIDI; from these, the
                    // 8 bytes starting at offset 12 are forwarded.
                    if (MD5Util.byteArrayToHexString(sendMsg).substring(0,4).equals("8888")) {
                        if(midirecivercallback!=null){
                            midirecivercallback.SendAMidi(MidiMain.subBytes(sendMsg,12,8));
                        }
                    }

                }
            }

        }
    };

    private BleWrapperUiCallbacks bleWrapperUiCallbacks = new BleWrapperUiCallbacks() {
        @Override
        public void uiDeviceFound(MyDevice myBlueDevice) {
            Log.e("jumper","BleWrapper:"+myBlueDevice.getAddress());
            // A repeat address is skipped only while the list is non-empty; otherwise the device
            // is added and the listener gets the whole list again.
            if (mBlueMap.containsKey(myBlueDevice.getAddress())&&mBlueList.size()>0) {
                return;
            }
            mBlueMap.put(myBlueDevice.getAddress(), myBlueDevice);
            mBlueList.add(myBlueDevice);
            if(bleCallback!=null){
                bleCallback.seachedDevice(mBlueList);
            }
        }

        @Override
        public void onDeviceConnected(BluetoothDevice myDevice) {
            if (bleCallback != null) {
                // Reports mDevice, which is the device set by connectBle, not the BluetoothDevice
                // passed in.
                bleCallback.connectDevice(mDevice);
            }
            if (midirecivercallback != null) {
                midirecivercallback.connectDevice(1);
            }
            //延迟2秒后读取设备ID
            mHandler.postDelayed(()->myNetMidiDevice.writeConfigMsgReadId(),2
                    * 1000);
            // The name prefix "Piano_" marks an old piano. The gain reset then follows, the same
            // as for Wi-Fi.
            GlobalUtils.isConnetBle =true;
            // getName() may return null here, so it is checked before use. onDeviceReady guards
            // against this case too.
            String connectedName=myDevice.getName();
            GlobalUtils.isOldPiano=connectedName!=null&&connectedName.startsWith("Piano_");
            setLidu2();
        }

        @Override
        public void onDeviceConnecting(BluetoothDevice myDevice) {

        }
        @Override
        public void onDeviceDisconnected(BluetoothDevice myDevice) {
            if (midirecivercallback != null) {
                midirecivercallback.disConnectDevice(1);
            }
            // Posted as sticky, so subscribers that register after the disconnect still receive
            // it.
            EventBus.getDefault().postSticky("CONNECTED_CHANGE");
            GlobalUtils.isConnetBle =false;
        }

        @Override
        public void onDeviceReady(BluetoothDevice myDevice) {
            // Wi-Fi wins: if it is already connected, the new BLE link is dropped at once.
            if(GlobalUtils.isConnetWifi){
                disconnectBle();
                return;
            }
            GlobalUtils.isConnetBle =true;
            // On Android 12 and later, without BLUETOOTH_CONNECT the method stops here, after the
            // BLE flag is set but before the name is read and saved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return;
            String connetDeviceName=myDevice.getName()==null?"":myDevice.getName();
            GlobalUtils.isOldPiano=connetDeviceName.startsWith("Piano_");
            Hawk.put("CONECTBLUEDEVICENAME", connetDeviceName);
            Hawk.put("CONECTBLUEDEVICEADDRES", myDevice.getAddress());
            // After 1.5 seconds MIDI is opened on the piano and listeners are told the connection
            // changed; this post is not sticky, unlike the disconnect event.
            mHandler.postDelayed(()-> {
                myNetMidiDevice.writeMidiOpen(true);
                EventBus.getDefault().post("CONNECTED_CHANGE");
            },1500);
        }

        @Override
        public void onError(BluetoothDevice myDevice, String message, int errorCode) {
            Log.e("vLtz", "蓝牙使用异常：" + message + " code:" + errorCode);
        }

        @Override
        public void onLinkLossOccurred(BluetoothDevice myDevice) {

        }

        @Override
        public void uiGotNotification(byte[] values) {
            String sVal = bytesToHexString(values);
            Log.e("jumper",sVal);
            if (midirecivercallback != null)
                midirecivercallback.SendAMidi(values);
            Log.e("jumper",sVal);
            // An ID reply keeps everything after its first 5 bytes (10 hex characters) as the ID
            // string.
            if(sVal.startsWith("01F3000C03")){
                Log.e("jumper","01F3000C03");
                String str2=sVal.substring(10);
                EventBus.getDefault().post(new BusEvent("getId",str2));
            }
            // Volume replies are 01 F3 00, any one byte, then 0C. Splitting on the anchored
            // pattern leaves the rest in str[1], whose first byte is the volume, so "01F300050C3A"
            // gives 0x3A = 58. A reply with nothing after the prefix splits to fewer than two
            // parts and is skipped.
            if(startsWithRegex(sVal,"^01F300[0-9A-Fa-f]{2}0C")){
                String[] str= sVal.split("^01F300[0-9A-Fa-f]{2}0C");
                if(str.length>1){
                    int i=Integer.parseInt(str[1].substring(0,2),16);
                    EventBus.getDefault().post(new BusEvent("getVol",i));
                }

            }
        }

        @Override
        public void uiSuccessfulWrite(byte[] bytes) {
            Log.e("Vltz" , "钢琴指令 "+MD5Util.byteArrayToHexString(bytes));
        }

        @Override
        public void onDeviceDisconnecting(BluetoothDevice myDevice) {

        }
    };

    /**
     * Does nothing unless the BLE flag is set and the wrapper reports a live link.
     */
    public static void disconnectBle() {
        if (!GlobalUtils.isConnetBle)
            return;
        if (mBleWrapper == null)
            return;
        if (mBleWrapper.isConnected()) {
            mBleWrapper.diconnect();
        } else {
            Log.e("servce ", "is disconnected");
        }
    }
    public void searchBleDevices() {
        // Clears the previous results so a new scan reports devices again from empty.
        mBlueMap.clear();
        mBlueList.clear();
        if(mBleWrapper==null)return;
        mBleWrapper.startScanning();
        addScanningTimeout();
    }
    public void connectBle(MyDevice myDevice) {
        if (myDevice == null)
            return;
        // Scanning stops and the listener is told the search is over before the connect starts,
        // and any Wi-Fi link is dropped so only one transport is active.
        stopScanBLE();
        if(bleCallback!=null){
            bleCallback.seachDone();
        }
        if(GlobalUtils.isConnetWifi){
            disconnectWifi();
        }
        //如果已连接的设备与要连接的设备地址相同则直接返回
        if (mBleWrapper.isConnected()) {
            if (mDevice != null)
                if (mDevice.getAddress().equals(myDevice.getAddress())) {
                    if (bleCallback != null) {
                        bleCallback.connectDevice(mDevice);
                    }
                    return;
                }
        }
        // From here on mDevice is the new target, and any other live BLE link is dropped first.
        mDevice = myDevice;
        if (mBleWrapper.isConnected()){
            disconnectBle();
        }
        try {
            // Blocks the calling thread for 400 ms between the disconnect and the new connect.
            Thread.sleep(400);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String address = myDevice.getAddress();
        if (mBleWrapper == null) {
            Log.e("mBleWrapper.initialize", "error");
            return;
        }
        try {
            // Exceptions from connect are caught here and do not reach the caller.
            mBleWrapper.connect(address);
        } catch (Exception ex) {

        }
    }

    /**
     * Scan timeout: it stops scanning and tells the BLE listener the search is done.
     */
    Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (mBleWrapper == null)
                return;
            stopScanBLE();
            if(bleCallback!=null){
                bleCallback.seachDone();
            }
        }
    };

    private void addScanningTimeout() {
        // Clears any timeout still pending so repeated searches do not stack timers; the delay
        // comes from the wrapper.
        mHandler.removeCallbacks(timeout);
        mHandler.postDelayed(timeout, mBleWrapper.getdeltime());
    }

    public void stopScanBLE() {
        mBleWrapper.stopScanning();
    }
    public void setBleCallback(HandDeviceCallBack bleCallback) {
        this.bleCallback = bleCallback;
    }

    public void disconnectWifi(){
        // Drops the link and clears the flag and the saved IP. A registered Wi-Fi listener is
        // told of the disconnect.
        if(!GlobalUtils.isConnetWifi)return;
        pianoConnector.disWifiConnect();
        Hawk.put("WIFI_IP","");
        Hawk.put("CONNECTWIFIDEVICE","");
        GlobalUtils.isConnetWifi =false;
        if(wifiCallback!=null){
            wifiCallback.disConnectDevice(mDevice);
        }
    }
    public void setWifiCallback(HandDeviceCallBack wifiCallback) {
        this.wifiCallback = wifiCallback;
    }
    public void searchWifiDevices(){
        // The search is started, then the caller's thread waits 200 ms before the search command
        // is sent.
        pianoConnector.startSearchPiano();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        pianoConnector.sendSearchCmd();
    }
    public void connectWifi(MyDevice myDevice){
        if (GlobalUtils.isConnetBle)
            disconnectBle();
        mDevice=myDevice;
        pianoConnector.disWifiConnect();
        String ip =mDevice.getIp();
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        if (!ip.equals("0.0.0.0")) {
            pianoConnector.reConnectPiano(ip);
        }
    }

}
