/*
 * Scans for nearby Bluetooth LE pianos, reports them to a UI callback, and connects, disconnects
 * and writes data through a PianoBlutoochManager. If the adapter is off, startScanning turns it on
 * and registers a receiver that restarts scanning once the adapter reports STATE_ON. Starting
 * scans is throttled to five per 30 seconds; extra requests are re-posted to a Handler. Matching
 * devices from scan results and the currently connected device go into an address-to-device map,
 * which connect uses to turn an address back into a device. initialize must run before any scan
 * call, because it creates the scanner, filters and callback.
 */
package com.melveren.connect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

@SuppressLint("MissingPermission")
public class BleWrapper {
    /**
     * Public and static, so shared by every instance; within this class it is only cleared, in
     * close.
     */
    public static boolean mConnected = false;
    private PianoBlutoochManager mBlueManager = null;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Eight seconds, in milliseconds; it is the base value of deltime whenever a scan actually
     * starts.
     */
    private static final long SCANNING_TIMEOUT = 8 * 1000;
    private Context mContext;
    BleWrapperUiCallbacks muiCallbacks;
    /**
     * Start times of up to the last five scans, oldest at the head, used by startScanning to
     * enforce the limit of five scans per 30 seconds.
     */
    private ConcurrentLinkedQueue<Long> scantimelist = new ConcurrentLinkedQueue<Long>();
    /**
     * Wait in milliseconds that callers read through getdeltime: 15000 while Bluetooth is being
     * turned on, SCANNING_TIMEOUT after a scan starts, and longer when a scan is throttled.
     */
    private long deltime = 0;
    public long getdeltime(){
        return deltime;
    }

    public void setisUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    /**
     * Only read by writeDataToCharacteristic.
     */
    private boolean isUpdate = false;
    /**
     * Created without a Looper argument, so it runs on the looper of the thread that builds the
     * wrapper. Message 1 is a delayed rescan from startScanning; message 2 is a delayed connect
     * posted by connect.
     */
    private Handler myHandler=new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if(msg.what==1)
                startScanning();
            else if(msg.what==2){
                // The address comes from the "bleaddress" bundle entry set in connect and must
                // already be a key in list.
                mBlueManager.connect(list.get(msg.getData().getString("bleaddress"))).enqueue();
            }
        };
    };
    /**
     * Keyed by MAC address and filled by onScanResult and by the connected-device branch of
     * startScanning; connect only works for addresses stored here.
     */
    HashMap<String,BluetoothDevice> list=new HashMap();
    /**
     * The same callback object receives both GATT events from the manager and UI events from this
     * wrapper.
     */
    public BleWrapper(Context c, BleWrapperUiCallbacks callback) {
        mContext = c;
        mBlueManager = new PianoBlutoochManager(c);
        mBlueManager.setGattCallbacks(callback);
        muiCallbacks = callback;
    }

    public Context getmContext() {
        return mContext;
    }

    List<ScanFilter> filters;
    ScanSettings settings;
    BluetoothLeScannerCompat scanner;
    /**
     * An empty ScanFilter matches every advertisement, so all device filtering happens in
     * MyScanCallback.onScanResult. Low-latency mode trades battery for faster discovery.
     */
    public boolean initialize() {
        mCallback = new MyScanCallback();
         settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
         filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().build());
        scanner = BluetoothLeScannerCompat.getScanner();
        return true;
    }

    public boolean isConnected(){
        return mBlueManager.isConnected();
    }

    /**
     * Also stores the adapter in mBluetoothAdapter, which startScanning reads straight after
     * calling this method.
     */
    public boolean isBtEnabled() {
        final BluetoothManager bluetoothManager = getBluetoothManager();
        if (bluetoothManager == null)
            return false;

        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }

        return mBluetoothAdapter.isEnabled();
    }


    private BluetoothManager getBluetoothManager() {
        if (mBluetoothManager == null)
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return mBluetoothManager;
    }

    MyScanCallback mCallback;

    private boolean isregister = false;

    /**
     * The isregister flag keeps the receiver from being registered twice and lets
     * UnRegisterReceiver skip when nothing is registered.
     */
    public void initBroadCaster() {
        if (!isregister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(findBleReceiver, intentFilter);
            isregister = true;
        }
    }

    public void UnRegisterReceiver() {
        if (isregister) {
            mContext.unregisterReceiver(findBleReceiver);
            isregister = false;
        }
    }

    /**
     * One-shot: on STATE_ON it unregisters itself before scanning, so a later adapter toggle does
     * not restart scanning unless startScanning registers it again.
     */
    private BroadcastReceiver findBleReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON://蓝牙打开时
                        UnRegisterReceiver();
                        startScanning();
                        break;
                }
            }
        }
    };


    public void startScanning() {
        if (!isBtEnabled()) {
            // Reached only when Bluetooth is off or there is no adapter. The scan is not started
            // here; it resumes from findBleReceiver once the adapter turns on.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {

                deltime = 15000;
                if (mBluetoothAdapter != null)
                    mBluetoothAdapter.enable();
                initBroadCaster();
            }
            return;
        }

        // Drops a queued retry so that at most one delayed rescan is pending.
        if(myHandler.hasMessages(1))
            myHandler.removeMessages(1);
        // at most 5 scans within 30 seconds; otherwise retry later
        if(scantimelist.size()==5){
            // Age of the oldest of the last five scans. For example, if it started 10000 ms ago,
            // temp is 10000, deltime becomes 8000 + 2 + 10000 = 18002, and a rescan is posted
            // 10000 ms later.
            long temp=System.currentTimeMillis()-scantimelist.peek();
            if(temp<=30*1000)
            {
                deltime = SCANNING_TIMEOUT + 2 + temp;
                // Even when throttled, the connected device is still reported so the UI can show
                // it.
                if (mBlueManager.isConnected()) {
                    BluetoothDevice device = mBlueManager.getBluetoothDevice();
                    MyDevice myDevice = new MyDevice();

                    myDevice.setConnect(true);
                    myDevice.setName(device.getName());
                    myDevice.setAddress(device.getAddress());
                    list.put(device.getAddress(),device);
                    Log.e("ltz","已连接："+myDevice.getAddress()+" name:"+device.getName());
                    muiCallbacks.uiDeviceFound(myDevice);
                }
                myHandler.sendEmptyMessageDelayed(1,temp);
                return;
            }
        }
        deltime = SCANNING_TIMEOUT;
        try {
            scanner.startScan(filters, settings, mCallback);
        } catch (IllegalArgumentException e) {
            stopScanning();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                scanner.startScan(filters, settings, mCallback);
            } catch (Exception ex) {

            }
        }


        // Keeps the window at five entries: drop the oldest before adding this start time.
        if(scantimelist.size()==5){
            scantimelist.poll();
        }
        scantimelist.add(System.currentTimeMillis());
        // The current connection is reported as a found device with its connect flag set, and it
        // is added to list so connect can find it by address.
        if (mBlueManager.isConnected()) {
            BluetoothDevice device = mBlueManager.getBluetoothDevice();
            MyDevice myDevice = new MyDevice();

            myDevice.setConnect(true);
            myDevice.setName(device.getName());
            myDevice.setAddress(device.getAddress());
            list.put(device.getAddress(),device);
            Log.e("ltz","已连接："+myDevice.getAddress()+" name:"+device.getName());
            muiCallbacks.uiDeviceFound(myDevice);
        }
    }

    /**
     * Skipped when Bluetooth is off.
     */
    public void stopScanning() {
        if (isBtEnabled())
            scanner.stopScan(mCallback);
    }


    /**
     * Receives scan results from the scanner started in startScanning.
     */
    class MyScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            String address = result.getDevice().getAddress();
            String name = result.getScanRecord().getDeviceName();
            String parseData=parse2(result.getScanRecord().getBytes());
            Log.e("vLtz", "扫描中：" + address + " parseData:"+parseData);
            // Devices with no advertised name are ignored, even if their record matches.
            if (address == null || name == null)
                return;
            name = name.trim();
            // A device matches if its trimmed name starts with "Piano_" or its hex-formatted scan
            // record contains either fixed byte sequence.
            if (name.startsWith("Piano_") || parseData.contains("79 73 65 6a 30 31")||parseData.contains("78 79 66 30 30 31")) {
                Log.e("vLtz", "扫描中：" + address + " name:" + name);
                list.put(address,result.getDevice());
                muiCallbacks.uiDeviceFound(new MyDevice(result.getDevice(), result.getRssi(), name,parseData));
            }
        }

        protected final char[] HEX_ARRAY="0123456789abcdef".toCharArray();
        /**
         * Formats bytes as lowercase two-digit hex separated by single spaces, with the "parse2："
         * label in front, so onScanResult can match byte sequences as substrings. For example,
         * {0x1A, 0xFF} gives "parse2：1a ff". Null or empty input returns "".
         */
        public String parse2(final byte[] data) {
            if (data == null || data.length == 0)
                return "";

            // n bytes need 2n hex digits plus n-1 separators, which is 3n-1 characters; the last
            // byte gets no trailing space.
            final char[] out = new char[data.length * 3 -1];
            for (int j = 0; j < data.length; j++) {
                int v = data[j] & 0xFF;
                out[j * 3] = HEX_ARRAY[v >>> 4];
                out[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
                if (j!=data.length-1)
                    out[j * 3 + 2] = ' ';
            }
            return "parse2："+new String(out);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.e("vLtz", "扫描结束");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e("vLtz", "扫描出错");
        }
    }


    /**
     * Stops scanning first. If the same address is already connected, it returns; if another
     * device is connected, it disconnects and posts the new connect 1500 ms later. With no
     * connection, it waits 300 ms on the calling thread, then connects. The address must be a key
     * in list.
     */
    public void connect(String address) {
        stopScanning();
        if(mBlueManager.isConnected())
        {
            if(address.equals(mBlueManager.getBluetoothDevice().getAddress()))
                return;
            mBlueManager.disconnect().enqueue();
            // Replaces any earlier pending connect, so only the most recently requested address is
            // connected.
            myHandler.removeMessages(2);
            Message message=new Message();
            message.what=2;
            Bundle bundle=new Bundle();
            bundle.putString("bleaddress",address);
            message.setData(bundle);
            myHandler.sendMessageDelayed(message,1500);
        }else{
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mBlueManager.connect(list.get(address)).enqueue();
        }
    }

    public void diconnect() {
        mBlueManager.disconnect().enqueue();

    }


    /**
     * synchronized, so writes from different threads reach the manager one at a time.
     */
    public synchronized void writeDataToCharacteristic(byte[] data) {
        if(isUpdate)
        {
            mBlueManager.WriteMidiMsg(data);
        }else{
            mBlueManager.WriteMidiMsg(data);
        }
    }

    public synchronized void writeConfigToCharacteristic(byte[] data) {
        mBlueManager.WritePianoControl(data);
    }

    public synchronized void writeStopToCharacteristic(byte[] data) {
        mBlueManager.WriteStopControl(data);
    }


    // start/stop listening to notifications
    public void setNotificationForCharacteristic(boolean enabled) {
        mBlueManager.enableNotify(enabled);
    }


    /**
     * Clears the shared static mConnected flag after closing the manager.
     */
    public void close() {
        mBlueManager.disconnect();
        mBlueManager.close();
        mConnected = false;
    }

}
