// Stand-in for a Wi-Fi piano on the LAN: answers WifiWrapper's search, takes its link, answers id and volume reads, prints what it is sent.
package piano;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The piano's side of the link. Search: a datagram "SEARCH_PIANO" on the port is answered with
 * the piano's name. Link: TCP on the same port. It takes settings frames (01 f1 00 n data.. sum,
 * reads 01 f2 00 n reg.. sum, the sum being the low byte of all bytes before it; old pianos:
 * f0 reg value 00 00 00 00) and 7-byte MIDI frames (status data1 data2 00 00 00 00). It sends
 * 20-byte frames: 90 99 .. for answers, 88 88 .. for the notes played on it, the payload in bytes
 * 12-19. On connect and on an id read it sends its serial: payload f0 0f 0a + 5 ASCII bytes.
 * Run: java piano.WifiPiano [port] [name] [serial]
 */
public class WifiPiano {
    private static final byte[] SEARCH = "SEARCH_PIANO".getBytes(StandardCharsets.US_ASCII);
    private final String name;
    private final String serial;
    private final int[] registers = new int[256];
    /** Every frame taken, settings and MIDI, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private DatagramSocket udp;
    private ServerSocket server;
    private volatile Socket client;
    private final long startTime = System.currentTimeMillis();

    public WifiPiano(String name, String serial) {
        this.name = name;
        this.serial = serial;
        registers[0x0c] = 2;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8899;
        WifiPiano piano = new WifiPiano(args.length > 1 ? args[1] : "WIFI-PIANO", args.length > 2 ? args[2] : "DG:01");
        System.out.println("Wi-Fi piano " + piano.name + " on port " + piano.start(port));
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            piano.stop();
        }
    }

    /** Listens on port (0: a free one) for searches and links; returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port);
        udp = new DatagramSocket(server.getLocalPort());
        thread(this::answerSearches);
        thread(this::acceptLinks);
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        udp.close();
        server.close();
        Socket s = client;
        if (s != null) s.close();
    }

    /** A key played on the piano: sent to the linked app as an 88 88 frame. */
    public void play(int status, int data1, int data2) throws IOException {
        long tick = System.currentTimeMillis() - startTime;
        send(client, 0x88, 0x88, status, data1, data2, 0, (int) (tick >> 24), (int) (tick >> 16), (int) (tick >> 8), (int) tick);
    }

    private void answerSearches() {
        byte[] buf = new byte[64];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (text.equals(new String(SEARCH, StandardCharsets.US_ASCII))) {
                    byte[] answer = name.getBytes(StandardCharsets.US_ASCII);
                    udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void acceptLinks() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                client = s;
                System.out.println("linked: " + s.getRemoteSocketAddress());
                sendSerial(s);
                thread(() -> readLink(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLink(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int first = in.readUnsignedByte();
                byte[] frame;
                if (first == 0x01) {
                    byte[] head = new byte[3];
                    in.readFully(head);
                    frame = new byte[4 + (head[2] & 0xff) + 1];
                    frame[0] = 0x01;
                    System.arraycopy(head, 0, frame, 1, 3);
                    in.readFully(frame, 4, frame.length - 4);
                } else if (first == 0xf0 || (first >= 0x80 && first < 0xf0)) {
                    frame = new byte[7];
                    frame[0] = (byte) first;
                    in.readFully(frame, 1, 6);
                } else {
                    continue;
                }
                received.add(frame);
                take(s, frame);
            }
        } catch (IOException e) {
            System.out.println("link closed");
        }
    }

    private void take(Socket s, byte[] f) throws IOException {
        int first = f[0] & 0xff;
        if (first == 0x01) {
            int sum = 0;
            for (int i = 0; i < f.length - 1; i++) sum += f[i] & 0xff;
            if ((sum & 0xff) != (f[f.length - 1] & 0xff)) {
                System.out.println("bad checksum: " + hex(f));
                return;
            }
            int cmd = f[1] & 0xff;
            int register = f[4] & 0xff;
            if (cmd == 0xf1 && f.length > 6) {
                registers[register] = f[5] & 0xff;
                System.out.println("set " + hex(f));
            } else if (cmd == 0xf2 && (register == 0x03 || register == 0x0d)) {
                sendSerial(s);
            } else if (cmd == 0xf2) {
                int value = registers[register];
                send(s, 0x90, 0x99, 0x01, 0xf3, 0x00, 0x02, register, value, (0x01 + 0xf3 + 0x02 + register + value) & 0xff, 0);
            }
        } else if (first == 0xf0) {
            if ((f[1] & 0xff) == 0x0f && f[2] == 0x03) {
                sendSerial(s);
            } else {
                registers[f[1] & 0xff] = f[2] & 0xff;
                System.out.println("set " + hex(f));
            }
        } else {
            System.out.println("MIDI " + hex(new byte[]{f[0], f[1], f[2]}));
        }
    }

    private void sendSerial(Socket to) throws IOException {
        byte[] s = serial.getBytes(StandardCharsets.US_ASCII);
        send(to, 0x90, 0x99, 0xf0, 0x0f, 0x0a, s[0], s[1], s[2], s[3], s[4]);
    }

    /** A 20-byte frame: two header bytes, ten zeros, the payload. */
    private void send(Socket s, int h0, int h1, int... payload) throws IOException {
        if (s == null) return;
        byte[] frame = new byte[20];
        frame[0] = (byte) h0;
        frame[1] = (byte) h1;
        for (int i = 0; i < payload.length; i++) frame[12 + i] = (byte) payload[i];
        synchronized (this) {
            OutputStream out = s.getOutputStream();
            out.write(frame);
            out.flush();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x ", b & 0xff));
        return sb.toString().trim();
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "wifi-piano");
        t.setDaemon(true);
        t.start();
    }
}
