/*
 * Sends queued ByteBuffers to a WifiWrapper in write order, using one background worker thread.
 * writeMsg appends under the worker's monitor and wakes the worker, which drains the queue and
 * then waits again once the queue is empty. setPianoConnector must be called to start the worker.
 * Buffers written before that stay queued, because startConfig leaves isRunning true, and they are
 * sent as soon as the worker starts.
 */
package com.bravelix.pianoconnect.piano.connect;

import android.util.Log;

import com.melveren.connect.wifi.WifiWrapper;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class PianoConfigManager {
    private LinkedList<ByteBuffer> configBuffer = new LinkedList<>();
    private PianoConfigThread pianoConfigThread = new PianoConfigThread();
    private WifiWrapper pianoConnector;
    public void writeMsg(ByteBuffer buffer){
        synchronized (pianoConfigThread) {
            configBuffer.add(buffer);
        }
        pianoConfigThread.startConfig();
    }
    class PianoConfigThread extends Thread{
        private boolean isOpen = true;
        private boolean isRunning = false;
        @Override
        public void run() {
            super.run();
            // The worker waits while isRunning is false; startConfig sets it and notifies. The
            // inner while loop also guards against spurious wakeups.
            while (isOpen){
                synchronized (this){
                    while (!isRunning&&isOpen) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    ByteBuffer next;
                    while ((next = nextBuffer()) != null){
                        pianoConnector.sendForPlayMsgBuff(next);
                    }
                }catch (Exception e){
                    // If sending throws, every queued buffer is discarded and none is retried.
                    synchronized (this) {
                        configBuffer.clear();
                    }
                }finally {
                    Log.e("PianoConfigManager","PianoConfigManager");
                    synchronized (this) {
                        // A buffer added during draining keeps isRunning true, so the loop runs
                        // again without waiting. Clearing isRunning under the same lock ensures
                        // that a later startConfig wakes the worker.
                        if(configBuffer.size()>0){
                            continue;
                        }
                        isRunning = false;
                    }
                }
            }
        }

        private synchronized ByteBuffer nextBuffer() {
            return configBuffer.pollFirst();
        }

        private synchronized void startConfig() {
            if(isRunning){
                return;
            }
            isRunning = true;
            notifyAll();
        }
    }


    public void setPianoConnector(WifiWrapper pianoConnector) {
        this.pianoConnector = pianoConnector;
        if (pianoConfigThread.getState() == Thread.State.NEW) {
            pianoConfigThread.start();
        }
    }
}
