/*
 * Lists piano devices found on the local network over Wi-Fi and lets the user connect to one,
 * disconnect, or switch to the Bluetooth dialog. onCreate may redirect straight to
 * BleConnectDialogActivity; otherwise each onResume starts a search through WIfiDeviceUtils and
 * posts a delayed message to the static MyHandler, which then shows either the sorted list or the
 * no-piano view. Results arrive in seachedDevice, which marks the device whose IP was saved on an
 * earlier success, opens side connections to read device numbers, then sorts and refreshes
 * myDevices. connectDevice records the chosen IP and mode in Hawk.
 */
package com.brinenix.hf.cet.activity.piano;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.event.FinishBleDialogEvent;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.orhanobut.hawk.Hawk;
import com.melveren.connect.MyDevice;
import com.melveren.connect.wifi.WifiWrapper;
import com.melveren.connect.wifi.WifiWrapperUiCallbacks;
import com.melveren.savemidi.MidiMain;
import com.bravelix.pianoconnect.adapter.BlueList2Adapter;
import com.bravelix.pianoconnect.piano.MD5Util;
import com.bravelix.pianoconnect.piano.MyPianoUtil;
import com.bravelix.pianoconnect.piano.callback.HandDeviceCallBack;
import com.bravelix.pianoconnect.piano.connect.GlobalUtils;
import com.bravelix.pianoconnect.piano.connect.WIfiDeviceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WifiConnectDialogActivity extends BaseActivity implements
		View.OnClickListener, HandDeviceCallBack {

	private Context mContext;
	private RecyclerView lv_device;
	private BlueList2Adapter mBlueListAdapter;
	/**
	 * Backs the adapter: each search clears it, seachedDevice refills it, and MyHandler and
	 * connectWifi read it by position.
	 */
	private final List<MyDevice> myDevices = new ArrayList<MyDevice>();
	private View ll_nopiano;
	private TextView tv_searching;
	private WIfiDeviceUtils wIfiDeviceUtils;
	LinearLayout llBottomBar;
	/**
	 * Set when connectWifi starts an attempt and cleared again in connectDevice.
	 */
	boolean isconnect = false;
	private Comparator<MyDevice> comparator;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		needFoucseFocuse = false;
		super.onCreate(savedInstanceState);
		//isNotFromBleConnect为true，并且蓝牙已连接，或者wifi未连接且蓝牙可用时，转到蓝牙连接弹窗
		if(getIntent().getBooleanExtra("isNotFromBleConnect",true) &&  (GlobalUtils.isConnetBle || (!GlobalUtils.isConnetWifi && MyPianoUtil.getInstance(getApplicationContext()).isBleEnable()))){
			// A missing extra counts as true, so a plain launch redirects whenever Bluetooth is
			// connected, or when Wi-Fi is not connected and Bluetooth is enabled; the return is
			// needed because finish() does not stop the setup below from running.
			startActivity(new Intent(this,BleConnectDialogActivity.class));
			finish();
			return;
		}
		// The handler holds this activity only weakly, so a timeout message that fires after the
		// activity is gone finds null and does nothing.
		handler.inst = new WeakReference<WifiConnectDialogActivity>(this);
		setContentView(R.layout.activity_wifi_dialog_connect);
		mContext = this;
		llBottomBar = findViewById(R.id.ll_bottom_bar);
		wIfiDeviceUtils = new WIfiDeviceUtils(
				MyPianoUtil.getInstance(getApplicationContext()), this);
		comparator = (o1, o2) -> {
			try {
				if (o1.isConnect())
					return -1;
				// Any positive value works here; it puts the connected o2 ahead of o1.
				if (o2.isConnect())
					return 100;
				String[] ip1 = o1.getIp().split("[.]");
				String[] ip2 = o2.getIp().split("[.]");
				String s1 = ip1[ip1.length - 1];
				String s2 = ip2[ip2.length - 1];
				return Integer.parseInt(s1) - Integer.parseInt(s2);
			} catch (Exception ex) {
			}
			return 0;
		};
		initUi();
	}

	private void initUi() {
		lv_device = (RecyclerView) findViewById(R.id.rv_device);
		tv_searching = (TextView) findViewById(R.id.tv_searching);
		ll_nopiano = (View) findViewById(R.id.ll_nopiano);
		View btnSearch = findViewById(R.id.tv_serarch);
		findViewById(R.id.iv_close).setOnClickListener(this);
		findViewById(R.id.tv_sure).setOnClickListener(this);
		//断开连接
		findViewById(R.id.tv_disconnect).setOnClickListener(this);
		//切换蓝牙
		findViewById(R.id.tv_ble).setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		//初始化设备列表
		lv_device.setLayoutManager(new LinearLayoutManager(mContext,
				LinearLayoutManager.VERTICAL, false));
		mBlueListAdapter = new BlueList2Adapter(mContext, myDevices,
				R.layout.item_bluelist2);
		lv_device.setAdapter(mBlueListAdapter);

		// Item clicks pass the adapter position to connectWifi.
		mBlueListAdapter.setOnItemClickListener(this::connectWifi);

	}

	@Override
	protected void onResume() {
		super.onResume();
		searchWifi();
		// Gives the search 1.4 s to report before MyHandler decides between the list and the
		// no-piano view; a manual search below waits 1 s.
		setsearchTimeOut(1400);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_serarch) {
			searchWifi();
			setsearchTimeOut(1000);
		} else if (id == R.id.tv_disconnect) {
			disConnect();
			finish();
		} else if (id == R.id.tv_ble) {
			startActivity(new Intent(mContext, BleConnectDialogActivity.class));
			finish();
		} else if (id == R.id.iv_close || id == R.id.tv_sure) {
			EventBus.getDefault().post(new FinishBleDialogEvent());
			finish();
		}
	}

	private void searchWifi() {
		myDevices.clear();
		mBlueListAdapter.notifyDataSetChanged();
		tv_searching.setVisibility(View.VISIBLE);
		lv_device.setVisibility(View.INVISIBLE);
		ll_nopiano.setVisibility(View.INVISIBLE);
		wIfiDeviceUtils.searchDevices();

	}

	public void setsearchTimeOut(int conectTimeOut) {
		// Removing the pending what=0 message first makes repeated searches restart the countdown
		// instead of firing it twice.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, conectTimeOut);
	}

	static class MyHandler extends Handler {
		public WeakReference<WifiConnectDialogActivity> inst;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			WifiConnectDialogActivity wifiConnectDialogActivity = inst.get();
			if (wifiConnectDialogActivity == null) {
				return;
			}
			// With devices found, the list is shown, sorted when it has more than one entry and
			// handed to the adapter; otherwise the no-piano view is shown. The bottom bar becomes
			// visible in both cases.
			if (wifiConnectDialogActivity.myDevices.size() > 0) {
				wifiConnectDialogActivity.lv_device.setVisibility(View.VISIBLE);
				wifiConnectDialogActivity.llBottomBar.setVisibility(View.VISIBLE);
				if (wifiConnectDialogActivity.myDevices.size() > 1) {
					Collections.sort(wifiConnectDialogActivity.myDevices, wifiConnectDialogActivity.comparator);
				}
				wifiConnectDialogActivity.mBlueListAdapter
						.setmData(wifiConnectDialogActivity.myDevices);
			} else {
				wifiConnectDialogActivity.ll_nopiano.setVisibility(View.VISIBLE);
				wifiConnectDialogActivity.lv_device.setVisibility(View.INVISIBLE);
				wifiConnectDialogActivity.llBottomBar.setVisibility(View.VISIBLE);
			}
		}
	}

	MyHandler handler = new MyHandler();

	/**
	 * 连接列表中选中的wifi设备
	 * @param postion
	 */
	private void connectWifi(int postion) {
		// A position past the end of the list, e.g. after a new search emptied it, is ignored.
		if (postion >= myDevices.size())
			return;
		isconnect = true;
		// Clears the connect and connecting flags on every listed device, so only the newly chosen
		// device can be marked once connectDevice runs.
		updateUI();
		MyDevice device = myDevices.get(postion);
		// Starts a 25-second timer before connecting; it clears this device's connecting flag and
		// refreshes the list whatever the outcome.
		setConectTimeOut(25000, device);
		wIfiDeviceUtils.connDevice(device);
		mBlueListAdapter.notifyDataSetChanged();
	}

	public void updateUI() {
		for (MyDevice device : myDevices) {
			device.setConnect(false);
			device.connecting = false;
		}
	}

	/**
	 * Each call creates a fresh local handler, so earlier timers are not cancelled and all of them
	 * fire; each keeps the activity and its device until it does.
	 */
	public void setConectTimeOut(int conectTimeOut, MyDevice device) {
		@SuppressLint("HandlerLeak")
		class MyHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				tv_searching.setVisibility(View.INVISIBLE);
				mBlueListAdapter.notifyDataSetChanged();
				device.connecting = false;
				if (mBlueListAdapter != null)
					mBlueListAdapter.notifyDataSetChanged();
			}
		}
		new MyHandler().sendEmptyMessageDelayed(0, conectTimeOut);
	}

	private void disConnect() {
		wIfiDeviceUtils.disconnDevice();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
     * 已搜索到局域网中的设备
     * @param devices
     */
	@Override
	public void seachedDevice(List<MyDevice> devices) {
		// Replaces the whole list with this result.
		myDevices.clear();
		// The IP saved by connectDevice marks the first device with that IP as connected.
		String ip = (String) Hawk.get("CONNECTWIFIDEVICE");
		for (MyDevice d : devices) {
			if (d.getIp().equals(ip)) {
				d.setConnect(true);
				break;
			}
		}
		lv_device.setVisibility(devices.size() > 0 ? View.VISIBLE : View.INVISIBLE);
		tv_searching.setVisibility(View.INVISIBLE);
		ll_nopiano.setVisibility(View.INVISIBLE);
		// Runs before addAll and looks each device up by its name.
		decodewifitoBleName(devices);
		myDevices.addAll(devices);
		//排序
		if (myDevices.size() > 1) {
			Collections.sort(myDevices, comparator);
		}
		mBlueListAdapter.notifyDataSetChanged();

	}


	/**
	 * Keyed by IP; holds devices whose side connection for reading the device number is open, so a
	 * later search does not open a second one for the same IP. Entries are removed when that
	 * connection reports a disconnect.
	 */
	private final HashMap<String, Object> wifidevice = new HashMap<>();

	/**
	 * 设备名对应的保存值为空或不含:符号时，连接设备读取其编号并按设备名保存
	 */
	private void decodewifitoBleName(List<MyDevice> devices) {
		for (int pos = 0; pos < devices.size(); pos++) {
			MyDevice myDevice = devices.get(pos);
			// Reads the value stored under the device name; a device is probed when that value is
			// empty or contains no ':'.
			String mac1 = (String) Hawk.get(myDevice.getName());
			if (TextUtils.isEmpty((String) Hawk.get(myDevice.getName()))
					|| !mac1.contains(":")) {
				String ip = myDevice.getIp();
				if (!wifidevice.containsKey(ip)) {
					wifidevice.put(ip, devices.get(pos));
					WifiWrapper tmpwrapper = new WifiWrapper();
					tmpwrapper.setUiCallbacks(new WifiWrapperUiCallbacks() {

						@Override
						public void uiReader(final byte[] value) {
							// The reply is cut into 20-byte frames; bytes past the last full frame
							// are skipped, e.g. 45 bytes yields frames at offsets 0 and 20 only.
							// Each frame becomes a 40-character uppercase hex string.
							for (int i = 0; i < value.length / 20; i++) {
								byte[] send = MidiMain.subBytes(value, i * 20, 20);
								String string = MD5Util.byteArrayToHexString(send)
										.toUpperCase();
								// A frame matches when its hex starts with "9099" and has "F00F0A"
								// at hex offset 24 (byte 12); hex characters 30 to 40, bytes 15 to
								// 19, are turned from ASCII into the device number.
								if (string.startsWith("9099")
										&& string.startsWith("F00F0A", 24)) {
									String mac = string.substring(30, 40);
									mac = MD5Util.asciiToString(mac);
									Log.e("LTZ333", "钢琴IP：" + ip + " 编号：" + mac);
									// Stores the number under the device name, closes the side
									// connection and redraws the list.
									Hawk.put(myDevice.getName(), mac);
									tmpwrapper.disWifiConnect();
									mBlueListAdapter.notifyDataSetChanged();
								}
							}

						}

						@Override
						public void uiDeviceFound(List<MyDevice> deviceList) {
						}

						@Override
						public void uiDeviceConnected(final String ipAddress) {
							try {
								new Thread() {
									public void run() {
									}
								}.start();
							} catch (Exception e) {
							}
						}

						@Override
						public void uiDeviceDisconnected(String ipAddress) {
							wifidevice.remove(ipAddress);
						}

						@Override
						public void uiSuccessfulWrite(byte[] ipAddress) {
						}
					});
					if (TextUtils.isEmpty(ip) || ip.equals("0.0.0.0"))
						return;
					tmpwrapper.reConnectPiano(ip);
				}

			}
		}

	}


	@Override
	public void disConnectDevice(MyDevice device) {
	}

	/**
	 * 连接成功
	 * @param device
	 */
	@Override
	public void connectDevice(MyDevice device) {
		// This key is what seachedDevice reads to mark the connected device after the next search.
		Hawk.put("CONNECTWIFIDEVICE", device.getIp());
		device.connecting = false;
		device.setConnect(true);
		mBlueListAdapter.notifyDataSetChanged();
		Hawk.put("WIFI_IP", device.getIp());
		Hawk.put("mode", 1);
		isconnect = false;
	}

	@Override
	public void seachDone() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the pending search timeout; the next onResume starts a new search and a new
		// timeout.
		handler.removeMessages(0);
	}
}
