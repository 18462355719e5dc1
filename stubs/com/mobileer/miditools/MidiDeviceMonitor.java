// Stand-in for MidiTools' MidiDeviceMonitor (com.mobileer.miditools), handing on to android.media.midi.MidiManager.
package com.mobileer.miditools;

import android.annotation.TargetApi;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Handler;

/**
 * One monitor per MidiManager; device callbacks are registered with that manager.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MidiDeviceMonitor {

    private static MidiDeviceMonitor sInstance;

    private final MidiManager mMidiManager;

    private MidiDeviceMonitor(MidiManager midiManager) {
        mMidiManager = midiManager;
    }

    public static synchronized MidiDeviceMonitor getInstance(MidiManager midiManager) {
        if (sInstance == null || sInstance.mMidiManager != midiManager) {
            sInstance = new MidiDeviceMonitor(midiManager);
        }
        return sInstance;
    }

    public void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        mMidiManager.registerDeviceCallback(callback, handler);
    }
}
