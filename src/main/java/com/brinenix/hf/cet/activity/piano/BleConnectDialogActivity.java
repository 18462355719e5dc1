/*
 * Runs a dialog-style screen that scans for Bluetooth piano devices, lists them, connects the one
 * the user taps and checks each connection with the server's getDevice call. onCreate builds the
 * list and calls searchBlue, which checks permissions or location, shows any saved device first
 * and starts the scan; results come back through the seachedDevice and seachDone callbacks. A tap
 * goes to connectBlue, which either connects at once or first sends the server a device ID parsed
 * from the advertisement data. After connecting, connectDevice and the "getId" bus event verify
 * the device and undo the connection if the server rejects it. The device list, the per-device
 * connect and connecting flags, currentDevice, mDevice and the saved Hawk name and address keys
 * are shared by these paths, with MyHandler running connection timeouts (message 0) and list
 * refreshes (message 1).
 */
package com.brinenix.hf.cet.activity.piano;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.event.FinishBleDialogEvent;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.file.GsonBaseBean1;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.UserApi;
import com.luck.picture.lib.utils.ToastUtils;
import com.orhanobut.hawk.Hawk;
import com.melveren.connect.MyDevice;
import com.bravelix.pianoconnect.adapter.BlueListAdapter;
import com.bravelix.pianoconnect.piano.BusEvent;
import com.bravelix.pianoconnect.piano.DialogUtils;
import com.bravelix.pianoconnect.piano.MyPianoUtil;
import com.bravelix.pianoconnect.piano.callback.HandDeviceCallBack;
import com.bravelix.pianoconnect.piano.connect.BleDeviceUtils;
import com.bravelix.pianoconnect.piano.connect.GlobalUtils;
import com.bravelix.pianoconnect.piano.connect.PermissionChecker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 连接蓝牙设备
 */
public class BleConnectDialogActivity extends BaseActivity implements View.OnClickListener, HandDeviceCallBack {
    private BleDeviceUtils bleDeviceUtils;
    private BlueListAdapter mBlueListAdapter;
    private Context mContext;
    private RecyclerView lv_device;
    private TextView tv_searching;
    /**
     * Backs the adapter built in initUi, so every change here must be followed by
     * notifyDataSetChanged before the list shows it.
     */
    private final List<MyDevice> myDevices = new ArrayList<>();
    private View ll_nopiano;
    LinearLayout llBottomBar;

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that creates the
     * activity, so its messages run there.
     */
    private final MyHandler handler = new MyHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it already holds false while the base class's onCreate
        // runs.
        needFoucseFocuse = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_dialog_connect);
        llBottomBar = findViewById(R.id.ll_bottom_bar);
        mContext = this;
        // Passes this activity in as the callback, so scan results and connection events come back
        // to seachedDevice, seachDone and connectDevice below.
        bleDeviceUtils = new BleDeviceUtils(MyPianoUtil.getInstance(getApplicationContext()), this);
        initUi();
        PermissionChecker permissionChecker = new PermissionChecker(this);
        permissionChecker.checkPermission();
    }


    /**
     * 打开系统的GPS搜索设置界面
     */
    private void jumptoOpenGPS() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    private void initUi() {
        lv_device = findViewById(R.id.rv_device);
        tv_searching = findViewById(R.id.tv_searching);
        ll_nopiano = findViewById(R.id.ll_nopiano);
        View tv_serarch = findViewById(R.id.tv_serarch);
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.tv_sure).setOnClickListener(this);
        findViewById(R.id.tv_disconnect).setOnClickListener(this);
        findViewById(R.id.tv_wifi).setOnClickListener(this);


        tv_serarch.setOnClickListener(this);
        lv_device.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mBlueListAdapter = new BlueListAdapter(mContext, myDevices, R.layout.item_bluelist2);
        mBlueListAdapter.setDialog(true);
        lv_device.setAdapter(mBlueListAdapter);
        mBlueListAdapter.setOnItemClickListener(position -> {
            // Guards against a stale position, because the list can be cleared and refilled by a
            // scan between drawing and clicking; a tap on a device already marked connected does
            // nothing.
            if (myDevices.size() <= position) return;
            if (!myDevices.get(position).isConnect()) {
                connectBlue(position);
            }
        });
        searchBlue();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_serarch) {
            searchBlue();
        } else if (id == R.id.tv_disconnect) {
            // Clears the saved name and address before disconnecting, so the next searchBlue no
            // longer shows that device as connected.
            Hawk.put("CONECTBLUEDEVICENAME", "");
            Hawk.put("CONECTBLUEDEVICEADDRES", "");
            disConnect();
            finish();
        } else if (id == R.id.tv_wifi) {
            // Opens the Wi-Fi dialog with isNotFromBleConnect set to false and closes this one, so
            // only one of the two stays on the back stack.
            startActivity(new Intent(mContext, WifiConnectDialogActivity.class).putExtra("isNotFromBleConnect", false));
            finish();
        } else if (id == R.id.iv_close || id == R.id.tv_sure) {
            finish();
        }
    }


    /**
     * 判断GPS是否打开
     *
     * @return true， 打开
     */
    public boolean isLocationEnabled() {
        try {
            // LOCATION_MODE is read from the secure settings; if the setting is missing, location
            // is treated as off.
            int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断是否缺少某项权限
     */
    public static boolean lacksPermission(Context mContexts, String Permission) {
        //PackageManager.PERMISSION_DENIED未获得授权,PackageManager.PERMISSION_GRANTED授权
        int Permission_callable = ContextCompat.checkSelfPermission(mContexts, Permission);
        // Returns true only for PERMISSION_DENIED, so any other result counts as granted.
        boolean result = Permission_callable == PackageManager.PERMISSION_DENIED;
        return result;
    }

    /**
     * 搜索蓝牙设备
     */
    private void searchBlue() {
        // Hides the list at once, so on an early return below it stays hidden with no scan
        // started.
        lv_device.setVisibility(View.INVISIBLE);
        // On API 31 and later, scanning needs the Bluetooth connect and scan permissions instead
        // of location; if either is missing the method returns without a message.
        if (Build.VERSION.SDK_INT >= 31) {
            // 缺少蓝牙权限时不搜索
            if (lacksPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT)
                    || lacksPermission(mContext, Manifest.permission.BLUETOOTH_SCAN)) {
                return;
            }
        } else {
            // 主动开启检验系统的GPS搜索设置
            if (!isLocationEnabled()) {
                // Unlike the permission branch below, this branch does not return, so the
                // permission check and the scan still run while the dialog is shown; confirming
                // opens the location settings and closes this screen.
                DialogUtils configDialog = new DialogUtils(mContext);
                configDialog.setCallBack(new DialogUtils.Callback() {
                    @Override
                    public void confim() {
                        jumptoOpenGPS();
                        finish();
                    }

                    @Override
                    public void cancle() {

                    }
                });
                configDialog.showDialog(BleConnectDialogActivity.this, getString(R.string.no_power_search_ble1));
            }

            // On older systems a missing fine or coarse location permission stops the search;
            // confirming opens this app's details page in settings, in a new task, and closes this
            // screen.
            if (lacksPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    lacksPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                DialogUtils configDialog = new DialogUtils(mContext);
                configDialog.setCallBack(new DialogUtils.Callback() {
                    @Override
                    public void confim() {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void cancle() {
                    }
                });
                configDialog.showDialog(BleConnectDialogActivity.this, getString(R.string.no_power_search_ble));
                return;
            }
        }
        // Shows only the "searching" label until results arrive through seachedDevice or
        // seachDone.
        lv_device.setVisibility(View.INVISIBLE);
        ll_nopiano.setVisibility(View.INVISIBLE);
        tv_searching.setVisibility(View.VISIBLE);

        // The saved device is used only when both name and address are non-empty, and it is added
        // to the list marked as connected so it is visible before any scan result.
        String blueDeviceName = (String) Hawk.get("CONECTBLUEDEVICENAME");
        String blueDeviceAddres = (String) Hawk.get("CONECTBLUEDEVICEADDRES");
        if (!TextUtils.isEmpty(blueDeviceName) && !TextUtils.isEmpty(blueDeviceAddres)) {

            tv_searching.setVisibility(View.INVISIBLE);
            MyDevice device1 = new MyDevice();
            device1.setName(blueDeviceName);
            device1.setAddress(blueDeviceAddres);
            device1.setConnect(true);
            myDevices.add(device1);

            lv_device.setVisibility(View.VISIBLE);
        }
        // Results arrive asynchronously, and seachedDevice replaces the whole list, saved entry
        // included, with the scan results.
        bleDeviceUtils.searchDevices();
    }


    /**
     * Devices named "Piano_…", or whose advertisement contains the given byte sequence, are
     * connected at once; for any other device a device ID is first parsed from the advertisement
     * and sent to the server, and data that cannot be parsed falls back to connecting directly.
     */
    private void connectBlue(int postion) {
        Log.e("connectBlue: ", "" + postion);
        if (postion >= myDevices.size()) return;
        final MyDevice device = myDevices.get(postion);
        if (device.getName().startsWith("Piano_") ||
                device.getParseData().contains("79 73 65 6a 30 31")) {
            // Clears every device's flags first, so only the device being connected shows as
            // connecting; the 11000 ms timeout resets it if no connection follows.
            updateUI();
            device.connecting = true;
            setConectTimeOut(11000, device);
            bleDeviceUtils.connDevice(device);
            mBlueListAdapter.notifyDataSetChanged();
        } else {
            String deviceid = null;
            try{
                String parseData = device.getParseData();
                parseData = parseData.replace(" ", "");
                // Keeps the 22 hex digits that end 12 digits before the end of the space-free
                // advertisement data; data shorter than 34 digits throws
                // StringIndexOutOfBoundsException, which the catch below handles.
                String ss = parseData.substring(parseData.length() - 34, parseData.length() - 12);
                // Each two-digit pair at positions 2 to 9 of ss is read as a hex byte; a pair that
                // is not hex throws NumberFormatException and also ends in the direct-connect
                // fallback.
                String last = ss.substring(2, 4);
                String last1 = ss.substring(4, 6);
                String last2 = ss.substring(6, 8);
                String last3 = ss.substring(8, 10);
                int l1 = Integer.parseInt(last, 16);
                int l2 = Integer.parseInt(last1, 16);
                int l3 = Integer.parseInt(last2, 16);
                int l4 = Integer.parseInt(last3, 16);
                // Example: ss = "0144473132AABBCCDDEEFF" gives bytes 0x44, 0x47, 0x31 and 0x32, so
                // s1 = "DG12".
                String s1 = (char) l1 + "" + (char) l2 + "" + (char) l3 + "" + (char) l4;
                // In the example, deviceid becomes "01DG12AABBCCDDEEFF", and because it contains
                // "DG", isElePiano is set to true.
                deviceid = ss.replace(ss.substring(2, 10), s1);
                GlobalUtils.isElePiano = deviceid.contains("DG");
            } catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
                // 未解析到设备信息
                updateUI();
                // Same connect sequence as the direct branch above, used when no device ID could
                // be parsed.
                device.connecting = true;
                setConectTimeOut(11000, device);
                bleDeviceUtils.connDevice(device);
                mBlueListAdapter.notifyDataSetChanged();
                return;
            }
            // Any server response starts the connection, since isData is not checked here; on an
            // error no connection is attempted and the list is not refreshed.
            RetrofitManager.getApi(UserApi.class).getDevice(deviceid)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<GsonBaseBean1>() {
                        @Override
                        public void onNext(@NonNull GsonBaseBean1 o) {
                            super.onNext(o);
                            updateUI();
                            device.connecting = true;
                            setConectTimeOut(11000, device);
                            bleDeviceUtils.connDevice(device);
                            // Marks the device this attempt is for, not the saved mDevice.
                            device.setConnect(true);
                            // Message 1 shows the list and redraws it, so the device marked
                            // connected above appears as such.
                            handler.sendEmptyMessage(1);
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            super.onError(e);
                        }

                        @Override
                        public void onComplete() {
                            super.onComplete();
                        }

                        @Override
                        public void onSubscribe(@NonNull Disposable d) {


                        }
                    });
        }
    }

    /**
     * Resets the connect and connecting flags of every listed device without redrawing; callers
     * redraw afterwards, either directly or through the handler.
     */
    public void updateUI() {
        for (MyDevice device : myDevices) {
            device.setConnect(false);
            device.connecting = false;
        }
    }

    /**
     * Holds the device of the most recent connection attempt, which is the one the timeout message
     * checks.
     */
    MyDevice currentDevice = null;

    /**
     * 设置蓝牙连接超时时长
     */
    public void setConectTimeOut(int ms, MyDevice device) {
        currentDevice = device;
        // Example: a tap at time 0 posts message 0 for 11000 ms; if connectDevice has cleared
        // connecting by then, the handler only redraws the list.
        handler.sendEmptyMessageDelayed(0, ms);
    }

    private void disConnect() {
        bleDeviceUtils.disconnDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 搜索到蓝牙设备
     */
    @Override
    public void seachedDevice(List<MyDevice> devices) {
        Log.d("jumper", "seachedDevice:" + devices.toString());
        // Replaces the list instead of merging into it, so the saved device added by searchBlue
        // disappears unless the scan reports it too.
        myDevices.clear();
        myDevices.addAll(devices);
        lv_device.setVisibility(View.VISIBLE);
        tv_searching.setVisibility(View.INVISIBLE);
        mBlueListAdapter.notifyDataSetChanged();
    }

    @Override
    public void seachDone() {
        tv_searching.setVisibility(View.INVISIBLE);
        // With no devices the "no piano" view replaces the list; otherwise the list is shown.
        if (myDevices == null || myDevices.size() < 1) {
            ll_nopiano.setVisibility(View.VISIBLE);
            lv_device.setVisibility(View.INVISIBLE);
        } else {
            ll_nopiano.setVisibility(View.INVISIBLE);
            lv_device.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void connectDevice(MyDevice device) {
        // Called once the link is up; clearing connecting here makes the pending timeout harmless.
        updateUI();
        device.connecting = false;
        Hawk.put("mode", 0);
        // Stored so the server replies here and in OnEvent can mark the connected device.
        mDevice = device;
        // Only "Piano_" names are verified here, by name; other devices are verified through the
        // "getId" bus event handled in OnEvent.
        if (device.getName().startsWith("Piano_")) {
            RetrofitManager.getApi(UserApi.class).getDevice(device.getName())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<GsonBaseBean1>() {
                        @Override
                        public void onNext(@NonNull GsonBaseBean1 o) {
                            super.onNext(o);
                            // A true isData accepts the device; otherwise the link is dropped, the
                            // saved keys are cleared and a new search starts after 2000 ms.
                            if (o.isData()) {
                                mDevice.setConnect(true);
                                handler.sendEmptyMessage(1);
                            } else {
                                ToastUtils.showToast(BleConnectDialogActivity.this, "不支持此设备，请联系管理员");
                                MyPianoUtil.disconnectBle();
                                Hawk.put("CONECTBLUEDEVICENAME", "");
                                Hawk.put("CONECTBLUEDEVICEADDRES", "");
                                lv_device.setVisibility(View.INVISIBLE);
                                ll_nopiano.setVisibility(View.INVISIBLE);
                                tv_searching.setVisibility(View.VISIBLE);
                                handler.postDelayed(() -> searchBlue(), 2000);
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            super.onError(e);
                        }

                        @Override
                        public void onComplete() {
                            super.onComplete();
                        }

                        @Override
                        public void onSubscribe(@NonNull Disposable d) {


                        }
                    });
        }
    }

    @Override
    public void disConnectDevice(MyDevice device) {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnMainEvent(String msg) {
        if ("CONNECTED_CHANGE".equals(msg)) {
            // Starts a new scan only when the connection-state change reports that the Bluetooth
            // link is down.
            if (!GlobalUtils.isConnetBle) {
                searchBlue();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinishBleDialogEvent event) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnEvent(final BusEvent busEvent) {
        Log.d("jumper", "OnEvent: " + busEvent.getMsg() + (busEvent.getMsg().equals("getId")));
        if (busEvent.getMsg().equals("getId")) {
            // Drops the last two characters of the reported ID and turns characters 2 to 9 into
            // text; for example "01444731321234" becomes "014447313212", its sub is "44473132",
            // and the ID sent is "01DG1212".
            String content = busEvent.getData().toString().substring(0, busEvent.getData().toString().length() - 2);
            String sub = content.substring(2, 10);
            Log.d("jumper", "OnEvent: " + content + sub);
            String toStringHex1 = HexString(sub);
            content = content.replace(sub, toStringHex1);
            RetrofitManager.getApi(UserApi.class).getDevice(content)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<GsonBaseBean1>() {
                        @Override
                        public void onNext(@NonNull GsonBaseBean1 o) {
                            super.onNext(o);
                            if (o.isData()) {
                                // Relies on mDevice having been set by connectDevice before this
                                // reply arrives.
                                mDevice.setConnect(true);
                                handler.sendEmptyMessage(1);
                            } else {
                                ToastUtils.showToast(BleConnectDialogActivity.this, "不支持此设备，请联系管理员");
                                MyPianoUtil.disconnectBle();
                                Hawk.put("CONECTBLUEDEVICENAME", "");
                                Hawk.put("CONECTBLUEDEVICEADDRES", "");
                                // Unlike the rejection path in connectDevice, this one rescans at
                                // once and leaves the visibility of the views unchanged.
                                bleDeviceUtils.searchDevices();
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            super.onError(e);
                        }

                        @Override
                        public void onComplete() {
                            super.onComplete();
                        }

                        @Override
                        public void onSubscribe(@NonNull Disposable d) {


                        }
                    });
        }
    }

    public static String HexString(String data) {
        // BigInteger drops leading zero bytes and adds a 0x00 byte when the first byte is 0x80 or
        // above, so for example "00414243" yields three characters; an empty or non-hex string
        // throws NumberFormatException.
        BigInteger bigInteger = new BigInteger(data, 16);
        byte[] bytes = bigInteger.toByteArray();
        return new String(bytes);
    }

    /**
     * Set in connectDevice; the server callbacks use it to mark the device as connected.
     */
    MyDevice mDevice;

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Removes any other pending timeout, so the first one to fire handles only the
                    // device passed last to setConectTimeOut.
                    removeMessages(0);
                    // Acts only if that device is still connecting: it clears its flags, rescans
                    // and asks the user to power the piano and move closer.
                    if (currentDevice != null && currentDevice.connecting) {
                        currentDevice.setConnect(false);
                        currentDevice.connecting = false;
                        searchBlue();
                        Toast.makeText(mContext, "请确认钢琴通电，并靠近钢琴一些重新连接。", Toast.LENGTH_SHORT).show();
                    }
                    if (mBlueListAdapter != null) {
                        mBlueListAdapter.notifyDataSetChanged();
                    }
                    break;
                // Shows the list in place of the "searching" and "no piano" views and redraws it
                // after a successful connection.
                case 1:
                    ll_nopiano.setVisibility(View.INVISIBLE);
                    lv_device.setVisibility(View.VISIBLE);
                    tv_searching.setVisibility(View.INVISIBLE);
                    mBlueListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

}
