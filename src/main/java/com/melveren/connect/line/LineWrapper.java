/*
 * Sends 3-byte MIDI messages to a wired MIDI device through one of two paths chosen in the
 * constructor. The SERVICE path uses the platform MidiManager: it opens the first device already
 * present and any device added later, keeping port 0 in each direction. The DRIVER path, used when
 * the platform has no MIDI feature or when isupdate is true, starts and binds SingleMidiService
 * and sends through its output device. Both paths update isConnected and report "line" connect and
 * disconnect events to the UI callback, and distroyed releases whatever the chosen path set up.
 */
package com.melveren.connect.line;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mobileer.miditools.MidiDeviceMonitor;
import com.melveren.connect.usb.driver.midi.device.MidiInputDevice;
import com.melveren.connect.usb.driver.midi.device.MidiOutputDevice;
import com.melveren.connect.usb.driver.midi.listener.OnMidiDeviceAttachedListener;
import com.melveren.connect.usb.driver.midi.listener.OnMidiDeviceDetachedListener;
import com.melveren.connect.usb.driver.midi.service.SingleMidiService;
import com.melveren.connect.wifi.WifiWrapperUiCallbacks;

import java.io.IOException;

public class LineWrapper {
    MidiOutputPort outputPort;
    MidiInputPort inputPort;
    Context mContext;
    MidiManager mMidiManager;
    private WifiWrapperUiCallbacks uiCallbacks;

    private Intent midiser;
    private SingleMidiService midiService;

    /**
     * Scratch buffer reused by every SERVICE-path send; sendForPlayMsgBuff is synchronized, so
     * concurrent callers cannot overwrite it mid-send.
     */
    byte[] buff = new byte[3];


    private enum TRANTYPE {
        SERVICE,
        DRIVER
    }

    /**
     * Set once by the constructor and checked by every other method to pick a transport.
     */
    private TRANTYPE trantype;

    private MidiManager.DeviceCallback deviceCallback;

    public LineWrapper(Context mContext, WifiWrapperUiCallbacks uiCallbacks, boolean isupdate) {
        this.uiCallbacks = uiCallbacks;
        this.mContext = mContext;
        // This branch starts the service explicitly and also binds it; distroyed later undoes both
        // with unbindService and stopService.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI) ||isupdate) {
            trantype = TRANTYPE.DRIVER;
            if(midiser==null)
                mContext.startService(midiser = new Intent(mContext, SingleMidiService.class));
            mContext.bindService(midiser, midiconnect, Context.BIND_AUTO_CREATE);
            return;
        }
        mMidiManager = (MidiManager)
                mContext.getSystemService(Context.MIDI_SERVICE);
        if (mMidiManager == null) {
            return;
        }
        // Only the first device already present is opened at startup; devices plugged in later are
        // opened by onDeviceAdded.
        MidiDeviceInfo[] infos = mMidiManager.getDevices();
        if (infos != null && infos.length > 0) {
            MidiDeviceInfo info = infos[0];
            mMidiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
                @Override
                public void onDeviceOpened(MidiDevice midiDevice) {
                    if (midiDevice == null) return;
                    // In the platform MIDI API an input port is what the app writes to, so
                    // sendForPlayMsgBuff sends through inputPort.
                    inputPort = midiDevice.openInputPort(0);
                    outputPort = midiDevice.openOutputPort(0);
                    isConnected = true;
                    uiCallbacks.uiDeviceConnected("line");
                }
            }, null);
        }
        trantype = TRANTYPE.SERVICE;
        // Callbacks are delivered on the main thread. The callback is kept in deviceCallback so
        // distroyed can unregister it.
        MidiDeviceMonitor.getInstance(mMidiManager).registerDeviceCallback(deviceCallback = new MidiManager.DeviceCallback() {
            @Override
            public void onDeviceAdded(MidiDeviceInfo info) {
                mMidiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
                    @Override
                    public void onDeviceOpened(MidiDevice midiDevice) {
                        if (midiDevice == null) return;
                        inputPort = midiDevice.openInputPort(0);
                        outputPort = midiDevice.openOutputPort(0);
                        isConnected = true;
                        uiCallbacks.uiDeviceConnected("line");
                    }
                }, null);
            }

            @Override
            public void onDeviceRemoved(MidiDeviceInfo info) {
                // Runs for any removed device, not only the open one, and clears both ports and
                // the connected flag.
                inputPort = null;
                outputPort = null;
                isConnected = false;
                uiCallbacks.uiDeviceDisconnected("line");
            }

            @Override
            public void onDeviceStatusChanged(MidiDeviceStatus status) {
                super.onDeviceStatusChanged(status);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Bound only on the DRIVER path. Once bound, it installs listeners so USB attach and detach
     * events drive isConnected and the UI callbacks.
     */
    private ServiceConnection midiconnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 绑定成功
            SingleMidiService.LocalBinder myBinder = (SingleMidiService.LocalBinder) service;
            midiService = myBinder.getService();

            // 设置连接listener
            midiService.setmMidiDeviceAttachedListener(new OnMidiDeviceAttachedListener() {

                @Override
                public void onMidiInputDeviceAttached(MidiInputDevice midiInputDevice) {
                }

                @Override
                public void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice) {

                }

                @Override
                public void onDeviceAttached(UsbDevice usbDevice) {
                    isConnected = true;
                    uiCallbacks.uiDeviceConnected("line");
                }
            });

            // 设置断开listener
            midiService.setmMidiDeviceDetachedListener(new OnMidiDeviceDetachedListener() {

                @Override
                public void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice) {

                }

                @Override
                public void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice) {

                }

                @Override
                public void onDeviceDetached(UsbDevice usbDevice) {
                    isConnected = false;
                    uiCallbacks.uiDeviceDisconnected("line");
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            midiService = null;
        }
    };

    @SuppressLint("MissingPermission")
    synchronized public void sendForPlayMsgBuff(byte[] midiback) throws IOException {
        if (trantype == TRANTYPE.SERVICE) {
            if (midiback.length == 3)
                inputPort.send(midiback, 0, 3);
            else for (int i = 0; i < midiback.length / 7; i++) {
                buff[0] = midiback[7 * i];
                buff[1] = midiback[7 * i + 1];
                buff[2] = midiback[7 * i + 2];
                inputPort.send(buff, 0, 3);
            }
        } else {
            if (midiback.length == 3) {
                // Uses cable number 0 and reads the output device again for each message.
                midiService.getMidiOutputDevice().sendMidiMessage(0, midiback[0], midiback[1], midiback[2]);
            } else for (int i = 0; i < midiback.length / 7; i++) {
                midiService.getMidiOutputDevice().sendMidiMessage(0, midiback[7 * i], midiback[7 * i + 1], midiback[7 * i + 2]);
            }
        }
    }


    private boolean isConnected = false;

    /**
     * On the DRIVER path the flag counts only while the service is bound and has an output device,
     * since a USB attach event alone does not guarantee one.
     */
    public boolean isConnected() {
        if (trantype == TRANTYPE.SERVICE) {
            return isConnected;
        } else {
            if (midiService != null && midiService.getMidiOutputDevice() != null) {
                return isConnected;
            } else {
                return false;
            }
        }
    }

    /**
     * Releases only what the chosen transport set up: on SERVICE, the device callback and both
     * ports (close errors are ignored); on DRIVER, the service binding and the started service.
     */
    public void distroyed() {
        if (trantype == TRANTYPE.SERVICE) {
            if (deviceCallback != null) {
                MidiDeviceMonitor.getInstance(mMidiManager).unregisterDeviceCallback(deviceCallback);
                deviceCallback = null;
            }
            try {
                if (inputPort != null) inputPort.close();
                if (outputPort != null) outputPort.close();
            } catch (IOException e) {
            }
        }else if (trantype == TRANTYPE.DRIVER) {
            mContext.unbindService(midiconnect);
            mContext.stopService(midiser);
            midiser = null;
        }

    }
}
