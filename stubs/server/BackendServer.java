// Stands in for the app's backend (NetConst.BASE_URL), which can't be had here: the HTTP side, media and test hooks.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * A small working backend on the JDK's HttpServer: every endpoint of the app's net/api (but WxApi),
 * answered from an in-memory store seeded from seed.json, plus the media its answers point at.
 */
public class BackendServer {
    private final HttpServer http;
    private final Api api;
    private final String baseUrl;
    private final Map<String, byte[]> media = new HashMap<>();

    private BackendServer(HttpServer http) throws Exception {
        this.http = http;
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        api = new Api(baseUrl, seed());
        media.put("mid", midi());
        byte[] mp3 = new byte[417 * 40];  // 40 silent MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz
        for (int i = 0; i < mp3.length; i += 417) { mp3[i] = (byte) 0xFF; mp3[i + 1] = (byte) 0xFB; mp3[i + 2] = (byte) 0x90; }
        media.put("mp3", mp3);
    }

    /** Starts the server on a loopback port; 0 picks a free one. */
    public static BackendServer start(int port) {
        try {
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            BackendServer b = new BackendServer(h);
            h.createContext("/", b::handle);
            h.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return baseUrl; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in at " + b.baseUrl());
    }

    // ---------------------------------------------------------------- test hooks

    /** The only way an order becomes paid: by its order id, or the newest unpaid order for a course/plate id. */
    public boolean markPaid(String orderOrItemId) {
        synchronized (api) {
            JsonObject ord = Api.rev(api.orders).stream().filter(o -> !o.get("paid").getAsBoolean()
                    && (orderOrItemId.equals(Api.s(o, "id")) || orderOrItemId.equals(Api.s(o, "targetId")))).findFirst().orElse(null);
            if (ord == null) return false;
            ord.addProperty("paid", true);
            ord.addProperty("payTime", Api.now());
            return true;
        }
    }

    /** The last code "texted" to the mobile number. */
    public String lastSmsCode(String mobile) { synchronized (api) { return api.smsSent.get(mobile); } }

    /** A fresh token for the user with this mobile (created if new), as codeLogin would give. */
    public String tokenFor(String mobile) {
        synchronized (api) {
            JsonObject u = api.userBy("mobile", mobile);
            return api.token(u != null ? u : api.newUser("mobile", mobile, "琴友" + mobile.substring(mobile.length() - 4), ""));
        }
    }

    /** The review of a published work: pass makes it public, else it is rejected with the reason. */
    public void reviewWork(String workId, boolean pass, String reason) {
        synchronized (api) {
            JsonObject w = api.get(api.works, workId);
            w.addProperty("applyStatus", pass ? 1 : 2);
            w.addProperty("approvalDesc", pass ? "" : reason);
        }
    }

    /** The review of an "org" or "master" application; passing makes the member blue-V (1) or a master (2). */
    public void reviewAuth(String memberId, String kind, boolean pass, String detail) {
        synchronized (api) {
            JsonObject a = api.auths.get(memberId + "|" + kind);
            if (a == null) throw new IllegalArgumentException("no application");
            a.addProperty("status", pass ? 1 : 2);
            a.addProperty("approveDetail", pass ? "" : detail);
            if (!pass) return;
            api.users.get(memberId).addProperty("identity", "org".equals(kind) ? 1 : 2);
            if ("master".equals(kind)) {
                String id = api.id();
                api.masters.put(id, Api.o("id", id, "memberId", memberId, "name", Api.s(a, "name"), "cover", Api.s(a, "cover"),
                        "introduction", Api.s(a, "introduction"), "stars", 1));
            }
        }
    }

    public void addDevice(String deviceNum) { synchronized (api) { api.devices.add(deviceNum); } }

    public void addNotice(String title, String sub) {
        synchronized (api) { api.notices.add(Api.o("id", api.id(), "title", title, "sub", sub, "createTime", Api.now())); }
    }

    /** How many requests reached the path. */
    public int hits(String path) { synchronized (api) { return api.hits.getOrDefault(path, 0); } }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Api.Req r = parse(ex);
            Object out;
            synchronized (api) {
                api.hits.merge(r.path, 1, Integer::sum);
                Api.H h = api.routes.get(r.method + " " + r.path);
                if (h == null) {
                    byte[] b = "GET".equals(r.method) ? media(r.path) : null;
                    if (b != null) { send(ex, 200, type(r.path), b); return; }
                    send(ex, 404, JSON, Api.o("code", 404, "msg", "not found").toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                try {
                    Object d = h.on(r);
                    out = d instanceof Api.Raw ? d : Api.o("code", 200, "msg", "success", "data", Api.el(d));
                } catch (Api.Fail f) {
                    out = Api.o("code", f.code, "msg", f.getMessage());
                }
            }
            int status = out instanceof Api.Raw ? ((Api.Raw) out).status : 200;
            Object body = out instanceof Api.Raw ? ((Api.Raw) out).body : out;
            send(ex, status, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, JSON, Api.o("code", 500, "msg", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final String JSON = "application/json;charset=UTF-8";

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));  // the Qiniu SDK wants one on a 2xx
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    private static Api.Req parse(HttpExchange ex) throws IOException {
        Api.Req r = new Api.Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/+", "/");
        r.token = ex.getRequestHeaders().getFirst("token");
        form(ex.getRequestURI().getRawQuery(), r);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (body.length == 0) return r;
        if (ct.contains("multipart/form-data")) multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), r);
        else if (ct.contains("json")) {
            r.body = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (r.body.isJsonObject())
                r.body.getAsJsonObject().entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive()) r.p.put(e.getKey(), e.getValue().getAsString()); });
        } else form(new String(body, StandardCharsets.UTF_8), r);
        return r;
    }

    private static void form(String q, Api.Req r) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) r.p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\""), FILE = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    private static void multipart(byte[] b, String boundary, Api.Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= b.length && b[pos + delim.length] != '-') {
            int head = pos + delim.length + 2, end = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            int stop = end < 0 ? -1 : indexOf(b, next, end + 4);
            if (stop < 0) return;
            String h = new String(b, head, end - head, StandardCharsets.UTF_8);
            Matcher n = NAME.matcher(h), f = FILE.matcher(h);
            byte[] content = Arrays.copyOfRange(b, end + 4, stop);
            if (n.find() && f.find()) { r.files.put(n.group(1), content); r.fileNames.put(n.group(1), f.group(1)); }
            else if (n.find(0)) r.p.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            pos = stop + 2;
        }
    }

    private static int indexOf(byte[] b, byte[] x, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - x.length; i++) {
            for (int j = 0; j < x.length; j++) if (b[i + j] != x[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- media the seed and uploads point at

    private byte[] media(String path) {
        if (path.startsWith("/files/") || path.startsWith("/cdn/")) return api.files.get(path.substring(1));
        if (path.startsWith("/img/")) return media.computeIfAbsent(path, BackendServer::png);
        if (!path.startsWith("/media/")) return null;
        String ext = Api.ext(path);
        if (ext.startsWith(".mid")) return media.get("mid");
        if (ext.equals(".mp3")) return media.get("mp3");
        return ("placeholder " + path).getBytes(StandardCharsets.UTF_8);
    }

    private static String type(String path) {
        String ext = path.startsWith("/img/") ? ".png" : Api.ext(path).toLowerCase();
        switch (ext) {
            case ".png": return "image/png";
            case ".jpg": case ".jpeg": return "image/jpeg";
            case ".mid": case ".midi": return "audio/midi";
            case ".mp3": return "audio/mpeg";
            case ".mp4": return "video/mp4";
            case ".html": return "text/html;charset=UTF-8";
            default: return "application/octet-stream";
        }
    }

    /** A plain placeholder picture, one solid colour picked from the name. */
    private static byte[] png(String name) {
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[160 * 160];
        Arrays.fill(px, Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
        img.setRGB(0, 0, 160, 160, px, 0, 160);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    /** A short scale as a standard MIDI file. */
    private static byte[] midi() throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 480);
        Track t = seq.createTrack();
        int[] notes = {60, 62, 64, 65, 67, 69, 71, 72};
        for (int i = 0; i < notes.length; i++) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 480L));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 480L + 440));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, out);
        return out.toByteArray();
    }

    private static String seed() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return new String(Files.readAllBytes(Paths.get(System.getProperty("backend.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8);
    }
}
