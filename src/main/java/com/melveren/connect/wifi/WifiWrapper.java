package com.melveren.connect.wifi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melveren.connect.MyDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The link to a Wi-Fi piano on the LAN. A search is a UDP datagram SEARCH_CMD sent to
 * searchAddress:port; each piano answers from its own address with its name. The link is a TCP
 * connection to the piano's port: frames written go out as they are, and what the piano sends
 * comes back in 20-byte frames. Callbacks run on the main thread.
 */
public class WifiWrapper {
    /** The address a search goes to: the LAN's broadcast, or this machine for a run or a test. */
    public static String searchAddress = System.getProperty("piano.wifi.search", "255.255.255.255");
    /** The port pianos answer searches on (UDP) and take the link on (TCP). */
    public static int port = Integer.getInteger("piano.wifi.port", 8899);
    public static final byte[] SEARCH_CMD = "SEARCH_PIANO".getBytes(StandardCharsets.US_ASCII);
    /**
     * Reads block until a whole frame has arrived.
     */
    private static final int FRAME = 20;
    /**
     * The timeout applies to each receive, so a search ends once this long passes with no answer.
     */
    private static final int SEARCH_TIME = 3000;
    private static final int CONNECT_TIMEOUT = 5000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs connect, write, close and the search send in call order. This is what puts a
     * disconnect report before the next connect report.
     */
    private final ExecutorService linkExecutor = Executors.newSingleThreadExecutor(r -> daemon(r, "piano-link"));
    /**
     * Keyed by IP, so a piano that answers twice is listed once; insertion order keeps the order
     * of first answers.
     */
    private final Map<String, MyDevice> found = new LinkedHashMap<>();
    private WifiWrapperUiCallbacks uiCallbacks;
    private volatile DatagramSocket searchSocket;
    private volatile Socket socket;
    private String connectedIp;

    public void setUiCallbacks(WifiWrapperUiCallbacks uiCallbacks) {
        this.uiCallbacks = uiCallbacks;
    }

    /** Opens the socket the answers come back on and listens for SEARCH_TIME ms. */
    public synchronized void startSearchPiano() {
        // Only one search at a time; a call during a search does nothing. The datagram itself goes
        // out only through sendSearchCmd.
        if (searchSocket != null) return;
        try {
            final DatagramSocket udp = new DatagramSocket();
            udp.setBroadcast(true);
            udp.setSoTimeout(SEARCH_TIME);
            // Set before the listener starts, so a sendSearchCmd right after this call finds the
            // socket.
            searchSocket = udp;
            synchronized (found) {
                found.clear();
            }
            daemon(() -> listenSearch(udp), "piano-search").start();
        } catch (IOException e) {
            Log.e("WifiWrapper", "search socket: " + e);
        }
    }

    private void listenSearch(DatagramSocket udp) {
        // An answer longer than 256 bytes is cut to 256.
        byte[] buf = new byte[256];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                MyDevice device = new MyDevice();
                device.setIp(packet.getAddress().getHostAddress());
                // The answer's bytes are the piano's name; trim drops surrounding padding and line
                // ends.
                device.setName(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim());
                final List<MyDevice> devices;
                synchronized (found) {
                    found.put(device.getIp(), device);
                    // A snapshot, so later answers don't change the list the main thread is
                    // handed.
                    devices = new ArrayList<>(found.values());
                }
                post(() -> uiCallbacks.uiDeviceFound(devices));
            }
        } catch (SocketTimeoutException e) {
            // the search time is over
        } catch (IOException e) {
            Log.e("WifiWrapper", "search: " + e);
        } finally {
            udp.close();
            // Cleared only if no newer search has replaced it; this takes the same lock as
            // startSearchPiano.
            synchronized (this) {
                if (searchSocket == udp) searchSocket = null;
            }
        }
    }

    public void sendSearchCmd() {
        final DatagramSocket udp = searchSocket;
        // Does nothing unless startSearchPiano has opened a socket. Answers come back to this
        // socket because the command is sent from it.
        if (udp == null) return;
        linkExecutor.execute(() -> {
            try {
                udp.send(new DatagramPacket(SEARCH_CMD, SEARCH_CMD.length, InetAddress.getByName(searchAddress), port));
            } catch (IOException e) {
                Log.e("WifiWrapper", "search command: " + e);
            }
        });
    }

    /** Drops the current link, if any, and connects to the piano at ip. */
    public void reConnectPiano(final String ip) {
        linkExecutor.execute(() -> {
            // The old link is closed first, so its disconnect is reported before the new result.
            closeSocket();
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            } catch (IOException e) {
                Log.e("WifiWrapper", "connect " + ip + ": " + e);
                // A failed connect is reported as a disconnect of the IP that was tried.
                post(() -> uiCallbacks.uiDeviceDisconnected(ip));
                return;
            }
            socket = s;
            connectedIp = ip;
            post(() -> uiCallbacks.uiDeviceConnected(ip));
            // Each reader gets its own socket, so it can tell later whether it is still the
            // current link.
            daemon(() -> read(s), "piano-reader").start();
        });
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                final byte[] frame = new byte[FRAME];
                // A partial frame left when the link closes is discarded.
                in.readFully(frame);
                post(() -> uiCallbacks.uiReader(frame));
            }
        } catch (IOException e) {
            // closed by either side
        }
        // Closes only if this socket is still the current one, so an old reader ending never
        // closes a newer link.
        linkExecutor.execute(() -> {
            if (socket == s) closeSocket();
        });
    }

    public void disWifiConnect() {
        linkExecutor.execute(this::closeSocket);
    }

    /** Runs on linkExecutor, so the disconnect is reported before a following connect. */
    private void closeSocket() {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // Taken before the fields are cleared, because the posted report runs later.
        final String ip = connectedIp;
        socket = null;
        connectedIp = null;
        post(() -> uiCallbacks.uiDeviceDisconnected(ip));
    }

    public void sendForPlayMsgBuff(byte[] bytes) {
        // Copied at call time, so the caller may reuse its array before the queued write runs.
        final byte[] frame = bytes.clone();
        linkExecutor.execute(() -> {
            Socket s = socket;
            if (s == null) return;
            try {
                OutputStream out = s.getOutputStream();
                out.write(frame);
                out.flush();
                post(() -> uiCallbacks.uiSuccessfulWrite(frame));
            } catch (IOException e) {
                Log.e("WifiWrapper", "write to " + connectedIp + ": " + e);
                // A failed write drops the link and reports the disconnect.
                closeSocket();
            }
        });
    }

    /** Sends the bytes between the buffer's position and limit. */
    public void sendForPlayMsgBuff(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        // duplicate() leaves the caller's position unchanged. With position 2 and limit 10, 8
        // bytes are sent.
        buffer.duplicate().get(bytes);
        sendForPlayMsgBuff(bytes);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        // Daemon threads don't keep the process alive.
        t.setDaemon(true);
        return t;
    }

    private void post(Runnable r) {
        mainHandler.post(() -> {
            // uiCallbacks is checked when the report runs; reports made while no callbacks are set
            // are dropped.
            if (uiCallbacks != null) r.run();
        });
    }
}
